/*
 * Orbit view model for the titles overview. load combines the title request, the favourite ids and
 * the favourites flag, and replaces the container state with each combined result. A change in
 * favourites or in the flag therefore rebuilds the list from the last title result. A click on a
 * title or a launch request posts an open-page side effect, and an icon click toggles a favourite
 * through the title manager.
 */
package se.synenia.media.reader.screens.titlesoverview

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import autodispose2.autoDispose
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import org.orbitmvi.orbit.viewmodel.container
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager
import se.synenia.media.reader.event.net.NoInternetConnectionEvent
import se.synenia.media.reader.mvi.MviViewModel
import se.synenia.media.reader.screens.mycontent.favorites.OverviewTitle
import se.synenia.media.reader.screens.mycontent.favorites.toggleFavorite
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.TitleManagerImpl

/**
 * All titles from the server with their favourite icons; a failed load shows the connection
 * error until a retry succeeds.
 */
class TitlesOverviewViewModel(
    application: Application,
    private val titleManager: TitleManager = TitleManagerImpl.getInstance(),
    private val appConfigurationManager: AppConfigurationManager = AppConfigurationManager.getInstance(),
) : MviViewModel<TitleOverviewState, TitleOverviewSideEffect, TitlesOverviewViewAction>(application) {
    override val container = container<TitleOverviewState, TitleOverviewSideEffect>(TitleOverviewState())
    override val logTag = "TitlesOverviewViewModel"
    /**
     * The running combination; it is kept so that a retry can drop it before starting another.
     */
    private var loading: Disposable? = null

    override fun onAction(action: TitlesOverviewViewAction) {
        when (action) {
            TitlesOverviewViewAction.ViewLoaded, TitlesOverviewViewAction.Retry -> load()
            is TitlesOverviewViewAction.TitleClickedLoaded -> openTitlePage(action.titleId)
            is TitlesOverviewViewAction.LaunchTitlePageRequest -> openTitlePage(action.titleId)
            is TitlesOverviewViewAction.IconClick -> titleManager.toggleFavorite(action.itemId, action.token).autoDispose(this).subscribe()
        }
    }

    private fun load() {
        // Disposing first stops the previous subscription from writing its state after a retry.
        loading?.dispose()
        // combineLatest emits only after all three sources have emitted once, and then again
        // whenever any of them emits.
        loading = Observable.combineLatest(
            titleManager.loadTitles(),
            titleManager.favoriteTitlesStream(),
            appConfigurationManager.favoritesEnabledStream,
        ) { result, favorites, enabled ->
            if (result.indicatesSuccess()) {
                TitleOverviewState(OverviewTitle.of(result.data, favorites, enabled))
            } else {
                // A failed result replaces the list with an empty one plus the detected cause; the
                // next successful emission builds a state whose error is null again.
                TitleOverviewState(error = NoInternetConnectionEvent.autoDetermineCause().cause)
            }
        }.autoDispose(this).subscribe { state -> intent { reduce { state } } }
    }

    private fun openTitlePage(titleId: Int) = intent { postSideEffect(TitleOverviewSideEffect.OpenTitlePageEffect(titleId)) }

    /**
     * Builds the view model with the default title and configuration managers.
     */
    class TitlesOverviewViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TitlesOverviewViewModel(application) as T
    }
}
