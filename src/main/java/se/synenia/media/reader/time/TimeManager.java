package se.synenia.media.reader.time;

/**
 * The clock of the ad cache.
 */
public class TimeManager {
    /**
     * @return now, in seconds since 1970
     */
    public long getCurrentUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
