package se.synenia.media.reader.thread;

/**
 * A job that reports whether its last run succeeded and can be asked to stop.
 */
public interface Task extends Runnable {
    boolean completedSuccessfully();

    void stop();
}
