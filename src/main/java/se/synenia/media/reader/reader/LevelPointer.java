package se.synenia.media.reader.reader;

/**
 * Points at a level of the tree; next and prev give the neighbouring level of the same depth, or
 * this same pointer where there is none.
 */
public interface LevelPointer<T> {
    T getLevel();

    LevelPointer<T> next();

    LevelPointer<T> prev();
}
