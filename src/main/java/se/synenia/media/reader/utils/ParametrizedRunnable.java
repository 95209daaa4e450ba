package se.synenia.media.reader.utils;

/**
 * A Runnable that may be given an argument for its run.
 */
public abstract class ParametrizedRunnable<T> implements Runnable {
    private T mArgs;
    private boolean mHasArgs;

    /**
     * Runs with the argument.
     */
    public void run(T args) {
        mArgs = args;
        mHasArgs = true;
        run();
    }

    public boolean hasArgs() {
        return mHasArgs;
    }

    public T getArgs() {
        return mArgs;
    }
}
