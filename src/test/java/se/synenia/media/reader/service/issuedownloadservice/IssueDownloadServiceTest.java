/*
 * Opens one free issue of title 5 through IssueDownloadService, asking for article 104. It records
 * the callback's events and every set emitted by the open-in-progress flow, then checks both
 * sequences once the download has ended.
 */
package se.synenia.media.reader.service.issuedownloadservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.testing.RecordingCallback;
import se.synenia.media.reader.testing.TestServer;

/** Opening an issue: it counts as opening until it can be shown, then is shown at the article asked for. */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloadServiceTest {
    /**
     * Collects the callback's events as strings, in call order.
     */
    private final RecordingCallback callback = new RecordingCallback();
    private final List<String> events = callback.events;

    @Test
    public void issueOpensAtTheArticle() {
        TestServer.start();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Uses today if its epoch day is even, otherwise yesterday, so the issue is always from an
        // even day.
        LocalDate free = today.toEpochDay() % 2 == 0 ? today : today.minusDays(1);
        IssueIdentifier id = new IssueIdentifier(5, "5" + free.format(DateTimeFormatter.BASIC_ISO_DATE));
        List<Set<OpeningIssue>> opening = new ArrayList<>();
        // The flow gives an empty set at subscription and then one set per change, as the final
        // assertion expects.
        IssueDownloadService.issueOpenInProgressFlow.subscribe(opening::add);

        IssueDownloadService.forIssue(id).setArticleId(104).with(callback).open();
        long end = System.currentTimeMillis() + 30_000;
        // Turns the main looper without sleeping until the callback reports downloaded or failed,
        // and fails after 30 seconds.
        while (!events.contains("downloaded") && !events.contains("failed")) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }

        assertEquals(List.of("ready " + id.getIssueId() + " 0 2", "downloaded"), events);
        // The issue counts as opening, with article 104, only between the two empty sets.
        assertEquals(List.of(Set.of(), Set.of(new OpeningIssue(id, 104)), Set.of()), opening);
    }
}
