/*
 * Loads pages of one fixed SearchQuery through SearchDataNetworkApi and hands each page or failure
 * to the pager's callback. Every page holds 30 hits.
 */
package se.synenia.media.reader.screens.archive.datasource.search;

import java.util.List;

import androidx.core.util.Pair;

import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.screens.archive.datasource.search.api.SearchDataNetworkApi;

/**
 * The hits of one archive search, 30 a page.
 */
public class SearchDataSource extends PagingDataSource<SearchSourceItem> {
    private static final int PAGE_SIZE = 30;

    private final SearchDataNetworkApi api;
    private final SearchQuery query;

    public SearchDataSource(SearchDataNetworkApi api, SearchQuery query) {
        // pageSize, read in loadPage, is the field set here in PagingDataSource.
        super(PAGE_SIZE);
        this.api = api;
        this.query = query;
    }

    @Override
    public void loadPage(int from, LoadPageCallback<SearchSourceItem> callback) {
        try {
            // from is an item offset, turned into a page index by the network API.
            Pair<Integer, List<SearchSourceItem>> result = api.loadResults(query, from, pageSize);
            callback.onResult(result.first, result.second);
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    @Override
    public long requestId() {
        // The request id is this object's hashCode widened to long.
        return hashCode();
    }
}
