package se.synenia.media.reader.net.authorization;

import android.content.Intent;

/**
 * A login module: signs the user in and out through its sign-in service.
 */
public abstract class AuthorityBase {
    public void login() {
        login(null);
    }

    /**
     * @param onLoggedIn runs once the user is signed in; may be null
     */
    public abstract void login(Runnable onLoggedIn);

    public abstract void logout();

    /**
     * The sign-in service sent the user back to the app with this code.
     */
    public abstract void handleCodeFromRedirect(String code, String state);

    /**
     * The result of an activity that this authority started through its host.
     */
    public abstract void onResult(int requestCode, int resultCode, Intent data);
}
