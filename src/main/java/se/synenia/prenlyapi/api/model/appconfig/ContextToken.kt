package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Whether content calls carry a context token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ContextToken(
    @JsonProperty("enabled") val enabled: Boolean = true,
)
