/*
 * Holds the signed-in user from snake_case JSON; every field has a default, so an empty object
 * gives an invalid user.
 */
package se.synenia.domain.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * The signed-in user; an empty accountId means nobody is signed in.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class User(
    val accountId: String = "",
    val firstname: String? = null,
    val lastname: String? = null,
    val email: String? = null,
) {
    /**
     * False only for an empty accountId; a blank one still counts as valid.
     */
    @JsonIgnore
    fun isValid() = accountId.isNotEmpty()
}
