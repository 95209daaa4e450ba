package se.synenia.domain.model

/**
 * The outcome of fetching the app configuration; fetchedOnline tells a server answer from the
 * stored copy.
 */
sealed class AppConfigResult(
    @JvmField val fetchedOnline: Boolean,
    val isInitialization: Boolean,
) {
    fun isError() = this is Error

    class Success(val appConfig: AppConfig, fetchedOnline: Boolean, isInitialization: Boolean) :
        AppConfigResult(fetchedOnline, isInitialization)

    class Error(val throwable: Throwable, fetchedOnline: Boolean, isInitialization: Boolean) :
        AppConfigResult(fetchedOnline, isInitialization)
}
