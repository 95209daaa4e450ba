package se.synenia.media.reader.ratingsmanger;

/**
 * When the rating dialog was last offered, in milliseconds since 1970 (0 = never).
 */
public interface RatingsStorage {
    long lastTimeRateAppShowed();

    void setLastTimeRateAppShowed(long timeMillis);
}
