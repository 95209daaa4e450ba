package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Whether the app shows a titles overview tab leading to title pages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class TitlePage(
    @JsonProperty("overview_enabled") val overviewEnabled: Boolean = false,
)
