/*
 * Opens a title 1 replica issue from the start page and pages across the boundary into the issue's
 * second part until an InterstitialAdDialog appears. It then checks the analytics event reported
 * for the ad, that tapping the ad's image opens its link and closes the dialog, and that crossing
 * the same boundary again shows no new dialog. Analytics events are collected in a blocking queue
 * through an AppMeasurementSdk listener, since they can arrive on other threads. tearDown takes
 * the start activity through pause, stop and destroy.
 */
package se.synenia.media.reader.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.screens.ScreenTesting;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;

/** A replica issue of a title with interstitial ads, opened from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {
    private ActivityController<StartPageActivity> start;

    @After
    public void tearDown() {
        if (start != null) start.pause().stop().destroy();
    }

    @Test
    public void whereTheSecondPartBeginsAnAdShowsIsReportedAndOpensItsLink() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted at install on a device; Firebase re-checks them after a second.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Moving the clock two seconds ahead lets that re-check happen with the permissions
        // already granted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        BlockingQueue<String> reported = new LinkedBlockingQueue<>();
        // Only interstitial_displayed events are kept, and only their interstitial_id parameter is
        // queued.
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener((origin, name, params, timestamp) -> {
            if (name.equals("interstitial_displayed")) reported.add(params.getString("interstitial_id"));
        });
        ScreenTesting.startServer();
        start = Robolectric.buildActivity(StartPageActivity.class).setup();
        ScreenTesting.answerConsentIntro(2); // firebase_analytics
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        // The date is today minus its epoch day modulo 4; for example, epoch day 20002 gives
        // 20000, two days back. The issue id is "1" followed by that date as yyyyMMdd.
        IssueDownloadService.forIssue(new IssueIdentifier(1, "1" + date.minusDays(date.toEpochDay() % 4)
                .format(DateTimeFormatter.BASIC_ISO_DATE))).open();
        Intent[] reader = new Intent[1];
        // The lambda stores the started intent in the array so that it can be used after the wait.
        ScreenTesting.await(() -> (reader[0] = shadowOf(start.get()).getNextStartedActivity()) != null);
        // Robolectric does not start the activity by itself, so ReplicaActivity is built from the
        // intent the start page sent.
        ReplicaActivity replica = Robolectric.buildActivity(ReplicaActivity.class, reader[0]).setup().get();

        // The first part (News) has five spreads; the ads come while the reader pages.
        ViewPager pager = replica.findViewById(R.id.replica_pager);
        ScreenTesting.await(() -> {
            // Index 4 is the fifth and last spread of the first part and index 5 starts the second
            // part. The move is repeated on each poll until the dialog shows.
            pager.setCurrentItem(4, false);
            pager.setCurrentItem(5, false);
            return ShadowDialog.getLatestDialog() instanceof InterstitialAdDialog;
        });
        Dialog ad = ShadowDialog.getLatestDialog();
        ScreenTesting.idle();
        // Waits up to 20 seconds for the report; poll returns null on timeout, which fails the
        // assertion.
        assertEquals("ad-1-1", reported.poll(20, TimeUnit.SECONDS));
        ImageView image = ad.findViewById(R.id.interstitial_ad_image);
        // The ad's image loads asynchronously, so the test waits for a drawable before clicking.
        ScreenTesting.await(() -> image.getDrawable() != null);

        image.performClick();
        Intent link = shadowOf(replica).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/morning-post/offer-1", link.getDataString());
        assertFalse(ad.isShowing());
        // Once for each part.
        pager.setCurrentItem(4, false);
        pager.setCurrentItem(5, false);
        ScreenTesting.idle();
        // The latest dialog is still the first ad, so crossing the boundary again did not show a
        // new one.
        assertSame(ad, ShadowDialog.getLatestDialog());
    }
}
