package se.synenia.media.reader.usermanager

import se.synenia.domain.model.User
import se.synenia.media.reader.event.UserTokenUpdatedEvent
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.RepositoryUserManagerProvider

/**
 * The user's session: logged in while the app holds the user's Prenly token.
 */
object UserManager {
    fun isLoggedIn(): Boolean = RepositoryUserManagerProvider.INSTANCE.isLoggedIn

    /**
     * The session ended outside the app (a logout on the web): the app forgets the user.
     * @param announce post a UserTokenUpdatedEvent
     */
    fun logoutRemotely(announce: Boolean) {
        Preferences.setPrenlyToken("")
        Preferences.setUser(User())
        if (announce) {
            EventBus.getDefault().post(UserTokenUpdatedEvent(""))
        }
    }
}
