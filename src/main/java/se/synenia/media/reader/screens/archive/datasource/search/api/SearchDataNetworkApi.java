package se.synenia.media.reader.screens.archive.datasource.search.api;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;

import se.synenia.domain.model.archive.ArchiveSearchResult;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

/**
 * Archive search on the server: article and page hits, newest issue first.
 */
public class SearchDataNetworkApi {
    private final IssueManager issueManager;

    public SearchDataNetworkApi(IssueManager issueManager) {
        this.issueManager = issueManager;
    }

    /**
     * @return the number of all hits, and the pageSize hits from the item offset on (a multiple
     * of pageSize)
     * @throws Throwable when the search fails
     */
    public Pair<Integer, List<SearchSourceItem>> loadResults(SearchQuery query, int fromOffset, int pageSize) throws Throwable {
        DataResult<ArchiveSearchResult> result = issueManager.searchArchiveItems(query, pageSize, fromOffset / pageSize);
        if (!result.indicatesSuccess()) {
            throw result.error;
        }
        List<SearchSourceItem> items = new ArrayList<>();
        for (ArchiveSearchResult.Hit hit : result.data.getHits()) {
            items.add(new SearchSourceItem.HitSource(hit));
        }
        return new Pair<>(result.data.getTotalCount(), items);
    }
}
