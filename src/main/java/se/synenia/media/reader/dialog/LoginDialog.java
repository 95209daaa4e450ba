package se.synenia.media.reader.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import se.synenia.media.reader.R;
import se.synenia.media.reader.base.ui.dialog.ModalDialog;

/**
 * Asks for the username and password of a content server account.
 */
public class LoginDialog extends ModalDialog {
    public static final String TAG = "login";

    public interface OnLogin {
        void login(String username, String password);
    }

    private OnLogin onLogin;
    private TextView messageLabel;

    public void setOnLogin(OnLogin onLogin) {
        this.onLogin = onLogin;
    }

    /**
     * A dialog made anew by the system has no one to log in with, so it closes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onLogin == null) dismissAllowingStateLoss();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        EditText username = view.findViewById(R.id.username_input);
        EditText password = view.findViewById(R.id.password_input);
        messageLabel = view.findViewById(R.id.message_label);
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.ok_button).setOnClickListener(v -> {
            messageLabel.setVisibility(View.GONE);
            onLogin.login(username.getText().toString().trim(), password.getText().toString());
        });
        return view;
    }

    /**
     * Says that the login failed; the user may try again.
     */
    public void showLoginFailed() {
        messageLabel.setText(R.string.login_failed_general);
        messageLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }
}
