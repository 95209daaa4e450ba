package se.synenia.media.reader.job;

import se.synenia.media.reader.thread.Task;

import timber.log.Timber;

/**
 * A job whose work is onRun() (which also sees a stop made before the run). A throwable from onRun
 * is given to shouldReRunOnThrowable, and onRun runs again while that returns true and the job is
 * not stopped.
 */
public abstract class Job implements Task {
    protected volatile boolean mStopped = false;
    private boolean mSuccess = false;

    /**
     * @return whether the work succeeded
     */
    public abstract boolean onRun() throws Exception;

    public boolean shouldReRunOnThrowable(Throwable throwable) {
        Timber.e(throwable, "%s failed", this);
        return false;
    }

    @Override
    public void run() {
        mSuccess = false;
        boolean again;
        do {
            try {
                mSuccess = onRun();
                return;
            } catch (Throwable throwable) {
                again = shouldReRunOnThrowable(throwable) && !mStopped;
            }
        } while (again);
    }

    @Override
    public boolean completedSuccessfully() {
        return mSuccess;
    }

    @Override
    public void stop() {
        mStopped = true;
    }
}
