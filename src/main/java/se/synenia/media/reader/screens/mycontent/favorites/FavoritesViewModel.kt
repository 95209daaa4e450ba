/*
 * Orbit MVI view model behind the favourites list. A load combines the known titles, the favourite
 * title ids and the favourites-enabled flag. Each time any of these emits, OverviewTitle builds
 * every card, only those marked as favourite are kept, and they are reduced into the state. A
 * title tap or a launch request posts a side effect that opens the title page. An icon tap toggles
 * the favourite through TitleManager, with the subscription tied to this view model.
 */
package se.synenia.media.reader.screens.mycontent.favorites

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import autodispose2.autoDispose
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import org.orbitmvi.orbit.viewmodel.container
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager
import se.synenia.media.reader.mvi.MviViewModel
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.TitleManagerImpl

/**
 * The user's favourite titles (none while favourites are off), from the titles known on the
 * device; a tap opens the title page, the icon removes (or adds) the favourite.
 */
class FavoritesViewModel(
    application: Application,
    private val titleManager: TitleManager = TitleManagerImpl.getInstance(),
    private val appConfigurationManager: AppConfigurationManager = AppConfigurationManager.getInstance(),
) : MviViewModel<FavoritesState, FavoritesSideEffect, FavoritesViewAction>(application) {
    /**
     * The state starts empty, so the view shows no cards until the first combined emission.
     */
    override val container = container<FavoritesState, FavoritesSideEffect>(FavoritesState(emptyList()))
    override val logTag = "FavoritesViewModel"
    private var loading: Disposable? = null

    override fun onAction(action: FavoritesViewAction) {
        when (action) {
            // Both first load and retry restart the same combined subscription.
            FavoritesViewAction.ViewLoaded, FavoritesViewAction.Retry -> load()
            is FavoritesViewAction.TitleClickedLoaded -> openTitlePage(action.titleId)
            is FavoritesViewAction.LaunchTitlePageRequest -> openTitlePage(action.titleId)
            is FavoritesViewAction.IconClick -> titleManager.toggleFavorite(action.itemId, action.token).autoDispose(this).subscribe()
        }
    }

    private fun load() {
        // Disposing the earlier load first stops a retry from leaving two subscriptions that both
        // write the state.
        loading?.dispose()
        // When favourites are off every card holds NoFavorite, the safe cast yields null, and the
        // filter drops all cards, giving an empty state.
        loading = Observable.combineLatest(
            titleManager.observeTitles(),
            titleManager.favoriteTitlesStream(),
            appConfigurationManager.favoritesEnabledStream,
        ) { titles, favorites, enabled ->
            OverviewTitle.of(titles, favorites, enabled).filter { (it.favorite as? Favorite.FavoriteData)?.isFavorite == true }
        }.autoDispose(this).subscribe { titles -> intent { reduce { FavoritesState(titles) } } }
    }

    private fun openTitlePage(titleId: Int) = intent { postSideEffect(FavoritesSideEffect.OpenTitlePageEffect(titleId)) }

    /**
     * Needed because the view model takes an Application. It ignores modelClass and always builds
     * a FavoritesViewModel, so it must only be asked for that class.
     */
    class FavoritesViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = FavoritesViewModel(application) as T
    }
}
