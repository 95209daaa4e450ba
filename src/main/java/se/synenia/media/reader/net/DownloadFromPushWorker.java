/*
 * A WorkManager worker that starts the download of an issue and blocks its background thread until
 * a callback releases a one-count latch. It then returns whatever result the callbacks left:
 * success once the issue is downloaded, retry when the download fails or the wait is interrupted.
 */
package se.synenia.media.reader.net;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;

/**
 * Downloads, silently, the issue that a silent push named (input "title_id", "issue_id"); a failed
 * download is retried later, a denied one is not.
 */
public class DownloadFromPushWorker extends Worker {
    public DownloadFromPushWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Integer.parseInt throws NumberFormatException when "title_id" is missing or not a
        // number, so the input must carry a numeric title.
        IssueIdentifier issueIdentifier = new IssueIdentifier(
                Integer.parseInt(getInputData().getString("title_id")), getInputData().getString("issue_id"));
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback write the outcome. It starts as retry,
        // so onFail only needs to release the latch.
        Result[] result = {Result.retry()};
        PrenlyIssueManager.getInstance().downloadIssue(issueIdentifier, new IssueManager.DownloadIssueCallback() {
            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadProgress(int percentage) {
            }

            @Override
            public void onDownloaded(IssueIdentifier[] identifiers) {
                // The result is written before countDown, and countDown happens-before await
                // returns, so the waiting thread sees success.
                result[0] = Result.success();
                done.countDown();
            }

            @Override
            public void onFail(Throwable cause) {
                done.countDown();
            }

            @Override
            public void onAccessDenied() {
                result[0] = Result.failure();
            }
        }, true);
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupted wait gives up on this run and asks WorkManager to run it again.
            return Result.retry();
        }
        return result[0];
    }
}
