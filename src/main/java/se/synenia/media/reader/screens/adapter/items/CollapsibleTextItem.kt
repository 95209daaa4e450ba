/*
 * Adapter item holding text, a row count and a collapsed flag, with id taken from itemId.
 */
package se.synenia.media.reader.screens.adapter.items

data class CollapsibleTextItem(
    val text: String,
    val rows: Int,
    val isCollapsed: Boolean,
    val itemId: Long
) : PublicationPreviewAdapterItem {
    override val id: Long
        get() = itemId
}
