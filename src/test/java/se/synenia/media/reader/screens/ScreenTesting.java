package se.synenia.media.reader.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;

/** A tab's fragment in the start activity, the app pointed at the content server stand-in. */
public final class ScreenTesting {
    private static ActivityController<StartPageActivity> controller;

    private ScreenTesting() {
    }

    /** Starts the server stand-in and has the titles loaded. */
    public static void startServer() {
        TestServer.start();
        // The consent module of an earlier test's application would ask for consent and keep it there.
        ReflectionHelpers.setStaticField(ConsentManagementModuleHolder.class, "module", null);
        PrenlyIssueManager.getInstance().setup();
        TitleManagerImpl.getInstance().loadTitles().blockingFirst();
    }

    /** Shows the fragment over the tabs of a new start activity, past the consent intro of a first start. */
    public static <T extends Fragment> T host(T fragment) {
        controller = Robolectric.buildActivity(StartPageActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        answerConsentIntro();
        return fragment;
    }

    /** Waits for the consent intro that a first start shows, ticks the features at those places and answers OK. */
    public static void answerConsentIntro(int... consents) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        for (int feature : consents) shadowOf(intro).clickOnItem(feature);
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Ends the start activity, so its view models stop listening (the app's singletons outlive a test). */
    public static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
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
