package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Colours as "#rrggbb".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Theme(
    @JsonProperty("tab_bar_tint_color") val tabBarTintColor: String? = null,
)
