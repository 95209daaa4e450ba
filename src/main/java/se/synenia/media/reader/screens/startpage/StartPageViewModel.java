/*
 * Backs the start page with main-thread streams that the view subscribes to, while its public
 * methods push one-shot signals into matching subjects. pageLoad fetches the app config, and each
 * result goes into a behavior subject that appConfigFlow turns into the result plus re-emissions
 * whenever the screen resumes with a different set of favourite titles. The shared field
 * loadedTitleIds holds the favourite ids last delivered, and every emission of appConfigData
 * refreshes it. Transfer of favourites, consent-dialog state, device reporting and opening the
 * latest issue run as separate chains, all bound to this model's lifecycle scope.
 */
package se.synenia.media.reader.screens.startpage;

import android.app.Application;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import se.synenia.domain.model.AppConfigResult;
import se.synenia.domain.model.FavoriteTransferList;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.net.ApiEmptyResponse;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.consentmanagement.ConsentManagementModule;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder;
import se.synenia.media.reader.screens.startpage.effects.ShowFavoritesEffect;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.TitleManagerKt;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.AutoDisposeViewModel;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.rxpreferences.RxPreferences;

import autodispose2.AutoDispose;
import autodispose2.lifecycle.LifecycleScopes;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.internal.functions.Functions;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import timber.log.Timber;

/**
 * Every subscription made with AutoDispose.autoDisposable(this) is disposed when the scope
 * returned by requestScope ends.
 */
public class StartPageViewModel extends AutoDisposeViewModel {

    private static final String TAG = "StartPageViewModel";
    private final AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
    private final TitleManager titleManager = TitleManagerImpl.getInstance();

    /**
     * Emits only after fetchAppConfig has pushed a result into appConfigDataSubject; a new
     * subscriber first gets the latest stored result, because that subject is a BehaviorSubject.
     */
    public Observable<AppConfigResult> appConfigData;

    private final IssueManager issueManager = PrenlyIssueManager.getInstance();
    /**
     * Only a PublishSubject, so a resume signal reaches appConfigFlow's filter only while an inner
     * flow is subscribed; earlier signals are lost.
     */
    private final PublishSubject<Object> startPageViewActiveFlow = PublishSubject.create();

    private final BehaviorSubject<AppConfigResult> appConfigDataSubject = BehaviorSubject.create();
    /**
     * Snapshot of favourite title ids compared in hasFavoriteTitlesChanged; reset in appConfigFlow
     * and on every appConfigData emission.
     */
    private Set<Integer> loadedTitleIds = new HashSet<>();

    private final PublishSubject<Object> updateStartPageSubject;
    public Observable<Object> updateStartPageFlow;

    private final PublishSubject<Object> startPageMediaUpdatedSubject;
    public Observable<Object> startPageMediaUpdatedFlow;

    private final PublishSubject<Object> reloadThumbnailsIfNeededSubject;
    public Observable<Object> reloadThumbnailsIfNeededFlow;

    private final PublishSubject<Object> openSelectedTitlePickerSubject;
    public Observable<Object> openSelectedTitlePickerFlow;

    private final PublishSubject<Object> openShowInstructionsSubject;
    public Observable<Object> openShowInstructionsFlow;

    private final PublishSubject<Object> openUserTitlePickerSubject;
    public Observable<Object> openUserTitlePickerFlow;

    private final PublishSubject<Boolean> removeInstructionsPageSubject;
    public Observable<Boolean> removeInstructionsPageFlow;

    private final PublishSubject<IssueIdentifier> openIssueSubject;
    public Observable<IssueIdentifier> openIssueFlow;

    private final BehaviorSubject<Boolean> displayConsentIntroSubject;
    public final Observable<Boolean> displayConsentIntroFlow;

    public Observable<ShowFavoritesEffect> showTransferFavoritesViewStream;

    public StartPageViewModel(Application app) {
        super(app);

        // switchMap drops the previous resume-driven flow whenever a new result arrives. doOnNext
        // runs before observeOn, so the snapshot is updated on the emitting thread, ahead of the
        // view.
        appConfigData = appConfigDataSubject.hide().switchMap(this::appConfigFlow)
            .doOnNext(config -> loadedTitleIds = titleManager.favoriteTitlesIds())
            .observeOn(AndroidSchedulers.mainThread());

        updateStartPageSubject = PublishSubject.create();
        // Merges manual updateStartPage signals with title changes (each mapped to true); the
        // concurrency limit of 2 lets both sources stay subscribed at once.
        updateStartPageFlow = Observable.fromArray(
            updateStartPageSubject.hide(),
            titleManager.observeTitles().map(any -> true))
            .flatMap(Functions.identity(), 2).observeOn(AndroidSchedulers.mainThread());

        startPageMediaUpdatedSubject = PublishSubject.create();
        startPageMediaUpdatedFlow = startPageMediaUpdatedSubject.hide().observeOn(AndroidSchedulers.mainThread());

        reloadThumbnailsIfNeededSubject = PublishSubject.create();
        reloadThumbnailsIfNeededFlow = reloadThumbnailsIfNeededSubject.hide().observeOn(AndroidSchedulers.mainThread());

        openSelectedTitlePickerSubject = PublishSubject.create();
        openSelectedTitlePickerFlow = openSelectedTitlePickerSubject.hide().observeOn(AndroidSchedulers.mainThread());

        openShowInstructionsSubject = PublishSubject.create();
        openShowInstructionsFlow = openShowInstructionsSubject.hide().observeOn(AndroidSchedulers.mainThread());

        openUserTitlePickerSubject = PublishSubject.create();
        openUserTitlePickerFlow = openUserTitlePickerSubject.hide().observeOn(AndroidSchedulers.mainThread());

        removeInstructionsPageSubject = PublishSubject.create();
        removeInstructionsPageFlow = removeInstructionsPageSubject.hide().observeOn(AndroidSchedulers.mainThread());

        openIssueSubject = PublishSubject.create();
        openIssueFlow = openIssueSubject.hide().observeOn(AndroidSchedulers.mainThread());

        displayConsentIntroSubject = BehaviorSubject.create();
        // distinctUntilChanged passes a decision on only when it differs from the last one, so
        // repeated consent status events with the same outcome do not reopen the dialog.
        displayConsentIntroFlow = displayConsentIntroSubject.hide().distinctUntilChanged().observeOn(AndroidSchedulers.mainThread());

        // Reads the boolean preference; the preference write and the transfer-list request run on
        // the io scheduler, and effects are delivered on the main thread.
        showTransferFavoritesViewStream = new RxPreferences(Preferences.getPreferences())
            .getBoolean("show_transfer_favorites", false).asObservable()
            .observeOn(Schedulers.io())
            .flatMap(this::handleTransferRequest)
            .observeOn(AndroidSchedulers.mainThread());

        // Started in the constructor so consent status drives displayConsentIntroSubject from
        // creation on.
        subscribeForCmpStatus();
    }

    /**
     * False yields nothing. True clears the preference before the transfer list is requested, and
     * switchMap keeps only the latest list result.
     */
    private ObservableSource handleTransferRequest(Boolean shouldTransfer) {
        if (shouldTransfer) {
            Preferences.setShowTransferFavorites(false);
            return titleManager.getFavoritesTransferList().switchMap(this::handleFavoriteTransfer);
        } else {
            return Observable.empty();
        }
    }

    /**
     * Emits an effect for the view only on success with new favourites; a failed result or one
     * with nothing new starts transferTitles directly and emits nothing.
     */
    private ObservableSource handleFavoriteTransfer(DataResult<FavoriteTransferList> dataResult) {
        if (dataResult.indicatesSuccess() && TitleManagerKt.hasNewFavorites(dataResult.data)) {
            return Observable.just(new ShowFavoritesEffect(TitleManagerKt.getNewFavorites(dataResult.data)));
        }
        transferTitles();

        return Observable.empty();
    }

    /**
     * Emits true only when user-selected titles are supported and none is selected yet, otherwise
     * false.
     */
    public void removeInstructionsPage() {
        shouldShowTitlePicker()
            .to(AutoDispose.autoDisposable(this))
            .subscribe(removeInstructionsPageSubject::onNext);
    }

    @Override
    public CompletableSource requestScope() {
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    public void retryClicked() {
        fetchAppConfig(true);
    }

    /**
     * Raw support flag, unlike shouldShowTitlePicker, which also checks whether a title is already
     * selected.
     */
    public Observable<Boolean> showTitlePicker() {
        return titleManager.supportsUserSelectedTitle().observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<Boolean> shouldShowTitlePicker() {
        return titleManager.supportsUserSelectedTitle()
            .map(this::needsTitlePicker);
    }

    public void userTitlePickerClicked() {
        openUserTitlePickerSubject.onNext(true);
    }

    public void reloadThumbnailsIfNeeded() {
        reloadThumbnailsIfNeededSubject.onNext(true);
    }

    private void fetchAppConfig() {
        fetchAppConfig(false);
    }

    /**
     * Errors are only logged, so a failed fetch leaves appConfigData on its previous value.
     */
    public void fetchAppConfig(boolean retry) {
        appConfigurationManager.requestAppConfiguration(retry)
            .to(AutoDispose.autoDisposable(this))
            .subscribe(
                this::handleAppConfigFetched,
                StartPageViewModel::logAppConfigError);
    }

    /**
     * Emits at once. For an online fetch it emits the same result again once TitleCache has
     * updated, which restarts appConfigFlow through switchMap with a fresh snapshot.
     */
    private void handleAppConfigFetched(AppConfigResult result) {
        appConfigDataSubject.onNext(result);
        if (result.fetchedOnline) {
            TitleCache.update(true, (previous, current) -> appConfigDataSubject.onNext(result));
        }
    }

    private static void logAppConfigError(Throwable ex) {
        Timber.e(ex, "Failed to fetch app config");
    }

    public void startPageScreenResumed() {
        startPageViewActiveFlow.onNext(true);
    }

    // Emits the result, then a copy without the online flags each time the screen resumes with changed favourite titles.
    private ObservableSource appConfigFlow(AppConfigResult undeliveredResult) {
        // Snapshot taken each time a new inner flow starts, so changes are measured from this
        // delivery.
        loadedTitleIds = titleManager.favoriteTitlesIds();

        // Example: snapshot {1,2}; resuming with {1,2} is filtered out. Favourites become {1,2,3},
        // so the next resume emits a copy, doOnNext sets the snapshot to {1,2,3}, and a further
        // resume with that set emits nothing.
        Observable<AppConfigResult> flow = startPageViewActiveFlow
            .filter(any -> hasFavoriteTitlesChanged(any))
            .map(any -> withoutOnlineFlag(undeliveredResult));

        // concat guarantees the fetched result is delivered before any resume-driven copy.
        return Observable.concat(Observable.just(undeliveredResult), flow);
    }

    /**
     * The config is fetched on every load. A first start shows the instructions instead of
     * checking for the title picker.
     */
    public void pageLoad() {
        fetchAppConfig();

        boolean appOpenedFirstTime = !Preferences.hasAppStartedBefore();

        if (appOpenedFirstTime) {
            openShowInstructionsSubject.onNext(true);
        } else {
            shouldShowTitlePicker().to(AutoDispose.autoDisposable(this)).subscribe(showPicker -> {
                if (showPicker) {
                    openSelectedTitlePickerSubject.onNext(true);
                }
            });
        }
    }

    private boolean hasFavoriteTitlesChanged(Object any) {
        // Set equality compares contents, so the order in which ids are returned does not matter.
        return !Objects.equals(loadedTitleIds, titleManager.favoriteTitlesIds());
    }

    /**
     * Any result that is not Success is cast to Error. Both online flags become false, while the
     * config or throwable is kept.
     */
    private static AppConfigResult withoutOnlineFlag(AppConfigResult result) {
        if (result instanceof AppConfigResult.Success) {
            return new AppConfigResult.Success(
                ((AppConfigResult.Success) result).getAppConfig(),
                false,
                false
            );

        } else {
            AppConfigResult.Error error = (AppConfigResult.Error) result;
            return new AppConfigResult.Error(
                error.getThrowable(),
                false,
                false
            );

        }
    }

    private Boolean needsTitlePicker(Boolean shouldShow) {
        // Both conditions must hold: selection is supported and the user title is NotSelected.
        return shouldShow && titleManager.getUserTitle() instanceof UserTitleSelection.NotSelected;
    }

    public void startPageMediaUpdated() {
        startPageMediaUpdatedSubject.onNext(true);
    }

    public void registerDeviceAndPushNotification() {
        // The report itself runs inside sendDeviceReport, handed to ApiRequestHandler.
        ApiRequestHandler.postRequest(StartPageViewModel::sendDeviceReport);
    }

    private static void sendDeviceReport() {
        String deviceId = Preferences.getFirebaseInstanceId();

        // An empty device id skips the report entirely.
        if (!deviceId.isEmpty()) {
            try {
                ApiEmptyResponse response = RepositoryFactory.INSTANCE.obtainRepo().sendReport(deviceId);
                if (response.indicatesSuccess()) {
                    // Push registration happens only after a successful report and only when the
                    // app has not started before; failures and exceptions are logged, not
                    // rethrown.
                    if (!Preferences.hasAppStartedBefore()) {
                        PushDispatcherInstanceHolder.Companion.pushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo()).registerForPushMessages();
                    }
                } else {
                    Timber.e(response.getError(), "Could not send report");
                }
            } catch (Exception ex) {
                Timber.e(ex, "Could not send report");
            }
        }
    }

    public void updateStartPage() {
        updateStartPageSubject.onNext(true);
    }

    public void openLatestIssue(int titleId) {
        // Asks for one latest issue; a failed result or an empty list opens nothing.
        issueManager.requestLatestIssuesStream(titleId, 1)
            .to(AutoDispose.autoDisposable(this))
            .subscribe(result -> {
                if (result.indicatesSuccess()) {
                    if (!result.data.isEmpty()) {
                        openIssueSubject.onNext(result.data.get(0).getIdentifier());
                    }
                }
            });
    }

    /**
     * The outcome is not observed here; the subscription only keeps the transfer running within
     * the lifecycle scope.
     */
    public void transferTitles() {
        titleManager.transferFavorites()
            .to(AutoDispose.autoDisposable(this))
            .subscribe();
    }

    private void subscribeForCmpStatus() {
        ConsentManagementModuleHolder
            .subscribeForConsentModuleStatusChanges()
            .to(AutoDispose.autoDisposable(this))
            .subscribe(this::onCmpStatusChanged);
    }

    private void onCmpStatusChanged(ConsentManagementModule.CmpModuleStatus status) {
        // Pushed for every status event; the distinctUntilChanged on displayConsentIntroFlow
        // removes repeats.
        boolean shouldDisplayConsentIntroDialog = ConsentManagementModuleHolder.shouldDisplayConsentIntroDialog();
        displayConsentIntroSubject.onNext(shouldDisplayConsentIntroDialog);
        if (status == ConsentManagementModule.CmpModuleStatus.CONSENTS_CHANGED) {
        }
    }
}
