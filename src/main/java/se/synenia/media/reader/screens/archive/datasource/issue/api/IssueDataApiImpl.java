/*
 * Fetches one page of issues from IssueManager's issue collection and wraps each IssueInfo as an
 * IssueSource. The total count of matches goes back with the page, so the pager knows when to
 * stop. A failed request is thrown rather than returned.
 */
package se.synenia.media.reader.screens.archive.datasource.issue.api;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;

import se.synenia.domain.model.IssueCollectionResult;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

/**
 * The issue list from the server's issue collection, newest first.
 */
public class IssueDataApiImpl implements IssueDataApi {
    private final IssueManager issueManager;

    public IssueDataApiImpl(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    /**
     * fromOffset is a multiple of pageSize, as the pager asks.
     */
    @Override
    public Pair<Integer, List<SearchSourceItem>> loadResults(IssueQuery query, int fromOffset, int pageSize) throws Throwable {
        // The server pages by index, so the offset becomes a page number: offset 60 with a page
        // size of 30 gives page 2.
        DataResult<IssueCollectionResult> result = issueManager.requestIssueCollection(
                query.getTitleIds(), fromOffset / pageSize, pageSize, query.getFromDate(), query.getToDate());
        if (!result.indicatesSuccess()) {
            // The DataResult's own error is thrown, so the caller sees the server's failure
            // unchanged.
            throw result.error;
        }
        List<SearchSourceItem> items = new ArrayList<>();
        for (IssueInfo issue : result.data.getIssues()) {
            items.add(new SearchSourceItem.IssueSource(issue));
        }
        // first is the total over all pages, not the size of this page.
        return new Pair<>(result.data.getTotalCount(), items);
    }
}
