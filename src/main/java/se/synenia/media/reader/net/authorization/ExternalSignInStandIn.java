package se.synenia.media.reader.net.authorization;

import androidx.annotation.Nullable;

import se.synenia.media.reader.usermanager.UserManager;

/**
 * Stand-in for the sign-in providers outside the content server (the "expressen" module's
 * account server), which can't be reached here: logging in says it failed; logging out ends the
 * session.
 */
public class ExternalSignInStandIn extends AuthorityBase {
    @Override
    public void login(@Nullable Runnable onLoggedIn) {
        showLoginFailed(null);
    }

    @Override
    public void logout() {
        UserManager.INSTANCE.logoutRemotely(true);
    }
}
