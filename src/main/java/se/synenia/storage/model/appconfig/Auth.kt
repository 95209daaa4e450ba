/*
 * Jackson maps each login module of the app config to a class by reading the "id" property first
 * to pick the subclass. Because the id is an existing property, it is also kept as the ordinary id
 * field of every module, along with enabled and show_login.
 */
package se.synenia.storage.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A login module of the app config; "id" (an AuthModule id) picks the subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "id")
@JsonSubTypes(
    JsonSubTypes.Type(Expressen::class, name = "expressen"),
    JsonSubTypes.Type(OAuth2AuthorizationCode::class, name = "oauth2_authorization_code"),
)
@JsonIgnoreProperties(ignoreUnknown = true)
open class Auth(
    @get:JsonProperty("id") val id: String,
    @get:JsonProperty("enabled") val enabled: Boolean,
    @get:JsonProperty("show_login") val showLogin: Boolean,
)
