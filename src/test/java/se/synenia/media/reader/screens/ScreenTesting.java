package se.synenia.media.reader.screens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;

/** A tab's fragment in the start activity, the app pointed at the content server stand-in. */
public final class ScreenTesting {
    private ScreenTesting() {
    }

    /** Starts the server stand-in and has the titles loaded. */
    public static void startServer() {
        TestServer.start();
        PrenlyIssueManager.getInstance().setup();
        TitleManagerImpl.getInstance().loadTitles().blockingFirst();
    }

    /** Shows the fragment over the tabs of a new start activity. */
    public static <T extends Fragment> T host(T fragment) {
        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds (at most about 10 s). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("Timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
