/*
 * Pairs an issue identifier with a nullable thumbnail and a name; it does not implement
 * PublicationPreviewAdapterItem.
 */
package se.synenia.media.reader.screens.adapter.items

import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media

data class PublicationPreviewBrowsableItem(
    val issueIdentifier: IssueIdentifier,
    val thumbnail: Media?,
    val itemName: String
)
