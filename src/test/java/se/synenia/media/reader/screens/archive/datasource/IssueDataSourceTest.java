/*
 * Builds IssueDataSource around a lambda fetcher that records each offset it is asked for and
 * returns a total and a page of items. After each loadNext the test reads the first non-loading
 * result from the page stream. The retry test traces three calls that load, fail and end the list.
 * The total test feeds a page with a null total.
 */
package se.synenia.media.reader.screens.archive.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.synenia.media.reader.event.net.NoInternetCause;
import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.screens.archive.datasource.issue.IssueDataSource;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

/** Paging of an archive list: a failed page is asked again before the next, a short page ends it, a missing total stays unknown. */
@RunWith(RobolectricTestRunner.class)
public class IssueDataSourceTest {
    /**
     * JUnit makes a new instance for each test, so the list starts empty in every test.
     */
    private final List<Integer> offsets = new ArrayList<>();

    @Test
    public void failedPageIsRetriedThenTheListEnds() {
        // With page size 2, the first call (offset 0) returns 2 items and a total of 3. The second
        // call (offset 2) throws. The third call asks for offset 2 again and gets 1 item, and that
        // short page ends the list.
        IssueDataSource source = new IssueDataSource((query, from, size) -> {
            offsets.add(from);
            if (offsets.size() == 2) throw new IOException("offline");
            return new Pair<>(3, Collections.nCopies(from == 0 ? 2 : 1, (SearchSourceItem) null));
        }, new IssueQuery(List.of(1), null, null), 2);

        source.loadNext();
        assertEquals(2, settled(source).getItemsSize());
        source.loadNext();
        PagingDataSource.SearchResult<SearchSourceItem> failed = settled(source);
        // The IOException surfaces as UNREACHABLE_SERVER on the failed result.
        assertEquals(NoInternetCause.UNREACHABLE_SERVER, failed.errorLoadingLastPage);
        // Mapping the items keeps the error of the last page.
        assertEquals(NoInternetCause.UNREACHABLE_SERVER, failed.mapItems(item -> item).errorLoadingLastPage);
        source.loadNext();
        PagingDataSource.SearchResult<SearchSourceItem> done = settled(source);
        // Offset 2 is asked twice, so the failed page is retried before any later page.
        assertEquals(List.of(0, 2, 2), offsets);
        assertEquals(3, done.getItemsSize());
        assertFalse(done.isFailedLoadingLastPage);
        assertTrue(done.isFinished);
    }

    @Test
    public void aPageWithoutATotalLeavesTheTotalUnknown() {
        // The fetcher gives a null total and no items.
        IssueDataSource source = new IssueDataSource((query, from, size) -> new Pair<>(null, List.of()),
                new IssueQuery(List.of(1), null, null), 2);
        source.loadNext();
        assertFalse(settled(source).isTotalEntriesExists());
    }

    private static PagingDataSource.SearchResult<SearchSourceItem> settled(IssueDataSource source) {
        // Loading results are skipped, so blockingFirst waits for the first settled result after
        // the last loadNext.
        return source.pageStream.filter(result -> !result.isLoading).blockingFirst();
    }
}
