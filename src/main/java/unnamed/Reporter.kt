/*
 * Declares one method per analytics event, each taking a data class with that event's fields, so
 * every implementation receives the same values. Nullable fields are the ones an event may lack,
 * such as an article's external id. setEnabled takes a ReporterType alongside the flag, and
 * getReporterType tells which service an implementation reports to.
 */
package unnamed

/**
 * Reports the app's analytics events to one analytics service.
 */
interface Reporter {
    fun logArticleOpen(articleOpen: ArticleOpenEvent)
    fun logExternalUrlClicked(externalUrlClicked: ExternalUrlOpenEvent)
    fun logFavoriteTitleAdd(favoriteTitle: FavoriteTitleEvent)
    fun logFavoriteTitleRemove(favoriteTitle: FavoriteTitleEvent)
    fun logInterstitialDisplayed(interstitialDisplayed: InterstitialDisplayedEvent)
    fun logReplicaPageOpen(replicaPageOpen: ReplicaPageOpenEvent)
    fun logTitleOpen(titleOpen: TitleOpenEvent)
    fun logTitlesOverviewOpen()
    fun setGlobalDataProvider(dataProvider: GlobalEventDataProvider)
    fun getReporterType(): ReporterType
    fun setEnabled(enabled: Boolean, type: ReporterType)

    /**
     * Uids and slugs identify the title, the publication and the article; only the external id and
     * the name may be missing.
     */
    data class ArticleOpenEvent(
        val titleUid: String,
        val titleSlug: String,
        val publicationUid: String,
        val publicationSlug: String,
        val articleUid: String,
        val articleExternalId: String?,
        val articleName: String?,
        val articleSlug: String,
        val sectionSlug: String,
    )

    data class ExternalUrlOpenEvent(
        val externalUrl: String,
        val titleUid: String?,
        val issueId: String?,
        val titleSlug: String?,
        val issueSlug: String?,
    )

    data class FavoriteTitleEvent(val titleUid: String, val titleSlug: String)

    data class InterstitialDisplayedEvent(val interstitialId: String, val interstitialName: String)

    /**
     * pageNumber and partSlug place the opened page within the publication.
     */
    data class ReplicaPageOpenEvent(
        val titleUid: String,
        val titleSlug: String,
        val publicationUid: String,
        val publicationSlug: String,
        val pageNumber: Int,
        val partSlug: String,
        val publicationDate: String,
    )

    data class TitleOpenEvent(val titleUid: String, val titleSlug: String)
}

/**
 * Data sent with every event (user_id, customer_number).
 */
fun interface GlobalEventDataProvider {
    fun getGlobalEventData(): Map<String, String>?
}

/**
 * One value per analytics service, as returned by getReporterType.
 */
enum class ReporterType { FIREBASE, MATOMO }
