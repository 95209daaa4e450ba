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

import unnamed.AppLog;
import unnamed.BackgroundSchedulers;
import unnamed.EmptyStream;
import unnamed.EventSource;
import unnamed.EventStream;
import unnamed.HiddenStream;
import unnamed.LatestValueSubject;
import unnamed.PublishingSubject;
import unnamed.RequestScope;
import unnamed.ScopeDisposal;
import unnamed.SideEffectStream;
import unnamed.StreamFunctions;
import unnamed.UiSchedulers;
import unnamed.ViewModelScopes;

public class StartPageViewModel extends AutoDisposeViewModel {

    private static final String TAG = "StartPageViewModel";
    private final AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
    private final TitleManager titleManager = TitleManagerImpl.getInstance();

    public EventStream<AppConfigResult> appConfigData;

    private final IssueManager issueManager = PrenlyIssueManager.getInstance();
    private final PublishingSubject<Object> startPageViewActiveFlow = new PublishingSubject<>();

    private final LatestValueSubject<AppConfigResult> appConfigDataSubject = LatestValueSubject.create();
    private Set<Integer> loadedTitleIds = new HashSet<>();

    private final PublishingSubject<Object> updateStartPageSubject;
    public EventStream<Object> updateStartPageFlow;

    private final PublishingSubject<Object> startPageMediaUpdatedSubject;
    public EventStream<Object> startPageMediaUpdatedFlow;

    private final PublishingSubject<Object> reloadThumbnailsIfNeededSubject;
    public EventStream<Object> reloadThumbnailsIfNeededFlow;

    private final PublishingSubject<Object> openSelectedTitlePickerSubject;
    public EventStream<Object> openSelectedTitlePickerFlow;

    private final PublishingSubject<Object> openShowInstructionsSubject;
    public EventStream<Object> openShowInstructionsFlow;

    private final PublishingSubject<Object> openUserTitlePickerSubject;
    public EventStream<Object> openUserTitlePickerFlow;

    private final PublishingSubject<Boolean> removeInstructionsPageSubject;
    public EventStream<Boolean> removeInstructionsPageFlow;

    private final PublishingSubject<IssueIdentifier> openIssueSubject;
    public EventStream<IssueIdentifier> openIssueFlow;

    private final LatestValueSubject<Boolean> displayConsentIntroSubject;
    public final EventStream<Boolean> displayConsentIntroFlow;

    public EventStream<ShowFavoritesEffect> showTransferFavoritesViewStream;

    public StartPageViewModel(Application app) {
        super(app);

        // switchMap drops the resume listener of the previous result when a new result arrives, so
        // only the newest config is ever re-emitted.
        appConfigData = new SideEffectStream<>(
            new HiddenStream<>(appConfigDataSubject).switchMap(this::appConfigFlow),
            config -> loadedTitleIds = titleManager.favoriteTitlesIds(),
            StreamFunctions.EMPTY_ERROR_CONSUMER,
            StreamFunctions.EMPTY_ACTION)
            .observeOn(UiSchedulers.main());

        updateStartPageSubject = new PublishingSubject<>();
        // Merges manual update requests with title changes. A max concurrency of 2 matches the two
        // sources, so both stay subscribed at the same time.
        updateStartPageFlow = EventStream.fromArray(
            new HiddenStream<>(updateStartPageSubject),
            titleManager.observeTitles().map(any -> true))
            .flatMapWithMaxConcurrency(StreamFunctions.IDENTITY, 2).observeOn(UiSchedulers.main());

        startPageMediaUpdatedSubject = new PublishingSubject<>();
        startPageMediaUpdatedFlow = new HiddenStream<>(startPageMediaUpdatedSubject).observeOn(UiSchedulers.main());

        reloadThumbnailsIfNeededSubject = new PublishingSubject<>();
        reloadThumbnailsIfNeededFlow = new HiddenStream<>(reloadThumbnailsIfNeededSubject).observeOn(UiSchedulers.main());

        openSelectedTitlePickerSubject = new PublishingSubject<>();
        openSelectedTitlePickerFlow = new HiddenStream<>(openSelectedTitlePickerSubject).observeOn(UiSchedulers.main());

        openShowInstructionsSubject = new PublishingSubject<>();
        openShowInstructionsFlow = new HiddenStream<>(openShowInstructionsSubject).observeOn(UiSchedulers.main());

        openUserTitlePickerSubject = new PublishingSubject<>();
        openUserTitlePickerFlow = new HiddenStream<>(openUserTitlePickerSubject).observeOn(UiSchedulers.main());

        removeInstructionsPageSubject = new PublishingSubject<>();
        removeInstructionsPageFlow = new HiddenStream<>(removeInstructionsPageSubject).observeOn(UiSchedulers.main());

        openIssueSubject = new PublishingSubject<>();
        openIssueFlow = new HiddenStream<>(openIssueSubject).observeOn(UiSchedulers.main());

        displayConsentIntroSubject = LatestValueSubject.create();
        displayConsentIntroFlow = new HiddenStream<>(displayConsentIntroSubject).observeOn(UiSchedulers.main());

        // The preference is read on the IO scheduler because handleTransferRequest writes
        // preferences and starts a network request.
        showTransferFavoritesViewStream = new RxPreferences(Preferences.getPreferences())
            .getBoolean("show_transfer_favorites", false).asObservable()
            .observeOn(BackgroundSchedulers.IO)
            .flatMap(this::handleTransferRequest)
            .observeOn(UiSchedulers.main());

        subscribeForCmpStatus();
    }

    private EventSource handleTransferRequest(Boolean shouldTransfer) {
        if (shouldTransfer) {
            // Clearing the flag before fetching means the transfer list is requested once per time
            // the flag is set. The resulting false emission yields nothing.
            Preferences.setShowTransferFavorites(false);
            return titleManager.getFavoritesTransferList().switchMap(this::handleFavoriteTransfer);
        } else {
            return EmptyStream.INSTANCE;
        }
    }

    /**
     * The dialog is shown only when the fetch succeeded and there are new favourites. On failure,
     * or with nothing new, favourites are transferred directly without asking.
     */
    private EventSource handleFavoriteTransfer(DataResult<FavoriteTransferList> dataResult) {
        if (dataResult.indicatesSuccess() && TitleManagerKt.hasNewFavorites(dataResult.data)) {
            return EventStream.just(new ShowFavoritesEffect(TitleManagerKt.getNewFavorites(dataResult.data)));
        }
        transferTitles();

        return EmptyStream.INSTANCE;
    }

    public void removeInstructionsPage() {
        shouldShowTitlePicker()
            .to(ScopeDisposal.autoDisposable(this))
            .subscribe(removeInstructionsPageSubject::onNext);
    }

    @Override
    public RequestScope requestScope() {
        return ViewModelScopes.of(this);
    }

    public void retryClicked() {
        fetchAppConfig(true);
    }

    public EventStream<Boolean> showTitlePicker() {
        return titleManager.supportsUserSelectedTitle().observeOn(UiSchedulers.main());
    }

    /**
     * Unlike showTitlePicker, this also requires that the user has not selected a title yet.
     */
    private EventStream<Boolean> shouldShowTitlePicker() {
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

    public void fetchAppConfig(boolean retry) {
        appConfigurationManager.requestAppConfiguration(retry)
            .to(ScopeDisposal.autoDisposable(this))
            .subscribeWithErrorHandler(
                this::handleAppConfigFetched,
                StartPageViewModel::logAppConfigError);
    }

    private void handleAppConfigFetched(AppConfigResult result) {
        appConfigDataSubject.onNext(result);
        if (result.fetchedOnline) {
            // Only online fetches refresh the title cache. When the refresh finishes, the same
            // result is pushed again so observers rebuild with the updated titles.
            TitleCache.update(true, (previous, current) -> appConfigDataSubject.onNext(result));
        }
    }

    private static void logAppConfigError(Throwable ex) {
        AppLog.DEFAULT.logError(ex, "Failed to fetch app config");
    }

    public void startPageScreenResumed() {
        startPageViewActiveFlow.onNext(true);
    }

    // Emits the result, then a copy without the online flags each time the screen resumes with changed favourite titles.
    private EventSource appConfigFlow(AppConfigResult undeliveredResult) {
        // Snapshot of the favourite title ids this result was built for. The filter below compares
        // against it, and the side effect on appConfigData refreshes it after every emission, so a
        // change causes one re-emission rather than one on every later resume.
        loadedTitleIds = titleManager.favoriteTitlesIds();

        EventStream<AppConfigResult> flow = startPageViewActiveFlow
            .filter(any -> hasFavoriteTitlesChanged(any))
            .map(any -> withoutOnlineFlag(undeliveredResult));

        return EventStream.concat(EventStream.just(undeliveredResult), flow);
    }

    public void pageLoad() {
        fetchAppConfig();

        boolean appOpenedFirstTime = !Preferences.hasAppStartedBefore();

        // On first launch the instructions screen is shown instead of the title picker.
        if (appOpenedFirstTime) {
            openShowInstructionsSubject.onNext(true);
        } else {
            shouldShowTitlePicker().to(ScopeDisposal.autoDisposable(this)).subscribe(showPicker -> {
                if (showPicker) {
                    openSelectedTitlePickerSubject.onNext(true);
                }
            });
        }
    }

    private boolean hasFavoriteTitlesChanged(Object any) {
        return !Objects.equals(loadedTitleIds, titleManager.favoriteTitlesIds());
    }

    /**
     * Clears both flags so a re-emitted copy is not handled as a fresh online fetch. Any result
     * that is not Success is cast to Error, so a third subtype would throw ClassCastException
     * here.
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
        return shouldShow && titleManager.getUserTitle() instanceof UserTitleSelection.NotSelected;
    }

    public void startPageMediaUpdated() {
        startPageMediaUpdatedSubject.onNext(true);
    }

    public void registerDeviceAndPushNotification() {
        ApiRequestHandler.postRequest(StartPageViewModel::sendDeviceReport);
    }

    private static void sendDeviceReport() {
        String deviceId = Preferences.getFirebaseInstanceId();

        // An empty instance id sends nothing and logs nothing.
        if (!deviceId.isEmpty()) {
            try {
                ApiEmptyResponse response = RepositoryFactory.INSTANCE.obtainRepo().sendReport(deviceId);
                if (response.indicatesSuccess()) {
                    // Push registration happens only after a successful report and only while the
                    // app is not yet recorded as started before.
                    if (!Preferences.hasAppStartedBefore()) {
                        PushDispatcherInstanceHolder.Companion.pushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo()).registerForPushMessages();
                    }
                } else {
                    AppLog.DEFAULT.logError(response.getError(), "Could not send report");
                }
            } catch (Exception ex) {
                AppLog.DEFAULT.logError(ex, "Could not send report");
            }
        }
    }

    public void updateStartPage() {
        updateStartPageSubject.onNext(true);
    }

    public void openLatestIssue(int titleId) {
        // Asks for just the single latest issue. An error or an empty list emits nothing, so no
        // issue is opened.
        issueManager.requestLatestIssuesStream(titleId, 1)
            .to(ScopeDisposal.autoDisposable(this))
            .subscribe(result -> {
                if (result.indicatesSuccess()) {
                    if (!result.data.isEmpty()) {
                        openIssueSubject.onNext(result.data.get(0).getIdentifier());
                    }
                }
            });
    }

    public void transferTitles() {
        titleManager.transferFavorites()
            .to(ScopeDisposal.autoDisposable(this))
            .subscribeWithoutHandlers();
    }

    private void subscribeForCmpStatus() {
        ConsentManagementModuleHolder
            .subscribeForConsentModuleStatusChanges()
            .to(ScopeDisposal.autoDisposable(this))
            .subscribe(this::onCmpStatusChanged);
    }

    private void onCmpStatusChanged(ConsentManagementModule.CmpModuleStatus status) {
        boolean shouldDisplayConsentIntroDialog = ConsentManagementModuleHolder.shouldDisplayConsentIntroDialog();
        // The dialog decision is read from the holder on every status change rather than derived
        // from the status value.
        displayConsentIntroSubject.onNext(shouldDisplayConsentIntroDialog);
        if (status == ConsentManagementModule.CmpModuleStatus.CONSENTS_CHANGED) {
        }
    }
}
