/*
 * Creates a BillingManager on a Robolectric activity with a listener that adds each updated
 * purchase to heard. The test also registers itself on EventBus, so each PurchaseValidationEvent
 * adds its valid flag to heard. Results come back through the main looper, so the tests idle it.
 * The tests check that a purchase the server does not know is refused, and that product and
 * subscription purchases are reported together in one report.
 */
package se.synenia.media.reader.utils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.thread.EventBus;

/** Purchases through BillingManager and the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Copy-on-write, because the listener and the bus may add from other threads.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private BillingManager manager;

    @Before
    public void setUp() {
        // Starts the server first, so purchase validation goes to ContentServer.
        TestServer.start();
        manager = new BillingManager(Robolectric.buildActivity(Activity.class).setup().get(), new BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
            }

            @Override
            public void onConsumeFinished(String token, int responseCode) {
            }

            @Override
            public void onPurchasesUpdated(Purchase purchase) {
                heard.add(purchase);
            }

            @Override
            public void onSubscriptionPurchased() {
            }
        });
        // The bus finds the public onEvent below on this test instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The default bus is shared, so unregistering keeps later tests from calling this
        // instance.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Records only the validity flag, so heard can be compared with a list of booleans.
     */
    public void onEvent(PurchaseValidationEvent event) {
        heard.add(event.valid);
    }

    @Test
    public void aPurchaseTheServerDoesNotKnowIsRefused() throws Exception {
        manager.initiatePurchaseFlow("weekendmagazine.issue", "inapp");
        idle();
        assertTrue(manager.isPurchaseInProgress());

        // ContentServerTest shows that validation fails for a token until registerPurchase is
        // called for it.
        Purchase purchase = PlayBillingStandIn.purchase("inapp", "unknown-token", "weekendmagazine.issue");

        waitFor(() -> !heard.isEmpty());
        // heard holds only the false flag, so the refused purchase never reached
        // onPurchasesUpdated and the flow is no longer in progress.
        assertEquals(List.of(false), heard);
        assertFalse(manager.isPurchaseInProgress());
        manager.consumeAsync(purchase.getPurchaseToken());
        idle();
    }

    @Test
    public void productsAndSubscriptionsAreReportedTogetherOnce() throws Exception {
        PlayBillingStandIn.purchase("inapp", "product-token", "weekendmagazine.issue");
        PlayBillingStandIn.purchase("subs", "subscription-token", "morningpost.month");
        List<List<String>> reports = new ArrayList<>();

        manager.queryPurchases(purchases -> reports.add(
                purchases.stream().map(Purchase::getPurchaseToken).collect(Collectors.toList())));
        idle();

        // A single report that lists the product token before the subscription token: both
        // purchase types arrive in one callback, not one per type.
        assertEquals(List.of(List.of("product-token", "subscription-token")), reports);
        manager.consumeAsync("product-token");
        manager.consumeAsync("subscription-token");
        idle();
    }

    private static void idle() {
        // Five rounds, so results posted during one round run in a later round.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30 s wall-clock limit; fail throws and ends the loop.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
