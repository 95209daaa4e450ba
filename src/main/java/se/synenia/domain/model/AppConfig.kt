package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import se.synenia.storage.model.appconfig.Auth
import se.synenia.storage.model.appconfig.CmpStorageModel
import se.synenia.storage.model.appconfig.Favorites
import java.util.Date

/**
 * The app configuration from the server, as the app keeps it (flat; stored as JSON in this
 * shape). startPage is the start page's JSON object (see the start page code), startPageChecksum
 * names its version.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
class AppConfig(
    val appName: String,
    val appRating: String? = null,
    @JvmField val archiveTitleSingleSelect: Boolean = false,
    @JvmField val archiveDatepickerEarliestDate: Date? = null,
    @JsonProperty("app_has_issue_search") val isAppHasIssueSearch: Boolean = false,
    @JvmField val appHasLogin: Boolean = false,
    @JsonProperty("login_module_external") val isLoginModuleExternal: Boolean = false,
    @JvmField val authModules: List<Auth> = emptyList(),
    @JvmField val cmp: CmpStorageModel? = null,
    @JvmField val customPages: List<CustomTab> = emptyList(),
    @JvmField val favorites: Favorites? = null,
    @JvmField val inAppProducts: List<InAppProducts> = emptyList(),
    val mediaHost: String? = null,
    val sharingEnabled: Boolean = false,
    val startPageChecksum: String? = null,
    val startPage: Map<String, Any?>? = null,
    val tabBarTintColor: String? = null,
    @JvmField val titlesWithAds: List<Int> = emptyList(),
    val titlePageOverviewEnabled: Boolean = false,
) {
    /** The rating system named by appRating; NEVER when it is missing or unknown. */
    fun resolveRatingSystem() = RatingSystem.values().firstOrNull { it.name.equals(appRating, true) } ?: RatingSystem.NEVER

    /** Whether any in-app product is on sale. */
    @JsonIgnore
    fun hasProducts() = inAppProducts.any { it.active }

    enum class RatingSystem(private val allowingRating: Boolean) {
        NEVER(false),
        RECURRING(true);

        fun isAllowingRating() = allowingRating
    }
}
