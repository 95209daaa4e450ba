package se.synenia.media.reader.utils;

import android.app.Activity;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects that outlive an activity's recreation: one per key and type, made with the type's
 * no-argument constructor on first use and kept while the app runs.
 */
public final class ActivityLifecycleIndependentDataCache {
    private static final Map<Object, Object> members = new ConcurrentHashMap<>();

    private ActivityLifecycleIndependentDataCache() {
    }

    /**
     * @return the object of the type for activities of activityClass
     */
    public static <T> T ensure(Activity activity, Class<?> activityClass, Class<T> type) {
        return ensureMember(activityClass, type);
    }

    /**
     * @return the object of the type for id (by equals)
     */
    public static <T> T ensureMember(Object id, Class<T> type) {
        return type.cast(members.computeIfAbsent(Arrays.asList(id, type), key -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(type + " needs a no-argument constructor", e);
            }
        }));
    }
}
