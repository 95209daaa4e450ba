/*
 * Maps the OAuth2 authorization-code login module to and from JSON. enabled and show_login go to
 * Auth with the fixed AuthModule.OAUTH2_AUTHORIZATION_CODE.id. An optional config nests the logout
 * URL and the OAuth2 endpoint settings.
 */
package se.synenia.storage.model.appconfig

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

class OAuth2AuthorizationCode @JsonCreator constructor(
    @param:JsonProperty("enabled")
    enabled: Boolean,
    @param:JsonProperty("show_login")
    showLogin: Boolean,
    @param:JsonProperty("config")
    @get:JsonProperty("config")
    val config: Config?,
) : Auth(AuthModule.OAUTH2_AUTHORIZATION_CODE.id, enabled, showLogin) {

    /**
     * When config is present, both the logout URL and the oauth2 block are required.
     */
    data class Config(
        @param:JsonProperty("external_logout_url")
        @get:JsonProperty("external_logout_url")
        val externalLogoutUrl: String,
        @param:JsonProperty("oauth2")
        @get:JsonProperty("oauth2")
        val oauth2: Oauth2,
    )

    /**
     * Only scope may be null; the authorization endpoint and client id are required strings.
     */
    data class Oauth2(
        @param:JsonProperty("authorization_endpoint")
        @get:JsonProperty("authorization_endpoint")
        val authorizationEndpoint: String,
        @param:JsonProperty("client_id")
        @get:JsonProperty("client_id")
        val clientId: String,
        @param:JsonProperty("scope")
        @get:JsonProperty("scope")
        val scope: String?,
    )
}
