/*
 * Titles to show; an empty list shows the no-favorites view.
 */
package se.synenia.media.reader.screens.mycontent.favorites

data class FavoritesState(
    val titles: List<OverviewTitle>
)
