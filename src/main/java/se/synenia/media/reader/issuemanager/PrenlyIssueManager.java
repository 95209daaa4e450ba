/*
 * Manages the reader's issues: it loads them from disk or the repository, starts and tracks
 * downloads, deletes them, and schedules background downloads after silent pushes. Download state
 * lives in one BehaviorSubject that maps issue identifiers to DownloadProgress. Every change
 * copies the current map, edits the copy and emits it, so subscribers always get whole snapshots.
 * That map is seeded from IssueInfoCache by syncDownloadedIssues, and the downloaded-issues stream
 * is derived from it. Many repository requests block until the first result. The repository field
 * is set only by setup(), so setup() must run before any method that uses it.
 */
package se.synenia.media.reader.issuemanager;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import se.synenia.domain.model.Duration;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueCollectionResult;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.IssueMetaData;
import se.synenia.domain.model.Repository;
import se.synenia.domain.model.TemplateInfo;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.domain.model.archive.ArchiveSearchResult;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.IssueManagerDeletedEvent;
import se.synenia.media.reader.issuemanager.query.AccessResponse;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.net.DownloadFromPushWorker;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.IssueInfoUtil;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Process-wide singleton reached through getInstance(). Its download state is shared by every
 * caller and lasts as long as the instance.
 */
@Deprecated
public class PrenlyIssueManager implements IssueManager {

    private static final String TAG = PrenlyIssueManager.class.getSimpleName();
    /**
     * Current snapshot of download state per issue. As a BehaviorSubject it replays the latest map
     * to each new subscriber, starting with an empty map. Emitted maps are never mutated
     * afterwards; writers build a new HashMap each time.
     */
    private final BehaviorSubject<Map<IssueIdentifier, DownloadProgress>>
            issueDownloadStatusSubject = BehaviorSubject.createDefault(new HashMap<>());
    /**
     * Read-only view of the subject. hide() stops subscribers from casting it back and pushing
     * their own values.
     */
    private final Observable<Map<IssueIdentifier, DownloadProgress>> issueDownloadStatusFlow = issueDownloadStatusSubject.hide();
    private static PrenlyIssueManager instance;
    /**
     * Null until setup() runs. Every method that reads this field depends on that call having
     * happened.
     */
    private Repository repository;

    /**
     * The subject still holds its empty default here, so the first sync only fills in issues that
     * IssueInfoCache already reports as downloaded.
     */
    private PrenlyIssueManager() {
        syncDownloadedIssues();
    }

    /**
     * Builds a WorkManager request for DownloadFromPushWorker. The input carries the title id,
     * issue id and push sent time under the keys title_id, issue_id and sent_time.
     */
    private OneTimeWorkRequest createDownloadIssueJob(String titleId, String issueId, long sentTime) {
        Map<String, Object> inputDataMap = new HashMap<>();
        inputDataMap.put("title_id", titleId);
        inputDataMap.put("issue_id", issueId);
        inputDataMap.put("sent_time", sentTime);
        Data inputData = new Data(inputDataMap);
        Data.toByteArrayInternal(inputData);

        // Network constraints
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresBatteryNotLow(true);
        // With the mobile-data preference on, any connection is enough. Otherwise the work waits
        // for an unmetered network.
        constraintsBuilder.setRequiredNetworkType(Preferences.getSilentPushUseMobileData() ? NetworkType.CONNECTED : NetworkType.UNMETERED);

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(DownloadFromPushWorker.class);
        requestBuilder.setInputData(inputData);
        requestBuilder.setConstraints(constraintsBuilder.build());

        // Retry with this policy after failure
        requestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.MINUTES);
        // Under WorkManager's linear backoff, the delay grows by 30 minutes on each retry the
        // worker asks for: 30, 60, 90 minutes and so on.
        return requestBuilder.build();
    }

    /**
     * Wraps a blocking call so it runs on the io scheduler and emits exactly one DataResult, then
     * completes. A thrown exception becomes a failure result, not an error signal.
     */
    private <K> Observable<DataResult<K>> toObservable(Callable<DataResult<K>> callable) {
        return Observable.<DataResult<K>>create(emitter ->
            PrenlyIssueManager.emitCallableResult(callable, emitter)
        ).subscribeOn(Schedulers.io());
    }

    @Override
    public Single<AccessResponse> hasAccessStream(String issueId) {
        // singleOrError makes the Single fail if checkAccess emits no item or more than one. The
        // single result's error field becomes the AccessResponse.
        return RepositoryFactory.INSTANCE.obtainRepo().checkAccess(issueId).singleOrError().map(PrenlyIssueManager::toAccessResponse);
    }

    @Override
    public Observable<DataResult<Issue>> loadIssue(IssueIdentifier issueIdentifier) {
        Observable<DataResult<Issue>> local = localLoadFullIssue(issueIdentifier);
        Observable<DataResult<Issue>> remote = requestFullIssue(issueIdentifier);

        // Return the cache first, if it has data
        return Observable.concat(
                local.filter(PrenlyIssueManager::hasData),
                remote
        ).hide();
    }

    @Override
    public Observable<DataResult<Issue>> localLoadFullIssue(IssueIdentifier issueIdentifier) {
        // Observable.create turns the FileNotFoundException from emitLocalIssue into an error.
        // onErrorReturn then turns that error into a failure item, so subscribers always get
        // exactly one DataResult.
        return Observable.<DataResult<Issue>>create(emitter ->
                        PrenlyIssueManager.emitLocalIssue(issueIdentifier, emitter))
                .onErrorReturn(DataResult::failure)
                .subscribeOn(Schedulers.io());
    }

    @Override
    public void startDownloadIssueJob(Context context, String titleId, String issueId, long sentTime) {
        // Records a human-readable note of the push in preferences: local time formatted with
        // English locale, plus the title and issue ids.
        String pushReceived = "Silent " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())
                + " Title id: " + titleId + " Issue id: " + issueId;
        Preferences.setPushReceived(pushReceived);

        OneTimeWorkRequest job = createDownloadIssueJob(titleId, issueId, sentTime);
        WorkManager workManager = WorkManager.getInstance(context);
        // The unique-work name is the issue id alone. A second push for the same issue id cancels
        // any pending or running job under that name and enqueues the new one in its place.
        workManager.enqueueUniqueWork(issueId, ExistingWorkPolicy.REPLACE, Collections.singletonList(job));
    }

    /**
     * Maps a status snapshot to the IssueInfo objects of finished downloads. Entries whose
     * identifier is missing from IssueInfoCache are dropped, so the list can be shorter than the
     * DOWNLOADED count. Order follows the HashMap's iteration.
     */
    public static List downloadedIssuesFrom(Map<IssueIdentifier, DownloadProgress> value) {
        List<IssueInfo> result = new ArrayList<>();
        for (Map.Entry<IssueIdentifier, DownloadProgress> entry : value.entrySet()) {
            IssueInfo issueInfo = IssueInfoCache.get(entry.getKey());
            DownloadProgress progress = entry.getValue();
            // Only DOWNLOADED entries of cached issues are listed; in-progress entries are skipped.
            if (progress.downloadStatus == DownloadStatus.DOWNLOADED && issueInfo != null) {
                result.add(issueInfo);
            }
        }

        return result;
    }

    public static AccessResponse toAccessResponse(DataResult<Void> voidDataResult) {
        // Only the result's error is carried over. Whatever AccessResponse makes of that error
        // decides access.
        return new AccessResponse(voidDataResult.error);
    }

    public static boolean hasData(DataResult<Issue> dataResult) {
        return dataResult.data != null;
    }

    /**
     * Emits exactly one item and then completes. call()'s return value is emitted as is, and any
     * exception is wrapped with DataResult.failure, so the stream never ends in onError.
     */
    public static void emitCallableResult(Callable callable, ObservableEmitter observableEmitter) {
        try {
            observableEmitter.onNext(callable.call());
        } catch (Exception e) {
            observableEmitter.onNext(DataResult.failure(e));
        }
        observableEmitter.onComplete();
    }

    /**
     * A missing issue is reported as a failure result. A FileNotFoundException from the disk reads
     * propagates to the caller, which in localLoadFullIssue becomes a failure item through
     * onErrorReturn.
     */
    public static void emitLocalIssue(IssueIdentifier issueIdentifier, ObservableEmitter observableEmitter) throws FileNotFoundException {
        Issue issue = StorageUtils.loadIssueFromDisk(issueIdentifier);
        DataResult<Issue> result;
        if (issue != null) {
            // Articles are attached before createPages, which builds pages from the issue's
            // content.
            issue.putArticles(StorageUtils.getArticlesFromDisk(issueIdentifier));
            issue.createPages();

            result = DataResult.success(issue);
        } else {
            result = DataResult.failure(new Exception("No issue found"));
        }
        observableEmitter.onNext(result);
        observableEmitter.onComplete();
    }

    /**
     * Lazily creates the single instance. The lock and the second null check keep two threads that
     * both see null from building two instances.
     */
    public static PrenlyIssueManager getInstance() {
        if (instance == null) {
            synchronized (PrenlyIssueManager.class) {
                if (instance == null) {
                    instance = new PrenlyIssueManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void deleteDownloadedIssue(IssueIdentifier issueIdentifier) {
        // The status entry is removed before anything else, so subscribers stop listing the issue
        // as downloaded even if the file deletion below fails.
        registerIssueRemoved(issueIdentifier);

        IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);
        if (issueInfo != null) {
            // Clears every offline and download flag and the download date, so IssueInfoCache no
            // longer reports this issue as downloaded. Otherwise a later syncDownloadedIssues
            // would add it back.
            IssueInfoUtil.INSTANCE.getWriter(issueInfo)
                    .setAvailableOffline(false)
                    .setMediaDownloaded(false)
                    .setTextDownloaded(false)
                    .setDownloadedDate(null)
                    .commit();
        }
        // Cancels any running download before its files are deleted.
        IssueDownloadService.cancelJob(issueIdentifier);

        try {
            StorageUtils.deleteIssue(issueIdentifier);
            // The deleted event is posted only when deleteIssue returns normally. A failure is
            // logged and swallowed, and the status and cache changes above stay in place.
            EventBus.getDefault().post(new IssueManagerDeletedEvent(issueIdentifier));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes the downloads older than the days chosen for automatic delete (-1: never); the app
     * calls it at start.
     */
    public void deleteExpiredDownloads() {
        // Example with days = 7: the limit is now minus 7 days. An issue downloaded 8 days ago is
        // deleted and one downloaded 6 days ago is kept. Issues with no download date are always
        // kept.
        int days = Preferences.getAutoDeleteDays();
        if (days == -1) {
            return;
        }
        DateTime limit = new DateTime().minusDays(days);
        for (IssueInfo issueInfo : IssueInfoCache.getDownloadedIssues()) {
            if (issueInfo.getDownloadedDate() != null && issueInfo.getDownloadedDate().isBefore(limit)) {
                deleteDownloadedIssue(issueInfo.getIdentifier());
            }
        }
    }

    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier) {
        // Same as the two-argument form with no callback.
        downloadIssue(issueIdentifier, null);
    }

    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback downloadIssueCallback) {
        // Defaults to a manual, non-silent download.
        downloadIssue(issueIdentifier, downloadIssueCallback, false);
    }

    /**
     * Downloads the issue on the computers local file directory.
     *
     * @param issueIdentifier The issue to download
     * @param callback        May be null. A callback that can be used to report to the ui
     */
    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback callback, boolean silent) {
        IssueDownloadService.IssueFetcher issueFetcher = IssueDownloadService
                .forIssue(issueIdentifier)
                .with(new IssueDownloadService.DownloadCallback() {
                    @Override
                    public void hideProgressBar() {

                    }

                    @Override
                    public void onAccessDenied() {
                        if (callback != null) {
                            callback.onAccessDenied();
                        }
                    }

                    @Override
                    public void onDownloadProgress(long totalDownloaded, long totalSize) {
                        // The byte counts are converted to a 0–100 percentage in long arithmetic
                        // before the cast. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                        // totalSize must be positive, or the long division throws.
                        int progressScaled = (int) (totalDownloaded * 100 / totalSize);

                        registerProgress(issueIdentifier, progressScaled);
                        if (callback != null) {
                            callback.onDownloadProgress(progressScaled);
                        }
                    }

                    @Override
                    public void onDownloadStarted() {
                        if (callback != null) {
                            callback.onDownloadStarted();
                        }
                    }

                    @Override
                    public void onDownloaded(IssueIdentifier[] downloadedIssues) {
                        if (callback != null) {
                            callback.onDownloaded(downloadedIssues);
                        }

                        // All issues from one completed download share a single timestamp. Each
                        // gets its own status emission and cache update.
                        DateTime now = new DateTime();
                        for (IssueIdentifier issueId : downloadedIssues) {

                            registerFinishedDownload(issueId);

                            IssueInfo issueInfo = IssueInfoCache.get(issueId);
                            if (issueInfo != null) {
                                // Setting the download date here is what lets
                                // deleteExpiredDownloads age this issue out later.
                                IssueInfoUtil.INSTANCE.getWriter(issueInfo)
                                        .setDownloadedDate(now)
                                        .setAvailableOffline(true)
                                        .commit();
                            }
                        }
                    }

                    @Override
                    public void onFail(Throwable throwable) {
                        if (callback != null) {
                            callback.onFail(throwable);
                        }

                        // A failed download drops the issue's entry entirely, so listeners see it
                        // as absent rather than as failed.
                        registerDownloadFailed(issueIdentifier);
                    }
                });
        // Silent downloads go through the fetcher's automatic path, and user-triggered ones
        // through the manual path.
        if (silent) {
            issueFetcher.automaticDownload();
        } else {
            issueFetcher.manualDownload();
        }
        // Marks the issue as in progress at 0 percent in the status map.
        notifyDownloadScheduled(issueIdentifier);
    }

    @Override
    public Observable<List<IssueInfo>> downloadedIssuesStream() {
        // Each status snapshot is mapped to the current list of downloaded issues, read from
        // IssueInfoCache at mapping time. New subscribers get a list at once from the replayed
        // snapshot.
        return issueDownloadStatusFlow
                .map(PrenlyIssueManager::downloadedIssuesFrom);
    }

    @Override
    public Observable<Map<IssueIdentifier, DownloadProgress>> getIssueDownloadStatusFlow() {
        return issueDownloadStatusFlow;
    }

    @Override
    public boolean isDownloadingIssue(IssueInfo issueInfo) {
        return IssueDownloadService.isDownloadingIssue(issueInfo);
    }

    @Override
    public Observable<Set<OpeningIssue>> issuesOpeningFlow() {
        return IssueDownloadService.issueOpenInProgressFlow;
    }

    @Override
    public DataResult<List<IssueInfo>> requestCarouselIssues(List<Integer> titleIds, int numberOfDays, int startDay, boolean countIssuesPerTitle) {
        // Gets the repository from the factory on each call, not from the field, so it works
        // before setup(). blockingFirst blocks the calling thread until the first result.
        return RepositoryFactory.INSTANCE.obtainRepo().requestCarouselIssues(titleIds, numberOfDays, startDay, countIssuesPerTitle).blockingFirst();
    }

    @Override
    public Observable<DataResult<Issue>> requestFullIssue(IssueIdentifier issueIdentifier) {
        // The fetch runs only when the returned Observable is subscribed, on the io scheduler.
        // Exceptions become failure results.
        return toObservable(() -> repository.requestIssue(issueIdentifier, false));
    }

    @Override
    public DataResult<List<IssueInfo>> requestHistoricalIssues(int titleId, int count, List<Duration> durations) {
        // Blocks until the first result. The repository takes durations before count, the reverse
        // of this method's parameter order.
        return repository.requestHistoricalIssues(titleId, durations, count).blockingFirst();
    }

    @Override
    public Observable<DataResult<TitleInterstitialAd>> requestInterstitialAds(int titleId) {
        return repository.requestInterstitialAds(titleId);
    }

    @Override
    public DataResult<IssueCollectionResult> requestIssueCollection(
            List<Integer> titleIds,
            int page,
            int maxIssues,
            LocalDate earliestDate,
            LocalDate latestDate) {

        // Blocks the calling thread until the repository's first result arrives.
        return repository
                .requestIssueCollection(titleIds, page, maxIssues, earliestDate, latestDate)
                .blockingFirst();
    }

    @Override
    public Observable<DataResult<IssueMetaData>> requestIssueMetaData(IssueIdentifier issueIdentifier) {
        return repository.requestIssueMetadata(issueIdentifier);
    }

    @Override
    public DataResult<List<IssueInfo>> requestLatestIssues(int titleId, int limit, List<String> issueIds) {
        Observable<DataResult<List<IssueInfo>>> request;
        // A null or empty list means the title's latest issues. limit only applies to that
        // request, because the other takes the title and issue ids only.
        if (issueIds == null || issueIds.isEmpty()) {
            request = repository.requestLatestIssues(titleId, limit);
        } else {
            request = repository.requestIssues(titleId, issueIds);
        }
        return request.blockingFirst();
    }

    @Override
    public Observable<DataResult<List<IssueInfo>>> requestLatestIssuesStream(int titleId, int limit) {
        return repository.requestLatestIssues(titleId, limit);
    }

    @Override
    public DataResult<List<TemplateInfo>> requestTemplateInfo(IssueIdentifier issueIdentifier, List<String> templateNames, boolean backgroundCall) {
        // Blocks until the first template result. backgroundCall is passed through unchanged.
        return repository
                .requestTemplateInfo(issueIdentifier, templateNames, backgroundCall)
                .blockingFirst();
    }


    @Override
    public DataResult<ArchiveSearchResult> searchArchiveItems(
            List<Integer> titleIds,
            String searchTerm,
            int page,
            int maxPerPage,
            LocalDate earliestDate,
            LocalDate latestDate) {

        return repository
                .searchArchiveItems(titleIds, searchTerm, page, maxPerPage, earliestDate, latestDate)
                .blockingFirst();
    }

    @Override
    public DataResult<ArchiveSearchResult> searchArchiveItems(SearchQuery searchQuery, int maxPerPage, int page) {
        // Unpacks the query's enabled titles, text and date range. page and maxPerPage come in
        // here in the opposite order to the repository call.
        return repository
                .searchArchiveItems(
                        searchQuery.getEnabledTitles(),
                        searchQuery.getQueryText(),
                        page,
                        maxPerPage,
                        searchQuery.getFromDate(),
                        searchQuery.getToDate())
                .blockingFirst();
    }

    public void setup() {
        this.repository = RepositoryFactory.INSTANCE.obtainRepo();
    }

    @Override
    public void syncDownloadedIssues() {
        // Rebuilds the snapshot from scratch. Entries that are in progress survive, and any other
        // status is dropped. Issues that IssueInfoCache reports as downloaded are then written
        // over it, so downloaded wins when one id is in both.
        Map<IssueIdentifier, DownloadProgress> value = issueDownloadStatusSubject.getValue();

        List<IssueIdentifier> downloaded =
                ArrayUtils.convert(IssueInfoCache.getDownloadedIssues(), IssueInfo::getIdentifier);

        Map<IssueIdentifier, DownloadProgress> newValue = new HashMap<>();
        for (DownloadProgress progress : value.values()) {
            switch (progress.downloadStatus) {
                case DOWNLOAD_IN_PROGRESS:
                    newValue.put(progress.issueIdentifier, progress);
                    break;
            }
        }

        for (IssueIdentifier issueIdentifier : downloaded) {
            newValue.put(
                    issueIdentifier,
                    DownloadProgress.downloaded(issueIdentifier));
        }
        issueDownloadStatusSubject.onNext(newValue);
    }

    private void notifyDownloadScheduled(IssueIdentifier issueIdentifier) {
        // Overwrites any earlier entry for the issue, including a DOWNLOADED one, with an
        // in-progress entry at 0 percent.
        Map<IssueIdentifier, DownloadProgress> copy = new HashMap<>(issueDownloadStatusSubject.getValue());
        copy.put(
                issueIdentifier,
                DownloadProgress.downloadedStarted(issueIdentifier));
        issueDownloadStatusSubject.onNext(copy);
    }

    /**
     * Failure is handled just like removal: the issue drops out of the status map.
     */
    private void registerDownloadFailed(IssueIdentifier issueIdentifier) {
        registerIssueRemoved(issueIdentifier);
    }

    /**
     * Marks every id in the list as downloaded and emits once for the whole list instead of once
     * per id.
     */
    private void registerFinishedDownload(List<IssueIdentifier> issueIdentifier) {
        Map<IssueIdentifier, DownloadProgress> copy = new HashMap<>(issueDownloadStatusSubject.getValue());

        for (int i = 0; i < issueIdentifier.size(); i++) {
            IssueIdentifier id = issueIdentifier.get(i);
            copy.put(id, DownloadProgress.downloaded(id));
        }

        issueDownloadStatusSubject.onNext(copy);
    }

    private void registerFinishedDownload(IssueIdentifier issueIdentifier) {
        List<IssueIdentifier> list = new ArrayList<>();
        list.add(issueIdentifier);
        registerFinishedDownload(list);
    }

    private void registerIssueRemoved(IssueIdentifier issueIdentifier) {
        // Emits a new snapshot even when the identifier had no entry.
        Map<IssueIdentifier, DownloadProgress> copy = new HashMap<>(issueDownloadStatusSubject.getValue());
        copy.remove(issueIdentifier);
        issueDownloadStatusSubject.onNext(copy);
    }

    /**
     * Replaces the issue's entry with an in-progress one holding the 0–100 percentage.
     */
    private void registerProgress(IssueIdentifier issueIdentifier, int progressScaled) {
        Map<IssueIdentifier, DownloadProgress> copy = new HashMap<>(issueDownloadStatusSubject.getValue());
        copy.put(issueIdentifier, DownloadProgress.downloadedInProgress(issueIdentifier, progressScaled));
        issueDownloadStatusSubject.onNext(copy);
    }

    /**
     * Immutable value for one issue's download state. progress is a 0–100 percentage, and a
     * finished download always holds 100.
     */
    public static class DownloadProgress {
        private DownloadProgress(IssueIdentifier issueIdentifier, DownloadStatus downloadStatus, int progressScaled) {
            this.issueIdentifier = issueIdentifier;

            // A null status is stored as NOT_DOWNLOADED, so downloadStatus is never null and the
            // switch in syncDownloadedIssues can read it.
            if (downloadStatus != null) {
                this.downloadStatus = downloadStatus;
            } else {
                this.downloadStatus = DownloadStatus.NOT_DOWNLOADED;
            }

            this.progress = progressScaled;
        }

        public final IssueIdentifier issueIdentifier;
        public final DownloadStatus downloadStatus;
        public final int progress;

        public static DownloadProgress downloaded(IssueIdentifier issueIdentifier) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.DOWNLOADED, 100);
        }

        public static DownloadProgress downloadedInProgress(IssueIdentifier issueIdentifier, int progress) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.DOWNLOAD_IN_PROGRESS, progress);
        }

        /**
         * Builds the same values as downloadedStarted, so the two results are equal under equals.
         */
        public static DownloadProgress downloadedScheduled(IssueIdentifier issueIdentifier) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.DOWNLOAD_IN_PROGRESS, 0);
        }

        public static DownloadProgress downloadedStarted(IssueIdentifier issueIdentifier) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.DOWNLOAD_IN_PROGRESS, 0);
        }

        public static DownloadProgress notDownloaded(IssueIdentifier issueIdentifier) {
            return new DownloadProgress(issueIdentifier, DownloadStatus.NOT_DOWNLOADED, 0);
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by value over identifier, status and progress. A progress change
            // therefore makes a distinct value.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DownloadProgress that = (DownloadProgress) o;
            return progress == that.progress
                    && Objects.equals(issueIdentifier, that.issueIdentifier)
                    && downloadStatus == that.downloadStatus;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping the two consistent for
            // use as map values or in sets.
            return Objects.hash(issueIdentifier, downloadStatus, progress);
        }
    }
}
