package se.synenia.media.reader.service.issuedownloadservice;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.PageInfo;
import se.synenia.domain.model.ReplicaPage;
import se.synenia.domain.model.ReplicaSpread;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.dialog.SubscriptionModalDialog;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.job.FetchCompleteIssueJob;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.replica.ReplicaNavigationHelper;
import se.synenia.media.reader.replica.ReplicaSearchBoxes;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.WorkerThread;

/**
 * Fetches issues one after another on its own thread (FetchCompleteIssueJob): to download them for
 * offline reading, manually or automatically, to open them, or only to have them. Callbacks run on
 * the main thread; a download's progress is reported as (downloaded, total). An issue opened
 * without a Callback is shown, once it can be, in its reader over the current activity (the user
 * is told when it is locked), and is listed as downloaded once it is.
 */
public final class IssueDownloadService {
    /**
     * How a fetch goes.
     */
    public interface DownloadCallback {
        void onDownloadStarted();

        void onDownloadProgress(long downloaded, long total);

        /**
         * @param identifiers the issue and its inserted issues
         */
        void onDownloaded(IssueIdentifier[] identifiers);

        void onFail(Throwable cause);

        void hideProgressBar();

        void onAccessDenied();
    }

    /**
     * A DownloadCallback that also hears when the issue can be shown.
     */
    public interface Callback extends DownloadCallback {
        /**
         * @param volumePosition  the opened issue's place among the context issue (0) and its inserted issues
         * @param downloadedTotal the percentage fetched so far
         * @param position        the page to show first
         */
        void onIssueReady(IssueIdentifier contextIssueIdentifier, Issue issue, int volumePosition, int downloadedTotal,
                          int position);
    }

    private static final Map<IssueIdentifier, FetchCompleteIssueJob> jobs = new ConcurrentHashMap<>();
    private static final BehaviorSubject<Set<OpeningIssue>> openingIssues = BehaviorSubject.createDefault(new HashSet<>());
    /**
     * The issues being opened; new subscribers get the current set at once.
     */
    public static final Observable<Set<OpeningIssue>> issueOpenInProgressFlow = openingIssues.hide();
    private static WorkerThread thread;

    private IssueDownloadService() {
    }

    public static IssueFetcher forIssue(IssueIdentifier issueIdentifier) {
        return new IssueFetcher(issueIdentifier, issueIdentifier);
    }

    /**
     * @param contextIssueIdentifier the issue that holds issueIdentifier as an inserted issue, and is fetched with it
     */
    public static IssueFetcher forIssue(IssueIdentifier contextIssueIdentifier, IssueIdentifier issueIdentifier) {
        return new IssueFetcher(contextIssueIdentifier, issueIdentifier);
    }

    /**
     * Stops the issue's fetch, or drops it before it starts.
     */
    public static void cancelJob(IssueIdentifier issueIdentifier) {
        FetchCompleteIssueJob job = jobs.remove(issueIdentifier);
        if (job != null) {
            job.stop();
            thread().remove(queued -> queued == job, removed -> { });
        }
    }

    public static boolean isDownloadingIssue(IssueInfo issueInfo) {
        return jobs.containsKey(issueInfo.getIdentifier());
    }

    /**
     * The job is done with (its issue may be fetched again).
     */
    public static void removeJob(FetchCompleteIssueJob job) {
        jobs.remove(job.getIssueIdentifier(), job);
    }

    /**
     * @return the progress of the issue's fetch, null when none is under way
     */
    public static IssueProgressRecord getRecord(IssueIdentifier issueIdentifier) {
        FetchCompleteIssueJob job = jobs.get(issueIdentifier);
        return job == null ? null : job.getProgressRecord();
    }

    private static synchronized WorkerThread thread() {
        if (thread == null) {
            thread = new WorkerThread("IssueDownloadService") {
                @Override
                public void init() {
                }

                @Override
                public void finit() {
                }
            };
            thread.startThread();
        }
        return thread;
    }

    private static void setOpening(OpeningIssue issue, boolean opening) {
        synchronized (openingIssues) {
            Set<OpeningIssue> issues = new HashSet<>(openingIssues.getValue());
            if (opening ? issues.add(issue) : issues.remove(issue)) {
                openingIssues.onNext(issues);
            }
        }
    }

    /**
     * What to fetch, and what to tell whom.
     */
    public static final class IssueFetcher {
        private final IssueIdentifier contextIssueIdentifier;
        private final IssueIdentifier issueIdentifier;
        private DownloadCallback callback;
        private Integer articleId;
        private int spreadId = -1;
        private int pageNo = -1;
        private ReplicaSearchBoxes searchBoxes;
        private boolean readerStarted;
        private OpeningIssue opening;
        private boolean backgroundCall;
        private boolean downloadMedia;
        private boolean restarted;

        private IssueFetcher(IssueIdentifier contextIssueIdentifier, IssueIdentifier issueIdentifier) {
            this.contextIssueIdentifier = contextIssueIdentifier;
            this.issueIdentifier = issueIdentifier;
        }

        public IssueFetcher with(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Opens the issue at the article.
         */
        public IssueFetcher setArticleId(int articleId) {
            this.articleId = articleId;
            return this;
        }

        /**
         * Opens the issue at the page (by number) of the spread, the search hits on it marked.
         */
        public IssueFetcher setPage(int spreadId, int pageNo, ReplicaSearchBoxes searchBoxes) {
            this.spreadId = spreadId;
            this.pageNo = pageNo;
            this.searchBoxes = searchBoxes;
            return this;
        }

        public void manualDownload() {
            start(false, true);
        }

        public void automaticDownload() {
            start(true, true);
        }

        /**
         * Fetches the issue with its articles and templates, without media.
         */
        public void fetch() {
            start(false, false);
        }

        /**
         * Fetches the issue with its media, first what is needed to show it. The issue counts as
         * opening until it can be shown; the start page's progress dialog shows meanwhile.
         */
        public void open() {
            opening = new OpeningIssue(issueIdentifier, articleId);
            setOpening(opening, true);
            Activity activity = SyneniaReaderApplication.getCurrentActivity();
            if (activity instanceof StartPageActivity) {
                ((StartPageActivity) activity).showProgressDialog();
            }
            start(false, true);
        }

        private void start(boolean backgroundCall, boolean downloadMedia) {
            this.backgroundCall = backgroundCall;
            this.downloadMedia = downloadMedia;
            Relay relay = new Relay(this);
            FetchCompleteIssueJob job = new FetchCompleteIssueJob(contextIssueIdentifier, backgroundCall, downloadMedia, relay);
            relay.job = job;
            job.getProgressRecord().setListener((fetched, total) -> relay.main(c -> c.onDownloadProgress(fetched, total)));
            jobs.put(contextIssueIdentifier, job);
            relay.main(DownloadCallback::onDownloadStarted);
            thread().addLast(job);
        }
    }

    private interface Call {
        void on(DownloadCallback callback);
    }

    /**
     * Passes a job's callbacks on to the fetcher's, on the main thread.
     */
    private static final class Relay implements FetchCompleteIssueJob.Callback {
        private final IssueFetcher fetcher;
        private FetchCompleteIssueJob job;
        private Issue issue;
        private boolean accessDenied;

        Relay(IssueFetcher fetcher) {
            this.fetcher = fetcher;
        }

        void main(Call call) {
            if (fetcher.callback != null) {
                Dispatch.async.main(() -> call.on(fetcher.callback));
            }
        }

        private void endOpening() {
            if (fetcher.opening != null) {
                setOpening(fetcher.opening, false);
            }
        }

        @Override
        public void onIssueReady(Issue issue) {
            this.issue = issue;
            endOpening();
            // An issue opened to be read counts as read (as the replica overview marks the issues it opens).
            if (fetcher.opening != null) IssueInfoCache.getWriter(fetcher.issueIdentifier).setRead(true).commit();
            List<Issue> volume = new ArrayList<>();
            volume.add(issue);
            volume.addAll(issue.getInsertedIssues());
            int volumePosition = 0;
            for (int i = 0; i < volume.size(); i++) {
                if (volume.get(i).getIdentifier().equals(fetcher.issueIdentifier)) {
                    volumePosition = i;
                }
            }
            Issue shown = volume.get(volumePosition);
            List<PageInfo> pages = fetcher.articleId == null ? new ArrayList<>() : shown.getArticlePages(fetcher.articleId);
            int position = pages.isEmpty() ? 0 : pages.get(0).getPosition();
            IssueProgressRecord record = job.getProgressRecord();
            int downloaded = record.getTotal() == 0 ? 0 : (int) (record.getFetched() * 100 / record.getTotal());
            int volumeIndex = volumePosition;
            if (fetcher.opening != null && !(fetcher.callback instanceof Callback) && !fetcher.readerStarted) {
                fetcher.readerStarted = true;
                Dispatch.async.main(() -> openReader(shown));
            }
            main(c -> {
                if (c instanceof Callback) {
                    ((Callback) c).onIssueReady(fetcher.contextIssueIdentifier, issue, volumeIndex, downloaded, position);
                }
            });
        }

        private void openReader(Issue issue) {
            int pageId = -1;
            for (ReplicaSpread spread : issue.getReplicaSpreads()) {
                for (ReplicaPage page : spread.getId() == fetcher.spreadId ? spread.getPages() : new ArrayList<ReplicaPage>()) {
                    if (pageId == -1 || page.getPageNumber() == fetcher.pageNo) {
                        pageId = page.getId();
                    }
                }
            }
            // Nothing asked for: the issue opens at its first part.
            int partId = fetcher.articleId == null && pageId == -1 && !issue.getParts().isEmpty() ? issue.getParts().get(0).getId() : -1;
            Activity activity = SyneniaReaderApplication.getCurrentActivity();
            if (activity instanceof StartPageActivity) {
                ((StartPageActivity) activity).hideProgressDialog();
            }
            if (activity instanceof FragmentActivity) {
                ReplicaNavigationHelper.INSTANCE.openIssue(fetcher.contextIssueIdentifier, issue, partId,
                        fetcher.articleId == null ? -1 : fetcher.articleId, pageId, fetcher.searchBoxes, (FragmentActivity) activity);
            }
        }

        /**
         * Called on the main thread when the job ends, however it ends.
         */
        @Override
        public void onDownloaded() {
            endOpening();
            if (job.completedSuccessfully()) {
                List<IssueIdentifier> identifiers = new ArrayList<>();
                identifiers.add(job.getIssueIdentifier());
                for (Issue inserted : issue == null ? new ArrayList<Issue>() : issue.getInsertedIssues()) {
                    identifiers.add(inserted.getIdentifier());
                }
                main(c -> c.onDownloaded(identifiers.toArray(new IssueIdentifier[0])));
                // An opened issue is downloaded too: My content lists it.
                if (fetcher.opening != null) PrenlyIssueManager.getInstance().syncDownloadedIssues();
            } else if (accessDenied) {
                main(c -> c.onFail(new HttpError.AccessDeniedError("No access to issue " + job.getIssueIdentifier().getIssueId())));
            }
        }

        @Override
        public void onAccessDenied() {
            accessDenied = true;
            main(DownloadCallback::onAccessDenied);
            // Opened without a callback: the user is told here.
            if (fetcher.opening != null && fetcher.callback == null) {
                Dispatch.async.main(() -> {
                    Activity activity = SyneniaReaderApplication.getCurrentActivity();
                    if (activity instanceof FragmentActivity) SubscriptionModalDialog.newInstance().show((FragmentActivity) activity);
                });
            }
        }

        @Override
        public void onFail() {
            endOpening();
            main(c -> c.onFail(new IOException("Could not fetch issue " + job.getIssueIdentifier().getIssueId())));
        }

        @Override
        public void hideProgressBar() {
            main(DownloadCallback::hideProgressBar);
        }

        /**
         * A step broke: the fetch starts over once; the second time it fails.
         */
        @Override
        public void restart() {
            job.stop();
            removeJob(job);
            if (fetcher.restarted) {
                onFail();
            } else {
                fetcher.restarted = true;
                fetcher.start(fetcher.backgroundCall, fetcher.downloadMedia);
            }
        }
    }
}
