package se.synenia.prenlyapi.api.model.authentication

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import se.synenia.domain.model.User

/**
 * The app's token for the logged-in user (sent as X-Prenly-Token) and the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AuthenticateAccessTokenResponseTO(
    @JsonProperty("prenly_token") val prenlyToken: String,
    @JsonProperty("user") val user: User,
)
