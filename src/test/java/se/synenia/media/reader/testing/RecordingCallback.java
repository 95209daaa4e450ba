/*
 * Implements the issue download callback by adding short strings to a list that tests read
 * afterwards. Only the ready, downloaded and failed callbacks add an entry; the other callbacks do
 * nothing.
 */
package se.synenia.media.reader.testing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;

/** Records how an issue download ends ("downloaded", "failed") and when the issue is ready. */
public class RecordingCallback implements IssueDownloadService.Callback {
    /**
     * Copy-on-write, so download threads can add while the test thread reads. Entries keep the
     * order they arrived in.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void onIssueReady(IssueIdentifier contextIssueIdentifier, Issue issue, int volumePosition,
                             int downloadedTotal, int position) {
        // For example, issue 1001 at volume position 0 and position 3 is recorded as "ready 1001 0
        // 3".
        events.add("ready " + issue.getId() + " " + volumePosition + " " + position);
    }

    @Override
    public void onDownloadStarted() {
    }

    @Override
    public void onDownloadProgress(long downloaded, long total) {
    }

    @Override
    public void onDownloaded(IssueIdentifier[] identifiers) {
        events.add("downloaded");
    }

    @Override
    public void onFail(Throwable cause) {
        events.add("failed");
    }

    @Override
    public void hideProgressBar() {
    }

    @Override
    public void onAccessDenied() {
    }
}
