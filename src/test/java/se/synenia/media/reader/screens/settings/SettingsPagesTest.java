package se.synenia.media.reader.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder;
import se.synenia.media.reader.screens.settings.automaticdownload.AutomaticDownloadsActivity;
import se.synenia.media.reader.screens.settings.automaticdelete.AutomaticDeleteActivity;
import se.synenia.media.reader.screens.settings.licenses.LicensesActivity;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.stubs.ContentServer;

/** The pages that the settings open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    @Test
    public void licensesPageShowsTheLicenses() {
        LicensesActivity activity = Robolectric.buildActivity(LicensesActivity.class).setup().get();

        WebView page = activity.findViewById(R.id.licenses_webview);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Apache License 2.0"));
    }

    @Test
    public void choosingADeleteOptionKeepsItsDays() {
        AutomaticDeleteActivity activity = Robolectric.buildActivity(AutomaticDeleteActivity.class).setup().get();
        RadioGroup options = activity.findViewById(R.id.delete_options);

        options.getChildAt(2).performClick();

        assertEquals(7, Preferences.getAutoDeleteDays());
    }

    @Test
    public void automaticDownloadsOfATitleAskTheServerForItsNewIssues() throws InterruptedException {
        ContentServer server = TestServer.start();
        // The app-wide dispatcher keeps the repository (and device id) of the first test's app.
        ReflectionHelpers.setStaticField(PushDispatcherInstanceHolder.class, "INSTANCE", null);
        TitleCache.setTitles(RepositoryFactory.INSTANCE.obtainRepo().requestTitles(0).blockingFirst().getData());
        AutomaticDownloadsActivity activity = Robolectric.buildActivity(AutomaticDownloadsActivity.class).setup().get();

        ((ViewGroup) activity.findViewById(R.id.title_list)).getChildAt(0).performClick();

        String device = SyneniaReaderApplication.getDeviceUuidString();
        for (int i = 0; i < 100 && server.pushRegistration(device).get("silent_title_ids") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(Set.of(1), server.pushRegistration(device).get("silent_title_ids"));
    }
}
