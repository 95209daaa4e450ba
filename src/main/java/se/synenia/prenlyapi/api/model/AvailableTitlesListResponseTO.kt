/*
 * Jackson transfer object of the titles list answer, mapped straight to domain titles.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.Title

@JsonIgnoreProperties(ignoreUnknown = true)
data class AvailableTitlesListResponseTO(
    @JsonProperty("titles") val titles: List<Title>,
)
