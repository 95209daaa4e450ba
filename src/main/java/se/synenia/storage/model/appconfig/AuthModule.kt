package se.synenia.storage.model.appconfig

/**
 * The login modules the app config may name, by their JSON id.
 */
enum class AuthModule(val id: String) {
    EXPRESSEN("expressen"),
    OAUTH2_AUTHORIZATION_CODE("oauth2_authorization_code"),
}
