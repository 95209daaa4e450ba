/*
 * Adapter item for a title with its name, a nullable thumbnail and an optional icon.
 */
package se.synenia.media.reader.screens.adapter.items

import se.synenia.domain.model.Media

data class TitleOverviewItem(
    val titleId: Int,
    val title: String,
    val thumbnail: Media?,
    val icon: IconData? = null
) : PublicationPreviewAdapterItem {
    /**
     * Widens titleId to Long, so items sharing a titleId share an id.
     */
    override val id: Long
        get() = titleId.toLong()
}
