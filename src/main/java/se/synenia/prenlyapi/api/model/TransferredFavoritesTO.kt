/*
 * Wraps one mutable list of title ids read from the title_ids key, skipping any other keys.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TransferredFavoritesTO(
    @JsonProperty("title_ids")
    var titleIds: MutableList<Int>
)
