/*
 * Starts the app's screens against the test server and hosts the settings screen, whose start
 * shows the consent intro once. The test then grants one feature through the dialog of the
 * settings row. ScreenTesting.close in tearDown ends what each test started.
 */
package se.synenia.media.reader.consentmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.synenia.domain.consentmanagement.Cmp.Feature;
import se.synenia.media.reader.screens.ScreenTesting;
import se.synenia.media.reader.screens.settings.SettingsFragment;

/** The consent platform that the server's app configuration names, from the app's first start. */
@RunWith(RobolectricTestRunner.class)
public class ConsentIntroTest {
    @After
    public void tearDown() {
        ScreenTesting.close();
    }

    @Test
    public void firstStartAsksForConsentOnceAndSettingsAskAgain() {
        ScreenTesting.startServer();
        SettingsFragment settings = ScreenTesting.host(new SettingsFragment());
        // By now the intro has been handled, and no analytics consent was given.
        assertFalse(ConsentManagementModuleHolder.shouldDisplayConsentIntroDialog());
        assertFalse(ConsentManagementModuleHolder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS));
        View row = settings.binding.cmpSettingsButton.getRoot();
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The label is checked before the click, so index 2 is known to be the firebase_analytics
        // row.
        assertEquals("firebase_analytics", shadowOf(dialog).getItems()[2].toString());
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work, so the saved choice reaches the holder before the checks.
        ScreenTesting.idle();

        // Only the ticked feature is granted; youtube stays without consent.
        assertTrue(ConsentManagementModuleHolder.hasConsentForFeature(Feature.FIREBASE_ANALYTICS));
        assertFalse(ConsentManagementModuleHolder.hasConsentForFeature(Feature.YOUTUBE));
        // The start asked once, though the app configuration came more than once.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }
}
