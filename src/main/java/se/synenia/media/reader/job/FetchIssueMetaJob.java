/*
 * Loads an issue's metadata from the disk cache and, when allowed and online, from the server, and
 * hands each result to subclass callbacks on the main thread. onRun reads the disk copy first and
 * posts it. It then either queues fetchMetaFromServer on the API request handler or, when
 * cache-only or offline with nothing on disk, reports failure with a null throwable. The server
 * path reads the disk copy again and delivers it, then blocks on the first emission of the
 * metadata request. Disk deliveries pass alwaysOverwriteCache false; only a successful server
 * result passes true, so subclasses can tell fresh data from cached.
 */
package se.synenia.media.reader.job;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueMetaData;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ConnectivityUtils;
import se.synenia.media.reader.utils.StorageUtils;

import timber.log.Timber;

public abstract class FetchIssueMetaJob extends Job {
    private static final String TAG = FetchIssueMetaJob.class.getSimpleName();

    private IssueIdentifier issueIdentifier;
    private boolean onlyReadCached;

    public FetchIssueMetaJob(IssueIdentifier issueIdentifier, boolean onlyReadCached) {
        this.issueIdentifier = issueIdentifier;
        this.onlyReadCached = onlyReadCached;
    }

    @Override
    public String toString() {
        return TAG + ": " + issueIdentifier;
    }

    @Override
    public boolean onRun() {
        // The disk read comes before the branch so cached data reaches the caller even when a
        // server fetch follows. Its result only decides whether the offline branch must report
        // failure.
        boolean gotCachedData = loadFromDisk();
        if (!onlyReadCached && ConnectivityUtils.isConnectedToInternet()) {
            ApiRequestHandler.postRequest(this::fetchMetaFromServer);
        } else if (!gotCachedData) {
            Dispatch.async.main(this::deliverFailure);
        }

        return true;
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        Dispatch.async.main(() -> onFailed(issueIdentifier, throwable));
        // Reports the throwable on the main thread and answers false, so no retry is requested.
        return false;
    }

    private boolean loadFromDisk() {
        try {
            IssueMetaData issueMetaData = StorageUtils.loadIssueMetaFromDisk(issueIdentifier);
            if (issueMetaData != null) {
                // delivers the meta that it loaded
                Dispatch.async.main(() -> deliverFetchedFromDisk(issueMetaData));
                return true;
            }
        } catch (Exception e) {
            // Any read or parse error counts as no cache, so onRun reports failure when it cannot
            // go online.
            return false;
        }
        return false;
    }

    private void fetchMetaFromServer() {
        try {
            IssueMetaData diskData = StorageUtils.loadIssueMetaFromDisk(issueIdentifier);
            // delivers the cached meta first, if any
            if (diskData != null) {
                Dispatch.async.main(() -> deliverFetchedFromRequest(diskData));
            }
            // blockingFirst waits on the API-handler thread given by postRequest for the first
            // emitted result; an exception thrown there lands in the catch below and is reported
            // through onFailed.
            DataResult<IssueMetaData> result = PrenlyIssueManager.getInstance().requestIssueMetaData(issueIdentifier).blockingFirst();

            if (result.indicatesSuccess()) {
                Dispatch.async.main(() -> deliverFetchedFromResult(result));
            } else {
                // A failed server response is logged, and reported when nothing came from disk.
                Timber.e(result.error, "Failed to fetch issue meta");
                if (diskData == null) {
                    Dispatch.async.main(() -> onFailed(issueIdentifier, result.error));
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            Dispatch.async.main(() -> onFailed(issueIdentifier, e));
        }
    }

    private void deliverFetchedFromDisk(IssueMetaData issueMetaData) {
        onFetched(issueIdentifier, issueMetaData, false);
    }

    private void deliverFetchedFromResult(DataResult<IssueMetaData> result) {
        onFetched(issueIdentifier, result.getData(), true);
    }

    private void deliverFetchedFromRequest(IssueMetaData issueMetaData) {
        // delivers the meta that it loaded
        onFetched(issueIdentifier, issueMetaData, false);
    }

    private void deliverFailure() {
        onFailed(issueIdentifier, null);
    }

    public abstract void onFailed(IssueIdentifier issueIdentifier, Throwable throwable);
    public abstract void onFetched(IssueIdentifier issueIdentifier, IssueMetaData meta, boolean alwaysOverwriteCache);
}
