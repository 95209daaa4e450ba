package se.synenia.media.reader.net.apiRequestHandle;

import se.synenia.media.reader.thread.WorkerThread;

/**
 * Runs API requests one after another on a background thread, started on first use.
 */
public final class ApiRequestHandler {
    private static WorkerThread sThread;

    private ApiRequestHandler() {
    }

    public static synchronized void postRequest(Runnable request) {
        if (sThread == null) {
            sThread = new WorkerThread("ApiRequestHandler") {
                @Override
                public void init() {
                }

                @Override
                public void finit() {
                }
            };
            sThread.startThread();
        }
        sThread.addLast(request);
    }
}
