/*
 * Keeps the app's title list and the user's favorite titles in step between a remote title
 * service, local storage and an in-memory title cache. Read methods take favorites and the chosen
 * title from storage, and titles from the cache. A chosen title is dropped when the cache no
 * longer lists it as a user-preferred option. Favorite changes are applied locally on
 * subscription, then sent to the API and undone if the response does not indicate success. Title
 * loads write the returned list to the cache and storage, and setting a user title also prunes
 * offline download registrations. An instance from getInstance needs setup before use, since its
 * collaborators start null.
 */
package se.synenia.media.reader.titlemanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.domain.model.FavoriteTransferList;
import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.TransferredFavorites;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.api.rest.response.EmptyResponse;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManager;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.api.TitleApi;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.titlemanager.storage.TitleStorage;
import se.synenia.media.reader.utils.TitleUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

public class TitleManagerImpl implements TitleManager {

    /**
     * Shared instance built by getInstance with no collaborators; setup fills them in.
     */
    private static TitleManagerImpl instance;

    private TitleStorage storage;
    private AutomaticDownloadManager automaticDownloadManager;
    private TitleApi api;

    // Emits the cached titles, then the titles after every cache change until disposed.
    private final Observable<List<Title>> titlesFlow = Observable.create(titlesEmitter -> {
        // Each subscription runs this block separately, so every subscriber gets its own first
        // emission and registers its own cache listener.
        if (!titlesEmitter.isDisposed()) {
            List<Title> titles = new ArrayList<>(TitleCache.getTitles().values());
            // Titles are sorted before the first emission, and an empty cache still emits an empty
            // list so subscribers always get an immediate value.
            if (!titles.isEmpty()) {
                TitleUtils.sortTitles(titles);
            } else {
                titles = new ArrayList<>();
            }
            titlesEmitter.onNext(titles);
        }
        TitleCache.TitlesChangeListener listener = changedTitles -> {
            if (!titlesEmitter.isDisposed()) {
                // The list handed over by the cache is sorted in place before it is emitted.
                TitleUtils.sortTitles(changedTitles);
                titlesEmitter.onNext(changedTitles);
            }
        };
        TitleCache.addListener(listener);
        // Disposing the subscription unregisters the listener, so the cache stops calling it.
        titlesEmitter.setCancellable(() -> TitleCache.removeListener(listener));
    });
    /**
     * Favorite id sets from storage, mapped to FavoriteTitles and delivered on the Android main
     * thread; rebuilt by each constructor and by setup.
     */
    private Observable<FavoriteTitles> favoritesStream;

    private TitleManagerImpl() {
    }

    public TitleManagerImpl(TitleStorage storage, AutomaticDownloadManager automaticDownloadManager, TitleApi api) {
        this.storage = storage;
        this.automaticDownloadManager = automaticDownloadManager;
        this.api = api;
        this.favoritesStream = storage.favoritesStream()
                .map(favoriteIds -> new FavoriteTitles(new ArrayList<>(favoriteIds)))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same wiring as the other constructor, with api and automaticDownloadManager in swapped
     * parameter positions.
     */
    public TitleManagerImpl(TitleStorage storage, TitleApi api, AutomaticDownloadManager automaticDownloadManager) {
        this.storage = storage;
        this.api = api;
        this.automaticDownloadManager = automaticDownloadManager;
        this.favoritesStream = storage.favoritesStream()
                .map(favoriteIds -> new FavoriteTitles(new ArrayList<>(favoriteIds)))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Lazily creates the shared instance under the class lock; the result has null storage, api
     * and download manager until setup is called.
     */
    public static synchronized TitleManagerImpl getInstance() {
        if (instance == null) {
            instance = new TitleManagerImpl();
        }

        return instance;
    }

    /**
     * Replaces all three collaborators and rebuilds favoritesStream from the new storage.
     */
    public void setup(TitleStorage storage, AutomaticDownloadManager automaticDownloadManager, TitleApi api) {
        this.storage = storage;
        this.automaticDownloadManager = automaticDownloadManager;
        this.api = api;
        this.favoritesStream = storage.favoritesStream()
                .map(favoriteIds -> new FavoriteTitles(new ArrayList<>(favoriteIds)))
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void clearData() {
        // Resets only the title selection; favorites and the saved title list stay in storage.
        storage.setUserTitle(new UserTitleSelection.NotSelected());
    }

    @Override
    public FavoriteTitles favoriteTitles() {
        return new FavoriteTitles(new ArrayList<>(storage.getFavoriteTitles()));
    }

    @Override
    public Set<Integer> favoriteTitlesIds() {
        // Returns the set from storage as is, whereas favoriteTitles copies it into a new list.
        return storage.getFavoriteTitles();
    }

    @Override
    public Observable<FavoriteTitles> favoriteTitlesStream() {
        return favoritesStream;
    }

    @Override
    public Observable<DataResult<FavoriteTransferList>> getFavoritesTransferList() {
        return api.requestTitleTransferList();
    }

    @Override
    public UserTitleSelection getUserTitle() {
        return filterInvalidSelections(storage.getUserTitle());
    }

    /**
     * A SelectedTitle survives only if the cache holds its id and that title is a user-preferred
     * option; for example, a selection of id 7 with no cached title 7 becomes NotSelected. Any
     * other selection passes through unchanged.
     */
    private UserTitleSelection filterInvalidSelections(UserTitleSelection userTitle) {
        if (userTitle instanceof UserTitleSelection.SelectedTitle) {
            Title title = TitleCache.getTitle(((UserTitleSelection.SelectedTitle) userTitle).titleId);
            if (title == null || !title.isUserPreferredOption()) {
                userTitle = new UserTitleSelection.NotSelected();
            }
        }
        return userTitle;
    }

    @Override
    public Observable<DataResult<List<Title>>> loadTitles() {
        // Requests titles for the filtered selection, so a stale choice is sent as NotSelected.
        return requestTitles(getUserTitle());
    }

    @Override
    public Observable<List<Title>> observeTitles() {
        return titlesFlow;
    }

    @Override
    public Observable<List<Title>> observeUserPreferredTitleOptions() {
        // Keeps only user-preferred titles, in the sorted order titlesFlow emits, building a new
        // list on each emission.
        return titlesFlow.map(titles -> {
            List<Title> preferredTitles = new ArrayList<>();
            for (Title title : titles) {
                if (title.isUserPreferredOption()) {
                    preferredTitles.add(title);
                }
            }
            return preferredTitles;
        });
    }

    @Override
    public Observable<UserTitleSelection> observeUserTitle() {
        return storage.observeUserTitle().map(this::filterInvalidSelections);
    }

    @Override
    public void setLocalFavorites(List<Integer> favoriteIds) {
        storage.setFavoriteTitles(new HashSet<>(favoriteIds));
    }

    @Override
    public Observable<Boolean> supportsUserSelectedTitle() {
        // Emits true when any cached title is a user-preferred option; distinctUntilChanged drops
        // repeats, so subscribers only hear when the answer flips.
        return observeTitles()
                .map(titles -> {
                    for (Title title : titles) {
                        if (title.isUserPreferredOption()) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                })
                .distinctUntilChanged();
    }

    @Override
    public Observable<DataResult<EmptyResponse>> addFavorite(int titleId) {
        // Analytics is sent when this method is called, even if the returned Observable is never
        // subscribed; an id missing from the cache skips it.
        Title title = TitleCache.getTitle(titleId);
        if (title != null) {
            Analytics.sendFavoriteTitleAdd(SyneniaReaderApplication.getContext(), title);
        }

        // The local add runs inside fromCallable, so it happens on subscription and before the API
        // request, giving an optimistic update.
        Observable<DataResult<EmptyResponse>> request = Observable.fromCallable(() -> {
            addLocalFavoriteTitle(titleId);
            return titleId;
        })
                .flatMap(ignored -> api.addFavoriteRequest(titleId));
        // A response that does not indicate success removes the id again, restoring the state
        // before the call.
        Consumer<DataResult<EmptyResponse>> onResult = dataResult -> {
            if (!dataResult.indicatesSuccess()) {
                removeLocalFavoriteTitle(titleId);
            }
        };
        return request.doOnNext(onResult);
    }

    @Override
    public Observable<DataResult<EmptyResponse>> removeFavorite(int titleId) {
        Title title = TitleCache.getTitle(titleId);
        if (title != null) {
            Analytics.sendFavoriteTitleRemove(SyneniaReaderApplication.getContext(), title);
        }

        // Mirror of addFavorite: the id is removed locally on subscription, then the request is
        // made, and a result that does not indicate success adds it back.
        Observable<DataResult<EmptyResponse>> request = Observable.fromCallable(() -> {
            removeLocalFavoriteTitle(titleId);
            return titleId;
        })
                .flatMap(ignored -> api.removeFavoriteRequest(titleId));
        Consumer<DataResult<EmptyResponse>> onResult = dataResult -> {
            if (!dataResult.indicatesSuccess()) {
                addLocalFavoriteTitle(titleId);
            }
        };
        return request.doOnNext(onResult);
    }

    @Override
    public Observable<DataResult<List<Title>>> setUserTitle(UserTitleSelection userTitleSelection) {
        // Only a result carrying data changes anything: the list and selection are saved, offline
        // registrations are pruned, then the cache is replaced.
        Consumer<DataResult<List<Title>>> onResult = result -> {
            List<Title> data = result.getData();
            if (data != null) {
                storage.saveTitleList(data);
                storage.setUserTitle(userTitleSelection);
                // Drops offline titles whose fresh entry is hidden from automatic downloads, then
                // registers the rest; for example, offline {1, 2, 3} with title 2 not visible
                // registers {1, 3}. Ids absent from the returned list are kept.
                Set<Integer> registeredFavorites = automaticDownloadManager.getOfflineTitles();
                for (Title title : data) {
                    if (!title.isVisibleInAutomaticDownloads()) {
                        registeredFavorites.remove(title.getId());
                    }
                }
                automaticDownloadManager.registerAutomaticDownload(registeredFavorites);
                // The cache is updated last, after storage and download registration.
                TitleCache.setTitles(data);
            }
        };
        return api.requestTitlesObservable(userTitleSelection).doOnNext(onResult);
    }

    /**
     * Requests a favorites transfer and, on success, stores the transferred title ids
     * as the local favorites.
     */
    @Override
    public Observable<DataResult<TransferredFavorites>> transferFavorites() {
        Consumer<DataResult<TransferredFavorites>> onResult = result -> {
            if (result.indicatesSuccess()) {
                // Replaces the local favorites with the transferred ids rather than merging them.
                storage.setFavoriteTitles(
                        new HashSet<>(result.getData().getTitleIds()));
            }
        };
        return api.transferFavoriteTitles().doOnNext(onResult);
    }

    /**
     * Unlike setUserTitle, this does not save the selection or touch download registrations, and
     * it subscribes on the IO scheduler.
     */
    public Observable<DataResult<List<Title>>> requestTitles(UserTitleSelection userTitleSelection) {
        Consumer<DataResult<List<Title>>> onResult = result -> {
            List<Title> data = result.getData();
            if (data != null) {
                // Cache first, then storage, for every result that carries data.
                TitleCache.setTitles(data);
                storage.saveTitleList(data);
            }
        };
        // Only observes errors: access denial posts an AccessDeniedEvent and IOExceptions are
        // logged, while every error still reaches the subscriber.
        Consumer<Throwable> onError = error -> {
            if (error instanceof HttpError.AccessDeniedError) {
                EventBus.getDefault().post(new AccessDeniedEvent(null, error.getMessage(), null));
            } else if (error instanceof IOException) {
                Timber.e(error, "Error writing to file");
            }
        };
        Observable<DataResult<List<Title>>> titles = api.requestTitlesObservable(userTitleSelection).doOnNext(onResult);
        return titles.doOnError(onError)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Works on a copy of the stored set and writes back only when the id is present, so an absent
     * id causes no storage write.
     */
    private void removeLocalFavoriteTitle(int titleId) {
        Set<Integer> favorites = storage.getFavoriteTitles();
        if (favorites.contains(titleId)) {
            Set<Integer> newFavorites = new HashSet<>(favorites);
            newFavorites.remove(titleId);
            storage.setFavoriteTitles(newFavorites);
        }
    }

    /**
     * Counterpart of removeLocalFavoriteTitle: writes a copied set with the id added, only when it
     * is missing.
     */
    private void addLocalFavoriteTitle(int titleId) {
        Set<Integer> favorites = storage.getFavoriteTitles();
        if (!favorites.contains(titleId)) {
            Set<Integer> newFavorites = new HashSet<>(favorites);
            newFavorites.add(titleId);
            storage.setFavoriteTitles(newFavorites);
        }
    }
}
