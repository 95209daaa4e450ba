/*
 * Drives a title page: it pages through one title's issues, merges them with the title list, the
 * favorite titles and the favorites-enabled flag, and pushes the result into an Orbit state
 * container. View actions come in through onAction and become intents. Issue pages come from one
 * IssueDataSource built during construction. Its page stream is combined with the open-in-progress
 * and download-status flows into adapter items. ViewLoaded subscribes through
 * refreshDataSourceSubject, and each retry swaps in a fresh combined stream. Opening or
 * downloading an issue can end in access denied, which checks app config, login state and billing
 * to pick a purchase, login or message intent.
 */
package se.synenia.media.reader.screens.titlepage

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import autodispose2.autoDispose
import com.android.billingclient.api.Purchase
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.orbitmvi.orbit.Container
import org.orbitmvi.orbit.viewmodel.container
import se.synenia.domain.model.AppConfig
import se.synenia.domain.model.InAppProducts
import se.synenia.domain.model.Issue
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.Media
import se.synenia.domain.model.Title
import se.synenia.domain.model.net.DataResult
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager
import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.issuemanager.query.IssueQuery
import se.synenia.media.reader.mvi.MviViewModel
import se.synenia.media.reader.screens.adapter.ArchiveAdapterItemConverter
import se.synenia.media.reader.screens.adapter.items.ArchiveAdapterItem
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem
import se.synenia.media.reader.screens.adapter.items.LoadingArchiveItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.adapter.items.RemovableItem
import se.synenia.media.reader.screens.adapter.items.RetryArchiveItem
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource
import se.synenia.media.reader.screens.archive.datasource.issue.IssueDataSource
import se.synenia.media.reader.screens.archive.datasource.issue.api.IssueDataApiImpl
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem
import se.synenia.media.reader.screens.archive.models.ArchiveItemData
import se.synenia.media.reader.screens.archive.models.RequestData
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.ArrayUtils
import se.synenia.media.reader.utils.ConnectivityUtils
import se.synenia.media.reader.utils.ThemeUtils
import se.synenia.media.reader.utils.parsedTabBarTintColor
import se.synenia.media.reader.utils.billing.PurchaseQueryListener
import timber.log.Timber

/**
 * Declares the view model for one titleId. CheckResult is suppressed because some subscribe()
 * results, such as the favorite toggle's, are not kept; their disposal is left to autoDispose,
 * with this view model as scope.
 */
@SuppressLint("CheckResult")
class TitlePageViewModel(
    application: Application,
    val titleId: Int,
    private val billingManager: BillingManagerDelegate,
    private val titleManager: TitleManager = TitleManagerImpl.getInstance(),
    private val issueManager: IssueManager = PrenlyIssueManager.getInstance(),
    private val appConfigurationManager: AppConfigurationManager = AppConfigurationManager.getInstance(),
    ) : MviViewModel<TitlePageState, TitlePageSideEffect, TitlePageViewAction>(application) {

        /**
         * Set by createDataSource while issueResultStream is initialized, so after construction it
         * holds the source whose pageStream feeds the list. reloadPage and loadNextPage call
         * loadNext on it.
         */
        private var dataSource: IssueDataSource? = null
        /**
         * Asks for this title's issues only; the other two query fields are left null.
         */
        private fun createIssueQuery(): IssueQuery {
            return IssueQuery(listOf(titleId), null, null)
        }

        /**
         * Starts from an empty TitlePageData; the intents started by the private helpers below
         * update it.
         */
        override val container: Container<TitlePageState, TitlePageSideEffect> =
            container(TitlePageState.TitlePageData())
        /**
         * Used on every combine pass to turn source items into adapter items carrying their open
         * and download state.
         */
        private val itemConverter = ArchiveAdapterItemConverter()
        /**
         * Seeded with a value so that loadData() subscribes at once. retry() pushes another value,
         * and each value starts a new combined stream of titles, favorites, config and issues in
         * place of the one before.
         */
        private val refreshDataSourceSubject = BehaviorSubject.createDefault<Any>(true)
        /** The load of the last ViewLoaded: the view's next start replaces it. */
        private var dataLoad: Disposable? = null
        /**
         * One of the three inputs of issueResultStream; it tells the item converter which issues
         * are being opened.
         */
        private val loadingIssuesFlow = IssueDownloadService.issueOpenInProgressFlow
        /**
         * Passed to every RetryArchiveItem built for a failed page load.
         */
        private var retryTextColor: Int = 0
        /**
         * Rebuilds the whole adapter list whenever opening state, download status or a page of
         * results changes. For example, two items with totalEntries 5, still loading and no error,
         * give [header for 5 issues, item, item, loading]. hasItems is true only when the page has
         * real items, so header, loading and retry rows alone leave it false. The data source is
         * created once here, so a retry subscribes to this same stream again instead of building a
         * new source.
         */
        private var issueResultStream = Observable.combineLatest(
            loadingIssuesFlow, issueManager.issueDownloadStatusFlow, createDataSource().pageStream
        ) { issueOpenItems,
            issueDownloadStatuses,
            pageData ->

            val list = ArrayList<ArchiveAdapterItem<*>>()
            var hasItems = false

            if (pageData.items.isNotEmpty()) {
                hasItems = true
                list.addAll(ArrayUtils.convert(pageData.items) { item: SearchSourceItem? ->
                    itemConverter.sourceToAdapterItem(item, issueOpenItems, issueDownloadStatuses)
                })
            }
            // The header is inserted at index 0 after the items are added, so the count always
            // leads the list. The plural form is chosen by totalEntries cast to Int.
            if (pageData.isTotalEntriesExists) {
                val title = SyneniaReaderApplication.getContext().resources.getQuantityString(
                    se.synenia.media.reader.base.R.plurals.x_issues_plural,
                    pageData.totalEntries.toInt(),
                    pageData.totalEntries.toInt()
                )
                list.add(0, HeaderArchiveItem(title, TITLE_HITS_ITEM_ID))
            }
            // Loading and retry rows are appended last, so when both are set the list ends with
            // loading, then retry.
            if (pageData.isLoading) {
                list.add(LoadingArchiveItem())
            }
            if (pageData.errorLoadingLastPage != null) {
                list.add(RetryArchiveItem(pageData.errorLoadingLastPage, retryTextColor))
            }

            ArchiveItemData(
                list,
                hasItems,
                pageData.isLoading,
                pageData.isFinished,
                pageData.isFailedLoadingLastPage,
                RequestData(pageData.requestId, pageData.totalEntries)
            )
        }

    /**
     * A null item is ignored; otherwise openIssue runs, and it may end in the access-denied flow.
     */
    internal fun itemClick(item: PublicationPreviewBrowsableItem?) {
        if (item != null) {
            openIssue(item)
        }
    }

    /**
     * TITLE_HITS_ITEM_ID is the fixed id given to the count header built in issueResultStream.
     */
    companion object {
        const val MAX_ROWS = 3
        const val BIG_TITLE_ID = 131398L
        const val COLLAPSIBLE_TEXT_ID = 131397L
        private const val TITLE_HITS_ITEM_ID = 71554L
    }

    /**
     * Holds one emission of loadData's combined stream. The titles result may carry an error, and
     * that decides between pageLoad and updateError.
     */
    data class IssuesFavoritesTitles(
        val titles: DataResult<List<Title>>,
        val favorites: TitleManager.FavoriteTitles,
        val isFavoritesSupported: Boolean,
        val items: ArchiveItemData
    )

    /**
     * Resolved once from the application at construction and exposed publicly alongside the
     * matching content descriptions.
     */
    val favoriteDrawable: Drawable? =
        ContextCompat.getDrawable(application, se.synenia.media.reader.R.drawable.ic_favorite_filled)
    val removeFavoritesContentDescription: String =
        application.getString(se.synenia.media.reader.base.R.string.remove_favorite)
    val notFavoriteDrawable: Drawable? =
        ContextCompat.getDrawable(application, se.synenia.media.reader.R.drawable.ic_favorite_unfilled)
    val addFavoritesContentDescription: String =
        application.getString(se.synenia.media.reader.base.R.string.add_favorite)

    var isDescriptionCollapsed = true

    override val logTag: String
        get() = "TitlePageViewModel"

    /**
     * ReachedBottomOfPage and ReloadPageClickAction both only ask the data source for its next
     * page. RetryClickAction instead refetches titles, favorites and config through
     * refreshDataSourceSubject.
     */
    override fun onAction(action: TitlePageViewAction) {
        when (action) {
            TitlePageViewAction.ViewLoaded -> loadData()
            TitlePageViewAction.BackPressed -> closePage()
            is TitlePageViewAction.IsListHeaderHidden -> showTopHeader(action.isHidden)
            is TitlePageViewAction.CollapseTextAction -> setCollapsed(
                action.id, action.isCollapsed)
            TitlePageViewAction.ReachedBottomOfPage -> loadNextPage()
            is TitlePageViewAction.DeleteClickAction -> deleteItem(action.item)
            is TitlePageViewAction.DownloadClickAction -> downloadItem(action.item)
            is TitlePageViewAction.ItemClickAction -> itemClick(action.item)
            TitlePageViewAction.OpenMyContentClickAction -> openMyContentClicked()
            TitlePageViewAction.RetryClickAction -> retry()
            TitlePageViewAction.ReloadPageClickAction -> reloadPage()
            is TitlePageViewAction.IconClickAction -> iconClicked(action.itemId, action.token)
        }
    }

    /**
     * Starts the first page load before anything subscribes, then records the source in
     * dataSource. It runs once, from the issueResultStream initializer.
     */
    private fun createDataSource(): PagingDataSource<SearchSourceItem> {
        val source = IssueDataSource(
            IssueDataApiImpl(PrenlyIssueManager.getInstance()), createIssueQuery()
        )
        source.loadNext()
        dataSource = source
        return source
    }

    /**
     * Hands the matching title and the combined data to pageLoadAction inside an Orbit intent,
     * passing this view model along.
     */
    private fun pageLoad(
        title: Title, favorites: TitleManager.FavoriteTitles, isFavoritesSupported: Boolean, data: ArchiveItemData
    ) = intent {
        pageLoadAction(favorites, title, this@TitlePageViewModel, isFavoritesSupported, data)
    }

    private fun showTopHeader(shouldHideHeader: Boolean) = intent {
        showTopHeaderAction(shouldHideHeader)
    }

    private fun setCollapsed(id: Long, isCollapsed: Boolean) = intent {
        setCollapsedAction(id, isCollapsed)
    }

    /**
     * Disposing first means repeated ViewLoaded actions never leave two subscriptions updating
     * state. switchMap drops the previous combined stream whenever the subject emits again.
     * combineLatest emits only after all four sources have emitted once, and then again on any
     * change.
     */
    private fun loadData() {
        dataLoad?.dispose()
        dataLoad = refreshDataSourceSubject.subscribeOn(Schedulers.io()).switchMap {
            Observable.combineLatest(
                titleManager.loadTitles(),
                titleManager.favoriteTitlesStream(),
                appConfigurationManager.favoritesEnabledStream,
                issueResultStream
            ) { titles: DataResult<List<Title>>,
                favorites: TitleManager.FavoriteTitles,
                isFavoritesSupported: Boolean,
                items: ArchiveItemData ->
                IssuesFavoritesTitles(titles, favorites, isFavoritesSupported, items)
            }
        }.autoDispose(this).subscribe {
                            // A successful titles result that has no entry for titleId is reported
                            // as UNREACHABLE_SERVER, the same as a server failure seen while
                            // connected.
                            when {
                                it.titles.indicatesSuccess() -> {
                                    it.titles.data.firstOrNull { titleModel -> titleModel.id == titleId }
                                        ?.also { titleModel ->
                                            pageLoad(
                                                titleModel, it.favorites, it.isFavoritesSupported, it.items
                                            )
                                        } ?: run {
                                        updateError(
                                            NoInternetCause.UNREACHABLE_SERVER,
                                            getTabBarTintColor()
                                        )
                                    }
                                }
                                else -> {
                                    Timber.i(it.titles.error)
                                    // The failure's cause comes from current connectivity, not
                                    // from the error itself, which is only logged.
                                    updateError(
                                        exceptionToCause(it.titles.error!!),
                                        getTabBarTintColor()
                                    )
                                }
                            }
                        }

    }

    /**
     * The emitted value is ignored by switchMap; only the emission matters, and it restarts the
     * combined load.
     */
    private fun retry() {
        refreshDataSourceSubject.onNext(true)
    }

    /**
     * The throwable is not inspected: a connected device gives UNREACHABLE_SERVER and an offline
     * one gives NO_INTERNET.
     */
    private fun exceptionToCause(e: Throwable): NoInternetCause =
        if (ConnectivityUtils.isConnectedToInternet()) {
            NoInternetCause.UNREACHABLE_SERVER
        } else {
            NoInternetCause.NO_INTERNET
        }

    private fun updateError(noInternetCause: NoInternetCause, tabBarTintColor: Int) = intent {
        updateErrorAction(noInternetCause, tabBarTintColor)
    }

    /**
     * Makes the same call as loadNextPage and does nothing while dataSource is null.
     */
    private fun reloadPage() {
        dataSource?.loadNext()
    }

    /**
     * The token carries the current favorite state: FAVORITE removes this page's titleId and
     * NOT_FAVORITE adds it. Any other token returns without calling the title manager.
     */
    private fun iconClicked(itemId: Long, token: Any?) {
        val action = when (token) {
            Favorite.FAVORITE -> {
                titleManager.removeFavorite(titleId) }
            Favorite.NOT_FAVORITE -> {
                titleManager.addFavorite(titleId) }
            else -> {
                return }
        }

        // The returned stream does its work only once subscribed; autoDispose ends it with this
        // view model's scope.
        action.autoDispose(this).subscribe()
        }

    private fun loadNextPage() {
        dataSource?.loadNext()
    }

    /**
     * Removes the downloaded copy through the issue manager; no state intent is posted here.
     */
    private fun deleteItem(archiveItem: RemovableItem) {
        issueManager.deleteDownloadedIssue(archiveItem.issueIdentifier)
    }

    /**
     * Only access denied is acted on. Start, progress, completion and failure callbacks do
     * nothing.
     */
    private fun downloadItem(item: PublicationPreviewBrowsableItem) {
        issueManager.downloadIssue(
            item.issueIdentifier,
            object : IssueManager.DownloadIssueCallback {
                override fun onDownloadStarted() = Unit

                override fun onDownloadProgress(percentage: Int) = Unit

                override fun onDownloaded(identifiers: Array<out IssueIdentifier>?) = Unit

                override fun onFail(cause: Throwable?) = Unit

                // The lambda is not run here. handleIssueAccessDenied passes it on to the login or
                // purchase action it picks, to be run there.
                override fun onAccessDenied() = handleIssueAccessDenied(item) {
                    purchaseAfterAccessDeniedAction(item)
                }
            }
        )
    }

    /**
     * Does nothing if there is no offline config. Products are matched on the issue's own titleId,
     * not this page's. When products exist, an active product for that title goes to
     * determinePurchaseView, and a logged-in user otherwise gets loggedInAccessDeniedAction. When
     * there are no products, the outcome depends only on login state. deniedAction reaches only
     * the login and purchase-flow actions.
     */
    private fun handleIssueAccessDenied(item: PublicationPreviewBrowsableItem, deniedAction: () -> Unit) {
        val appConfig = appConfigurationManager.fetchOffline() ?: return //TODO handle
        if (appConfig.hasProducts()) {
            //A purchase flow should be triggered
            if (titleHasProduct(appConfig.inAppProducts, item.issueIdentifier.titleId)) {
                determinePurchaseView(appConfig, item.issueIdentifier, item.thumbnail, item.itemName, deniedAction)
            } else {
                if (UserManager.isLoggedIn()) {
                    intent { loggedInAccessDeniedAction() }
                } else {
                    // User is not logged in: go to the purchase flow when the login module is external,
                    // otherwise ask the user to log in
                    if (appConfig.isLoginModuleExternal) {
                        determinePurchaseView(appConfig, item.issueIdentifier, item.thumbnail, item.itemName, deniedAction)
                    } else {
                        intent { externalLoginAccessDeniedAction(deniedAction) }
                    }
                }
            }
        } else {
            if (UserManager.isLoggedIn()) {
                // User is logged in but has no access, and there is no purchase flow
                intent { noProductsLoggedInAction() }
            } else {
                // User is not logged in, provide in-page action to log in
                intent { loginAccessDeniedAction(deniedAction) }
            }
        }
    }

    /**
     * A matching existing purchase shows the snack bar instead of a purchase flow. Otherwise, a
     * purchase already in progress makes this return silently, so a second flow is never started.
     */
    private fun determinePurchaseView(appConfig: AppConfig, issueIdentifier: IssueIdentifier, thumbnail: Media?, title: String, deniedAction: () -> Unit) {
        if (shouldShowPurchasesSnackBar(issueIdentifier.titleId.toInt(), appConfig)) {
            intent { showPurchasesSnackBarAction() }
        } else {
            if (billingManager.isPurchaseInProgress()) {
                return
            }
            intent { purchaseFlowAction(issueIdentifier, thumbnail, title, deniedAction) }
        }
    }

    /**
     * Takes the first SKU of each purchase, then returns true if any configured product lists
     * titleId and has its productName among those SKUs; product active flags are not checked. For
     * example, a purchase with SKUs [a, b] records only a, so a product named b does not match.
     * The flag lives in an array because the listener lambda writes it. It is read as soon as
     * queryPurchases returns, so only a listener called before that return affects the result.
     */
    private fun shouldShowPurchasesSnackBar(
        titleId: Int, appConfiguration: AppConfig
    ): Boolean {
        val showSnackBar = booleanArrayOf(false)
        billingManager.queryPurchases { subscriptions: List<Purchase> ->
            val skusActive = ArrayList<String>()
            for (purchase in subscriptions) {
                if (purchase.skus.isNotEmpty()) {
                    skusActive.add(purchase.skus[0])
                }
            }
            for (inAppProducts in appConfiguration.inAppProducts) {
                if (inAppProducts.titleIds.contains(titleId) && skusActive.contains(inAppProducts.productName)) {
                    showSnackBar[0] = true
                    break
                }
            }
        }
        return showSnackBar[0]
    }

    /**
     * True when at least one product both lists titleId and is active. The loop continues after a
     * match without changing the result, and an empty list gives false.
     */
    private fun titleHasProduct(
        inAppProducts: List<InAppProducts>, titleId: Int
    ): Boolean {
        var titleHasActiveProduct = false
        for (inAppProduct in inAppProducts) {
            if (inAppProduct.titleIds.contains(titleId) && inAppProduct.active) {
                titleHasActiveProduct = true
            }
        }
        return titleHasActiveProduct
    }

    /**
     * Only onIssueReady and onAccessDenied act. The first posts issueReadyAction with the
     * identifier and positions the service reports; the second goes through the access-denied
     * flow.
     */
    private fun openIssue(item: PublicationPreviewBrowsableItem) {
        IssueDownloadService
            .forIssue(item.issueIdentifier)
            .with(
                object : IssueDownloadService.Callback {
                    override fun hideProgressBar() = Unit

                    override fun onDownloadStarted() = Unit

                    override fun onDownloadProgress(totalBytes: Long, downloadedBytes: Long) = Unit

                    override fun onDownloaded(identifiers: Array<out IssueIdentifier>?) = Unit

                    override fun onFail(cause: Throwable?) = Unit

                    override fun onIssueReady(
                        contextIssueIdentifier: IssueIdentifier,
                        issue: Issue,
                        volumePosition: Int,
                        downloadedTotal: Int,
                        position: Int,
                    ) {
                        intent { issueReadyAction(contextIssueIdentifier, issue, volumePosition, downloadedTotal, position) }
                    }

                    override fun onAccessDenied() = handleIssueAccessDenied(item) { openIssueAfterAccessDeniedAction(item)  }
                },
            )
            .open()
    }

    private fun openMyContentClicked() {
        intent { openMyContentAction() }
    }

    private fun closePage() = intent { closePageAction() }

    /**
     * Starts from the theme's colorPrimary, with the primary_color resource passed as its
     * fallback. The cached app config can then override it through parsedTabBarTintColor, and
     * without a cached config the theme color is returned.
     */
    fun getTabBarTintColor(): Int {
        val defaultColor = ThemeUtils.resolveAttrColor(
            SyneniaReaderApplication.getContext(), androidx.appcompat.R.attr.colorPrimary,
            ContextCompat.getColor(
                SyneniaReaderApplication.getContext(), se.synenia.media.reader.base.R.color.primary_color
            )
        )

        val appConfig: AppConfig? = AppConfigurationManager.getInstance().fetchOffline()
        return if (appConfig != null) {
            appConfig.parsedTabBarTintColor(
                defaultColor
            )
        } else defaultColor
    }

    /**
     * Billing calls this view model needs: a purchase lookup for the snack-bar check, and an
     * in-progress flag that stops a second purchase flow.
     */
    interface BillingManagerDelegate {
        fun queryPurchases(listener: PurchaseQueryListener)
        fun isPurchaseInProgress(): Boolean
    }
}
