package se.synenia.domain.model

/**
 * Base of the login-module settings of the app (Spid, OAuth2 authorization code).
 */
open class Auth(
    val googleAnalytics: Boolean,
    val useCaching: Boolean,
)
