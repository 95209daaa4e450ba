package se.synenia.media.reader.thread;

/**
 * Selects jobs of a WorkerThread.
 */
public interface JobFilter {
    boolean accept(Runnable job);
}
