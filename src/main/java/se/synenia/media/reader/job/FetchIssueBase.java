package se.synenia.media.reader.job;

import io.reactivex.rxjava3.core.Observable;

import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.model.IssueProgressRecord;
import se.synenia.media.reader.thread.Task;
import se.synenia.media.reader.utils.RepositoryFactory;

/**
 * Base of a job that fetches an issue: its id, the record of its progress, its stop and success.
 */
public abstract class FetchIssueBase implements Task {
    private final IssueIdentifier mIssueIdentifier;
    private final IssueProgressRecord mProgressRecord = new IssueProgressRecord();
    private volatile boolean mStopped;
    private volatile boolean mSuccess;
    private FailStrategy mFailStrategy;

    /**
     * @param restart starts the fetch again; the subclass hands it to its steps
     */
    protected FetchIssueBase(IssueIdentifier issueIdentifier, Runnable restart) {
        mIssueIdentifier = issueIdentifier;
    }

    public IssueIdentifier getIssueIdentifier() {
        return mIssueIdentifier;
    }

    public IssueProgressRecord getProgressRecord() {
        return mProgressRecord;
    }

    public boolean isStopped() {
        return mStopped;
    }

    @Override
    public void stop() {
        mStopped = true;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    @Override
    public boolean completedSuccessfully() {
        return mSuccess;
    }

    public synchronized FailStrategy getFailStrategy() {
        if (mFailStrategy == null) {
            mFailStrategy = createFailStrategy();
        }
        return mFailStrategy;
    }

    /**
     * By default a failed step stops the fetch.
     */
    public FailStrategy createFailStrategy() {
        return errorCode -> stop();
    }

    /**
     * @return one item: false when the server denies the user the issue (other failures don't)
     */
    public Observable<Boolean> checkAccessForIssue() {
        return RepositoryFactory.INSTANCE.obtainRepo().checkAccess(mIssueIdentifier.getIssueId())
                .map(result -> !(result.error instanceof HttpError.AccessDeniedError));
    }
}
