/*
 * Holds the text size buttons, the display mode radio group and the reading-aloud switch of the
 * reader settings dialog. ReaderSettingsDialog inflates this binding, fills the controls and wires
 * them up.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;

import se.synenia.media.reader.R;

/**
 * View binding of layout/dialog_reader_settings.
 */
public final class DialogReaderSettingsBinding {
    private final LinearLayout rootView;
    public final Button textSmaller;
    public final Button textLarger;
    public final RadioGroup displayMode;
    public final Switch ttsSwitch;

    private DialogReaderSettingsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        textSmaller = rootView.findViewById(R.id.text_smaller);
        textLarger = rootView.findViewById(R.id.text_larger);
        displayMode = rootView.findViewById(R.id.display_mode);
        ttsSwitch = rootView.findViewById(R.id.tts_switch);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogReaderSettingsBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent because the root is handed to an AlertDialog builder as its
        // view. The root must be a LinearLayout.
        return new DialogReaderSettingsBinding((LinearLayout) inflater.inflate(R.layout.dialog_reader_settings, null, false));
    }
}
