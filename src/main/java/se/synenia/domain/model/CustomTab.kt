package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A web page shown as an app tab. Name and URL are custom-content keys with defaults;
 * extraHttpHeaders names the headers to send with the page (see CustomTabUtil). icon is the tab
 * icon type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CustomTab(
    @JvmField @JsonProperty("name_key") val nameKey: String?,
    @JvmField @JsonProperty("default_name") val defaultName: String,
    @JvmField @JsonProperty("url_key") val urlKey: String?,
    @JvmField @JsonProperty("default_url") val defaultUrl: String,
    @JsonProperty("icon") val icon: String? = null,
    @JsonProperty("extra_http_headers") val extraHttpHeaders: List<String> = emptyList(),
)
