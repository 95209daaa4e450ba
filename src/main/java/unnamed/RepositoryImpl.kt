/*
 * Builds a REST client and a JSON-RPC client from the ApiConfiguration at construction; both share
 * the context token storage and the app version. Methods that return an Observable run when
 * subscribed. Methods that return a plain DataResult or ApiEmptyResponse block the calling thread
 * until the server answers. Successful answers are written through the providers (issue cache,
 * storage, title storage, cache) before they are handed back. observeUserInfo feeds a shared
 * subject that replays the latest user.
 */
package unnamed

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.joda.time.LocalDate
import se.synenia.domain.model.AppConfig
import se.synenia.domain.model.DomainJson
import se.synenia.domain.model.Duration
import se.synenia.domain.model.FavoriteTransferList
import se.synenia.domain.model.Issue
import se.synenia.domain.model.IssueCollectionResult
import se.synenia.domain.model.IssueIdentifier
import se.synenia.domain.model.IssueInfo
import se.synenia.domain.model.IssueMetaData
import se.synenia.domain.model.Purchase
import se.synenia.domain.model.Repository
import se.synenia.domain.model.SupportCode
import se.synenia.domain.model.TemplateInfo
import se.synenia.domain.model.Title
import se.synenia.domain.model.TitleGroup
import se.synenia.domain.model.TitleInterstitialAd
import se.synenia.domain.model.TransferredFavorites
import se.synenia.domain.model.UserWithLoginStatus
import se.synenia.domain.model.archive.ArchiveSearchResult
import se.synenia.domain.model.net.ApiEmptyResponse
import se.synenia.domain.model.net.DataResult
import se.synenia.prenlyapi.api.PrenlyRestApiImpl
import se.synenia.prenlyapi.api.RestApiConfiguration
import se.synenia.prenlyapi.api.RestApiFactory
import se.synenia.prenlyapi.api.model.appconfig.AppConfigurationTO
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList
import com.fasterxml.jackson.module.kotlin.readValue
import se.synenia.prenlyapi.api.model.request.Duration as RequestDuration

/**
 * The repository: the app's one access to the content server (REST through PrenlyRestApiImpl,
 * the rest over JSON-RPC through PushApi), keeping what it gets with the providers. Every answer
 * goes through EventTransformer, so failures come back as failed results.
 */
class RepositoryImpl private constructor(
    private val issueCache: IssueCacheProvider,
    private val storage: StorageUtilsProvider,
    private val analytics: AnalyticsProvider,
    userManager: UserManagerProvider,
    private val eventBus: EventBusProvider,
    private val packageInfo: PackageInfoProvider,
    private val cache: CacheProvider,
    apiConfiguration: ApiConfiguration,
    private val titleStorage: TitleStorageProvider,
) : Repository {

    companion object {
        fun create(
            issueCache: IssueCacheProvider,
            storage: StorageUtilsProvider,
            analytics: AnalyticsProvider,
            userManager: UserManagerProvider,
            eventBus: EventBusProvider,
            packageInfo: PackageInfoProvider,
            cache: CacheProvider,
            apiConfiguration: ApiConfiguration,
            titleStorage: TitleStorageProvider,
        ) = RepositoryImpl(issueCache, storage, analytics, userManager, eventBus, packageInfo, cache, apiConfiguration, titleStorage)
    }

    /**
     * One transformer serves every result type; the result() helpers cast to and from Any around
     * it.
     */
    private val transformer = EventTransformer<Any>(eventBus, userManager, analytics)
    private val api: PrenlyRestApiImpl
    private val rpc: JsonRpcPushApi
    /**
     * Holds the latest user and starts empty. BehaviorSubject replays that user to each new
     * subscriber.
     */
    private val userInfo = BehaviorSubject.create<UserWithLoginStatus>()

    init {
        val config = apiConfiguration.apiConfigProvider
        // Both clients are built from this one configuration and the same context token storage.
        val restConfiguration = RestApiConfiguration(config.baseRestUrl, config.clientId, config.clientSecret, config.deviceUuidString)
        val appVersion = packageInfo.appVersionName()
        api = PrenlyRestApiImpl.getInstance(restConfiguration, apiConfiguration.contextTokenStorage, null, appVersion)
        // The JSON-RPC client gets its own HTTP client, pointed at the JSON-RPC base URL rather
        // than the REST one.
        rpc = JsonRpcPushApi(
            RestApiFactory.httpClient(restConfiguration, apiConfiguration.contextTokenStorage, appVersion, false),
            config.baseJsonRpcUrl,
        )
    }

    /**
     * Widens the stream to Observable<Any> so the shared transformer fits, then casts the results
     * back to the caller's type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> Observable<T>.result(): Observable<DataResult<T>> =
        (this as Observable<Any>).compose(transformer) as Observable<DataResult<T>>

    /**
     * Blocks until the first result arrives. For rpc.call this means the network request itself
     * runs on the calling thread.
     */
    private fun <T : Any> Single<T>.result(): DataResult<T> = toObservable().result().blockingFirst()

    /**
     * Keeps only the error of the result and drops any data.
     */
    private fun Single<String>.empty(): ApiEmptyResponse = ApiEmptyResponse(result().error)

    /**
     * Observable form of the above: each result becomes an ApiEmptyResponse without its data.
     */
    private fun Observable<*>.empty(): Observable<ApiEmptyResponse> = result().map { ApiEmptyResponse(it.error) }

    /**
     * Every issue list handed to callers passes through here, so callers see the cache's merged
     * infos rather than the raw server ones.
     */
    private fun List<IssueInfo>.cached() = issueCache.updateIssueInfos(this)

    /**
     * Only success or failure matters here: any data is dropped, and a failed result keeps its
     * error.
     */
    override fun checkAccess(issueId: String): Observable<DataResult<Void?>> =
        api.checkAccess(issueId).result().map { if (it.indicatesSuccess()) DataResult.success<Void?>(null) else DataResult.failure(it.error!!) }

    /**
     * Blocking. The issue JSON is stored as received, next to the cached info. When the cache has
     * no info for the issue, a new one is built from the issue itself.
     */
    override fun requestIssue(issueIdentifier: IssueIdentifier, backgroundCall: Boolean): DataResult<Issue> =
        rpc.call("issue.get", mapOf("issue_id" to issueIdentifier.issueId)).map { json ->
            val issue = Issue.readJson(json)
            val info = issueCache.getIssueInfo(issueIdentifier)
                ?: IssueInfo(issue.id, issue.titleId, issue.name, issue.publicationDate)
            storage.saveIssueToDisk(issueIdentifier, json, info)
            issue
        }.result()

    /**
     * Title ids go out as one comma-joined value, e.g. [3, 7] as "3,7".
     */
    override fun requestCarouselIssues(titleIds: List<Int>, numberOfDays: Int, startDay: Int, countIssuesPerTitle: Boolean) =
        api.getCarouselIssues(CommaSeparatedList(titleIds), numberOfDays, startDay, countIssuesPerTitle).map { it.issues.cached() }.result()

    /**
     * The server gets one period per duration, e.g. years 1 and 5 as P1Y and P5Y. Only the first
     * count issues are cached and returned.
     */
    override fun requestHistoricalIssues(titleId: Int, durations: List<Duration>, count: Int) =
        api.getHistoricalIssues(titleId, durations.map { RequestDuration(it.years) }).map { it.issues.take(count).cached() }.result()

    override fun requestLatestIssues(titleId: Int, limit: Int) =
        api.requestLatestIssues(titleId, limit).map { it.issues.cached() }.result()

    override fun requestIssues(titleId: Int, issueIds: List<String>) =
        api.requestIssues(titleId, CommaSeparatedList(issueIds)).map { it.issues.cached() }.result()

    /**
     * Pages start at 0, and the offset is page * maxIssues: page 2 with 20 issues per page asks
     * from issue 40.
     */
    override fun requestIssueCollection(titleIds: List<Int>, page: Int, maxIssues: Int, earliestDate: LocalDate?, latestDate: LocalDate?) =
        api.requestIssueCollection(CommaSeparatedList(titleIds), maxIssues, page * maxIssues, latestDate, earliestDate)
            .map { IssueCollectionResult(it.issues.cached(), it.totalCount) }.result()

    override fun requestIssueMetadata(issueIdentifier: IssueIdentifier): Observable<DataResult<IssueMetaData>> =
        api.requestIssueMetadata(issueIdentifier.issueId).map { it.meta }.result()

    /**
     * Templates are looked up by the issue's title id, not by its issue id.
     */
    override fun requestTemplateInfo(issueIdentifier: IssueIdentifier, templateNames: List<String>, backgroundCall: Boolean): Observable<DataResult<List<TemplateInfo>>> =
        api.requestTemplateInfo(issueIdentifier.titleId, CommaSeparatedList(templateNames)).map { it.templates }.result()

    /**
     * Uses the same zero-based paging as the issue collection, with offset page * maxPerPage.
     */
    override fun searchArchiveItems(titleIds: List<Int>, searchText: String, page: Int, maxPerPage: Int, earliestDate: LocalDate?, latestDate: LocalDate?) =
        api.searchArchiveItems(titleIds, searchText, maxPerPage, page * maxPerPage, earliestDate, latestDate)
            .map { ArchiveSearchResult(it.totalCount, it.hits) }.result()

    override fun requestInterstitialAds(titleId: Int) =
        api.getAllActiveAds(titleId).map { TitleInterstitialAd(titleId, it.ads) }.result()

    /**
     * Blocking. The raw JSON is stored before it is parsed, so it is kept even when parsing fails.
     */
    override fun requestTitleGroups(titles: List<Title>): DataResult<List<TitleGroup>> =
        rpc.call("titlegroups.get", mapOf("title_ids" to titles.map { it.id })).map { json ->
            storage.saveTitleGroupList(json)
            DomainJson.mapper.readValue<List<TitleGroup>>(json)
        }.result()

    /**
     * Blocking. Only a successful answer is stored, together with a fresh cache date, version code
     * and sharing flag. Custom strings are then fetched in a second call. If that call fails, the
     * stored strings stay as they were and this result is not affected.
     */
    override fun requestAppConfiguration(): DataResult<AppConfig> {
        val result = api.appConfiguration().map { it.toDomain() }.result().blockingFirst()
        result.data?.let { config ->
            storage.saveAppConfig(config)
            storage.updateCacheDate()
            storage.updateCachedAppConfigVersionCode()
            storage.setSharingEnabled(config.sharingEnabled)
            rpc.call("customstrings.get").result().data?.let(cache::saveCustomContent)
        }
        return result
    }

    /**
     * Reports the device's Firebase id with its OS release and app version; only the error of the
     * answer is kept.
     */
    override fun sendReport(firebaseInstanceId: String) = rpc.call(
        "device.report",
        mapOf(
            "firebase_instance_id" to firebaseInstanceId, "os" to "android", "os_version" to android.os.Build.VERSION.RELEASE,
            "app_version" to packageInfo.appVersionName(),
        ),
    ).empty()

    /**
     * Stores and announces the new notification state only when the server accepted the change.
     */
    override fun registerPush() = rpc.registerPush().empty().also { if (it.indicatesSuccess()) notificationsActivated(true) }

    override fun unregisterPush() = rpc.unregisterPush().empty().also { if (it.indicatesSuccess()) notificationsActivated(false) }

    override fun registerSilentPush(titleIds: List<Int>) = rpc.registerSilentPush(titleIds).empty()

    /**
     * Here a failure is announced, not a success.
     */
    override fun unregisterSilentPush() = rpc.unregisterSilentPush().empty().also { if (!it.indicatesSuccess()) eventBus.postUnregisterSilentPushError() }

    private fun notificationsActivated(activated: Boolean) {
        storage.setNotificationsActivated(activated)
        eventBus.postNotificationStatusChanged(false, activated)
    }

    /**
     * Blocking. The resource id is read from storage when the call is made.
     */
    override fun validatePurchase(purchase: Purchase): ApiEmptyResponse {
        val answer = rpc.call(
            "purchase.validate",
            mapOf(
                "package_name" to purchase.packageName, "purchase_token" to purchase.purchaseToken,
                "skus" to purchase.skus, "resource_id" to storage.resourceIdForPurchaseValidation(),
            ),
        ).empty()
        // Refusals with code 400 or 404 are also sent to analytics. Access errors (401 and 403)
        // and lost connections are not PrenlyHttpError, so they only come back in the answer.
        when ((answer.error as? se.synenia.domain.model.HttpError.PrenlyHttpError)?.code) {
            400 -> analytics.purchaseResourceIdNotValid(400)
            404 -> analytics.purchaseProductNotFound(404)
        }
        return answer
    }

    override fun requestSupportCode(appInfo: Map<String, Any>): DataResult<SupportCode> =
        rpc.requestSupportCode(appInfo).map { DomainJson.mapper.readValue<SupportCode>(it) }.result()

    /** Asks the server for the user (in the background) on each subscription; the latest answer is replayed. */
    override fun observeUserInfo(): Observable<UserWithLoginStatus> = userInfo.doOnSubscribe {
        // The inner subscription is not kept, so each fetch runs to its end even after the
        // subscriber disposes. A failed fetch changes nothing, and subscribers keep the last user,
        // if any.
        api.getUserDetails().subscribeOn(Schedulers.io()).result().subscribe { result ->
            val me = result.data ?: return@subscribe
            // Storage and listeners are updated before the subject, so code that reacts to the new
            // user already finds it stored.
            storage.setUser(me.user)
            storage.setGlobalEventData(me.globalEventData)
            storage.setUserCheckDate()
            storage.updateCachedUserInfoVersionCode()
            eventBus.postUserInfoUpdated(me.user)
            userInfo.onNext(UserWithLoginStatus(me.user, me.isLoggedIn))
        }
    }

    /**
     * The titles are saved to title storage as JSON text before they are returned.
     */
    override fun requestTitles(userPreferredTitleId: Int): Observable<DataResult<List<Title>>> =
        api.requestTitles(userPreferredTitleId).map { answer ->
            titleStorage.saveTitlesList(DomainJson.mapper.writeValueAsString(answer.titles))
            answer.titles
        }.result()

    override fun requestTitleTransferList(): Observable<DataResult<FavoriteTransferList>> =
        api.requestTitleTransferList().map { FavoriteTransferList(it.previousTitleIds, it.currentTitleIds) }.result()

    override fun addFavorite(titleId: Int) = api.addFavorites(titleId).empty()

    override fun removeFavorite(titleId: Int) = api.removeFavorites(titleId).empty()

    override fun transferFavorites(): Observable<DataResult<TransferredFavorites>> =
        api.transferFavorites().map { TransferredFavorites(it.titleIds) }.result()

    /**
     * The url member of the answer is posted to listeners as soon as it is read; callers get only
     * whether sharing worked.
     */
    override fun shareArticle(issueId: String, articleId: Int) = rpc.shareArticle(issueId, articleId).map { json ->
        DomainJson.mapper.readTree(json).get("url").asText().also(eventBus::postSharingUrl)
    }.empty()

    /**
     * Flattens the nested config answer into AppConfig. The earliest archive date is parsed from
     * yyyy-MM-dd to a Date, e.g. "2020-01-31" becomes midnight of that day in the device time
     * zone. A consent config becomes a DidomiCmp built from its features, hash and config. When
     * there is no theme, the tint colour is left null.
     */
    private fun AppConfigurationTO.toDomain() = AppConfig(
        appName = appName,
        appRating = appRating,
        archiveTitleSingleSelect = archive.titleSingleSelect,
        archiveDatepickerEarliestDate = archive.datepickerEarliestDate?.let { LocalDate.parse(it).toDate() },
        isAppHasIssueSearch = archive.issueSearch,
        appHasLogin = auth.hasLogin,
        isLoginModuleExternal = auth.loginModuleExternal,
        authModules = auth.modules,
        cmp = cmp?.let { se.synenia.storage.model.appconfig.DidomiCmp(it.featuresByPurpose, it.versionHash, it.config) },
        customPages = customPages,
        favorites = favorites,
        inAppProducts = inAppProducts,
        mediaHost = mediaHost,
        sharingEnabled = sharingEnabled,
        startPageChecksum = startPage.checksum,
        startPage = startPage.data,
        tabBarTintColor = theme?.tabBarTintColor,
        titlesWithAds = titleIdsWithAds,
        titlePageOverviewEnabled = titlePage.overviewEnabled,
    )
}
