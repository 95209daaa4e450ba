/*
 * Adapter item carrying a header string, with id taken from the private itemId.
 */
package se.synenia.media.reader.screens.adapter.items

data class HeaderArchiveItem @JvmOverloads constructor(
    val headerString: String,
    private val itemId: Long,
    val dataId: Long = 0L,
    val autoFocusOnCreate: Boolean = false
) : PublicationPreviewAdapterItem {
    override val id: Long
        get() = itemId
}
