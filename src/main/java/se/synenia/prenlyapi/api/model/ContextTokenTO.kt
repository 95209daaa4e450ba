/*
 * Jackson transfer object of a context token answer, with the token's lifetime given in seconds.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class ContextTokenTO(
    @JsonProperty("token") val token: String,
    @JsonProperty("expires_in") val expiresInSeconds: Long,
)
