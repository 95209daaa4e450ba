package se.synenia.media.reader.screens.settings;

import android.widget.TextView;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.utils.Preferences;

/**
 * A page opened from the settings: a top bar in the app's colour with a back button and the
 * page's title; the page slides out to the right.
 */
public abstract class SettingsPageActivity extends BaseFragmentActivity {
    protected void setContentView(int layout, int title) {
        setContentView(layout);
        findViewById(R.id.top_bar).setBackgroundColor(Preferences.getTopbarColor());
        ((TextView) findViewById(R.id.top_bar_title)).setText(title);
        findViewById(R.id.back_button).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
