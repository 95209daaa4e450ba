/*
 * Supplies pages of SearchSourceItem results for one IssueQuery to the paging base class. Each
 * page is fetched synchronously through IssueDataApi on the background thread where loadNext
 * schedules it. Any Throwable goes to the callback instead of being thrown, so the base class
 * stores a failed page that a later loadNext retries.
 */
package se.synenia.media.reader.screens.archive.datasource.issue;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.api.IssueDataApi;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

import androidx.core.util.Pair;

public class IssueDataSource extends PagingDataSource<SearchSourceItem> {
    private static final int PAGE_SIZE = 30;

    private final IssueQuery query;
    private final IssueDataApi api;

    public IssueDataSource(IssueDataApi api, IssueQuery query) {
        this(api, query, PAGE_SIZE);
    }

    public IssueDataSource(IssueDataApi api, IssueQuery query, int pageSize) {
        super(pageSize);
        this.query = query;
        this.api = api;
    }

    @Override
    public void loadPage(int pageToLoad, LoadPageCallback<SearchSourceItem> callback) {
        try {
            // pageToLoad holds the item offset loadNext computes, page number times pageSize, e.g.
            // 60 for the third page of 30.
            Pair<Integer, List<SearchSourceItem>> result = api.loadResults(query, pageToLoad, pageSize);
            // A null list becomes empty, so onResult sees size 0 and marks the page as the last.
            List<SearchSourceItem> items = result.second != null ? result.second : new ArrayList<>();
            // A missing total becomes TOTAL_ENTRIES_UNKNOWN, so isTotalEntriesExists reports false.
            int totalEntries = result.first != null ? result.first : SearchResult.TOTAL_ENTRIES_UNKNOWN;
            callback.onResult(totalEntries, items);
        }
        catch (Throwable t) {
            callback.onError(t);
        }
    }

    @Override
    public long requestId() {
        return this.hashCode();
    }
}
