/*
 * Declares the operations the app uses on issues. These cover access checks, loading whole issues
 * from the device or the server, and starting, tracking and deleting offline downloads. They also
 * cover server requests for issue lists, metadata, templates, interstitial ads and archive search.
 * Calls that stream their results return RxJava Observables or a Single. The rest return a
 * DataResult from the call itself.
 */
package se.synenia.media.reader.issuemanager;

import android.content.Context;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

import se.synenia.domain.model.Duration;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueCollectionResult;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.IssueMetaData;
import se.synenia.domain.model.TemplateInfo;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.domain.model.archive.ArchiveSearchResult;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.issuemanager.query.AccessResponse;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;

/**
 * The app's access to issues: lists, whole issues (disk first), downloads for offline reading and
 * their state.
 */
public interface IssueManager {
    /**
     * The three states a single issue can be in with regard to offline download.
     */
    enum DownloadStatus {
        NOT_DOWNLOADED, DOWNLOAD_IN_PROGRESS, DOWNLOADED
    }

    /**
     * How a download goes; progress is a percentage.
     */
    interface DownloadIssueCallback {
        void onDownloadStarted();

        void onDownloadProgress(int percentage);

        /**
         * Reports completion with an array of identifiers rather than a single one.
         */
        void onDownloaded(IssueIdentifier[] identifiers);

        void onFail(Throwable cause);

        /**
         * Separate from onFail, so that a refused download can be told apart from an error.
         */
        void onAccessDenied();
    }

    /**
     * Emits once; an AccessResponse with a null error means access is granted.
     */
    Single<AccessResponse> hasAccessStream(String issueId);

    Observable<DataResult<Issue>> loadIssue(IssueIdentifier issueIdentifier);

    Observable<DataResult<Issue>> localLoadFullIssue(IssueIdentifier issueIdentifier);

    Observable<DataResult<Issue>> requestFullIssue(IssueIdentifier issueIdentifier);

    void startDownloadIssueJob(Context context, String titleId, String issueId, long sentTime);

    void deleteDownloadedIssue(IssueIdentifier issueIdentifier);

    void downloadIssue(IssueIdentifier issueIdentifier);

    void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback callback);

    /**
     * The overloads add a progress callback and then a silent flag to the plain download.
     */
    void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback callback, boolean silent);

    Observable<List<IssueInfo>> downloadedIssuesStream();

    /**
     * Maps each tracked issue's identifier to its current download progress.
     */
    Observable<Map<IssueIdentifier, PrenlyIssueManager.DownloadProgress>> getIssueDownloadStatusFlow();

    boolean isDownloadingIssue(IssueInfo issueInfo);

    Observable<Set<OpeningIssue>> issuesOpeningFlow();

    /**
     * Carousel listing for several titles over a span of days starting at startDay, optionally
     * counting issues per title.
     */
    DataResult<List<IssueInfo>> requestCarouselIssues(List<Integer> titleIds, int numberOfDays, int startDay,
                                                      boolean countIssuesPerTitle);

    DataResult<List<IssueInfo>> requestHistoricalIssues(int titleId, int count, List<Duration> durations);

    Observable<DataResult<TitleInterstitialAd>> requestInterstitialAds(int titleId);

    DataResult<IssueCollectionResult> requestIssueCollection(List<Integer> titleIds, int page, int maxIssues,
                                                             LocalDate earliestDate, LocalDate latestDate);

    Observable<DataResult<IssueMetaData>> requestIssueMetaData(IssueIdentifier issueIdentifier);

    /**
     * @param issueIds the issues to list; null or empty for the title's latest
     */
    DataResult<List<IssueInfo>> requestLatestIssues(int titleId, int limit, List<String> issueIds);

    /**
     * The streamed form of requestLatestIssues, without an issue-id filter.
     */
    Observable<DataResult<List<IssueInfo>>> requestLatestIssuesStream(int titleId, int limit);

    DataResult<List<TemplateInfo>> requestTemplateInfo(IssueIdentifier issueIdentifier, List<String> templateNames,
                                                       boolean backgroundCall);

    DataResult<ArchiveSearchResult> searchArchiveItems(List<Integer> titleIds, String searchText, int page,
                                                       int maxPerPage, LocalDate earliestDate, LocalDate latestDate);

    /**
     * The same archive search, with titles, text and dates bundled in a SearchQuery and the page
     * arguments in the other order.
     */
    DataResult<ArchiveSearchResult> searchArchiveItems(SearchQuery searchQuery, int maxPerPage, int page);

    /**
     * Rebuilds the download states from the issues the cache records as downloaded.
     */
    void syncDownloadedIssues();
}
