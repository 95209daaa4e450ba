package se.synenia.media.reader.screens.adapter.items

import org.joda.time.LocalDate
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media
import se.synenia.domain.model.archive.ReplicaPageBox
import se.synenia.media.reader.replica.ReplicaSearchBoxes

/**
 * A search hit on a printed page: the page image (media) with the hit boxes, and the page text
 * around the hit (body).
 */
data class SearchReplicaItem(
    val issueIdentifier: IssueIdentifier,
    val spreadId: Int,
    val pageNo: Int,
    val titleName: String,
    val issuePublicationDate: LocalDate?,
    val body: String?,
    val media: Media?,
    val hitBoxes: List<ReplicaPageBox>,
    val isLoading: Boolean,
) : PublicationPreviewAdapterItem {
    override val id: Long
        get() = 31L * issueIdentifier.hashCode() - pageNo

    val searchBoxes get() = ReplicaSearchBoxes(pageNo, hitBoxes)

    fun hasMedia() = media != null
}
