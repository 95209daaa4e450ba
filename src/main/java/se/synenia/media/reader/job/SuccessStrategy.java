package se.synenia.media.reader.job;

/**
 * What a job does with the result of a step that succeeded.
 */
public interface SuccessStrategy<T> {
    void invoke(T result);
}
