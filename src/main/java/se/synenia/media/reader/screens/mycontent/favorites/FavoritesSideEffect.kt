/*
 * One-time request, handled by the fragment, to open a title page.
 */
package se.synenia.media.reader.screens.mycontent.favorites

sealed interface FavoritesSideEffect {
    data class OpenTitlePageEffect(val titleId: Int) : FavoritesSideEffect
}
