/*
 * Models the app's configuration as one JSON object, mapping each snake_case key to a typed field,
 * with nested sections held in their own types.
 */
package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only appRating, cmp and theme may be null, and only appRating has a default. This class has no
 * ignoreUnknown annotation, so extra keys follow the mapper's own settings.
 */
data class AppConfigurationTO(
    @JsonProperty("app_name") val appName: String,
    @JsonProperty("app_rating") val appRating: String? = null,
    @JsonProperty("archive") val archive: Archive,
    @JsonProperty("auth") val auth: Auth,
    @JsonProperty("cmp") val cmp: CmpTO?,
    @JsonProperty("context_token") val contextToken: ContextToken,
    @JsonProperty("custom_pages") val customPages: List<CustomTab>,
    @JsonProperty("favorites") val favorites: Favorites,
    @JsonProperty("in_app_products") val inAppProducts: List<InAppProduct>,
    @JsonProperty("media_host") val mediaHost: String,
    @JsonProperty("sharing_enabled") val sharingEnabled: Boolean,
    @JsonProperty("start_page") val startPage: StartPage,
    @JsonProperty("theme") val theme: Theme?,
    @JsonProperty("title_ids_with_ads") val titleIdsWithAds: MutableList<Int>,
    @JsonProperty("title_page") val titlePage: TitlePage
)
