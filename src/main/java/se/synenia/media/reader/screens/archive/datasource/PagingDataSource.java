package se.synenia.media.reader.screens.archive.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import se.synenia.media.reader.event.net.NoInternetCause;
import se.synenia.media.reader.utils.ConnectivityUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import timber.log.Timber;

/**
 * Handles the loading of paged lists asynchronously (loads in background),
 * state is kept in {@link SearchResult}
 *
 * @param <T> Type of items handled
 */
public abstract class PagingDataSource<T> {

    private static final String TAG = PagingDataSource.class.getSimpleName();

    private final BehaviorSubject<SearchResult<T>> pageSubject;
    public final int pageSize;
    public Observable<SearchResult<T>> pageStream;

    /**
     * @param pageSize the size of one page
     */
    public PagingDataSource(int pageSize) {
        // requestId() is called here, before subclass constructors run, so overrides must not
        // depend on subclass fields.
        pageSubject = BehaviorSubject.createDefault(new SearchResult<>(requestId()));
        Objects.requireNonNull(pageSubject);
        pageStream = pageSubject.hide();
        this.pageSize = pageSize;
    }

    /**
     * Requests the next page, by checking if the current state (as per pageSubject) has any failed pages
     * and if so, requests the first page that failed loading, if not it loads the next not yet requested page.
     * <p>
     * The value of pageStream will automatically be updated when the request completes
     */
    public void loadNext() {
        SearchResult<T> currentValue = pageSubject.getValue(); //current state
        // isLoading is true while any page is loading, so at most one request is in flight. A
        // repeated call during loading does nothing.
        if (currentValue.isLoading) {
            return;
        }
        int pageToLoad = getPageToLoad(currentValue);
        // This is an item offset. For example, page 2 with a pageSize of 30 gives from = 60.
        int from = pageToLoad * pageSize;
        // The placeholder is published before the background task is scheduled, so a second
        // loadNext sees isLoading and returns. Passing -1 sets totalEntries to unknown until the
        // result arrives.
        addPage(SearchResult.TOTAL_ENTRIES_UNKNOWN, Page.createLoading(pageToLoad));
        Schedulers.io()
                .scheduleDirect(() -> requestPage(from, pageToLoad));
    }

    private int getPageToLoad(SearchResult<T> currentValue) {
        // Failed pages are retried before new ones. Because pages are kept sorted, the lowest
        // failed pageNr is retried first.
        for (Page<T> page: currentValue.pages) { //find failed pages
            if (page.failedLoading) {
                return page.pageNr;
            }
        }
        // With no failed page, the next number is the page count. This relies on pages holding
        // 0..n-1 without gaps, which sequential loading and replacement by pageNr keep true.
        return currentValue.getSize(); //not failed, load next page until pagestream is complete
    }

    /**
     * The first argument is the item offset computed in loadNext, not a page number.
     */
    private void requestPage(int from, int pageNr) {
        loadPage(from, new LoadPageCallback<T>() {

            @Override
            public void onError(Throwable error) {
                Timber.e(error, "failed to load page");
                NoInternetCause noInternetCause = ConnectivityUtils.isConnectedToInternet() ? NoInternetCause.UNREACHABLE_SERVER : NoInternetCause.NO_INTERNET;
                // This page replaces the loading placeholder with the same pageNr. If the device
                // is connected, the cause is UNREACHABLE_SERVER; otherwise it is NO_INTERNET.
                addPage(SearchResult.TOTAL_ENTRIES_UNKNOWN, Page.createFailedLoading(pageNr, noInternetCause));
            }

            @Override
            public void onResult(int totalEntries, List<T> entriesReceived) {
                // A page shorter than pageSize, including an empty one, is marked last. For
                // example, 65 items with a pageSize of 30 give pages of 30, 30 and 5, and only the
                // third is last. A full final page is not marked last.
                Page page = new Page<>(pageNr, entriesReceived, false, entriesReceived.size() != pageSize, false, null);

                addPage(totalEntries, page);
            }
        });
    }

    /**
     * Adds new items to current page list (according to {@link SearchResult} present in pageSubject)
     * will create a new SearchResult and update the value pointed by the pageStream
     *
     * @param totalEntries the total number of entries, or -1 if unknown
     * @param page         should contain the new page's data to add
     */
    public void addPage(int totalEntries, Page<T> page) {
        SearchResult<T> oldResult = pageSubject.getValue(); //current state
        // Each update publishes a new SearchResult snapshot; the previous one is never mutated.
        pageSubject.onNext(oldResult.addPage(totalEntries, page));
    }

    public abstract long requestId();
    /**
     * Is called during {@link #loadNext()} which is used to start new fetches. Calls {@link LoadPageCallback#onResult(int, List)}}
     * or {@link LoadPageCallback#onError(Throwable)} depending on result
     *
     * @param from     start pos
     * @param callback use to pass either error or the result into the internal data structure
     */
    public abstract void loadPage(int from, LoadPageCallback<T> callback);

    public interface LoadPageCallback<T> {
        void onResult(int totalEntries, List<T> entries);
        void onError(Throwable error);
    }

    /**
     * For converting one item to another
     *
     * @param <E> type of source item
     * @param <T> type of target item
     */
    public interface ItemConverter<E, T> {
        T map(E sourceItem);
    }

    /**
     * Holds one page of items
     *
     * @param <T> the type of stored items
     */
    public static class Page<T> {

        public final int pageNr;
        public final boolean isLoading;
        public final boolean failedLoading;
        private final List<T> items;
        public final boolean isLastPage;
        private final NoInternetCause errorWhileLoading;

        public Page(int pageNr, List<T> items, boolean isLoading, boolean isLastPage, boolean failedLoading, NoInternetCause errorWhileLoading) {
            this.pageNr = pageNr;
            this.items = items;
            this.isLastPage = isLastPage;
            this.isLoading = isLoading;
            this.failedLoading = failedLoading;
            this.errorWhileLoading = errorWhileLoading;
        }

        /**
         * @param <T>    type of item
         * @return page that will result in loading
         */
        public static <T> Page<T> createLoading(int pageNr) {
            return new Page<>(pageNr, new ArrayList<T>(), true, false, false, null);
        }

        /**
         * @return page that is in a failed loading state
         */
        public static <T> Page<T> createFailedLoading(int pageNr, NoInternetCause connectionException) {
            return new Page<>(pageNr, new ArrayList<T>(), false, false, true, connectionException);
        }

        public NoInternetCause getErrorWhileLoading() {
            return errorWhileLoading;
        }

        public List<T> getItems() {
            // Returns a copy, so callers cannot change the page's list.
            return new ArrayList<T>(items);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (o == null || getClass() != o.getClass())
                return false;

            Page<?> page = (Page<?>) o;

            // errorWhileLoading is not part of equality or the hash.
            return pageNr == page.pageNr && isLastPage == page.isLastPage && isLoading == page.isLoading && failedLoading == page.failedLoading && Objects.equals(items, page.items);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pageNr, isLastPage, isLoading, failedLoading, items);
        }

        @Override
        public String toString() {
            return "Page{" + "pageNr=" + pageNr + ", isLastPage=" + isLastPage + ", isLoading=" + isLoading + ", failedLoading=" + failedLoading + ", items=" + items + '}';
        }

        public <E> Page<E> map(ItemConverter<T, E> itemConverter) {
            ArrayList<E> convertedItems = new ArrayList<>();
            for (T item: items) {
                convertedItems.add(itemConverter.map(item));
            }
            // The converted page keeps the error cause, so a mapped SearchResult keeps its
            // errorLoadingLastPage and isFailedLoadingLastPage.
            return new Page<E>(pageNr, convertedItems, isLoading, isLastPage, failedLoading, errorWhileLoading);
        }
    }

    /**
     * State of the datasource
     */
    public static class SearchResult<T> {
        public static int TOTAL_ENTRIES_UNKNOWN = -1;
        private List<Page<T>> pages;
        public final int totalEntries;
        public final long requestId;
        public final NoInternetCause errorLoadingLastPage;
        /**
         * this indicates if we reached the end of the result or not
         */
        public final boolean isFinished;
        /**
         * Indicates if any of the pages is loading
         */
        public final boolean isLoading;
        /**
         * Indicates if any of the pages have failed loading
         */
        public final boolean isFailedLoadingLastPage;

        public SearchResult(long requestId) {
            this(requestId, TOTAL_ENTRIES_UNKNOWN, new ArrayList<Page<T>>());
        }

        public SearchResult(long requestId, List<Page<T>> pages) {
            this(requestId, TOTAL_ENTRIES_UNKNOWN, pages);
        }

        public SearchResult(long requestId, int totalEntries, List<Page<T>> pages) {
            this.totalEntries = totalEntries;
            this.requestId = requestId;
            // The list is copied, so later changes to the caller's list do not affect this state.
            this.pages = new ArrayList<>(pages);
            boolean isLoading = false;
            boolean isLastPage = false;
            NoInternetCause errorLoadingLastPage = null;
            boolean isFailedLoadingLastPage = false;

            for (Page<T> page: pages) {
                if (page.isLoading) {
                    isLoading = true;
                }
                if (page.isLastPage) {
                    isLastPage = true;
                }
                // isFailedLoadingLastPage becomes true if any page failed. errorLoadingLastPage
                // takes the cause of the last failing page in list order.
                if (page.errorWhileLoading != null) {
                    errorLoadingLastPage = page.errorWhileLoading;
                    isFailedLoadingLastPage = true;
                }
            }
            this.isLoading = isLoading;
            this.isFinished = isLastPage;
            this.isFailedLoadingLastPage = isFailedLoadingLastPage;
            this.errorLoadingLastPage = errorLoadingLastPage;
        }

        private static int byPageNumber(Page page1, Page page2) {
            // Subtraction cannot overflow here, because page numbers are non-negative page
            // indexes.
            return page1.pageNr - page2.pageNr;
        }

        public boolean isTotalEntriesExists() {
            return totalEntries != TOTAL_ENTRIES_UNKNOWN;
        }

        public static int comparePages(Page page1, Page page2) {
            return byPageNumber(page1, page2);
        }

        /**
         * @param totalEntries the total number of entries, or -1 if unknown
         * @param page         should contain the new page's data to add
         * @return a new SearchResult containing a new pagelist including the new page
         */
        public SearchResult<T> addPage(int totalEntries, Page<T> page) {
            ArrayList<Page<T>> newPageList = new ArrayList<>(pages);
            Page<T> oldPage = null;
            for (Page<T> aPage: pages) {
                // At most one page exists per pageNr. The incoming page replaces the old one, for
                // example a loading placeholder replaced by its result or failure.
                if (aPage.pageNr == page.pageNr) {
                    oldPage = aPage;
                    break;
                }
            }
            if (oldPage != null) {
                newPageList.remove(oldPage);
            }
            newPageList.add(page);
            // Pages are kept in pageNr order, so getItems returns items in page order.
            Collections.sort(newPageList, PagingDataSource.SearchResult::comparePages);
            return new SearchResult<>(this.requestId, totalEntries, newPageList);
        }

        public <E> SearchResult<E> mapItems(ItemConverter<T, E> converter) {
            ArrayList<PagingDataSource.Page<E>> newPages = new ArrayList<>();
            for (PagingDataSource.Page<T> page: pages) {
                newPages.add(page.map(converter));
            }
            return new SearchResult<>(this.requestId, this.totalEntries, newPages);
        }

        /**
         * Returns all the items contained in the resultpages
         *
         * @return new arraylist containing all the items
         */
        public List<T> getItems() {
            ArrayList<T> allItems = new ArrayList<>();
            for (Page<T> page: pages) {
                allItems.addAll(page.items);
            }
            return allItems;
        }

        public int getItemsSize() {
            int size = 0;
            for (Page<T> page: pages) {
                size = size + page.items.size();
            }
            return size;
        }

        public int getSize() {
            return pages.size();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (o == null || getClass() != o.getClass())
                return false;

            SearchResult<?> that = (SearchResult<?>) o;

            // requestId and errorLoadingLastPage are not compared.
            return isFinished == that.isFinished && isLoading == that.isLoading && isFailedLoadingLastPage == that.isFailedLoadingLastPage && totalEntries == that.totalEntries && Objects.equals(pages, that.pages);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pages, isFinished, isLoading, isFailedLoadingLastPage, totalEntries);
        }


        @Override
        public String toString() {
            return "SearchResult{" + "pages=" + pages + ", isFinished=" + isFinished + ", isLoading=" + isLoading + ", isFailedLoadingLastPage=" + isFailedLoadingLastPage + ", totalEntries=" + totalEntries + '}';
        }
    }
}
