package se.synenia.media.reader.usermanager

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import se.synenia.domain.model.User
import se.synenia.media.reader.base.R
import se.synenia.media.reader.utils.FlavorApiConfigurationProvider
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.RepositoryContextTokenStorageProvider
import se.synenia.media.reader.utils.RepositoryEventBusProvider
import se.synenia.media.reader.utils.RepositoryUserManagerProvider
import se.synenia.media.reader.utils.SnackBarHelper
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.prenlyapi.api.PrenlyRestApiImpl
import se.synenia.prenlyapi.api.RestApiConfiguration
import se.synenia.prenlyapi.api.model.authentication.AuthenticateAccessTokenResponseTO
import timber.log.Timber

/**
 * The logged-in user: the user's token, which the content server gave at login and takes back as
 * X-Prenly-Token, and the user, both kept in Preferences.
 */
object UserManager {
    fun isLoggedIn() = RepositoryUserManagerProvider.INSTANCE.isLoggedIn()

    fun getUser(): User = Preferences.getUser()

    /** The content server's REST calls, with this app's client headers and the user's token. */
    fun api(): PrenlyRestApiImpl = FlavorApiConfigurationProvider.INSTANCE.let {
        PrenlyRestApiImpl.getInstance(
            RestApiConfiguration(it.baseRestUrl, it.clientId, it.clientSecret, it.deviceUuidString),
            RepositoryContextTokenStorageProvider.INSTANCE, null, it.versionName,
        )
    }

    /** Keeps the server's answer to a login and tells the app. */
    fun login(answer: AuthenticateAccessTokenResponseTO) = setSession(answer.prenlyToken, answer.user)

    /** Ends the session on this device. */
    fun logout() = setSession("", User())

    /**
     * Ends the session on the content server, then on this device; with [force] also when the
     * server call fails (else the user is told that logging out failed).
     */
    fun logoutRemotely(force: Boolean) {
        api().logout().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ logout() }) { e ->
            Timber.e(e, "Logout failed")
            if (force) logout() else SnackBarHelper.showSnackBar(SyneniaReaderApplication.getContext().getString(R.string.logout_failed_general))
        }
    }

    private fun setSession(token: String, user: User) {
        Preferences.setPrenlyToken(token)
        Preferences.setUser(user)
        RepositoryEventBusProvider.INSTANCE.postUserTokenUpdatedEvent(token)
        RepositoryEventBusProvider.INSTANCE.postUserInfoUpdated(user)
    }
}
