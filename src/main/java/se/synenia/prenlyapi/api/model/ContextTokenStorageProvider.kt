package se.synenia.prenlyapi.api.model

/**
 * Keeps the context token, its expiry (ms since epoch) and the user token it was fetched for;
 * getPrenlyToken is the current user's token ("" when none).
 */
interface ContextTokenStorageProvider {
    fun getTokenExpirationDate(): Long

    fun getPrenlyToken(): String

    fun getUserToken(): String

    fun getContextToken(): String

    fun saveContextTokenInfo(token: String, expirationDate: Long)

    fun clearCacheTokenInfo()
}
