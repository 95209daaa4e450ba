/*
 * The only side effect of the titles overview: opening a title's page.
 */
package se.synenia.media.reader.screens.titlesoverview

sealed interface TitleOverviewSideEffect {
    data class OpenTitlePageEffect(val titleId: Int) : TitleOverviewSideEffect
}
