package se.synenia.media.reader.net.authorization;

import android.content.Intent;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.SnackBarHelper;

import timber.log.Timber;

/**
 * Stand-in for the sign-in service of the app configuration's login module, whose web pages can't
 * be had here: a login leaves the user signed out, no code it could send back is valid, and a
 * logout ends the app's session.
 */
public final class SignInStandIn extends AuthorityBase {
    @Override
    public void login(Runnable onLoggedIn) {
        Timber.i("No sign-in service: the user stays signed out");
    }

    @Override
    public void logout() {
        UserManager.INSTANCE.logoutRemotely(true);
    }

    @Override
    public void handleCodeFromRedirect(String code, String state) {
        SnackBarHelper.showSnackBar(SyneniaReaderApplication.getContext().getString(R.string.login_failed_general));
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
    }
}
