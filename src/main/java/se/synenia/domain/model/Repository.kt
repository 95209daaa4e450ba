package se.synenia.domain.model

import io.reactivex.rxjava3.core.Observable
import org.joda.time.LocalDate
import se.synenia.domain.model.archive.ArchiveSearchResult
import se.synenia.domain.model.net.ApiEmptyResponse
import se.synenia.domain.model.net.DataResult

/**
 * The app's access to the content server. Failures come back as failed results, never as
 * thrown or signalled errors.
 */
interface Repository {
    fun checkAccess(issueId: String): Observable<DataResult<Void?>>

    /** The whole issue (issue.get), saved to disk as received. */
    fun requestIssue(issueIdentifier: IssueIdentifier, backgroundCall: Boolean): DataResult<Issue>

    fun requestCarouselIssues(
        titleIds: List<Int>,
        numberOfDays: Int,
        startDay: Int,
        countIssuesPerTitle: Boolean,
    ): Observable<DataResult<List<IssueInfo>>>

    fun requestHistoricalIssues(titleId: Int, durations: List<Duration>, count: Int): Observable<DataResult<List<IssueInfo>>>

    fun requestLatestIssues(titleId: Int, limit: Int): Observable<DataResult<List<IssueInfo>>>

    fun requestIssues(titleId: Int, issueIds: List<String>): Observable<DataResult<List<IssueInfo>>>

    /** page counts from 0; page × maxIssues issues are skipped. */
    fun requestIssueCollection(
        titleIds: List<Int>,
        page: Int,
        maxIssues: Int,
        earliestDate: LocalDate?,
        latestDate: LocalDate?,
    ): Observable<DataResult<IssueCollectionResult>>

    fun requestIssueMetadata(issueIdentifier: IssueIdentifier): Observable<DataResult<IssueMetaData>>

    fun requestTemplateInfo(
        issueIdentifier: IssueIdentifier,
        templateNames: List<String>,
        backgroundCall: Boolean,
    ): Observable<DataResult<List<TemplateInfo>>>

    /** page counts from 0; page × maxPerPage hits are skipped. */
    fun searchArchiveItems(
        titleIds: List<Int>,
        searchText: String,
        page: Int,
        maxPerPage: Int,
        earliestDate: LocalDate?,
        latestDate: LocalDate?,
    ): Observable<DataResult<ArchiveSearchResult>>

    fun requestInterstitialAds(titleId: Int): Observable<DataResult<TitleInterstitialAd>>

    /** The groups holding any of the titles (titlegroups.get), saved to disk as received. */
    fun requestTitleGroups(titles: List<Title>): DataResult<List<TitleGroup>>

    /** Also saves the configuration, so it is there offline. */
    fun requestAppConfiguration(): DataResult<AppConfig>

    fun sendReport(firebaseInstanceId: String): ApiEmptyResponse

    fun registerPush(): ApiEmptyResponse

    fun registerSilentPush(titleIds: List<Int>): ApiEmptyResponse

    fun unregisterPush(): ApiEmptyResponse

    fun unregisterSilentPush(): ApiEmptyResponse

    fun validatePurchase(purchase: Purchase): ApiEmptyResponse

    fun requestSupportCode(appInfo: Map<String, Any>): DataResult<SupportCode>

    /** The signed-in user, now and after each change. */
    fun observeUserInfo(): Observable<UserWithLoginStatus>

    /** The titles this user may read; the user's preferred title (0 for none) decides some. */
    fun requestTitles(userPreferredTitleId: Int): Observable<DataResult<List<Title>>>

    fun requestTitleTransferList(): Observable<DataResult<FavoriteTransferList>>

    fun addFavorite(titleId: Int): Observable<ApiEmptyResponse>

    fun removeFavorite(titleId: Int): Observable<ApiEmptyResponse>

    fun transferFavorites(): Observable<DataResult<TransferredFavorites>>

    /** Asks for a link to the article and posts it to the app (EventBusProvider.postSharingUrl). */
    fun shareArticle(issueId: String, articleId: Int): ApiEmptyResponse
}
