/*
 * Auth subtype that carries an optional Config holding a logout URL and OAuth2 client settings.
 */
package se.synenia.domain.model

class OAuth2AuthorizationCode(googleAnalytics: Boolean, useCaching: Boolean, val config: Config?) :
    Auth(googleAnalytics, useCaching) {

    data class Config(
        val externalLogoutUrl: String,
        val oauth2: Oauth2,
    )

    /**
     * scope may be null, while authorizationEndpoint and clientId are non-null strings.
     */
    data class Oauth2(
        val authorizationEndpoint: String,
        val clientId: String,
        val scope: String?,
    )
}
