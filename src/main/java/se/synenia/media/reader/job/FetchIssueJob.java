/*
 * Requests the issue from the repository and takes its data on success. When the error is
 * ServerUnreachableError, it falls back to the issue and articles on disk; otherwise it fails with
 * the result's error. If the cache has no info for the identifier, a minimal IssueInfo built from
 * the issue's id, title, name and publication date is added. The issue then goes to the success
 * strategy.
 */
package se.synenia.media.reader.job;

import java.io.FileNotFoundException;
import java.util.List;

import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;

/**
 * Fetches the whole issue from the server (which saves it on disk), or takes the copy on disk when
 * the server can't be reached. The issue's info joins the cache if it wasn't there.
 */
public class FetchIssueJob extends IssueJob {
    private final SuccessStrategy<Issue> mSuccessStrategy;
    private final boolean mBackgroundCall;

    public FetchIssueJob(IssueIdentifier issueIdentifier, IssueProgressRecord progressRecord, Runnable restart,
                         SuccessStrategy<Issue> successStrategy, FailStrategy failStrategy, boolean backgroundCall) {
        super(issueIdentifier, restart, failStrategy);
        mSuccessStrategy = successStrategy;
        mBackgroundCall = backgroundCall;
    }

    @Override
    public String getTag() {
        return "FetchIssueJob";
    }

    @Override
    public boolean onRun() throws InterruptedException {
        DataResult<Issue> result = RepositoryFactory.INSTANCE.obtainRepo().requestIssue(mIssueIdentifier, mBackgroundCall);
        // Checked after the request returns, so a stop made during it discards the result: neither
        // fail nor success runs.
        checkStopped();
        Issue issue = result.indicatesSuccess() ? result.getData() : null;
        // Only an unreachable server leads to the disk copy; any other error fails the step even
        // if a copy exists.
        if (result.error instanceof HttpError.ServerUnreachableError) {
            issue = loadFromDisk();
        }
        if (issue == null) {
            // ServerUnreachableError maps to ERROR_NO_CONNECTION (the case with no disk copy);
            // other errors map to ERROR_UNKNOWN.
            doFail(result.error);
            return false;
        }
        // An existing cache entry is left as it is.
        if (IssueInfoCache.get(mIssueIdentifier) == null) {
            IssueInfoCache.update(issue.getTitleId(),
                    List.of(new IssueInfo(issue.getId(), issue.getTitleId(), issue.getName(), issue.getPublicationDate(),
                            null, false, false, false, false, null, false)));
        }
        mSuccessStrategy.invoke(issue);
        return true;
    }

    /**
     * A FileNotFoundException from either read gives null, so an issue without its saved articles
     * is not used.
     */
    private Issue loadFromDisk() {
        try {
            Issue issue = StorageUtils.loadIssueFromDisk(mIssueIdentifier);
            issue.putArticles(StorageUtils.getArticlesFromDisk(mIssueIdentifier));
            return issue;
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
