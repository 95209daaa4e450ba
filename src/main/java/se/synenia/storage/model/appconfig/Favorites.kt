/*
 * Holds the favorites flag; unknown JSON fields are skipped, and titlesEnabled stays false when
 * the field is absent.
 */
package se.synenia.storage.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
data class Favorites(
    @JsonProperty("titles_enabled")
    var titlesEnabled: Boolean = false,
)
