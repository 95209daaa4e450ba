package se.synenia.prenlyapi.api.model.appconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Login settings: whether the app has login, whether it happens outside the app, and the login
 * modules (each picked by its "id").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Auth(
    @JsonProperty("has_login") val hasLogin: Boolean = false,
    @JsonProperty("login_module_external") val loginModuleExternal: Boolean = false,
    @JsonProperty("modules") val modules: List<se.synenia.storage.model.appconfig.Auth> = emptyList(),
)
