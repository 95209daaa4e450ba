/*
 * Wraps the alert dialog layout, exposing its title and message labels and its OK and cancel
 * buttons. inflate builds the tree with no parent and hands it to bind. bind also accepts a view
 * that was inflated by other means.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/dialog_alert.
 */
public final class DialogAlertBinding {
    private final LinearLayout rootView;
    public final TextView titleLabel;
    public final TextView messageLabel;
    public final Button okButton;
    public final Button cancelButton;

    private DialogAlertBinding(LinearLayout rootView) {
        this.rootView = rootView;
        titleLabel = rootView.findViewById(R.id.title_label);
        messageLabel = rootView.findViewById(R.id.message_label);
        okButton = rootView.findViewById(R.id.ok_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogAlertBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.dialog_alert, null, false));
    }

    /**
     * The root must be this layout's LinearLayout, or the cast fails. A child id that is absent
     * from the tree leaves its field null.
     */
    public static DialogAlertBinding bind(View root) {
        return new DialogAlertBinding((LinearLayout) root);
    }
}
