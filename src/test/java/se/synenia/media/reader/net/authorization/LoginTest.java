/*
 * Drives the login dialog the way a user would: it asks the authority to log in, fills in the
 * dialog's two fields, clicks OK, then polls until either the user manager reports a login or the
 * dialog shows its message label. setUp loads the app configuration before building the activity,
 * so the login setup it contains is in place when the authority is asked to log in. The tests then
 * check the user manager, the repository's user info and whether the dialog is still added.
 */
package se.synenia.media.reader.net.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.Repository;
import se.synenia.domain.model.UserWithLoginStatus;
import se.synenia.media.reader.R;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.dialog.LoginDialog;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.RepositoryFactory;

/** Logging in to a content server account with the login dialog, and out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private FragmentActivity activity;

    @Before
    public void setUp() {
        TestServer.start();
        // The stand-in's config has login with the server's own accounts.
        AppConfigurationManager.getInstance().requestAppConfiguration(true).blockingFirst();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private LoginDialog logIn(String username, String password) throws InterruptedException {
        // The dialog is shown through the main looper, so the looper is idled before the fragment
        // is looked up. If the fragment were missing, the cast would be on null and requireView
        // would throw.
        AuthorityFactory.getAuthority().login();
        ShadowLooper.idleMainLooper();
        LoginDialog dialog = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag(LoginDialog.TAG);
        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.username_input)).setText(username);
        ((EditText) view.findViewById(R.id.password_input)).setText(password);
        view.findViewById(R.id.ok_button).performClick();
        // Waiting for either outcome lets the same helper serve both a successful and a rejected
        // login.
        waitFor(() -> UserManager.INSTANCE.isLoggedIn() || view.findViewById(R.id.message_label).getVisibility() == View.VISIBLE);
        return dialog;
    }

    /**
     * Polls at most 100 times with 50 ms sleeps, about five seconds, idling the main looper each
     * round. It returns quietly on timeout, so callers must assert the outcome themselves.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void loggingInMakesTheServerKnowTheUserUntilLoggingOut() throws InterruptedException {
        logIn("anna", "anna-secret");

        // A successful login removes the dialog from the fragment manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LoginDialog.TAG));
        assertEquals("Anna", UserManager.INSTANCE.getUser().getFirstname());
        Repository repository = RepositoryFactory.INSTANCE.obtainRepo();
        // The repository's view of the user must agree with the user manager, down to the account
        // id.
        UserWithLoginStatus me = repository.observeUserInfo().blockingFirst();
        assertTrue(me.isLoggedIn());
        assertEquals("acc-1001", me.getUser().getAccountId());

        AuthorityFactory.getAuthority().logout();
        // Logout finishes asynchronously, so the test polls before asserting.
        waitFor(() -> !UserManager.INSTANCE.isLoggedIn());

        assertFalse(UserManager.INSTANCE.isLoggedIn());
        // The first answer is the last one, replayed.
        assertFalse(repository.observeUserInfo().skip(1).blockingFirst().isLoggedIn());
    }

    @Test
    public void aWrongPasswordKeepsTheDialogOpenAndTheUserOut() throws InterruptedException {
        // This is another account's password, so the server rejects the login.
        LoginDialog dialog = logIn("bob", "anna-secret");

        assertFalse(UserManager.INSTANCE.isLoggedIn());
        // The dialog stays added and shows its message label instead of closing.
        assertTrue(dialog.isAdded());
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.message_label).getVisibility());
    }
}
