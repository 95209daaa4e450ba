package se.synenia.media.reader.job;

/**
 * What a job does when one of its steps fails with an error code.
 */
public interface FailStrategy {
    void invoke(int errorCode);
}
