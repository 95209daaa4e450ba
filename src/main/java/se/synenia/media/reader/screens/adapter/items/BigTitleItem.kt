/*
 * Adapter item holding title text and an optional icon; its id is itemId.
 */
package se.synenia.media.reader.screens.adapter.items

data class BigTitleItem(
    val text: String,
    val itemId: Long,
    val icon: IconData? = null
) : PublicationPreviewAdapterItem {
    override val id: Long
        get() = itemId
}
