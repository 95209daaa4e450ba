package se.synenia.media.reader.screens.titlesoverview

import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.screens.mycontent.favorites.OverviewTitle

/**
 * error is set while the titles could not be loaded.
 */
data class TitleOverviewState(
    val titles: List<OverviewTitle> = emptyList(),
    val error: NoInternetCause? = null,
)
