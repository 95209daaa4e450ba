package se.synenia.media.reader.job;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import se.synenia.domain.model.HttpError;
import se.synenia.domain.model.IssueIdentifier;

import timber.log.Timber;

/**
 * A step of an issue fetch. A step that fails reports an error code to its FailStrategy (once); a
 * step that breaks unexpectedly runs postRunnable, which starts the fetch again. A stopped step ends
 * by throwing InterruptedException.
 */
public abstract class IssueJob extends Job {
    /** The server could not be reached. */
    public static final int ERROR_NO_CONNECTION = 31414;
    public static final int ERROR_UNKNOWN = -1;

    protected final IssueIdentifier mIssueIdentifier;
    private final Runnable mPostRunnable;
    private final FailStrategy mFailStrategy;
    private boolean mFailed;

    public IssueJob(IssueIdentifier issueIdentifier, Runnable postRunnable, FailStrategy failStrategy) {
        mIssueIdentifier = issueIdentifier;
        mPostRunnable = postRunnable;
        mFailStrategy = failStrategy;
    }

    public abstract String getTag();

    public void doFail(int errorCode) {
        if (!mFailed) {
            mFailed = true;
            mFailStrategy.invoke(errorCode);
        }
    }

    /**
     * Fails with the error code of a failed call or download.
     */
    protected void doFail(Throwable error) {
        boolean unreachable = error instanceof HttpError.ServerUnreachableError || error instanceof SocketException
                || error instanceof UnknownHostException || error instanceof SocketTimeoutException;
        doFail(unreachable ? ERROR_NO_CONNECTION : ERROR_UNKNOWN);
    }

    protected void checkStopped() throws InterruptedException {
        if (mStopped) {
            throw new InterruptedException(getTag() + " stopped.");
        }
    }

    @Override
    public boolean shouldReRunOnThrowable(Throwable throwable) {
        if (!(throwable instanceof InterruptedException) && !mStopped) {
            Timber.e(throwable, "%s broke", this);
            mPostRunnable.run();
        }
        return false;
    }

    @Override
    public String toString() {
        return getTag() + ": " + mIssueIdentifier;
    }
}
