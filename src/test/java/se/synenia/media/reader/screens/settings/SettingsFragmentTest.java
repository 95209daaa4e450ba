package se.synenia.media.reader.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.media.reader.Config;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.pushmessages.PushDispatcherInstanceHolder;
import se.synenia.media.reader.screens.ScreenTesting;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.stubs.ContentServer;

/** The settings tab of the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Returned by TestServer.start(). It is used to read push registrations and to point the app
     * back at its base URL.
     */
    private ContentServer server;
    private ActivityController<StartPageActivity> controller;
    private SettingsFragment settings;

    @Before
    public void setUp() throws InterruptedException {
        server = TestServer.start();
        // The app-wide dispatcher keeps the repository (and device id) of the first test's app.
        ReflectionHelpers.setStaticField(PushDispatcherInstanceHolder.class, "INSTANCE", null);
        controller = Robolectric.buildActivity(StartPageActivity.class).setup();
        settings = new SettingsFragment();
        // commitNow adds the fragment at once, so its binding is ready for the tests.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        ShadowLooper.idleMainLooper();
        // Called with no features, the consent intro is only confirmed with OK.
        ScreenTesting.answerConsentIntro();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Waits at most 100 rounds of 50 ms, about 5 seconds. It returns without failing on timeout,
     * so the assertion that follows each call reports any failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void notificationSwitchRegistersTheDeviceForPushOnTheServerAndOff() throws InterruptedException {
        Switch notifications = settings.binding.notificationSwitch;
        // The device's UUID is the key the server's push registration is read under.
        String device = SyneniaReaderApplication.getDeviceUuidString();

        notifications.performClick();
        waitFor(() -> Boolean.TRUE.equals(server.pushRegistration(device).get("push")));
        assertEquals(true, server.pushRegistration(device).get("push"));

        notifications.performClick();
        // Turning the switch off again must update the same registration to false.
        waitFor(() -> Boolean.FALSE.equals(server.pushRegistration(device).get("push")));
        assertEquals(false, server.pushRegistration(device).get("push"));
    }

    @Test
    public void deleteDownloadsDialogDrawsItsButtons() {
        settings.binding.deleteDownloadsButton.performClick();

        // Both buttons of the delete-downloads dialog are checked against white.
        for (int id : new int[] {R.id.cancel_button, R.id.ok_button}) {
            TextView button = ShadowDialog.getLatestDialog().findViewById(id);
            // Readable on the dialog's white.
            assertTrue(ColorUtils.calculateContrast(button.getCurrentTextColor(), Color.WHITE) > 3);
        }
    }

    @Test
    public void restorePurchasesFollowsTheConfigsProductsAndSaysTheStoreOwnsNone() throws InterruptedException {
        // The start activity fetches the app config, whose products are on sale.
        waitFor(Preferences::hasProducts);
        // A second fragment, created after the products are saved, is the one whose restore button
        // is checked.
        SettingsFragment shown = new SettingsFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, shown).commitNow();
        TextView restore = shown.binding.restorePurchasesButton;
        assertEquals(View.VISIBLE, restore.getVisibility());

        restore.performClick();
        // The result is shown as a snackbar in the activity.
        waitFor(() -> controller.get().findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("No purchases to restore",
                ((TextView) controller.get().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void supportCodeFromTheServerIsShownAndCopied() throws InterruptedException {
        settings.binding.copyErrorButton.performClick();
        // The first dialog asks before fetching. Clicking its OK starts the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        // The code is in the next dialog shown, so the test waits until the latest dialog differs
        // from the one that asked.
        waitFor(() -> ShadowDialog.getLatestDialog() != asked);

        String code = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_label)).getText().toString();
        // The code must be six capital letters or digits. The code itself is the failure message.
        assertTrue(code, code.matches("[A-Z0-9]{6}"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The same code must be on the clipboard.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void supportCodeFailureIsReportedAfterTheTabIsGone() throws InterruptedException {
        settings.binding.copyErrorButton.performClick();
        // The asking dialog is kept, so it can still be confirmed after the fragment is removed.
        Dialog asked = ShadowDialog.getLatestDialog();
        // Removing the tab first makes the failure arrive after the fragment is gone.
        controller.get().getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        // The RPC URL is set to port 1 on the loopback address, where the request is expected to
        // fail. The app is pointed at the server's base URL again.
        Config.baseJsonRpcUrl = "http://127.0.0.1:1/rpc/";
        TestServer.pointAppAt(server.baseUrl());

        asked.findViewById(R.id.ok_button).performClick();
        // The error is reported in a snackbar in the activity, not in the removed tab.
        waitFor(() -> controller.get().findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("An error occurred",
                ((TextView) controller.get().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // Calls TestServer.start() once more after the check, the same call each test's setup
        // makes.
        TestServer.start();
    }

    @Test
    public void settingsShowWithNoAppConfigYetAndHideLogin() {
        // The app config is cleared before the new fragment is created, so the fragment starts
        // with no config.
        controller.get().getPersistentData().setAppConfig(null);
        SettingsFragment shown = new SettingsFragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, shown).commitNow();

        assertEquals(View.GONE, shown.binding.loginButton.getVisibility());
    }
}
