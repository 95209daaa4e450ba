/*
 * Checks how EventBus delivers events. onEvent handlers run on the posting thread for the event's
 * type and its supertypes. onEventMainThread handlers run on the main looper: straight away when
 * the post comes from the main thread, and queued until the looper idles when it comes from
 * another thread. Both tests use the shared default bus, so the listener is unregistered after
 * each one.
 */
package se.synenia.media.reader.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    static class Ping {
    }

    static class Alarm extends Ping {
    }

    /** Not public, as many of the app's subscribers. */
    static class Listener {
        /**
         * Copy-on-write because the background post adds from another thread.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        public void onEvent(Ping event) {
            // Alarm extends Ping, so every Alarm also reaches this handler, recorded under its own
            // class name.
            got.add("posting thread " + event.getClass().getSimpleName());
        }

        public void onEventMainThread(Alarm event) {
            // Records whether the handler ran on the main looper.
            got.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + event.getClass().getSimpleName());
        }
    }

    private final EventBus bus = EventBus.getDefault();
    private final Listener listener = new Listener();

    @After
    public void unregister() {
        // The default bus lives across tests, so a listener left registered would receive the next
        // test's events.
        bus.unregister(listener);
    }

    private static void postFromBackground(Object event) throws InterruptedException {
        // The join means posting-thread handlers have run when this returns; main-thread delivery
        // is still waiting on the looper.
        Thread thread = new Thread(() -> EventBus.getDefault().post(event));
        thread.start();
        thread.join();
    }

    @Test
    public void deliversEachEventToTheHandlersOfItsTypeOrSupertype() throws InterruptedException {
        bus.register(listener);
        bus.post(new Ping());
        bus.post(new Alarm());
        postFromBackground(new Alarm());
        List<String> got = new ArrayList<>(listener.got);
        Collections.sort(got);
        // Four entries before idling: Ping and both Alarms through onEvent, plus the main-thread
        // Alarm delivered at once because it was posted on main. The background Alarm's
        // main-thread delivery is still queued.
        assertEquals(Arrays.asList("main Alarm", "posting thread Alarm", "posting thread Alarm", "posting thread Ping"), got);

        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the queued delivery, which becomes the fifth entry.
        assertEquals("main Alarm", listener.got.get(4));
    }

    @Test
    public void deliversNothingAfterUnregisterNotEvenWhatWasQueued() throws InterruptedException {
        bus.register(listener);
        bus.unregister(listener);
        bus.post(new Alarm());
        bus.register(listener);
        postFromBackground(new Alarm());
        bus.unregister(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // The first Alarm is posted while the listener is unregistered and reaches nothing. The
        // second runs onEvent on its thread, but its queued main-thread delivery is dropped
        // because unregister comes before the idle.
        assertEquals(Arrays.asList("posting thread Alarm"), listener.got);
        assertFalse(bus.isRegistered(listener));
    }
}
