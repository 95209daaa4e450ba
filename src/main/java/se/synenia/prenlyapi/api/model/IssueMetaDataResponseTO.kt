/*
 * Jackson transfer object wrapping an issue's metadata under the meta key.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.IssueMetaData

@JsonIgnoreProperties(ignoreUnknown = true)
data class IssueMetaDataResponseTO(
    @JsonProperty("meta") val meta: IssueMetaData,
)
