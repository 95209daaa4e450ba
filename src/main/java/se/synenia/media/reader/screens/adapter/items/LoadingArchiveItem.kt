package se.synenia.media.reader.screens.adapter.items

/**
 * The row shown while the next page loads.
 */
class LoadingArchiveItem : PublicationPreviewAdapterItem {
    override val id: Long
        get() = 129993L
}
