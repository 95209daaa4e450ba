package se.synenia.media.reader.thread;

/**
 * Tells whether two jobs of a WorkerThread do the same work.
 */
public interface JobComparator {
    boolean equals(Runnable job1, Runnable job2);
}
