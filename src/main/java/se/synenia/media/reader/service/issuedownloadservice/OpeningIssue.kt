package se.synenia.media.reader.service.issuedownloadservice

import se.synenia.domain.model.IssueIdentifier

/**
 * An issue being opened, at an article when articleId is set.
 */
data class OpeningIssue(val issueIdentifier: IssueIdentifier, val articleId: Int?)
