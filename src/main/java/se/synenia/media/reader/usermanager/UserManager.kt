package se.synenia.media.reader.usermanager

import se.synenia.domain.model.User
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.RepositoryUserManagerProvider

/**
 * The signed-in user as this device knows it.
 */
object UserManager {
    fun isLoggedIn(): Boolean = RepositoryUserManagerProvider.INSTANCE.isLoggedIn

    fun getUser(): User = Preferences.getUser()
}
