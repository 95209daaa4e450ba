/*
 * Drives the static ConsentManagementModuleHolder with configurations built from JSON. The tests
 * check which features are consented, when the intro dialog is due and which status it reports.
 * config changes only the CMP version_hash. consentInSettings opens the settings dialog on a new
 * activity, ticks one row, saves and idles the main looper so the change lands.
 */
package se.synenia.media.reader.consentmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.rxjava3.observers.TestObserver;
import se.synenia.domain.consentmanagement.Cmp.Feature;
import se.synenia.domain.model.AppConfigResult;
import se.synenia.media.reader.consentmanagement.ConsentManagementModule.CmpModuleStatus;
import se.synenia.media.reader.utils.AppConfigUtil;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagementModuleHolderTest {

    /** An app config whose CMP asks for YOUTUBE (functional) and VIMEO (marketing). */
    public static AppConfigResult config(String cmpVersion) {
        // Each purpose lists one feature: recurring_rating_request is necessary, youtube
        // functional, firebase_analytics analytical and vimeo marketing; the purpose and vendor id
        // maps are empty.
        String json = "{\"app_name\": \"News\", \"cmp\": {\"id\": \"didomi\", \"version_hash\": \"" + cmpVersion + "\","
                + " \"features_by_purpose\": {\"necessary\": [\"recurring_rating_request\"], \"functional\": [\"youtube\"],"
                + " \"analytical\": [\"firebase_analytics\"], \"marketing\": [\"vimeo\"]},"
                + " \"config\": {\"api_key\": \"key\", \"purpose_ids\": {}, \"vendor_ids_by_feature\": {}}}}";
        return new AppConfigResult.Success(AppConfigUtil.INSTANCE.domainAppConfigFromJson(json), true, false);
    }

    /** Ticks the n-th feature in the settings dialog and saves. */
    public static void consentInSettings(int n) {
        ConsentManagementModuleHolder.displayCmpSettingsDialog(Robolectric.buildActivity(Activity.class).setup().get());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem ticks row n of the multi-choice list; the first test shows that row 0 grants
        // YOUTUBE.
        shadowOf(dialog).clickOnItem(n);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void keepsTheUsersConsentsAndReportsTheChange() {
        ConsentManagementModuleHolder.updateCmpModule(config("v1"));
        // The observer subscribes after the first update, so it sees only later statuses; the last
        // one is checked.
        TestObserver<CmpModuleStatus> statuses = ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges().test();
        assertTrue(ConsentManagementModuleHolder.shouldDisplayConsentIntroDialog());
        // A feature under the necessary purpose counts as consented before the user answers.
        assertTrue(ConsentManagementModuleHolder.hasConsentForFeature(Feature.RECURRING_RATING_REQUEST));

        consentInSettings(0);
        assertEquals(CmpModuleStatus.CONSENTS_CHANGED, statuses.values().get(statuses.values().size() - 1));

        // Updating again with the same version keeps the saved consents and does not ask again; a
        // new version_hash such as v2 makes the intro due once more.
        ConsentManagementModuleHolder.updateCmpModule(config("v1"));
        assertTrue(ConsentManagementModuleHolder.hasConsentForFeature(Feature.YOUTUBE));
        assertFalse(ConsentManagementModuleHolder.hasConsentForFeature(Feature.VIMEO));
        assertFalse(ConsentManagementModuleHolder.shouldDisplayConsentIntroDialog());
        ConsentManagementModuleHolder.updateCmpModule(config("v2"));
        assertTrue(ConsentManagementModuleHolder.shouldDisplayConsentIntroDialog());
    }

    @Test
    public void withoutCmpNothingIsAskedAndEveryFeatureIsAllowed() {
        // The CMP is enabled first, so the config without a cmp key shows an update turning it
        // off; after that even VIMEO, a marketing feature, is allowed.
        ConsentManagementModuleHolder.updateCmpModule(config("v1"));
        ConsentManagementModuleHolder.updateCmpModule(new AppConfigResult.Success(
                AppConfigUtil.INSTANCE.domainAppConfigFromJson("{\"app_name\": \"News\"}"), true, false));
        assertFalse(ConsentManagementModuleHolder.isCmpEnabled());
        assertFalse(ConsentManagementModuleHolder.shouldDisplayConsentIntroDialog());
        assertTrue(ConsentManagementModuleHolder.hasConsentForFeature(Feature.VIMEO));
    }
}
