/*
 * Drives the archive screen. Filter inputs (search text, title selection, from date and to date)
 * are held in subjects and combined into a Filters value. Each new Filters, or each refresh
 * signal, builds a fresh paging data source. That source's pages are merged with issue opening and
 * download state into ArchiveItemData for the list. UI actions arrive through public methods that
 * either push into the subjects or emit one-shot events on main-thread streams, which the fragment
 * side observes through the public Observable fields. The instance registers on the EventBus in
 * its constructor and unregisters in onCleared, and title list events from the bus rebuild the
 * title filter list.
 */
package se.synenia.media.reader.screens.archive;

import android.app.Application;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.LocalDate;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Title;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManager;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterTitles;
import se.synenia.media.reader.archivefiltermanager.DisplayDate;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.database.TitleListUpdatedEvent;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.replica.ReplicaSearchBoxes;
import se.synenia.media.reader.screens.adapter.ArchiveAdapterItemConverter;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem;
import se.synenia.media.reader.screens.adapter.items.LoadingArchiveItem;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem;
import se.synenia.media.reader.screens.adapter.items.RemovableItem;
import se.synenia.media.reader.screens.adapter.items.RetryArchiveItem;
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.IssueDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.api.IssueDataApiImpl;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.screens.archive.datasource.search.SearchDataSource;
import se.synenia.media.reader.screens.archive.datasource.search.api.SearchDataNetworkApi;
import se.synenia.media.reader.screens.archive.models.ArchiveItemData;
import se.synenia.media.reader.screens.archive.models.Filters;
import se.synenia.media.reader.screens.archive.models.RequestData;
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilter;
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilterList;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.AutoDisposeViewModel;
import se.synenia.media.reader.utils.TitleUtils;

import autodispose2.AutoDispose;
import autodispose2.lifecycle.LifecycleScopes;
import com.jakewharton.rx3.ReplayingShare;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import timber.log.Timber;

public class ArchiveViewModel extends AutoDisposeViewModel {
    private static final String TAG = "ArchiveViewModel";
    /**
     * Constant id given to every hit-count header row built in createResultStream.
     */
    private static final long SEARCH_HITS_ITEM_ID = 1555L;
    /**
     * pageLoaded refreshes only when more than this many milliseconds (20 * 60 * 1000 = 1,200,000)
     * have passed since timestampLastRefresh.
     */
    private static final long TIME_BETWEEN_REFRESH = 20 * 60 * 1000L;    // Twenty minutes
    /**
     * Reset each time createSearchDataPager builds a data source; starting at construction time
     * means a pageLoaded call within twenty minutes of creation does not refresh.
     */
    private long timestampLastRefresh = System.currentTimeMillis();

    private final ArchiveFilterManager archiveFilterManager = new ArchiveFilterManagerImpl();
    private final IssueManager issueManager = PrenlyIssueManager.getInstance();
    private final UserManager userManager = UserManager.INSTANCE;
    private final AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();

    /**
     * Set of issues currently being opened; createResultStream passes each emission to the item
     * converter so rows can reflect it.
     */
    private final Observable<Set<OpeningIssue>> loadingIssuesFlow = IssueDownloadService.issueOpenInProgressFlow;

    /**
     * Each event stream hides its subject so outside code can only observe, and delivers on the
     * Android main thread; being a PublishSubject, an event emitted while nobody subscribes is
     * lost.
     */
    private final PublishSubject<OpenTitleSelectorAction> openTitleSelectorSubject = PublishSubject.create();
    public Observable<OpenTitleSelectorAction> openTitleSelectorStream =
            openTitleSelectorSubject.hide().observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<OpenDatePickerEvent> openFromDateSubject = PublishSubject.create();
    public Observable<OpenDatePickerEvent> openFromDateStream =
            openFromDateSubject.hide().observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<ShowLoginMessageEvent> showLoginMessageEventSubject = PublishSubject.create();
    public Observable<ShowLoginMessageEvent> showLoginMessageEventStream =
            showLoginMessageEventSubject.hide().observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<OpenDatePickerEvent> openToDateSubject = PublishSubject.create();
    public Observable<OpenDatePickerEvent> openToDateStream =
            openToDateSubject.hide().observeOn(AndroidSchedulers.mainThread());

    /**
     * Starts at the empty string, so getValue() in updateTitles, titlesClicked and searchQuery
     * does not return null.
     */
    private final BehaviorSubject<String> searchQuerySubject = BehaviorSubject.createDefault("");
    /**
     * Unlike the other public streams this one has no observeOn, so it emits on the thread that
     * calls searchQuery.
     */
    public final Observable<Boolean> showClearButtonStream = searchQuerySubject
            .map(ArchiveViewModel::isQueryPresent);

    /**
     * DisplayDate.NoValue() stands for no date bound; the clear methods push it back.
     */
    private final BehaviorSubject<DisplayDate> filterFromDateSubject = BehaviorSubject.createDefault(DisplayDate.NoValue());
    private final BehaviorSubject<DisplayDate> filterToDateSubject = BehaviorSubject.createDefault(DisplayDate.NoValue());
    /**
     * Has no initial value, so filtersStream stays silent until updateTitles runs, and searchQuery
     * treats getValue() as possibly null.
     */
    private final BehaviorSubject<TitleFilterList> filterTitlesSubject = BehaviorSubject.create();

    /**
     * Last data source built by createSearchDataPager; loadNextPage forwards to it and does
     * nothing while it is still null.
     */
    private PagingDataSource<SearchSourceItem> issueDataSource;

    private final ArchiveAdapterItemConverter itemConverter = new ArchiveAdapterItemConverter();
    /**
     * Read once from the offline app config in the constructor; false when no config is stored.
     */
    private final boolean isSingleTitleSelection;

    private final Observable<Filters> filtersStream;
    public Observable<DisplayFilters> filters;
    /**
     * Starts holding true so the combineLatest for searchDataSource can emit as soon as
     * filtersStream does; each later onNext re-runs pager creation with the latest Filters.
     */
    private final BehaviorSubject<Object> refreshDataSourceStream;
    private final Observable<PagingDataSource<SearchSourceItem>> searchDataSource;
    public Observable<ArchiveItemData> searchResultStream;
    public Observable<Boolean> showSearchStream;
    /**
     * Set by setRetryTextColor and read when a RetryArchiveItem is built; stays 0 until set.
     */
    private int retryTextColor;

    /**
     * Pairs the current Filters with whether the title selector is shown; equals and hashCode
     * compare both fields.
     */
    public static class DisplayFilters {
        public final Filters filters;
        public final boolean showTitleSelector;

        public DisplayFilters(Filters filters, boolean showTitleSelector) {
            this.filters = filters;
            this.showTitleSelector = showTitleSelector;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DisplayFilters that = (DisplayFilters) o;
            return showTitleSelector == that.showTitleSelector && Objects.equals(filters, that.filters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(filters, showTitleSelector);
        }
    }

    /**
     * Payload for opening the title selector; showOnlySearchableItems is true while a search query
     * is entered.
     */
    public static class OpenTitleSelectorAction {
        public final boolean showOnlySearchableItems;
        public final boolean isSingleTitleSelection;

        public OpenTitleSelectorAction(boolean showOnlySearchableItems, boolean isSingleTitleSelection) {
            this.showOnlySearchableItems = showOnlySearchableItems;
            this.isSingleTitleSelection = isSingleTitleSelection;
        }
    }

    /**
     * from and to bound the picker's selectable range and selected is the preselected date;
     * NoValue() in from or to means no bound is supplied.
     */
    public static class OpenDatePickerEvent {
        public final DisplayDate from;
        public final DisplayDate to;
        public final DisplayDate selected;

        public OpenDatePickerEvent(DisplayDate from, DisplayDate to, DisplayDate selected) {
            this.from = from;
            this.to = to;
            this.selected = selected;
        }
    }

    /**
     * Carries no data; emitted when a query is refused because login is needed.
     */
    public static class ShowLoginMessageEvent {}

    public ArchiveViewModel(Application application) {
        super(application);
        // combineLatest emits only once all four sources have a value, and filterTitlesSubject has
        // no default, so nothing flows until updateTitles pushes the first title list.
        // distinctUntilChanged drops a Filters equal to the previous one.
        filtersStream = Observable.combineLatest(
                searchQuerySubject.hide(),
                filterTitlesSubject.hide(),
                filterFromDateSubject.hide(),
                filterToDateSubject.hide(),
                (query, titles, fromDate, toDate) -> new Filters(query, titles, fromDate, toDate)
        ).distinctUntilChanged();
        // Maps each Filters to DisplayFilters and moves delivery to the main thread.
        filters = filtersStream
                .map(ArchiveViewModel::toDisplayFilters)
                .observeOn(AndroidSchedulers.mainThread());

        refreshDataSourceStream = BehaviorSubject.createDefault(true);
        // Each emission of either input builds a new data source on the computation scheduler;
        // share() keeps a single upstream subscription, so createSearchDataPager runs once per
        // emission rather than once per subscriber.
        searchDataSource = Observable.combineLatest(refreshDataSourceStream,
                filtersStream,
                (o, filters) -> filters)
                .map(v -> createSearchDataPager(v))
                .subscribeOn(Schedulers.computation())
                .share();
        // switchMap drops the previous source's result stream when a new data source arrives, so
        // pages from an older filter stop reaching the list.
        searchResultStream = searchDataSource.switchMap(pagingDataSource -> createResultStream(this, pagingDataSource))
                // Shared, and a new subscriber gets the last value at once.
                .compose(ReplayingShare.instance())
                .observeOn(AndroidSchedulers.mainThread());

        Observable<Boolean> issueSearchEnabledStream = appConfigurationManager.observeAppConfiguration
                .map(ArchiveViewModel::isIssueSearchEnabled);

        // Starts with false, so search stays hidden until the app configuration reports issue
        // search; distinctUntilChanged suppresses repeated values.
        showSearchStream = Observable.concat(Observable.just(false), issueSearchEnabledStream).distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread());
        AppConfig appConfig = appConfigurationManager.fetchOffline();
        isSingleTitleSelection = appConfig != null && appConfig.archiveTitleSingleSelect;

        // Gives filterTitlesSubject its first value, which lets filtersStream emit once it is
        // subscribed below.
        updateTitles();

        // Registration lets onEvent receive TitleListUpdatedEvent; onCleared undoes it.
        EventBus.getDefault().register(this);

        // Enforce execution
        searchResultStream.to(AutoDispose.autoDisposable(this)).subscribe();
    }

    /**
     * Chooses the source from the query: a null or empty query lists issues through an IssueQuery,
     * and anything else runs a text search through a SearchQuery. The first page is requested
     * before returning, and the source is stored in issueDataSource so loadNextPage targets the
     * newest one.
     */
    private PagingDataSource<SearchSourceItem> createSearchDataPager(Filters filters) {
        timestampLastRefresh = System.currentTimeMillis();

        PagingDataSource<SearchSourceItem> dataSource;
        if (filters.query == null || filters.query.isEmpty()) {
            dataSource = new IssueDataSource(
                    new IssueDataApiImpl(PrenlyIssueManager.getInstance()),
                    createIssueQuery(filters)
            );
        } else {
            dataSource = new SearchDataSource(
                    new SearchDataNetworkApi(PrenlyIssueManager.getInstance()),
                    createSearchQuery(filters)
            );
        }
        dataSource.loadNext();
        issueDataSource = dataSource;

        return dataSource;
    }

    /**
     * Takes every selected title id, whereas createSearchQuery restricts to selected ids that are
     * searchable.
     */
    private IssueQuery createIssueQuery(Filters filters) {
        return new IssueQuery(
                filters.titles.getSelectedTitleIds(),
                filters.fromDate.date,
                filters.toDate.date);
    }

    private SearchQuery createSearchQuery(Filters filters) {
        return new SearchQuery(
                filters.titles.getSelectedSearchableTitleIds(),
                filters.query,
                filters.fromDate.date,
                filters.toDate.date);
    }

    /**
     * Any pushed value re-triggers the combineLatest for searchDataSource with the current
     * Filters. This builds a new data source even though no filter changed, because
     * distinctUntilChanged sits on filtersStream and not after this combine.
     */
    private void refreshDataSource() {
        refreshDataSourceStream.onNext(true);
    }

    public void loadNextPage() {
        Timber.d("Loading next page");
        if (issueDataSource != null) {
            issueDataSource.loadNext();
        }
    }

    public void notifyTitlesUpdated() {
        updateTitles();
    }

    /**
     * Rebuilds the title filter list from the stored selection and the cached titles, disabling
     * non-searchable titles while a query is present. It is called from the constructor,
     * notifyTitlesUpdated, onEvent, clearFilterClicked and pageLoaded.
     */
    private void updateTitles() {
        ArchiveFilterTitles archiveFilterTitles = this.archiveFilterManager.getArchiveFilterTitles();
        boolean hasSearchText = !searchQuerySubject.getValue().isEmpty();
        TitleFilterList titleFilterList = new TitleFilterList(
                archiveFilterTitles.isAllTitlesSelected(),
                createTitleItems(archiveFilterTitles.getArchiveFilterTitles(), hasSearchText),
                isSingleTitleSelection);
        filterTitlesSubject.onNext(titleFilterList);
    }

    /**
     * The selection map is keyed by the id as a string, e.g. id 42 is looked up as "42", and a
     * title with no stored entry defaults to selected. isEnabled is true for every title unless
     * hasSearchText is set, in which case it follows isUserSearchable.
     */
    private List<TitleFilter> createTitleItems(Map<String, Boolean> selectedTitlesRaw, boolean hasSearchText) {
        List<Title> titles = getTitles();
        List<TitleFilter> result = new ArrayList<>();
        for (Title title : titles) {
            int kioskId = title.getId();
            Boolean storedSelection = selectedTitlesRaw.get("" + kioskId);

            boolean isSelected;
            boolean isEnabled = hasSearchText ? title.isUserSearchable() : true;
            isSelected = storedSelection != null ? storedSelection : true;
            result.add(new TitleFilter(kioskId, title.getName(), isSelected, isEnabled,
                    title.isUserSearchable(), TitleFilter.Type.TITLE));
        }

        return result;
    }

    public void onEvent(TitleListUpdatedEvent event) {
        updateTitles();
    }

    /**
     * Keeps only titles visible in the archive, skips duplicates by equals and sorts the rest with
     * TitleUtils; the contains check makes this quadratic in the number of cached titles.
     */
    private List<Title> getTitles() {
        List<Title> sortedTitles = new ArrayList<>();
        List<Title> cachedTitles = new ArrayList<>(TitleCache.getTitles().values());
        for (Title title : cachedTitles) {
            if (title.isVisibleInArchive() && !sortedTitles.contains(title)) {
                sortedTitles.add(title);
            }
        }

        TitleUtils.sortTitles(sortedTitles);
        return sortedTitles;
    }

    /**
     * Ties AutoDispose subscriptions, such as the one in the constructor, to this view model's
     * lifecycle.
     */
    @Override
    public CompletableSource requestScope() {
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    public void deleteItemClicked(RemovableItem item) {
        issueManager.deleteDownloadedIssue(item.getIssueIdentifier());
    }

    public void downloadItemClicked(PublicationPreviewBrowsableItem item) {
        issueManager.downloadIssue(item.getIssueIdentifier());
    }

    /**
     * The three open methods build a request with IssueDownloadService.forIssue, add an article or
     * replica page target where needed, and call open().
     */
    public void openIssueClicked(IssueIdentifier issueId) {
        IssueDownloadService.forIssue(issueId).open();
    }

    public void openArticleClicked(IssueIdentifier issueId, int articleId) {
        IssueDownloadService.forIssue(issueId).setArticleId(articleId).open();
    }

    public void openReplicaClicked(IssueIdentifier issueId, int pageNo, int spreadId, ReplicaSearchBoxes boxes) {
        IssueDownloadService.forIssue(issueId).setPage(spreadId, pageNo, boxes).open();
    }

    public void clearFromDate() {
        Timber.d("Clear from date filter");
        filterFromDateSubject.onNext(DisplayDate.NoValue());
    }

    public void clearToDate() {
        Timber.d("Clear to date filter");
        filterToDateSubject.onNext(DisplayDate.NoValue());
    }

    /**
     * Resets both dates and the stored title selection, then updateTitles rebuilds the list from
     * the reset store; the search query is left unchanged.
     */
    public void clearFilterClicked() {
        filterToDateSubject.onNext(DisplayDate.NoValue());
        filterFromDateSubject.onNext(DisplayDate.NoValue());
        this.archiveFilterManager.resetIssueFilters();
        updateTitles();
    }

    /**
     * The from-date picker is bounded by the configured earliest date and the current to date, and
     * preselects the current from date.
     */
    public void fromDateClicked() {
        DisplayDate from = filterFromDateSubject.getValue();
        DisplayDate to = filterToDateSubject.getValue();

        OpenDatePickerEvent event = new OpenDatePickerEvent(getMinFromDateFromConfiguration(), to, from);
        openFromDateSubject.onNext(event);
    }

    /**
     * The to-date picker's lower bound is the current from date, falling back to the configured
     * earliest date when none is set; it gets no upper bound and preselects the current to date.
     */
    public void toDateClicked() {
        DisplayDate from = filterFromDateSubject.getValue();
        DisplayDate to = filterToDateSubject.getValue();

        if(DisplayDate.NoValue().equals(from)) {
            from = getMinFromDateFromConfiguration();
        }

        OpenDatePickerEvent event = new OpenDatePickerEvent(from, DisplayDate.NoValue(), to);
        openToDateSubject.onNext(event);
    }

    /**
     * Read at click time, so the selector reflects whether a query is entered at that moment.
     */
    public void titlesClicked() {
        boolean showOnlySearchableItems = !searchQuerySubject.getValue().isEmpty();
        openTitleSelectorSubject.onNext(new OpenTitleSelectorAction(showOnlySearchableItems, isSingleTitleSelection));
    }

    public void setFromDate(LocalDate date) {
        Timber.d("Set from date in filter " + date);
        filterFromDateSubject.onNext(DisplayDate.wrap(date));
    }

    public void setToDate(LocalDate date) {
        Timber.d("Set to date in filter " + date);
        filterToDateSubject.onNext(DisplayDate.wrap(date));
    }

    /**
     * A non-empty query is refused with a login prompt, and not stored, when all of these hold:
     * the title list is loaded, a config is stored, the list has no searchable titles, the user is
     * logged out and the app has login. Otherwise the query, including an empty one, goes to
     * searchQuerySubject and a new data source follows through filtersStream.
     */
    public void searchQuery(String query) {
        Timber.d("Archive search text updated " + query);
        TitleFilterList currentTitles = filterTitlesSubject.getValue();
        AppConfig appConfig = appConfigurationManager.fetchOffline();
        boolean showMessage = !query.isEmpty() && currentTitles != null && appConfig != null && !currentTitles.hasSearchableTitles() && !userManager.isLoggedIn() && appConfig.appHasLogin;
        if (showMessage) {
            showLoginMessageEventSubject.onNext(new ShowLoginMessageEvent());
        } else {
            searchQuerySubject.onNext(query);
        }
    }

    /**
     * Rebuilds titles on every call and refreshes data only after TIME_BETWEEN_REFRESH. Example:
     * last refresh at 0 ms and now at 1,300,000 ms gives 1,300,000 > 1,200,000, so
     * refreshDataSource runs. Because of abs(), a clock moved back by more than twenty minutes
     * also triggers a refresh.
     */
    public void pageLoaded() {
        updateTitles();
        if (java.lang.Math.abs(System.currentTimeMillis() - timestampLastRefresh) > TIME_BETWEEN_REFRESH) {
            refreshDataSource();
        }
    }

    /**
     * Dispatches by action subtype to the matching method; subtypes not listed here are ignored.
     */
    public void handleAction(PublicationPreviewAdapter.PublicationPreviewActions action) {
        if (action instanceof PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue) {
            PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue openIssueAction =
                    (PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue) action;
            openIssueClicked(
                    openIssueAction.getItem().getIssueIdentifier());

        } else if (action instanceof PublicationPreviewAdapter.PublicationPreviewActions.OpenReplicaSpreadAction) {
            PublicationPreviewAdapter.PublicationPreviewActions.OpenReplicaSpreadAction openReplicaSpreadAction =
                    (PublicationPreviewAdapter.PublicationPreviewActions.OpenReplicaSpreadAction) action;
            openReplicaClicked(
                    openReplicaSpreadAction.getIssueIdentifier(),
                    openReplicaSpreadAction.getPageNo(),
                    openReplicaSpreadAction.getSpreadId(),
                    openReplicaSpreadAction.getSearchBoxes());

        } else if (action instanceof PublicationPreviewAdapter.PublicationPreviewActions.OpenArticle) {
            PublicationPreviewAdapter.PublicationPreviewActions.OpenArticle openArticleAction =
                    (PublicationPreviewAdapter.PublicationPreviewActions.OpenArticle) action;
            openArticleClicked(
                    openArticleAction.getIssueIdentifier(),
                    openArticleAction.getArticleId());

        } else if (action instanceof PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction) {
            PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction downloadAction =
                    (PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction) action;
            downloadItemClicked(downloadAction.getItem());
        }
    }

    /**
     * Returns NoValue() when no config is stored or it has no earliest date; otherwise converts
     * the configured date into a LocalDate.
     */
    private DisplayDate getMinFromDateFromConfiguration() {
        DisplayDate min = DisplayDate.NoValue();
        AppConfig appConfig = appConfigurationManager.fetchOffline();
        if (appConfig != null && appConfig.archiveDatepickerEarliestDate != null) {
            min = DisplayDate.wrap(LocalDate.fromDateFields(appConfig.archiveDatepickerEarliestDate));
        }

        return min;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // The isRegistered check keeps unregister from running when this instance is not
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void setRetryTextColor(int textColor) {
        retryTextColor = textColor;
    }

    private static Boolean isQueryPresent(String q) {
        return q != null && !q.isEmpty();
    }

    private static Boolean isIssueSearchEnabled(AppConfig config) {
        return config.isAppHasIssueSearch();
    }

    /**
     * The title selector is shown only when titleCount() exceeds 1.
     */
    private static DisplayFilters toDisplayFilters(Filters filters) {
        return new DisplayFilters(
                filters,
                filters.titles.titleCount() > 1
        );
    }

    /**
     * Emits a new ArchiveItemData whenever the opening set, the download states or this source's
     * pages change, once each of them has emitted at least once. Items are converted with the
     * current opening and download state, a hits header is prepended when a total is known, and
     * loading or retry rows are appended.
     */
    private static ObservableSource<ArchiveItemData> createResultStream(ArchiveViewModel viewModel, PagingDataSource<SearchSourceItem> dataSource) {
        return Observable.combineLatest(
                viewModel.loadingIssuesFlow,
                viewModel.issueManager.getIssueDownloadStatusFlow(),
                dataSource.pageStream,
                (opening, downloading, dataPages) -> {
                    List<SearchSourceItem> searchResultRawItems = dataPages.getItems();
                    // Computed from the raw items, before the header, loading and retry rows are
                    // added, so those rows never count as results.
                    boolean hasResults = !searchResultRawItems.isEmpty();

                    // Raw List type because header, loading and retry items of other types are
                    // added to it below.
                    List searchResultItems = ArrayUtils.convert(
                            searchResultRawItems,
                            sourceItem -> viewModel.itemConverter.sourceToAdapterItem(sourceItem, opening, downloading)
                    );

                    if (dataPages.isTotalEntriesExists()) {
                        Resources resources = SyneniaReaderApplication.getContext().getResources();
                        int totalEntries = dataPages.totalEntries;
                        // getQuantityString picks the plural form from totalEntries and formats it
                        // with the same number, so for example 1 and 12 can use different wording.
                        String text = resources.getQuantityString(R.plurals.x_hits_plural, totalEntries, totalEntries);
                        HeaderArchiveItem searchHitsItem = new HeaderArchiveItem(
                                text,
                                SEARCH_HITS_ITEM_ID,
                                dataPages.requestId,
                                true
                        );
                        // Index 0 puts the hit count above all result rows.
                        searchResultItems.add(0, searchHitsItem);
                    }

                    // The loading and retry rows are checked independently, so both can appear in
                    // one emission.
                    if (dataPages.isLoading) {
                        searchResultItems.add(new LoadingArchiveItem());
                    }
                    if (dataPages.errorLoadingLastPage != null) {
                        searchResultItems.add(new RetryArchiveItem(dataPages.errorLoadingLastPage, viewModel.retryTextColor));
                    }

                    // Flags and request data come straight from the page state, independent of the
                    // extra rows added above.
                    return new ArchiveItemData(
                            searchResultItems,
                            hasResults,
                            dataPages.isLoading,
                            dataPages.isFinished,
                            dataPages.isFailedLoadingLastPage,
                            new RequestData(dataPages.requestId, dataPages.totalEntries)
                    );
                });
    }
}
