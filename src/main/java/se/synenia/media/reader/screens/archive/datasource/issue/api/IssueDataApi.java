package se.synenia.media.reader.screens.archive.datasource.issue.api;

import java.util.List;

import androidx.core.util.Pair;

import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

/**
 * Pages of an archive issue list.
 */
public interface IssueDataApi {
    /**
     * @return the number of all matching issues, and the pageSize issues from the item offset on
     * @throws Throwable when the list can't be had
     */
    Pair<Integer, List<SearchSourceItem>> loadResults(IssueQuery query, int fromOffset, int pageSize) throws Throwable;
}
