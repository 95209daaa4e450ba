/*
 * Wraps one SharedPreferences, and each Preference it gives registers a change listener for each
 * subscriber, which is removed again on disposal.
 */
package se.synenia.media.reader.utils.rxpreferences;

import android.content.SharedPreferences;

import io.reactivex.rxjava3.core.Observable;

/**
 * Shared preferences as streams.
 */
public class RxPreferences {
    private final SharedPreferences preferences;

    public RxPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public Preference<Boolean> getBoolean(String key, boolean defaultValue) {
        // Nothing is registered until someone subscribes, and each subscription gets its own
        // listener.
        return () -> Observable.create(emitter -> {
            SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, changed) -> {
                // Changes to other keys are ignored, and so is a clear() that reports a null key.
                if (key.equals(changed)) emitter.onNext(prefs.getBoolean(key, defaultValue));
            };
            preferences.registerOnSharedPreferenceChangeListener(listener);
            emitter.setCancellable(() -> preferences.unregisterOnSharedPreferenceChangeListener(listener));
            // The listener is registered before the first value is sent, so a change made in
            // between still reaches the subscriber.
            emitter.onNext(preferences.getBoolean(key, defaultValue));
        });
    }

    public interface Preference<T> {
        /**
         * @return the value now, then each change
         */
        Observable<T> asObservable();
    }
}
