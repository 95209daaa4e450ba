/*
 * Builds the reader settings dialog on its binding and seeds the controls from the stored values.
 * On each control change it writes one key, rereads all the values through getValues and posts
 * them. getValues is public and static, so the settings can be read without the dialog, and it
 * falls back to defaults when nothing is stored.
 */
package se.synenia.media.reader.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import se.synenia.media.reader.FlavorConfigHolder;
import se.synenia.media.reader.R;
import se.synenia.media.reader.databinding.DialogReaderSettingsBinding;
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.thread.EventBus;

/**
 * The text reader's settings: text size, display mode and reading aloud. They are kept on the
 * device; each change is posted as ReaderTextSettingsChangedEvent.
 */
public class ReaderSettingsDialog extends DialogFragment {
    public static final String TAG = "ReaderSettingsDialog";
    private static final String PREFERENCES = "reader_settings";
    private static final String KEY_TEXT_SIZE = "text_size";
    private static final String KEY_DISPLAY_MODE = "display_mode";
    private static final String KEY_TTS = "tts";
    /**
     * Position i holds the button for the DisplayMode with ordinal i, in both directions, so this
     * order must match the enum's declaration order.
     */
    private static final int[] MODE_BUTTONS = {R.id.mode_day, R.id.mode_sepia, R.id.mode_night};

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ReaderSettingsValues getValues(Context context) {
        SharedPreferences preferences = preferences(context);
        // The defaults are mode ordinal 0, the flavor's text-to-speech default and text size 18.
        // The last two arguments are fixed and never stored. A stored ordinal at or beyond the
        // number of modes throws ArrayIndexOutOfBoundsException.
        return new ReaderSettingsValues(DisplayMode.values()[preferences.getInt(KEY_DISPLAY_MODE, 0)],
                preferences.getBoolean(KEY_TTS, FlavorConfigHolder.flavorConfig.isTtsEnabledByDefault()),
                preferences.getFloat(KEY_TEXT_SIZE, 18), 1.3f, Typeface.SERIF);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogReaderSettingsBinding binding = DialogReaderSettingsBinding.inflate(getLayoutInflater());
        ReaderSettingsValues values = getValues(requireContext());
        // These calls run before any listener is attached below, so seeding the controls neither
        // writes back nor posts an event.
        binding.displayMode.check(MODE_BUTTONS[values.getDisplayMode().ordinal()]);
        binding.ttsSwitch.setChecked(values.isTtsEnabled());
        // Each click rereads the stored size rather than using the values captured above, so
        // repeated taps accumulate. For example, 17 goes to 15, then 13, then clamps at 12; the
        // larger button goes 18, 20 and so on up to a cap of 32.
        binding.textSmaller.setOnClickListener(v -> change(KEY_TEXT_SIZE, Math.max(12, getValues(requireContext()).getTextSizeSp() - 2)));
        binding.textLarger.setOnClickListener(v -> change(KEY_TEXT_SIZE, Math.min(32, getValues(requireContext()).getTextSizeSp() + 2)));
        // Maps the checked button id back to its index in MODE_BUTTONS and stores that index as
        // the mode ordinal. An id not in the array, including -1 when the check is cleared,
        // matches nothing and stores nothing.
        binding.displayMode.setOnCheckedChangeListener((group, id) -> {
            for (int mode = 0; mode < MODE_BUTTONS.length; mode++) {
                if (MODE_BUTTONS[mode] == id) {
                    change(KEY_DISPLAY_MODE, mode);
                }
            }
        });
        // The boolean is boxed to Boolean, which change stores through its final branch.
        binding.ttsSwitch.setOnCheckedChangeListener((button, checked) -> change(KEY_TTS, checked));
        return new AlertDialog.Builder(requireContext()).setView(binding.getRoot()).create();
    }

    /**
     * Chooses the editor method by the boxed type of value: Float, Integer, or anything else cast
     * to Boolean, so only those three types may be passed. apply updates the in-memory preferences
     * at once, so the getValues call below already sees the new value even though the disk write
     * comes later.
     */
    private void change(String key, Object value) {
        SharedPreferences.Editor editor = preferences(requireContext()).edit();
        if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putBoolean(key, (Boolean) value);
        }
        editor.apply();
        EventBus.getDefault().post(new ReaderTextSettingsChangedEvent(getValues(requireContext())));
    }
}
