/*
 * Builds and shows an alert dialog from a custom inflated layout, with a bold Lato title and a
 * regular Lato message. The constructor takes the text and optional OK and Cancel callbacks, and
 * the chained setters add accessibility descriptions for the buttons. show() applies all of this,
 * displays the dialog and only then wires the button clicks. A button is made visible only when it
 * has a callback, and that callback receives the shown dialog so it can decide whether to close
 * it.
 */
package se.synenia.media.reader.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.databinding.DialogAlertBinding;

public final class PrenlyDialogBuilder {

    @NotNull
    private final Activity activity;
    @Nullable
    private String title;
    @Nullable
    private String message;
    @Nullable
    private ButtonPressedListener onOk;
    @Nullable
    private ButtonPressedListener onCancel;
    @Nullable
    private String cancelButtonContentDescription;
    @Nullable
    private String okButtonContentDescription;


    /**
     * Title and message may be null and are passed straight to setText; a null callback means its
     * button is never made visible by show().
     */
    public PrenlyDialogBuilder(@NotNull Activity activity, @Nullable String title, @Nullable String message,
    @Nullable ButtonPressedListener onOk, @Nullable ButtonPressedListener onCancel) {

        this.activity = activity;
        this.title = title;
        this.message = message;
        this.onOk = onOk;
        this.onCancel = onCancel;
    }


    public interface ButtonPressedListener {
        void onButtonPressed(@NotNull Dialog dialog);
    }


    /**
     * Returns this so calls can be chained before show(); the description is applied only during
     * show(), so setting it afterwards has no effect on an already shown dialog.
     */
    @NotNull
    public final PrenlyDialogBuilder setCancelButtonContentDescription(@Nullable String newCancelButtonContentDescription) {
        cancelButtonContentDescription = newCancelButtonContentDescription;
        return this;
    }


    @NotNull
    public final PrenlyDialogBuilder setOkButtonContentDescription(@Nullable String newOkButtonContentDescription) {
        okButtonContentDescription = newOkButtonContentDescription;
        return this;
    }



    /**
     * Each call inflates a new layout and shows a new dialog, so calling it twice shows two
     * independent dialogs.
     */
    @NotNull
    public final AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogAlertBinding binding = DialogAlertBinding.inflate(activity.getLayoutInflater());
        builder.setView(binding.getRoot());

        binding.titleLabel.setTypeface(Font.LATO.getTypeface(activity, FontWeight.BOLD));
        binding.messageLabel.setTypeface(Font.LATO.getTypeface(activity, FontWeight.REGULAR));

        binding.titleLabel.setText(title);
        binding.messageLabel.setText(message);

        // A null description is skipped, so the layout's own description stays in place.
        if (okButtonContentDescription != null) {
            binding.okButton.setContentDescription(okButtonContentDescription);
        }
        if (cancelButtonContentDescription != null) {
            binding.cancelButton.setContentDescription(cancelButtonContentDescription);
        }

        // The dialog must exist before the click listeners are set, because each listener passes
        // this dialog instance to its callback.
        AlertDialog dialog = builder.show();

        // Copying into effectively final locals lets each lambda capture the same listener that
        // passed the null check below.
        ButtonPressedListener onOk = this.onOk;
        ButtonPressedListener onCancel = this.onCancel;

        // VISIBLE is set only here, so a button without a callback keeps whatever visibility the
        // layout gives it.
        if (onCancel != null) {
            binding.cancelButton.setOnClickListener(view -> {
                onCancel.onButtonPressed(dialog);
            });
            binding.cancelButton.setVisibility(View.VISIBLE);
        }

        if (onOk != null) {
            binding.okButton.setOnClickListener(view -> {
                onOk.onButtonPressed(dialog);
            });
            binding.okButton.setVisibility(View.VISIBLE);
        }

        return dialog;
    }

}
