/*
 * Answers BillingClient calls from memory, with no store behind them. startConnection marks the
 * client ready, querySkuDetailsAsync makes up a detail for each SKU, and launchBillingFlow records
 * the client as the one whose flow is open. purchase() then fills the static owned map, which
 * queryPurchasesAsync reads by type and consumeAsync empties by token. That map and inFlow are
 * shared by all instances, so a purchase made while one client's flow is open shows in the queries
 * of every other client.
 */
package se.synenia.media.reader.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play's billing service (the Play Store can't be had here), as the BillingClient
 * of BillingManager. It answers unpaid: it knows every product asked for, at one price, and the user
 * owns none; a purchase flow stays open with nothing bought. Only {@link #purchase}, a test's own call,
 * makes it report a purchase, which is then owned until consumed. Answers come on the main thread.
 */
public final class PlayBillingStandIn extends BillingClient {
    /** Owned purchases and their type ("inapp"/"subs"), shared by all clients like a store account. */
    private static final Map<Purchase, String> owned = new ConcurrentHashMap<>();
    /** The client whose purchase flow is open. */
    private static PlayBillingStandIn inFlow;

    /**
     * Read only by purchase(), to put this client's package name into the purchase JSON.
     */
    private final Context context;
    /**
     * Gets the OK result and the new purchase when purchase() runs while this client's flow is
     * open.
     */
    private final PurchasesUpdatedListener listener;
    /**
     * Every listener call is posted through this handler, so replies come on the main thread after
     * the calling method has returned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by startConnection and cleared by endConnection; no other method checks it, so queries
     * are answered even before a connection.
     */
    private boolean ready;

    public PlayBillingStandIn(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The user pays: the purchase is owned and reported to the client whose purchase flow is open.
     */
    public static synchronized Purchase purchase(String type, String token, String... skus) throws JSONException {
        // Takes and clears the open flow while holding the class lock, so one flow reports at most
        // one purchase; a second call before a new launchBillingFlow still owns its purchase but
        // reports it to nobody.
        PlayBillingStandIn client = inFlow;
        inFlow = null;
        // The purchase is made from JSON with the token, the SKUs as productIds and acknowledged
        // false; with no open flow the package name is left empty.
        Purchase purchase = new Purchase(new JSONObject().put("packageName", client == null ? "" : client.context.getPackageName())
                .put("purchaseToken", token).put("productIds", new JSONArray(Arrays.asList(skus))).put("acknowledged", false).toString(), "");
        // Owned whether or not a client hears of it, so later queryPurchasesAsync calls of this
        // type list it until consumeAsync removes it by token.
        owned.put(purchase, type);
        if (client != null) {
            // Posted, not called, so the caller's thread returns before the listener runs on the
            // main thread.
            client.main.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase)));
        }
        return purchase;
    }

    /**
     * Each answer carries only a response code, and a new result is built for every call.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // Ready at once, so isReady is already true before the setup callback below runs.
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void endConnection() {
        // Only clears the flag; an open flow in inFlow and the owned purchases stay as they are.
        ready = false;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Subscriptions are the only feature answered OK; every other feature string gets
        // FEATURE_NOT_SUPPORTED.
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // Answers every SKU asked for without any catalogue: each gets the requested type, the
        // fixed price and a one-month period, so three SKUs give three details.
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("price", "€1.00").put("subscriptionPeriod", "P1M").toString()));
            }
        } catch (JSONException e) {
            // The override can't declare JSONException, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // The list is complete before it is posted, and the listener always gets OK.
        main.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (PlayBillingStandIn.class) {
            // Remembers only the latest client: a flow launched by another client replaces this
            // one. The activity and params are not read, and OK means only that the flow is open,
            // not that anything was bought.
            inFlow = this;
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        // Built now, not when the listener runs, from the shared map, so purchases from any client
        // count.
        List<Purchase> purchases = new ArrayList<>();
        owned.forEach((purchase, purchaseType) -> {
            // Only an exact type match is listed: "subs" lists the purchases that purchase() made
            // with "subs".
            if (purchaseType.equals(type)) {
                purchases.add(purchase);
            }
        });
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Removes every owned purchase with the token, whatever its client or type; an unknown
        // token, or one already consumed, gives ITEM_NOT_OWNED.
        boolean consumed = owned.keySet().removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        main.post(() -> listener.onConsumeResponse(
                result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Changes nothing: the owned purchase keeps acknowledged false, and the answer is OK
        // whatever the token.
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    // Not used by the app.

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // Throws at once, so the caller gets an exception and not a listener that is never called.
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity,
                                                                     AlternativeBillingOnlyInformationDialogListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener listener) {
        throw new UnsupportedOperationException();
    }
}
