package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The start page: checksum names its version (and its media folder); data is its layout object,
 * read by the start page code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class StartPage(
    @JsonProperty("checksum") val checksum: String,
    @JsonProperty("data") val data: Map<String, Any?>,
)
