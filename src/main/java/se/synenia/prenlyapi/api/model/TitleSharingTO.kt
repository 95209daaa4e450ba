/*
 * Holds two sharing switches for a title, mapped to snake_case JSON keys, with any unknown keys
 * skipped and both switches false unless set.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Jackson reads the backing fields at any visibility, not only through the getters.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonIgnoreProperties(ignoreUnknown = true)
data class TitleSharingTO(
    @JsonProperty("article_sharing_enabled") val articleSharingEnabled: Boolean = false,
    @JsonProperty("spread_sharing_enabled") val spreadSharingEnabled: Boolean = false
)
