/*
 * Wraps two REST service interfaces so that each public call returns an RxJava Observable that
 * passes through shared preprocessing. Every endpoint method hands a lambda to the inner
 * RestApiRequestExecutor and picks either the cached interface (issue, title, ad and template
 * queries) or the non-cached one (authentication, favorites, search, user and configuration).
 * Cached requests wait until the optional CacheTokenManager's stream emits. Both kinds then wait
 * on the optional RequestInterceptor's stream unless flagged to skip it. Completion-only calls
 * become a single Unit emission, and optional dates are sent as year-month-day strings.
 */
package se.synenia.prenlyapi.api

import android.os.Build

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider
import se.synenia.prenlyapi.api.model.appconfig.AppConfigurationTO
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList
import se.synenia.prenlyapi.api.model.request.Duration

import unnamed.CacheTokenSupport
import io.reactivex.rxjava3.core.Observable

/**
 * Both nullable collaborators are optional: without cacheTokenManager, cached requests are built
 * at once, and without handler, no request waits on an interceptor stream.
 */
class PrenlyRestApiImpl (
    prenlyApiRest: PrenlyRestApi,
    cachedPrenlyApi: ContextTokenAwarePrenlyRestApi,
    private val cacheTokenManager: CacheTokenSupport.CacheTokenManager? = null,
    val handler: RequestInterceptor?
    ) {

    companion object{
        /**
         * Construction is delegated entirely to RestApiFactory, which receives the configuration,
         * token storage, interceptor and app version unchanged.
         */
        fun getInstance(
            restApiConfiguration: RestApiConfiguration,
            contextTokenStorage: ContextTokenStorageProvider,
            interceptor: RequestInterceptor?,
            appVersion: String
        ): PrenlyRestApiImpl {
            return RestApiFactory.createApi(restApiConfiguration, contextTokenStorage, interceptor, appVersion)
        }
    }

    /**
     * Built after the constructor parameters are bound, so both API interfaces are captured once
     * and shared by every endpoint method below.
     */
    private val restApiRequestExecutor = RestApiRequestExecutor(prenlyApiRest, cachedPrenlyApi)
    /**
     * Zero-padded four-digit year, two-digit month and two-digit day joined by hyphens;
     * formatApiDate uses this to make query values.
     */
    private val formatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")

    /**
     * Declared inner so it can read the outer instance's handler and cacheTokenManager without
     * holding its own copies.
     */
    inner class RestApiRequestExecutor constructor(
        private val nonCachedApi: PrenlyRestApi,
        internal val cachedApi: ContextTokenAwarePrenlyRestApi
    ){

        // Routes the request through the interceptor's stream unless it is skipped or no interceptor is set.
        private fun <T : Any> executeRequestWithDecorators(requestObservable: Observable<T>, isAuthenticatedUnversionedRequest: Boolean): Observable<T>
            = if (isAuthenticatedUnversionedRequest || handler == null) requestObservable else handler.initializeRequestStream<Any>().flatMap { requestObservable }


        // The builder receives the cached interface, so every endpoint routed here goes through
        // the context-token-aware API.
        fun <T : Any> cachedApiRequest(requestBuilder: (ContextTokenAwarePrenlyRestApi)->Observable<T>): Observable<T> {
            // The request is built only inside flatMap, after the cache-token stream emits.
            // Without a manager it is built immediately.
            val requestObservable: Observable<T> = if (cacheTokenManager != null) cacheTokenManager.requestCacheTokenStream().flatMap { requestBuilder(cachedApi) }
                    else requestBuilder(cachedApi)

            // Cached requests always pass false, so they never bypass the interceptor when one is
            // set.
            return executeRequestWithDecorators(requestObservable, false)
        }

        // Unlike the cached path, the builder runs as soon as this method is called, not inside a
        // flatMap.
        fun <T : Any> nonCachedApiRequest(isAuthenticatedUnversionedRequest: Boolean = false, requestBuilder: (PrenlyRestApi) -> Observable<T>): Observable<T> {
            return executeRequestWithDecorators(requestBuilder(nonCachedApi), isAuthenticatedUnversionedRequest)
        }
    }

    /**
     * Returns null for a null date, so an unset range bound is passed to the API as null rather
     * than as a formatted string.
     */
    private fun formatApiDate(date: LocalDate?) = date?.toString(formatter)


    /**
     * Appending Unit turns a completion-only result into a single emitted value for
     * callers.
     */
    fun addFavorites(titleId: Int) = restApiRequestExecutor.nonCachedApiRequest { it.addFavorite(titleId).andThen(Observable.just(Unit)) }

    /**
     * No Unit mapping here; the caller gets whatever Observable the service method itself returns.
     */
    fun authenticateAccessToken(
        accessToken: String,
        refreshToken: String,
        expiresAt: Long
    ) = restApiRequestExecutor.nonCachedApiRequest { it.authenticateAccessToken(accessToken, refreshToken, expiresAt) }

    fun authenticateAuthorizationCode(
        authorizationCode: String,
        redirectUri: String?
    ) = restApiRequestExecutor.nonCachedApiRequest { it.authenticateAuthorizationCode(authorizationCode, redirectUri) }

    fun authenticateToken() = restApiRequestExecutor.nonCachedApiRequest { it.authenticateToken().andThen(Observable.just(Unit)) }

    /**
     * Skips the interceptor stream, so this token update is issued without waiting for interceptor
     * initialization.
     */
    fun authenticateUpdateAccessToken(
        accessToken: String,
        expiresAt: Long
    ) = restApiRequestExecutor.nonCachedApiRequest(isAuthenticatedUnversionedRequest = true) { it.authenticateUpdateAccessToken(accessToken, expiresAt).andThen(Observable.just(Unit)) }

    fun authenticateUsername(
        username: String,
        password: String,
        ask_polite: Boolean?
    ) = restApiRequestExecutor.nonCachedApiRequest { it.authenticateUsername(username, password, ask_polite) }

    fun checkAccess(issueId: String?) = restApiRequestExecutor.nonCachedApiRequest { it.checkAccess(issueId).andThen(Observable.just(Unit)) }

    /**
     * Has no effect when no cache-token manager was supplied.
     */
    fun clearContextTokenInfo() {
        cacheTokenManager?.clearCacheTokenInfo()
    }

    fun getAllActiveAds(titleId: Int) = restApiRequestExecutor.cachedApiRequest { it.getAllActiveAds(titleId) }

    fun getCarouselIssues(
        titleIds: CommaSeparatedList<Int?>,
        numberOfDays: Int,
        startDay: Int,
        countIssuesPerTitle: Boolean
    ) = restApiRequestExecutor.cachedApiRequest { it.getCarouselIssues(titleIds, numberOfDays, startDay, countIssuesPerTitle) }

    /**
     * The durations list is wrapped into a CommaSeparatedList here, so callers pass a plain List.
     */
    fun getHistoricalIssues(
        titleId: Int,
        durations: List<Duration>
    ) = restApiRequestExecutor.cachedApiRequest { it.getHistoricalIssues(titleId, CommaSeparatedList(durations)) }

    fun getUserDetails() = restApiRequestExecutor.nonCachedApiRequest { it.me() }

    /**
     * Like the token update, logout bypasses the interceptor stream, so it does not wait for
     * interceptor initialization.
     */
    fun logout() = restApiRequestExecutor.nonCachedApiRequest(isAuthenticatedUnversionedRequest = true) { it.logout().andThen(Observable.just(Unit)) }

    fun removeFavorites(titleId: Int) = restApiRequestExecutor.nonCachedApiRequest{ it.removeFavorite(titleId).andThen(Observable.just(Unit)) }

    /**
     * The signature lists toDate before fromDate, but the service call receives the formatted
     * fromDate first. Each date is formatted separately, so either one may be null.
     */
    fun requestIssueCollection(
        titleIds: CommaSeparatedList<Int?>,
        limit: Int,
        offset: Int,
        toDate: LocalDate?,
        fromDate: LocalDate?
    ) = restApiRequestExecutor.cachedApiRequest { it.getIssueCollection(titleIds, limit, offset, formatApiDate(fromDate), formatApiDate(toDate)) }

    fun requestIssueMetadata(issueId: String) = restApiRequestExecutor.cachedApiRequest { it.getIssueMeta(issueId) }

    fun requestIssues(titleId: Int, issueIds: CommaSeparatedList<String>) = restApiRequestExecutor.cachedApiRequest { it.getIssues(titleId, issueIds) }

    fun requestLatestIssues(titleId: Int, limit: Int) = restApiRequestExecutor.cachedApiRequest { it.getLatestIssues(titleId, limit) }

    fun requestTemplateInfo(
        titleId: Int,
        templateNames: CommaSeparatedList<String>
    ) = restApiRequestExecutor.cachedApiRequest { it.getTemplate(titleId, templateNames) }

    fun requestTitleTransferList() = restApiRequestExecutor.nonCachedApiRequest { it.getTitleTransferList() }

    fun requestTitles(userPreferredTitleId: Int) = restApiRequestExecutor.cachedApiRequest { it.getTitles(userPreferredTitleId) }

    /**
     * Search goes through the non-cached interface even though it is a query. The enabled titles
     * list is wrapped into a CommaSeparatedList before sending.
     */
    fun searchArchiveItems(
        enabledTitles: List<Int?>,
        queryText: String,
        limit: Int,
        offset: Int,
        fromDate: LocalDate?,
        toDate: LocalDate?
    ) = restApiRequestExecutor.nonCachedApiRequest { it.getSearchIssues(CommaSeparatedList(enabledTitles), queryText, formatApiDate(fromDate), formatApiDate(toDate), limit, offset) }

    fun transferFavorites() = restApiRequestExecutor.nonCachedApiRequest { it.transferFavorites() }

    fun appConfiguration(): Observable<AppConfigurationTO> {
        // Sends the OS name and the device's Android release string as headers so the
        // configuration request identifies the platform.
        val androidVersionHeaders = mapOf(
            "X-Prenly-Device-OS" to "android",
            "X-Prenly-System-Version" to Build.VERSION.RELEASE
        )

        // Skips the interceptor stream and uses the non-cached interface, so configuration can be
        // fetched without the interceptor or the cache token.
        return restApiRequestExecutor.nonCachedApiRequest(isAuthenticatedUnversionedRequest = true) { it.getAppConfiguration(androidVersionHeaders) }
    }

}
