/*
 * Drives three settings screens under Robolectric and checks what each one changes. The licenses
 * page must load license text into its web view. A seven-day automatic-delete choice must remove
 * only the older of two downloads once the application starts again. Tapping a title under
 * automatic downloads must register it with the content server for silent pushes. The delete test
 * downloads two issues through the shared issue manager with the clock set back, restarts the
 * application, and then polls the file system and the issue cache.
 */
package se.synenia.media.reader.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder;
import se.synenia.media.reader.screens.settings.automaticdownload.AutomaticDownloadsActivity;
import se.synenia.media.reader.screens.settings.automaticdelete.AutomaticDeleteActivity;
import se.synenia.media.reader.screens.settings.licenses.LicensesActivity;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.stubs.ContentServer;

/** The pages that the settings open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    @Test
    public void licensesPageShowsTheLicenses() {
        LicensesActivity activity = Robolectric.buildActivity(LicensesActivity.class).setup().get();

        WebView page = activity.findViewById(R.id.licenses_webview);
        // The shadow records the last HTML string handed to loadData, so the check reads the page
        // content without rendering it.
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Apache License 2.0"));
    }

    @Test
    public void downloadsOlderThanTheChosenDaysAreDeletedAtTheNextStart() throws InterruptedException {
        TestServer.start();
        PrenlyIssueManager manager = PrenlyIssueManager.getInstance();
        manager.setup();
        manager.requestLatestIssues(4, 4, null);
        // Title 4's free issues are those of even days.
        LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(LocalDate.now(ZoneOffset.UTC).toEpochDay() % 2);
        // Identifiers are the title digit followed by the yyyyMMdd date; old is two days before
        // day, so it also falls on an even day.
        IssueIdentifier old = new IssueIdentifier(4, "4" + day.minusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE));
        IssueIdentifier recent = new IssueIdentifier(4, "4" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
        // Downloaded eight days back and one day back: with seven days chosen, only the old
        // download is past the limit.
        download(manager, old, DateTime.now().minusDays(8));
        download(manager, recent, DateTime.now().minusDays(1));

        AutomaticDeleteActivity activity = Robolectric.buildActivity(AutomaticDeleteActivity.class).setup().get();
        RadioGroup options = activity.findViewById(R.id.delete_options);
        // The third option is the seven-day choice, as the next assertion checks.
        options.getChildAt(2).performClick();
        assertEquals(7, Preferences.getAutoDeleteDays());
        // Exactly one button is checked, the one at index 2.
        for (int i = 0; i < options.getChildCount(); i++) {
            assertEquals(i == 2, ((RadioButton) options.getChildAt(i)).isChecked());
        }

        // Calling onCreate again acts as the next application start, which is when the old
        // download is expected to be removed.
        RuntimeEnvironment.getApplication().onCreate();
        waitFor(() -> !new File(StorageUtils.getMediaDir(old)).exists());
        // The wait above watches only the media directory; this pause leaves time before the cache
        // flags are read.
        Thread.sleep(200);
        assertFalse(IssueInfoCache.get(old).isAvailableOffline());
        assertTrue(IssueInfoCache.get(recent).isAvailableOffline());
        assertTrue(new File(StorageUtils.getMediaDir(recent)).exists());
    }

    /** Downloads the issue through the app as if at the given time. */
    private static void download(PrenlyIssueManager manager, IssueIdentifier id, DateTime at) throws InterruptedException {
        // Sets the Joda clock to the given time so the download is made as if then; the finally
        // restores system time even when the wait times out.
        DateTimeUtils.setCurrentMillisFixed(at.getMillis());
        try {
            manager.downloadIssue(id);
            // The status map can lack the issue at first, hence the null check before reading its
            // status.
            waitFor(() -> manager.getIssueDownloadStatusFlow().blockingFirst().get(id) != null
                    && manager.getIssueDownloadStatusFlow().blockingFirst().get(id).downloadStatus == IssueManager.DownloadStatus.DOWNLOADED);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    /**
     * Checks up to 600 times with 50 ms sleeps, about 30 seconds, and drains the main looper each
     * round so callbacks posted there can change the condition. A final assertion fails with
     * "timed out" if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void automaticDownloadsOfATitleAskTheServerForItsNewIssues() throws InterruptedException {
        ContentServer server = TestServer.start();
        // The app-wide dispatcher keeps the repository (and device id) of the first test's app.
        ReflectionHelpers.setStaticField(PushDispatcherInstanceHolder.class, "INSTANCE", null);
        // Fills the title cache from the repository's first title result, blocking until it
        // arrives, before the activity lists titles.
        TitleCache.setTitles(RepositoryFactory.INSTANCE.obtainRepo().requestTitles(0).blockingFirst().getData());
        AutomaticDownloadsActivity activity = Robolectric.buildActivity(AutomaticDownloadsActivity.class).setup().get();

        ((ViewGroup) activity.findViewById(R.id.title_list)).getChildAt(0).performClick();

        // The server keeps push registrations per device id, so this id selects the app's own
        // registration.
        String device = SyneniaReaderApplication.getDeviceUuidString();
        // Polls up to 100 times at 50 ms, about 5 seconds, until the registration carries silent
        // title ids; unlike waitFor it does not drain the main looper.
        for (int i = 0; i < 100 && server.pushRegistration(device).get("silent_title_ids") == null; i++) {
            Thread.sleep(50);
        }
        // Tapping the first row must register exactly title 1 for silent pushes.
        assertEquals(Set.of(1), server.pushRegistration(device).get("silent_title_ids"));
    }
}
