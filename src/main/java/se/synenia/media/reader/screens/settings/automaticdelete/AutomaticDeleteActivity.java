/*
 * Builds one radio button for each value in DAYS inside the delete_options group, checks the one
 * that matches the stored setting, and writes a value back to Preferences when its button becomes
 * checked.
 */
package se.synenia.media.reader.screens.settings.automaticdelete;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.settings.SettingsPageActivity;
import se.synenia.media.reader.utils.Preferences;

/**
 * Chooses how many days downloaded issues are kept (Preferences autoDeleteDays; -1 = always).
 */
public class AutomaticDeleteActivity extends SettingsPageActivity {
    /**
     * -1 gets the automatic_delete_never text; every other value uses the plural string with its
     * day count, so 7 shows the automatic_delete_after_days text for 7.
     */
    private static final int[] DAYS = {-1, 1, 7, 14, 30};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_automatic_delete, R.string.settings_automatic_delete);
        RadioGroup options = findViewById(R.id.delete_options);
        for (int days : DAYS) {
            RadioButton option = (RadioButton) getLayoutInflater().inflate(R.layout.item_automatic_delete, options, false);
            // Added before it is checked: the group unchecks the others only for its own buttons.
            options.addView(option);
            option.setText(days == -1 ? getString(R.string.automatic_delete_never)
                    : getResources().getQuantityString(R.plurals.automatic_delete_after_days, days, days));
            // If the stored value matches none of DAYS, no option starts checked.
            option.setChecked(days == Preferences.getAutoDeleteDays());
            option.setOnCheckedChangeListener((view, checked) -> {
                // Only the newly checked button writes; the button the group unchecks gets checked
                // false and is ignored.
                if (checked) Preferences.setAutoDeleteDays(days);
            });
        }
    }
}
