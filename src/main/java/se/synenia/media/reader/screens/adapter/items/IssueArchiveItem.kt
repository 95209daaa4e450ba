package se.synenia.media.reader.screens.adapter.items

import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media
import se.synenia.media.reader.issuemanager.PrenlyIssueManager

/**
 * An issue card; isLoading while the issue opens, downloadProgress null when never downloaded.
 */
data class IssueArchiveItem(
    val issueIdentifier: IssueIdentifier,
    val titleName: String,
    val issueName: String,
    val thumbnailMedia: Media?,
    val isLoading: Boolean,
    val downloadProgress: PrenlyIssueManager.DownloadProgress?,
) : PublicationPreviewAdapterItem {
    override val id: Long
        get() = issueIdentifier.hashCode().toLong()

    val titleId get() = issueIdentifier.titleId

    val issueId get() = issueIdentifier.issueId

    /** What the download and delete buttons are read out as. */
    val contentDescriptionName get() = "$titleName $issueName"

    fun hasMedia() = thumbnailMedia != null
}
