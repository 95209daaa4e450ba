package se.synenia.media.reader.net.authorization;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.SnackBarHelper;
import se.synenia.prenlyapi.api.model.authentication.AuthenticateAccessTokenResponseTO;

/**
 * A way of logging in to the content server; AuthorityFactory gives the one the app config names.
 */
public abstract class AuthorityBase {
    public void login() {
        login(null);
    }

    /**
     * @param onLoggedIn run on the main thread once the user is logged in
     */
    public abstract void login(@Nullable Runnable onLoggedIn);

    public abstract void logout();

    /**
     * Takes the code that a sign-in page sent to the app's redirect address.
     */
    public void handleCodeFromRedirect(String code, @Nullable String state) {
    }

    /**
     * Takes the result of an activity started for this authority (AuthorizationHostActivity).
     */
    public void onResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    /**
     * Makes a login call; its answer logs the user in, a failure goes to onFailed (main thread).
     */
    protected static void logIn(Observable<AuthenticateAccessTokenResponseTO> call, @Nullable Runnable onLoggedIn,
                                Consumer<Throwable> onFailed) {
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(answer -> {
            UserManager.INSTANCE.login(answer);
            if (onLoggedIn != null) onLoggedIn.run();
        }, onFailed);
    }

    protected static void showLoginFailed(Throwable error) {
        SnackBarHelper.showSnackBar(SyneniaReaderApplication.getContext().getString(R.string.login_failed_general));
    }

    /**
     * Opens a web page of the sign-in server in the browser.
     */
    protected static void openPage(Uri page) {
        SyneniaReaderApplication.getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
