/*
 * Pairs previous and current title id lists from snake_case JSON. Unknown keys are skipped, and
 * both lists stay mutable after parsing.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TitleTransferListTO (
    @JsonProperty("previous_title_ids") var previousTitleIds: MutableList<Int>,
    @JsonProperty("current_title_ids") var currentTitleIds: MutableList<Int>
)
