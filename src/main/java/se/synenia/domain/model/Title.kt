/*
 * Holds one title, read from snake_case JSON with unknown keys skipped. When JSON leaves out the
 * visibility and search flags, the title counts as visible in archive and automatic downloads and
 * as user-searchable; sharing falls back to default settings.
 */
package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * A newspaper or magazine title. locale is a language tag such as "sv-SE".
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class Title(
    val id: Int,
    val name: String,
    val slug: String? = null,
    val locale: String? = null,
    val description: String? = null,
    val preselectedInArchive: Boolean? = null,
    @JsonProperty("user_preferred_option") val isUserPreferredOption: Boolean = false,
    @JsonProperty("visible_in_automatic_downloads") val isVisibleInAutomaticDownloads: Boolean = true,
    @JsonProperty("user_searchable") val isUserSearchable: Boolean = true,
    @JsonProperty("visible_in_archive") val isVisibleInArchive: Boolean = true,
    val sharing: TitleSharing = TitleSharing(),
) {
    /**
     * Kept out of JSON so the getter is not written as an extra key; the answer comes only from
     * sharing.
     */
    @JsonIgnore
    fun isArticleSharingAllowed() = sharing.articleSharingEnabled

    /**
     * The Kotlin readValue infers List<Title> from the return type, so each element becomes a
     * Title rather than a map.
     */
    companion object {
        /** Parses a JSON array of titles. */
        @JvmStatic
        fun readJsonList(json: String): List<Title> = DomainJson.mapper.readValue(json)
    }
}
