/*
 * Runs FetchIssueListsJob for titles 2, 4 and 99 and checks three things: the success, failure and
 * exception arguments handed to onDone; the IssuesUpdatedEvent posts that reach this test through
 * the EventBus; and the issues the data source returns afterwards. The test registers on the
 * EventBus before the job runs so that onEvent sees every post. The job's run() is called
 * directly, and the assertions that follow rely on all callbacks having finished by the time it
 * returns.
 */
package se.synenia.media.reader.job;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.synenia.domain.model.IssueInfo;
import se.synenia.media.reader.database.IssueComponentDataSource;
import se.synenia.media.reader.event.IssuesUpdatedEvent;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.thread.EventBus;

/** The start page's issue lists: fetched per title into the cache, which its data sources show. */
@RunWith(RobolectricTestRunner.class)
public class FetchIssueListsJobTest {
    /**
     * onDone appends three entries here, in order: the successful titles, the failed titles and
     * the key set of the exception map.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<IssueComponentDataSource> updated = new ArrayList<>();
    private IssueComponentDataSource dataSource;

    @Test
    public void listsOfTheTitlesAreCachedAndAFailedTitleIsReported() {
        TestServer.start();
        PrenlyIssueManager.getInstance().setup();
        // The data source covers titles 2 and 4 only, so title 99 can never show up in its issues.
        dataSource = new IssueComponentDataSource(List.of(2, 4));
        EventBus.getDefault().register(this);

        new FetchIssueListsJob(List.of(2, 4, 99), 2, null) {
            @Override
            public void onDone(List<Integer> successfulTitles, List<Integer> failedTitles,
                               Map<List<Integer>, Throwable> exceptions) {
                results.add(successfulTitles);
                results.add(failedTitles);
                results.add(exceptions.keySet());
            }
        }.run();

        // The exception map is keyed by a list of titles, so the failing title 99 appears as the
        // key [99].
        assertEquals(List.of(List.of(2, 4), List.of(99), Set.of(List.of(99))), results);
        // Two posts are expected, and both must be for this test's data source, because onEvent
        // drops posts for any other data source.
        assertEquals(List.of(dataSource, dataSource), updated);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<String> issues = new ArrayList<>();
        for (IssueInfo issue : dataSource.getIssues(1, 3)) {
            issues.add(issue.getTitleId() + " " + issue.getPublicationDate());
        }
        // The two titles' issues come back merged and newest first: title 4 today, title 4
        // yesterday, then title 2 from two days ago.
        assertEquals(List.of("4 " + today, "4 " + today.minusDays(1), "2 " + today.minusDays(2)), issues);
    }

    /** Data sources of earlier tests' screens may still listen and post too. */
    public void onEvent(IssuesUpdatedEvent event) {
        // The comparison is by identity, so an equal but different data source left from another
        // test is not counted.
        if (event.dataSource == dataSource) updated.add(event.dataSource);
    }
}
