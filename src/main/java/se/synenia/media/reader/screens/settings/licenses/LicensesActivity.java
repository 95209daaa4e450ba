/*
 * Shows the app's open source license text, read from a bundled asset, as HTML in a WebView under
 * a top bar tinted with the user's top bar colour and a darker status bar. onCreate builds the
 * screen, colours the bars and loads the text. Both the home button and the system back gesture go
 * through onBackPressed, so leaving always plays the same slide-out animation.
 */
package se.synenia.media.reader.screens.settings.licenses;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.Preferences;

public class LicensesActivity extends BaseFragmentActivity {
    /**
     * Reads the asset line by line, and readLine drops line breaks, so the lines are joined with
     * no separator and only the HTML markup gives the page its layout. If opening or reading
     * fails, the screen starts closing and whatever was read so far is returned, which is an empty
     * string when the asset could not be opened.
     */
    private String getLicensesString() {
        StringBuilder licTextBuilder = new StringBuilder();
        try {
            InputStream is = getAssets().open("open_source_licenses.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            String line;
            while ((line = reader.readLine()) != null) {
                licTextBuilder.append(line);
            }
            reader.close();
        } catch (IOException e) {
            onBackPressed();
        } finally {
            return licTextBuilder.toString();
        }
    }

    private void handleHomeButton(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so this closing transition replaces the default one for the activity
        // that is finishing.
        overridePendingTransition(se.synenia.media.reader.base.R.anim.slide_in_left, se.synenia.media.reader.base.R.anim.slide_out_right);
    }

    /**
     * The status bar gets the top bar colour darkened by a factor of 0.15.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set and FLAG_TRANSLUCENT_STATUS cleared, or
     * setStatusBarColor has no visible effect.
     */
    private void setStatusBarColor() {
        int darker = ColorUtils.darken(Preferences.getTopbarColor(),0.15);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(darker);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(se.synenia.media.reader.R.layout.activity_licenses);

        setStatusBarColor();

        ConstraintLayout topBar = findViewById(se.synenia.media.reader.R.id.licenses_top_bar);
        topBar.setBackgroundColor(Preferences.getTopbarColor());
        topBar.findViewById(se.synenia.media.reader.R.id.licenses_home_button).setOnClickListener(v -> handleHomeButton(v));

        WebView licensesWebView = findViewById(se.synenia.media.reader.R.id.licenses_webview);
        WebSettings webSettings = licensesWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        // Network images are blocked while other images still load automatically, so the page
        // never fetches anything remotely. Text is shown at 70% of its normal size.
        webSettings.setBlockNetworkImage(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setSaveFormData(false);
        webSettings.setTextZoom(70);
        licensesWebView.loadData(getLicensesString(), "text/html", "UTF-8");
    }
}
