package se.synenia.prenlyapi.api

/**
 * Where the content API is and who calls it. baseUrl ends with "/".
 */
data class RestApiConfiguration(
    val baseUrl: String,
    val clientId: String,
    val clientSecret: String,
    val deviceUuid: String,
)
