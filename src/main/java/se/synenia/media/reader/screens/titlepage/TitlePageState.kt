package se.synenia.media.reader.screens.titlepage

import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.screens.adapter.items.ArchiveAdapterItem

sealed class TitlePageState {
    /**
     * @param isOccupied a page is loading or failed, so no next page is asked for
     * @param topHeader the title's name, shown in the top bar while showTopBarHeader
     */
    data class TitlePageData(
        val items: List<ArchiveAdapterItem<*>> = emptyList(),
        val isFinished: Boolean = false,
        val isOccupied: Boolean = false,
        val topHeader: String = "",
        val showTopBarHeader: Boolean = false,
    ) : TitlePageState()

    /**
     * @param textColor the tint of the error view's buttons
     */
    data class TitlePageError(val cause: NoInternetCause, val textColor: Int) : TitlePageState()
}
