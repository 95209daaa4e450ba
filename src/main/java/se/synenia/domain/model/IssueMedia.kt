package se.synenia.domain.model

/**
 * A media item together with the issue it belongs to.
 */
class IssueMedia(
    @JvmField val issueId: IssueIdentifier,
    @JvmField val media: Media,
)
