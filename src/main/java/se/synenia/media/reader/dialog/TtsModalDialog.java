/*
 * Shows guidance for setting up text-to-speech: four HTML text blocks and two buttons. One button
 * opens a store page URL in a viewing activity and the other opens the system TTS settings through
 * its action string. createView finds and styles the views and also sets up the base close button;
 * neither action button dismisses the dialog.
 */
package se.synenia.media.reader.dialog;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import se.synenia.media.reader.R;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.base.ui.dialog.ModalDialog;

import androidx.lifecycle.viewmodel.CreationExtras;

public class TtsModalDialog extends ModalDialog {
    private static final String TAG = TtsModalDialog.class.getSimpleName();

    private TextView titleText = null;
    private TextView googleTtsText = null;
    private TextView settingsText = null;
    private TextView closeAppText = null;
    private Button googleTtsButton = null;
    private Button settingsButton = null;

    @Override
    public String getDialogTag() {
        return TAG;
    }

    private void openGoogleTtsStore(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
        startActivity(intent);
    }

    private void openTtsSettings(View view) {
        // If no activity handles this action string, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        startActivity(intent);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, so the layout's root layout parameters are not applied here.
        View dialog = inflater.inflate(R.layout.dialog_tts_model, null);

        // The base dialog's close button is set up before the remaining views are looked up.
        initializeCloseButton(dialog);

        // One regular-weight typeface is shared by all four text views; the buttons keep their
        // layout fonts.
        Typeface iconsTypeface = Font.LATO.getTypeface(getContext(), FontWeight.REGULAR);

        titleText = dialog.findViewById(R.id.title_text);
        googleTtsText = dialog.findViewById(R.id.google_tts_text);
        settingsText = dialog.findViewById(R.id.settings_text);
        closeAppText = dialog.findViewById(R.id.close_app_text);
        googleTtsButton = dialog.findViewById(R.id.google_tts_button);
        settingsButton = dialog.findViewById(R.id.settings_button);

        titleText.setTypeface(iconsTypeface);
        googleTtsText.setTypeface(iconsTypeface);
        settingsText.setTypeface(iconsTypeface);
        closeAppText.setTypeface(iconsTypeface);

        // Each string resource is rendered as HTML, so markup in the translations takes effect.
        setTextViewHtmlText(titleText, getString(se.synenia.media.reader.base.R.string.tts_modal_dialog_title));
        setTextViewHtmlText(googleTtsText, getString(se.synenia.media.reader.base.R.string.tts_modal_dialog_download));
        setTextViewHtmlText(settingsText, getString(se.synenia.media.reader.base.R.string.tts_modal_dialog_select));
        setTextViewHtmlText(closeAppText, getString(se.synenia.media.reader.base.R.string.tts_modal_dialog_start));

        googleTtsButton.setOnClickListener(this::openGoogleTtsStore);
        settingsButton.setOnClickListener(this::openTtsSettings);

        return dialog;
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
