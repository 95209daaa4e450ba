package se.synenia.media.reader.titlemanager

import io.reactivex.rxjava3.core.Observable
import se.synenia.domain.model.FavoriteTransferList
import se.synenia.domain.model.Title
import se.synenia.domain.model.TransferredFavorites
import se.synenia.domain.model.net.DataResult
import se.synenia.media.reader.api.rest.response.EmptyResponse
import se.synenia.media.reader.titlemanager.model.UserTitleSelection

/**
 * The titles the app may show, the user's favourite titles and the user's chosen title.
 */
interface TitleManager {
    fun clearData()

    fun favoriteTitles(): FavoriteTitles

    fun favoriteTitlesIds(): Set<Int>

    /** The favourites now, then after each change. */
    fun favoriteTitlesStream(): Observable<FavoriteTitles>

    fun getFavoritesTransferList(): Observable<DataResult<FavoriteTransferList>>

    /** The chosen title; NotSelected when none is chosen or the choice is no longer offered. */
    fun getUserTitle(): UserTitleSelection

    fun loadTitles(): Observable<DataResult<List<Title>>>

    /** The known titles sorted, then after each change. */
    fun observeTitles(): Observable<List<Title>>

    fun observeUserPreferredTitleOptions(): Observable<List<Title>>

    fun observeUserTitle(): Observable<UserTitleSelection>

    fun setLocalFavorites(favoriteIds: List<Int>)

    fun supportsUserSelectedTitle(): Observable<Boolean>

    /** Adds the favourite at once; the server's refusal undoes it. */
    fun addFavorite(titleId: Int): Observable<DataResult<EmptyResponse>>

    /** Removes the favourite at once; the server's refusal undoes it. */
    fun removeFavorite(titleId: Int): Observable<DataResult<EmptyResponse>>

    fun setUserTitle(userTitleSelection: UserTitleSelection): Observable<DataResult<List<Title>>>

    /** Moves the device's favourites to the user; the user's then replace the local ones. */
    fun transferFavorites(): Observable<DataResult<TransferredFavorites>>

    data class FavoriteTitles(val favoriteTitleIds: List<Int>)
}
