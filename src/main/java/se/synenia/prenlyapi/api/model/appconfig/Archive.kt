package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Archive settings; the earliest date is "yyyy-MM-dd" or null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Archive(
    @JsonProperty("title_single_select") val titleSingleSelect: Boolean = false,
    @JsonProperty("datepicker_earliest_date") val datepickerEarliestDate: String? = null,
    @JsonProperty("issue_search") val issueSearch: Boolean = false,
)
