package se.synenia.media.reader.screens.adapter.items

/**
 * A row of the publication preview list; id is its stable RecyclerView id.
 */
interface PublicationPreviewAdapterItem {
    val id: Long
}

/** The same row type under the archive's name. */
typealias ArchiveAdapterItem<T> = PublicationPreviewAdapterItem
