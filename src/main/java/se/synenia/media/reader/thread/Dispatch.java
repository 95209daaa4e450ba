package se.synenia.media.reader.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs work on the main thread or on a background pool. {@code async} only queues it (main work is
 * always posted to the main looper, never run inline); {@code sync} waits until it has run and
 * rethrows its exception (main work called on the main thread runs at once).
 */
public final class Dispatch {
    public static final Dispatch async = new Dispatch(false);
    public static final Dispatch sync = new Dispatch(true);

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Dispatch");
        thread.setDaemon(true);
        return thread;
    });

    private final boolean mWait;
    private final long mDelayMs;

    private Dispatch(boolean wait) {
        this(wait, 0);
    }

    private Dispatch(boolean wait, long delayMs) {
        mWait = wait;
        mDelayMs = delayMs;
    }

    /**
     * Queues work to run after the delay.
     */
    public static Dispatch after(long delayMs) {
        return new Dispatch(false, delayMs);
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void main(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (!mWait) {
            handler.postDelayed(runnable, mDelayMs);
        } else if (isMainThread()) {
            runnable.run();
        } else {
            FutureTask<Void> task = new FutureTask<>(runnable, null);
            handler.post(task);
            await(task);
        }
    }

    public void bg(Runnable runnable) {
        if (!mWait) {
            BACKGROUND.execute(runnable);
            return;
        }
        FutureTask<Void> task = new FutureTask<>(runnable, null);
        BACKGROUND.execute(task);
        await(task);
    }

    private static void await(FutureTask<Void> task) {
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A Runnable throws only unchecked throwables.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }
}
