/*
 * Exercises PrenlyIssueManager against the test server. It lists the latest and historical issues
 * of a title, downloads an issue of title 4 with a callback that records events and progress, and
 * deletes it again. Downloads finish asynchronously, so await idles the main looper until a
 * recorded event appears. Title 4 serves free issues only on even epoch days, so issueOfTitle4
 * picks today or yesterday to get either a free or a locked issue.
 */
package se.synenia.media.reader.issuemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.Duration;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.ReplicaPage;
import se.synenia.domain.model.ReplicaSpread;
import se.synenia.domain.model.TemplateInfo;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TemplateInfoDataSource;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.StorageUtils;

/** Issue lists and downloads through the issue manager, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrenlyIssueManagerTest {
    /**
     * Taken in UTC, so the expected dates do not depend on the JVM's default zone.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

    private PrenlyIssueManager manager;
    /**
     * Filled by the callback; JUnit builds a new test instance for each test, so every test starts
     * with empty lists.
     */
    private final List<Integer> progress = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        TestServer.start();
        manager = PrenlyIssueManager.getInstance();
        // The singleton is set up after the server has started and before any request.
        manager.setup();
    }

    @Test
    public void latestAndOlderIssuesOfATitleAreListed() {
        // The three latest issues of title 1, newest first: today, yesterday and the day before.
        List<IssueInfo> latest = manager.requestLatestIssues(1, 3, null).data;
        assertEquals(List.of(TODAY, TODAY.minusDays(1), TODAY.minusDays(2)), dates(latest));
        // Each duration asks for one issue that far back, here one year and two years before
        // today.
        List<IssueInfo> older = manager.requestHistoricalIssues(1, 2, List.of(Duration.year(1), Duration.year(2))).data;
        assertEquals(List.of(TODAY.minusYears(1), TODAY.minusYears(2)), dates(older));
        // Listing also fills IssueInfoCache, whose list for title 1 starts with those same three
        // issues.
        assertEquals(dates(latest), dates(IssueInfoCache.getIssueListCopy(1)).subList(0, 3));
    }

    @Test
    public void wholeIssueIsDownloadedWithItsProgressAndDeletedAgain() throws Exception {
        IssueIdentifier id = issueOfTitle4(true);
        manager.downloadIssue(id, callback());
        // Waits for the callback rather than for the call, since the download completes later.
        await(() -> events.contains("downloaded"));

        // The events are exactly started and then downloaded, with no denial or failure in
        // between.
        assertEquals(List.of("started", "downloaded"), events);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Progress ends at 100 after more than three reports, so intermediate percentages were
        // sent.
        assertTrue(progress.size() > 3);
        assertEquals(IssueManager.DownloadStatus.DOWNLOADED,
                manager.getIssueDownloadStatusFlow().blockingFirst().get(id).downloadStatus);
        Issue issue = StorageUtils.loadIssueFromDisk(id);
        for (ReplicaSpread spread : issue.getReplicaSpreads()) {
            for (ReplicaPage page : spread.getPages()) {
                // Each page image is stored in the issue's media directory under its media id.
                assertTrue(new File(StorageUtils.getMediaDir(id), page.getImageMedia().getId()).exists());
            }
        }
        assertEquals(4, StorageUtils.getArticlesFromDisk(id).size());
        // The media of article 102 is named "a-", then the issue id, then "-102".
        assertTrue(new File(StorageUtils.getArticleMediaDir(id, "102"), "a-" + id.getIssueId() + "-102").exists());
        List<TemplateInfo> templates = TemplateInfoDataSource.getTemplateInfoList(4);
        assertEquals(4, templates.size());
        // Each of title 4's four templates has an index.html in a directory keyed by its checksum.
        for (TemplateInfo template : templates) {
            assertTrue(new File(StorageUtils.getTemplateDir(4, template.getChecksum()), "index.html").exists());
        }
        IssueInfo info = IssueInfoCache.get(id);
        assertTrue(info.isAvailableOffline() && info.getMediaDownloaded() && info.getTextDownloaded());
        assertEquals(List.of(info), manager.downloadedIssuesStream().blockingFirst());

        // Deleting clears the offline flag, the status entry and the stored issue, so loading from
        // disk throws FileNotFoundException.
        manager.deleteDownloadedIssue(id);
        assertFalse(IssueInfoCache.get(id).isAvailableOffline());
        assertNull(manager.getIssueDownloadStatusFlow().blockingFirst().get(id));
        try {
            StorageUtils.loadIssueFromDisk(id);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void issueWithoutAccessIsNotDownloaded() {
        IssueIdentifier id = issueOfTitle4(false);
        manager.downloadIssue(id, callback());
        await(() -> events.contains("failed"));

        // A locked issue reports started, denied and then failed, and leaves no status entry and
        // no media directory.
        assertEquals(List.of("started", "denied", "failed"), events);
        assertNull(manager.getIssueDownloadStatusFlow().blockingFirst().get(id));
        assertFalse(IssueInfoCache.get(id).isAvailableOffline());
        assertFalse(new File(StorageUtils.getMediaDir(id)).exists());
    }

    /** Title 4's free issues are those of even days; the list puts them in the cache. */
    private IssueIdentifier issueOfTitle4(boolean free) {
        // Lists the two latest issues, so both candidates are in the cache before a download.
        manager.requestLatestIssues(4, 2, null);
        // This parses as (today is even) == free. On an even epoch day a free issue is today's and
        // a locked one is yesterday's; on an odd day it is the other way round. The id is "4"
        // followed by the yyyyMMdd date.
        LocalDate day = TODAY.toEpochDay() % 2 == 0 == free ? TODAY : TODAY.minusDays(1);
        return new IssueIdentifier(4, "4" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    private IssueManager.DownloadIssueCallback callback() {
        return new IssueManager.DownloadIssueCallback() {
            @Override
            public void onDownloadStarted() {
                events.add("started");
            }

            @Override
            public void onDownloadProgress(int percentage) {
                progress.add(percentage);
            }

            @Override
            public void onDownloaded(IssueIdentifier[] identifiers) {
                events.add("downloaded");
            }

            @Override
            public void onFail(Throwable cause) {
                events.add("failed");
            }

            @Override
            public void onAccessDenied() {
                events.add("denied");
            }
        };
    }

    private static List<LocalDate> dates(List<IssueInfo> issues) {
        List<LocalDate> dates = new ArrayList<>();
        for (IssueInfo issue : issues) {
            // Relies on the publication date printing in ISO yyyy-MM-dd form.
            dates.add(LocalDate.parse(issue.getPublicationDate().toString()));
        }
        return dates;
    }

    /** Runs the main looper until the condition holds. */
    static void await(BooleanSupplier condition) {
        // Gives up after 30 seconds of wall time, so a callback that never comes fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Callbacks posted to the main looper run only when it is idled; the short sleep lets
            // background download work move on between polls.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
