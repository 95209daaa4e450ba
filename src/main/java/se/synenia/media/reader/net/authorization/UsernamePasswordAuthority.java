/*
 * Logs in with the content server's username and password through a LoginDialog on the activity in
 * front, retrying in the dialog until a login succeeds or it is closed.
 */
package se.synenia.media.reader.net.authorization;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.dialog.LoginDialog;
import se.synenia.media.reader.usermanager.UserManager;

/**
 * Logs in to the content server's own accounts with a username and password, asked for in a
 * LoginDialog over the activity in front.
 */
public class UsernamePasswordAuthority extends AuthorityBase {
    @Override
    public void login(@Nullable Runnable onLoggedIn) {
        Activity activity = SyneniaReaderApplication.getCurrentActivity();
        // With no FragmentActivity in front, nothing is shown and onLoggedIn never runs.
        if (!(activity instanceof FragmentActivity)) return;
        LoginDialog dialog = new LoginDialog();
        // Each submit makes a new login call. Success dismisses the dialog and then runs
        // onLoggedIn. Failure leaves it open with an error, so the user can try again.
        dialog.setOnLogin((username, password) -> logIn(UserManager.INSTANCE.api().authenticateUsername(username, password, null),
                () -> {
                    // The answer may arrive after the activity saved its state, where a plain
                    // dismiss would throw.
                    dialog.dismissAllowingStateLoss();
                    if (onLoggedIn != null) onLoggedIn.run();
                }, error -> dialog.showLoginFailed()));
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), LoginDialog.TAG);
    }

    @Override
    public void logout() {
        UserManager.INSTANCE.logoutRemotely(false);
    }
}
