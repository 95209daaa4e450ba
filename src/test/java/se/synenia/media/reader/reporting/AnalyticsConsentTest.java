/*
 * Sends the same favourite-title event once before and once after analytics consent is given. It
 * listens for that event through the measurement SDK and queues the title uid of each one
 * delivered. Because the first event seen must carry the second title's id, the event sent without
 * consent must never reach Firebase.
 */
package se.synenia.media.reader.reporting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import se.synenia.domain.model.Title;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolderTest;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConsentTest {

    @Test
    public void eventsReachFirebaseOnlyWithAnalyticsConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted at install on a device; Firebase re-checks them after a second.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Moving the clock on two seconds puts it past Firebase's re-check before any event is
        // sent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // A blocking queue lets the final check wait up to 20 seconds for the listener to be
        // called.
        BlockingQueue<String> logged = new LinkedBlockingQueue<>();
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener((origin, name, params, timestamp) -> {
            if (name.equals("favorite_title_add")) logged.add(params.getString("title_uid"));
        });
        // The two titles have ids 1 and 2. The expected "2" is the id of the title sent after
        // consent.
        List<Title> titles = Title.readJsonList("[{\"id\": 1, \"name\": \"Daily\", \"slug\": \"daily\"},"
                + " {\"id\": 2, \"name\": \"Weekly\", \"slug\": \"weekly\"}]");
        // The consent module is configured before the first event, so that event is judged against
        // a module that has no consent yet.
        ConsentManagementModuleHolder.updateCmpModule(ConsentManagementModuleHolderTest.config("v1"));

        // Sent while no analytics consent is given.
        Analytics.sendFavoriteTitleAdd(app, titles.get(0));
        // Consent is given between the two sends. The argument 1 is passed as it stands.
        ConsentManagementModuleHolderTest.consentInSettings(1);
        Analytics.sendFavoriteTitleAdd(app, titles.get(1));

        // Firebase handles events in order, so one let through without consent would come first.
        assertEquals("2", logged.poll(20, TimeUnit.SECONDS));
    }
}
