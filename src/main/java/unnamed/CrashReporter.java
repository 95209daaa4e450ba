package unnamed;

import timber.log.Timber;

/**
 * Stand-in for Firebase Crashlytics, which the reachable registries don't serve: a recorded
 * exception only goes to the log.
 */
public final class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Timber.w(throwable, "Recorded exception");
    }
}
