/*
 * Inputs to TitlesOverviewViewModel; TitleClickedLoaded and LaunchTitlePageRequest both end in
 * opening the title page.
 */
package se.synenia.media.reader.screens.titlesoverview

sealed class TitlesOverviewViewAction {
    object ViewLoaded : TitlesOverviewViewAction()
    object Retry : TitlesOverviewViewAction()
    data class TitleClickedLoaded(val titleId: Int) : TitlesOverviewViewAction()

    /** itemId and token come from the adapter's icon click. */
    data class IconClick(val itemId: Long, val token: Any) : TitlesOverviewViewAction()
    data class LaunchTitlePageRequest(val titleId: Int) : TitlesOverviewViewAction()
}
