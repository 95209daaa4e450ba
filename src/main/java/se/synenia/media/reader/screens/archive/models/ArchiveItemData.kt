package se.synenia.media.reader.screens.archive.models

import se.synenia.media.reader.screens.adapter.items.ArchiveAdapterItem

/**
 * The rows of an archive list as loaded so far, and where its loading stands.
 */
data class ArchiveItemData(
    val items: List<ArchiveAdapterItem<*>>,
    val hasDataLoaded: Boolean,
    val isLoading: Boolean,
    val isFinished: Boolean,
    val isError: Boolean,
    val request: RequestData,
)
