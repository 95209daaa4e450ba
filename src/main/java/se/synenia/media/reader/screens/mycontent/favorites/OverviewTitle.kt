package se.synenia.media.reader.screens.mycontent.favorites

import io.reactivex.rxjava3.core.Observable
import se.synenia.domain.model.Media
import se.synenia.domain.model.Title
import se.synenia.media.reader.api.rest.response.EmptyResponse
import se.synenia.domain.model.net.DataResult
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.titlemanager.TitleManager

/**
 * A title card of the overviews: its newest known cover, and its favourite icon.
 */
data class OverviewTitle(val titleId: Int, val displayName: String, val thumbnail: Media?, val favorite: Favorite) {
    companion object {
        /** The icon's token is whether the title is a favourite; no icon when favourites are off. */
        fun of(titles: List<Title>, favorites: TitleManager.FavoriteTitles, favoritesEnabled: Boolean) = titles.map {
            OverviewTitle(
                it.id,
                it.name,
                IssueInfoCache.getIssueListCopy(it.id).firstOrNull()?.thumbnail,
                if (favoritesEnabled) {
                    val isFavorite = it.id in favorites.favoriteTitleIds
                    Favorite.FavoriteData(isFavorite, isFavorite)
                } else {
                    Favorite.NoFavorite
                },
            )
        }
    }
}

/** A favourite icon tap: removes the title's favourite when the token says it is one, else adds it. */
fun TitleManager.toggleFavorite(itemId: Long, token: Any): Observable<DataResult<EmptyResponse>> =
    if (token == true) removeFavorite(itemId.toInt()) else addFavorite(itemId.toInt())
