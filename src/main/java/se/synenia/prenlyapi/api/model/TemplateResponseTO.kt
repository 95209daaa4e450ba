/*
 * Reads the templates list of a server answer and ignores any other JSON fields it carries.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.TemplateInfo

@JsonIgnoreProperties(ignoreUnknown = true)
data class TemplateResponseTO(
    @JsonProperty("templates") val templates: List<TemplateInfo>,
)
