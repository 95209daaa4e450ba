package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.User

/**
 * user is an empty User (blank account id) when nobody is logged in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MeTO(
    @JsonProperty("is_logged_in") val isLoggedIn: Boolean,
    @JsonProperty("user") val user: User = User(),
    @JsonProperty("global_event_data") val globalEventData: Map<String, String> = emptyMap(),
    @JsonProperty("favorite_title_ids") val favoriteTitleIds: List<Int> = emptyList(),
)
