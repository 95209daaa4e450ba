/*
 * Exposes the message label and the retry and my-content buttons of the connection error layout.
 * It is created standalone through inflate or, through bind, on a copy of the layout embedded in
 * another screen. The archive, start page, title page and titles overview bindings all use it that
 * way.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/dialog_connection_error.
 */
public final class DialogConnectionErrorBinding {
    private final LinearLayout rootView;
    public final TextView connectionErrorMessage;
    public final Button retryButton;
    public final Button myContentButton;

    private DialogConnectionErrorBinding(LinearLayout rootView) {
        this.rootView = rootView;
        connectionErrorMessage = rootView.findViewById(R.id.connection_error_message);
        retryButton = rootView.findViewById(R.id.retry_button);
        myContentButton = rootView.findViewById(R.id.my_content_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogConnectionErrorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent without attaching gives the root layout parameters suited to that
        // parent. Attaching is then done by hand only when asked, so parent must be non-null
        // whenever attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_connection_error, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static DialogConnectionErrorBinding bind(View root) {
        return new DialogConnectionErrorBinding((LinearLayout) root);
    }
}
