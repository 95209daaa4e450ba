/*
 * Stores the last time the rating dialog was offered in the app's shared preferences under one
 * key. A missing key reads as 0, and apply writes to disk asynchronously.
 */
package se.synenia.media.reader.ratingsmanger;

import se.synenia.media.reader.utils.Preferences;

/**
 * Keeps the time in the app's preferences.
 */
public class RatingsPreferenceStorage implements RatingsStorage {
    private static final String KEY = "rate_app_showed";

    @Override
    public long lastTimeRateAppShowed() {
        return Preferences.getPreferences().getLong(KEY, 0);
    }

    @Override
    public void setLastTimeRateAppShowed(long timeMillis) {
        Preferences.getPreferences().edit().putLong(KEY, timeMillis).apply();
    }
}
