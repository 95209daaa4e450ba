/*
 * Runs the smaller jobs against the test server: fetching title groups, fetching issue metadata,
 * downloading a complete issue with and without a prioritized spread, downloading a thumbnail and
 * deleting old start page directories. Every callback appends to the shared got list. That list is
 * a CopyOnWriteArrayList because callbacks can arrive on background threads while the test thread
 * is reading it. awaitResults polls the list and drains the main looper between polls. setUp
 * starts the server and sets up the issue manager before each test.
 */
package se.synenia.media.reader.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.IssueMetaData;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.TitleGroup;
import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;

/** The smaller jobs, run as the app runs them, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final List<Object> got = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestServer.start();
        PrenlyIssueManager.getInstance().setup();
    }

    /** Lets the background threads and the main looper run until n results came. */
    private void awaitResults(int n) throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms, about five seconds, and stops early once n
        // results are in. Idling the main looper runs any callbacks that were posted to the main
        // thread.
        for (int i = 0; i < 500 && got.size() < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The failure message includes the contents of got, so a timeout shows what did arrive.
        // The assertion also fails if more than n results came.
        assertEquals(got.toString(), n, got.size());
    }

    private IssueInfo latestIssue(int titleId) {
        // Asks for a single latest issue and blocks until it arrives. get(0) throws if the title
        // has no issues.
        return RepositoryFactory.INSTANCE.obtainRepo().requestLatestIssues(titleId, 1).blockingFirst().data.get(0);
    }

    @Test
    public void titleGroupsComeFromTheServerThenFromDisk() throws InterruptedException {
        List<Title> titles = RepositoryFactory.INSTANCE.obtainRepo().requestTitles(0).blockingFirst().data;
        // A local class lets both modes share one set of callbacks, each of which writes to got.
        class Job extends FetchTitleGroupsJob {
            Job(Mode mode) {
                super(titles, mode);
            }

            @Override
            public void onFetchedOffline(List<TitleGroup> titleGroups) {
                got.add("offline " + titleGroups.size());
            }

            @Override
            public void onFetchedOnline(List<TitleGroup> titleGroups) {
                got.add("online " + titleGroups.size());
            }

            @Override
            public void onError(Throwable throwable) {
                got.add(throwable);
            }
        }
        // The online-only run goes to the server and should report "online 2".
        new Job(FetchTitleGroupsJob.Mode.onlineOnly).run();
        awaitResults(1);
        // Because the first run already fetched the groups, this mode is expected to answer from
        // disk and report "offline 2".
        new Job(FetchTitleGroupsJob.Mode.tryOfflineElseOnline).run();
        awaitResults(2);
        assertEquals(List.of("online 2", "offline 2"), got);
    }

    @Test
    public void issueMetaComesFromTheServerAndFailsWhenNeitherDiskNorServerHasIt() throws InterruptedException {
        IssueIdentifier issue = latestIssue(2).getIdentifier();
        class Job extends FetchIssueMetaJob {
            Job(IssueIdentifier id, boolean onlyReadCached) {
                super(id, onlyReadCached);
            }

            @Override
            public void onFailed(IssueIdentifier issueIdentifier, Throwable throwable) {
                got.add("failed");
            }

            @Override
            public void onFetched(IssueIdentifier issueIdentifier, IssueMetaData meta, boolean alwaysOverwriteCache) {
                got.add(meta.getIssueId() + " " + alwaysOverwriteCache);
            }
        }
        // Nothing is cached yet, so a cache-only read must fail.
        new Job(issue, true).run();
        awaitResults(1);
        // Read from the server, the metadata is delivered with alwaysOverwriteCache set to true.
        new Job(issue, false).run();
        awaitResults(2);
        // The server has no issue "999" and nothing is cached for it, so this run fails as well.
        new Job(new IssueIdentifier(2, "999"), false).run();
        awaitResults(3);
        assertEquals(List.of("failed", issue.getIssueId() + " true", "failed"), got);
    }

    /**
     * Only aPrioritizedSpreadIsFetchedOnce registers this test on the EventBus, so media events
     * are recorded only during that test.
     */
    public void onEvent(MediaFetchedEvent event) {
        got.add(event.media.getId());
    }

    /** The media fetched events of a whole download, the spread (if any) prioritized once the issue is ready. */
    private int mediaEventsOfDownload(IssueIdentifier id, Integer prioritizedSpread) {
        got.clear();
        // A one-element array lets the anonymous callback reach the job while it is still being
        // constructed.
        FetchCompleteIssueJob[] job = new FetchCompleteIssueJob[1];
        job[0] = new FetchCompleteIssueJob(id, false, true, new FetchCompleteIssueJob.Callback() {
            public void onIssueReady(Issue issue) {
                if (prioritizedSpread != null) job[0].prioritizeReplicaSpread(prioritizedSpread);
            }

            public void onDownloaded() { }

            public void onAccessDenied() { }

            public void onFail() { }

            public void hideProgressBar() { }

            public void restart() { }
        });
        // The download runs on this thread, so the size read next counts only the events posted
        // during it, because got was cleared above.
        job[0].run();
        return got.size();
    }

    @Test
    public void aPrioritizedSpreadIsFetchedOnce() {
        // Title 5's free issues are those of even days; its second spread holds two pages.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Picks today if its epoch day is even and yesterday otherwise; for example, epoch day
        // 20001 is odd, so yesterday is used.
        LocalDate free = today.toEpochDay() % 2 == 0 ? today : today.minusDays(1);
        // The result of this request is discarded; only its effects matter for the download that
        // follows.
        RepositoryFactory.INSTANCE.obtainRepo().requestLatestIssues(5, 2).blockingFirst();
        // The issue id is the title id 5 followed by the date as yyyyMMdd.
        IssueIdentifier id = new IssueIdentifier(5, "5" + free.format(DateTimeFormatter.BASIC_ISO_DATE));
        EventBus.getDefault().register(this);
        try {
            int plain = mediaEventsOfDownload(id, null);
            // Prioritizing spread 1 must not change the number of media events, so no page is
            // fetched twice.
            assertEquals(plain, mediaEventsOfDownload(id, 1));
        } finally {
            // Unregistering in finally keeps onEvent from collecting posts during later tests,
            // even if an assertion above fails.
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void aThumbnailIsDownloadedAndDecoded() throws InterruptedException {
        IssueInfo issue = latestIssue(1);
        // The thumbnail is requested at 120 by 160. On success the decoded image goes into got; on
        // failure the string "failed" does, which the instanceof check below would reject.
        new FetchThumbnailJob(issue.getIdentifier(), 120, 160, (id, thumb) -> got.add(thumb), issue.getThumbnail()) {
            @Override
            public void onFailed() {
                got.add("failed");
            }
        }.run();
        awaitResults(1);
        assertTrue(got.get(0) instanceof Bitmap);
        // A non-empty thumbnail directory shows that the file was also written to disk.
        assertFalse(new File(StorageUtils.getThumbnailDir(issue.getIdentifier())).list().length == 0);
    }

    @Test
    public void onlyTheCurrentStartPageKeepsItsFiles() {
        String current = StorageUtils.getStartpageDir("current");
        String old = StorageUtils.getStartpageDir("old");
        // mkdirs returns false for a directory that already exists, so this assertion also
        // requires both directories to be new.
        assertTrue(new File(current).mkdirs() && new File(old).mkdirs());
        new DeleteOldStartPagesJob("current").run();
        assertTrue(new File(current).isDirectory());
        assertFalse(new File(old).exists());
    }
}
