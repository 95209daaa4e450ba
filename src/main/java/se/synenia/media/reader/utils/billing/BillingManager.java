package se.synenia.media.reader.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.InAppProducts;
import se.synenia.domain.model.net.ApiEmptyResponse;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;

import unnamed.AcknowledgeParams;
import unnamed.AcknowledgeResultListener;
import unnamed.AcknowledgeTask;
import unnamed.AcknowledgeTimeoutTask;
import unnamed.BillingBroadcastManager;
import unnamed.BillingBroadcastReceiver;
import unnamed.BillingConnectionListener;
import unnamed.BillingHelper;
import unnamed.BillingResponse;
import unnamed.BillingResults;
import unnamed.BillingServiceConnection;
import unnamed.BuyIntentExtraParamsTask;
import unnamed.BuyIntentTask;
import unnamed.ConsumeListener;
import unnamed.ConsumeRequest;
import unnamed.ConsumeTask;
import unnamed.ConsumeTimeoutTask;
import unnamed.Logger;
import unnamed.PurchaseFlowParams;
import unnamed.PurchasesResponseCallback;
import unnamed.SkuDetailsListener;
import unnamed.SkuQueryParams;

/**
 * Wraps a BillingClientImpl built for one Activity. Every service request goes through
 * executeServiceRequest, so it runs only once the connection has reported OK.
 */
public class BillingManager {

    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    private BillingClient billingClient;

    /**
     * Set true only by initiatePurchaseFlow. It is cleared by every exit of processPurchase, by
     * non-OK results in onPurchasesUpdated, by missing SKU details and by failed validation.
     */
    private boolean purchaseInProgress = false;

    /**
     * Written only by the setup listener: true after an OK setup, false after a disconnect. It
     * decides whether a request runs directly or first triggers a reconnect.
     */
    private boolean isServiceConnected = false;
    /**
     * Purchases already processed. A purchase reported again is skipped, so the listener hears
     * about it only once until a successful query clears the list.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    /**
     * Created on the first consumeAsync call.
     */
    private Set<String> tokensToBeConsumed = null;

    /**
     * Stays -1 until the first setup callback, then holds the last setup response code, whether or
     * not it is OK.
     */
    public int billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Second query stage: merges the in-app purchases from the first stage with the subscription
     * results. A null in-app list is treated as empty.
     */
    public class SubscriptionResponseListener implements PurchasesResponseCallback {
        public final PurchaseQueryListener listener;
        public List<Purchase> inAppPurchases;

        public SubscriptionResponseListener(PurchaseQueryListener listener, List<Purchase> inAppPurchases) {
            if (inAppPurchases == null) {
                this.inAppPurchases = new ArrayList<>();
            } else {
                this.inAppPurchases = inAppPurchases;
            }
            this.listener = listener;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResponse billingResult, List<Purchase> purchaseList) {
            Logger.LOG.info("Querying subscriptions result code: " + billingResult.responseCode
                            + " res: " + purchaseList.size());

            // A copy, so adding subscription results leaves the in-app list passed in unchanged.
            List<Purchase> allPurchases = new ArrayList<>(this.inAppPurchases);

            // On a subscription error the in-app purchases are still delivered on their own.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                allPurchases.addAll(purchaseList);
            } else {
                Logger.LOG.error("Got an error response trying to query subscription purchases");
            }
            // With no listener the merged list is replayed through onQueryPurchasesFinished using
            // the subscription query's code. A subscription error code there discards the in-app
            // purchases too.
            if (listener == null) {
                onQueryPurchasesFinished(billingResult.responseCode, allPurchases);
            } else {
                listener.purchases(allPurchases);
            }
        }
    }

    public class PurchaseResponseListener implements PurchasesResponseCallback {
        public final PurchaseQueryListener listener;

        public PurchaseResponseListener(PurchaseQueryListener listener) {
            this.listener = listener;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResponse billingResult, List<Purchase> purchases) {
            Logger.LOG.info("Querying purchases result code: " + billingResult.responseCode
                            + " res: " + purchases.size());
            // The subscription query starts whatever the in-app result code was.
            if (areSubscriptionsSupported()) {
                billingClient.queryPurchasesAsync(
                        "subs",
                        new SubscriptionResponseListener(listener, purchases)
                );
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Logger.LOG.info("Skipped subscription purchases query since they are not supported");
            } else {
                Logger.LOG.warn("queryPurchases() got an error response code: " + billingResult.responseCode);
            }

            if (listener == null) {
                onQueryPurchasesFinished(billingResult.responseCode, purchases);
            } else {
                listener.purchases(purchases);
            }
        }
    }

    /**
     * True only when the client is ready and client.h is set. Otherwise the SERVICE_DISCONNECTED
     * or FEATURE_NOT_SUPPORTED code is logged and false is returned.
     */
    private boolean areSubscriptionsSupported() {
        BillingClientImpl billingClient = (BillingClientImpl) this.billingClient;
        BillingResponse billingResult;

        if (!billingClient.isReady()) {
            billingResult = BillingResults.SERVICE_DISCONNECTED;
        } else if (billingClient.h) {
            billingResult = BillingResults.OK;
        } else {
            billingResult = BillingResults.FEATURE_NOT_SUPPORTED;
        }

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Logger.LOG.warn("areSubscriptionsSupported() got an error response: " + billingResult.responseCode);
        }
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK;
    }

    private static void logAcknowledgeResult(BillingResponse billingResult) {
        Logger.LOG.debug("acknowledgePurchase: " + billingResult.responseCode
                        + " " + billingResult.debugMessage);
    }

    /**
     * The fields are assigned before the null check, and a null activity throws. Setup starts at
     * once, and onBillingSetupFinished runs only on an OK result.
     */
    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = updatesListener;

        Logger.LOG.debug("Creating Billing client.");
        if (activity == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // Updates from the client are forwarded with only their response code.
        this.billingClient = new BillingClientImpl(true, activity,
                (billingResult, purchaseList) -> onPurchasesUpdated(billingResult.responseCode, purchaseList));

        Logger.LOG.debug("Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        start();
    }

    private void onConsumeResult(BillingResponse billingResult, String token) {
        billingUpdatesListener.onConsumeFinished(token, billingResult.responseCode);
    }

    /**
     * If the client is not ready, the listener gets SERVICE_DISCONNECTED right away. Otherwise
     * ConsumeTask is scheduled with a 30000 ms (30 s) timeout, and both it and ConsumeTimeoutTask
     * receive the listener. On a non-null Future this method returns without calling the listener.
     * Only a null Future makes it report f() itself.
     */
    private void doConsume(ConsumeRequest consumeParams, ConsumeListener consumeListener) {
        BillingClientImpl billingClient = (BillingClientImpl) this.billingClient;

        BillingResponse billingResult;

        if (!billingClient.isReady()) {
            billingResult = BillingResults.SERVICE_DISCONNECTED;
        } else {
            Future successfulConsume = billingClient.g(
                    new ConsumeTask(billingClient, consumeParams, consumeListener),
                    30000L,
                    new ConsumeTimeoutTask(consumeListener, consumeParams, 0),
                    billingClient.d()
            );
            if (successfulConsume != null) {
                return;
            }

            billingResult = billingClient.f();
        }

        consumeListener.onConsumeResponse(billingResult, consumeParams.purchaseToken);
    }

    /**
     * Null and already recorded purchases are skipped. Next comes server validation, with its
     * outcome posted as a PurchaseValidationEvent. The listener is notified before the purchase is
     * recorded, and subscription matching runs last. purchaseInProgress is cleared on every exit.
     */
    private void processPurchase(Purchase purchase) {
        if (purchase == null) {
            purchaseInProgress = false;
            return;
        } else if (purchases.contains(purchase)) {
            purchaseInProgress = false;
            return;
        } else if (!verifyValidSignature(purchase)) {
            Logger.LOG.info("Got a purchase: " + purchase + " but signature is bad. Skipping...");
            EventBus.getDefault().post(new PurchaseValidationEvent(false));
            purchaseInProgress = false;
            return;
        } else {
            EventBus.getDefault().post(new PurchaseValidationEvent(true));
        }

        Logger.LOG.debug("Got a verified purchase: %s", purchase);

        billingUpdatesListener.onPurchasesUpdated(purchase);
        purchases.add(purchase);

        // Only the first product id of the purchase is compared, and an empty list never matches.
        // The break stops after the first matching subscription product, so at most one callback
        // and one acknowledgement are sent per purchase. With a null config neither happens.
        AppConfig config = AppConfigurationManager.getInstance().fetchOffline();
        if (config != null) {
            for (InAppProducts p : config.inAppProducts) {
                if (!"subscription".equals(p.purchaseType) || p.productName == null) {
                    continue;
                } else if (purchase.b().isEmpty()) {
                    continue;
                } else if (!p.productName.equals(purchase.b().get(0))) {
                    continue;
                }

                billingUpdatesListener.onSubscriptionPurchased();
                // A missing "acknowledged" field counts as true, so an acknowledgement is sent
                // only when the purchase JSON explicitly says false.
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    acknowledgePurchase(purchase.a());
                }
                break;
            }
        }

        purchaseInProgress = false;
    }

    /**
     * Only the first SkuDetails is launched. A null or empty list ends the purchase flow with
     * purchaseInProgress cleared.
     */
    private void onSkuDetailsResponse(BillingResponse billingResult, List<SkuDetails> skuDetailsList) {

        SkuDetails skuDetails = null;
        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
            skuDetails = skuDetailsList.get(0);
        }

        if (skuDetails == null) {
            purchaseInProgress = false;
            Logger.LOG.error("No Sku details found");
            return;
        }

        ArrayList<SkuDetails> skusToLaunch = new ArrayList<>();
        skusToLaunch.add(skuDetails);

        if (skusToLaunch.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        }
        for (int i = 0; i < skusToLaunch.size(); i++) {
            if (skusToLaunch.get(i) == null) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
        }
        // Rules for a multi-item launch: every SKU must share the first one's type and package
        // name, unless either SKU being compared is play_pass_subs.
        if (skusToLaunch.size() > 1) {
            SkuDetails firstSku = skusToLaunch.get(0);
            String firstType = firstSku.d();
            for (int i = 0; i < skusToLaunch.size(); i++) {
                SkuDetails sku = skusToLaunch.get(i);
                if (!firstType.equals("play_pass_subs") && !sku.d().equals("play_pass_subs")
                        && !firstType.equals(sku.d())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }
            String firstPackageName = firstSku.e();
            for (int i = 0; i < skusToLaunch.size(); i++) {
                SkuDetails sku = skusToLaunch.get(i);
                if (!firstType.equals("play_pass_subs") && !sku.d().equals("play_pass_subs")
                        && !firstPackageName.equals(sku.e())) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }

        PurchaseFlowParams paramsBuilder = new PurchaseFlowParams();
        // This is the only field that can make hasExtraParams true below, because the other fields
        // are fixed to null, 0 or false.
        paramsBuilder.hasSkuPackageName = !skusToLaunch.get(0).e().isEmpty();
        paramsBuilder.accountId = null;
        paramsBuilder.obfuscatedProfileId = null;
        paramsBuilder.oldSkuPurchaseToken = null;
        paramsBuilder.prorationMode = 0;
        paramsBuilder.skuDetailsList = skusToLaunch;
        paramsBuilder.vrPurchaseFlow = false;

        BillingClientImpl client = (BillingClientImpl) billingClient;
        BillingResponse launchResult;
        // Labelled block: every break sets launchResult and ends in the single
        // client.e(launchResult) call at the bottom. The success path and the non-zero response
        // path return before reaching it, so each launch reports at most once.
        launch:
        {
            if (!client.isReady()) {
                launchResult = BillingResults.SERVICE_DISCONNECTED;
                break launch;
            }
            ArrayList<SkuDetails> skuList = new ArrayList<>();
            skuList.addAll(paramsBuilder.skuDetailsList);
            SkuDetails firstSku = skuList.get(0);
            String skuType = firstSku.d();
            // Same client.h condition as areSubscriptionsSupported.
            if (skuType.equals("subs") && !client.h) {
                BillingHelper.logWarn("BillingClient", "Current client doesn't support subscriptions.");
                launchResult = BillingResults.SUBSCRIPTIONS_NOT_SUPPORTED;
                break launch;
            }
            boolean hasExtraParams = paramsBuilder.vrPurchaseFlow || paramsBuilder.accountId != null
                    || paramsBuilder.obfuscatedProfileId != null || paramsBuilder.prorationMode != 0
                    || paramsBuilder.hasSkuPackageName;
            if (hasExtraParams && !client.j) {
                BillingHelper.logWarn("BillingClient", "Current client doesn't support extra params for buy intent.");
                launchResult = BillingResults.EXTRA_PARAMS_NOT_SUPPORTED;
                break launch;
            }
            if (skuList.size() > 1 && !client.o) {
                BillingHelper.logWarn("BillingClient", "Current client doesn't support multi-item purchases.");
                launchResult = BillingResults.MULTI_ITEM_NOT_SUPPORTED;
                break launch;
            }
            // For example, two SKUs a and b give "a, b", built from each SkuDetails' string form.
            String skusString = "";
            for (int i = 0; i < skuList.size(); i++) {
                skusString = skusString + skuList.get(i);
                if (i < skuList.size() - 1) {
                    skusString = skusString + ", ";
                }
            }
            BillingHelper.logVerbose("BillingClient",
                    "Constructing buy intent for " + skusString + ", item type: " + skuType);

            Handler handler;
            Callable buyIntentTask;
            // The extras path runs only when client.j is set. Otherwise BuyIntentTask gets just
            // the first SKU.
            if (client.j) {
                Bundle extraParams = new Bundle();
                extraParams.putString("playBillingLibraryVersion", client.b);
                if (paramsBuilder.prorationMode != 0) {
                    extraParams.putInt("prorationMode", paramsBuilder.prorationMode);
                }
                if (!TextUtils.isEmpty(paramsBuilder.accountId)) {
                    extraParams.putString("accountId", paramsBuilder.accountId);
                }
                if (!TextUtils.isEmpty(paramsBuilder.obfuscatedProfileId)) {
                    extraParams.putString("obfuscatedProfileId", paramsBuilder.obfuscatedProfileId);
                }
                if (paramsBuilder.vrPurchaseFlow) {
                    extraParams.putBoolean("vr", true);
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putStringArrayList("skusToReplace",
                            new ArrayList<>(Arrays.asList(new String[]{null})));
                }
                if (!TextUtils.isEmpty(paramsBuilder.oldSkuPurchaseToken)) {
                    extraParams.putString("oldSkuPurchaseToken", paramsBuilder.oldSkuPurchaseToken);
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putString("oldSkuPurchaseId", null);
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putString("paymentsPurchaseParams", null);
                }
                if (client.k && client.p) {
                    extraParams.putBoolean("enablePendingPurchases", true);
                }

                ArrayList<String> skuDetailsTokens = new ArrayList<>();
                ArrayList<String> offerIdTokens = new ArrayList<>();
                ArrayList<String> offerIds = new ArrayList<>();
                ArrayList<Integer> offerTypes = new ArrayList<>();
                ArrayList<String> serializedDocIds = new ArrayList<>();
                boolean hasOfferIdToken = false;
                boolean hasOfferId = false;
                boolean hasOfferType = false;
                boolean hasSerializedDocId = false;
                // These lists run parallel to skuList, with one entry per SKU even when the value
                // is empty or zero, so index i always refers to SKU i. A list is attached only
                // when at least one entry is non-empty or non-zero. skuDetailsTokens instead skips
                // empty tokens, so its indices need not line up with skuList.
                for (int i = 0; i < skuList.size(); i++) {
                    SkuDetails sku = skuList.get(i);
                    if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                        skuDetailsTokens.add(sku.b.optString("skuDetailsToken"));
                    }
                    String offerIdToken = "";
                    // If sku.a cannot be parsed, the token stays empty and the launch continues.
                    try {
                        offerIdToken = new JSONObject(sku.a).optString("offer_id_token");
                    } catch (JSONException e) {
                        // An unparsable JSON leaves the offer id token empty
                    }
                    String offerId = sku.b.optString("offer_id");
                    int offerType = sku.b.optInt("offer_type");
                    String serializedDocId = sku.b.optString("serializedDocid");
                    offerIdTokens.add(offerIdToken);
                    hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                    offerIds.add(offerId);
                    hasOfferId |= !TextUtils.isEmpty(offerId);
                    offerTypes.add(Integer.valueOf(offerType));
                    hasOfferType |= offerType != 0;
                    hasSerializedDocId |= !TextUtils.isEmpty(serializedDocId);
                    serializedDocIds.add(serializedDocId);
                }
                if (!skuDetailsTokens.isEmpty()) {
                    extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                }
                // An offer id token without client.m fails the whole launch with
                // FEATURE_NOT_SUPPORTED. The token is not dropped.
                if (hasOfferIdToken) {
                    if (!client.m) {
                        launchResult = BillingResults.FEATURE_NOT_SUPPORTED;
                        break launch;
                    }
                    extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                }
                if (hasOfferId) {
                    extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                }
                if (hasOfferType) {
                    extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                }
                if (hasSerializedDocId) {
                    extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                }
                boolean hasSkuPackageName;
                if (!TextUtils.isEmpty(firstSku.e())) {
                    extraParams.putString("skuPackageName", firstSku.e());
                    hasSkuPackageName = true;
                } else {
                    hasSkuPackageName = false;
                }
                if (!TextUtils.isEmpty(null)) {
                    extraParams.putString("accountName", null);
                }
                // The first SKU is the main item and the rest go in the additional lists. For
                // example, three SKUs give two entries in each list.
                if (skuList.size() > 1) {
                    ArrayList<String> additionalSkus = new ArrayList<>(skuList.size() - 1);
                    ArrayList<String> additionalSkuTypes = new ArrayList<>(skuList.size() - 1);
                    for (int i = 1; i < skuList.size(); i++) {
                        additionalSkus.add(skuList.get(i).b());
                        additionalSkuTypes.add(skuList.get(i).d());
                    }
                    extraParams.putStringArrayList("additionalSkus", additionalSkus);
                    extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                }
                // The proxy package comes from the intent that started the activity. A failed
                // version lookup sends the text "package not found" and does not abort the launch.
                if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                    String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                    extraParams.putString("proxyPackage", proxyPackage);
                    try {
                        extraParams.putString("proxyPackageVersion",
                                client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        extraParams.putString("proxyPackageVersion", "package not found");
                    }
                }
                // The API version is 15 when client.n is set and a package name was sent, else 9
                // when client.k is set, else 7 for a VR flow and 6 otherwise. vrPurchaseFlow is
                // false here, so the last branch gives 6.
                int apiVersion;
                if (client.n && hasSkuPackageName) {
                    apiVersion = 15;
                } else if (client.k) {
                    apiVersion = 9;
                } else {
                    apiVersion = paramsBuilder.vrPurchaseFlow ? 7 : 6;
                }
                buyIntentTask = new BuyIntentExtraParamsTask(client, apiVersion, firstSku, skuType, paramsBuilder,
                        extraParams);
                handler = client.c;
            } else {
                buyIntentTask = new BuyIntentTask(client, firstSku, skuType);
                handler = client.c;
            }

            // The same 5000 ms limit applies to the scheduled task and to get(), and get() blocks
            // the calling thread for up to 5 s.
            Future buyIntentFuture = client.g(buyIntentTask, 5000L, null, handler);
            try {
                Bundle buyIntentBundle = (Bundle) buyIntentFuture.get(5000L, TimeUnit.MILLISECONDS);
                int responseCode = BillingHelper.getResponseCode(buyIntentBundle, "BillingClient");
                String debugMessage = BillingHelper.getDebugMessage(buyIntentBundle, "BillingClient");
                // A non-zero code is reported through client.e and returns here, skipping the
                // labelled block's own report.
                if (responseCode != 0) {
                    BillingHelper.logWarn("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                    BillingResponse errorResult = new BillingResponse();
                    errorResult.responseCode = responseCode;
                    errorResult.debugMessage = debugMessage;
                    client.e(errorResult);
                    return;
                }
                // The PendingIntent is started by ProxyBillingActivity, not by this activity.
                Intent intent = new Intent(activity, ProxyBillingActivity.class);
                intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                activity.startActivity(intent);
            } catch (TimeoutException | CancellationException e) {
                BillingHelper.logWarn("BillingClient", "Time out while launching billing flow: ; for sku: "
                        + skusString + "; try to reconnect");
                launchResult = BillingResults.SERVICE_TIMEOUT;
                break launch;
            } catch (Exception e) {
                BillingHelper.logWarn("BillingClient", "Exception while launching billing flow: ; for sku: "
                        + skusString + "; try to reconnect");
                launchResult = BillingResults.SERVICE_DISCONNECTED;
                break launch;
            }
            return;
        }
        client.e(launchResult);
    }

    /**
     * A non-OK code or a destroyed client drops the result and keeps the recorded purchases.
     * Otherwise purchases is cleared first, so the replay through onPurchasesUpdated processes
     * every returned purchase again instead of skipping ones already seen as duplicates.
     */
    private void onQueryPurchasesFinished(int resultCode, List<Purchase> result) {

        if (billingClient == null || resultCode != BillingClient.BillingResponseCode.OK) {
            Logger.LOG.warn("Billing client was null or result code (" + resultCode
                            + ") was bad - quitting");
            return;
        }

        Logger.LOG.debug("Query inventory was successful.");

        purchases.clear();
        onPurchasesUpdated(BillingClient.BillingResponseCode.OK, result);
    }

    /**
     * The result always goes through clientStateListener. It is called synchronously for the
     * ready, connecting, closed and unavailable cases, and by BillingServiceConnection after a
     * successful bind. executeOnSuccess runs only on OK, so an already ready client runs it
     * immediately.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        BillingConnectionListener clientStateListener = new BillingConnectionListener() {
            @Override
            public void onBillingSetupFinished(BillingResponse billingResult) {
                Logger.LOG.debug("Setup finished. Response code: " + billingResult.responseCode);

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    executeOnSuccess.run();
                }
                billingClientResponseCode = billingResult.responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }

        };

        BillingClient billingClient = this.billingClient;

        BillingClientImpl linker = (BillingClientImpl) billingClient;

        BillingResponse billingResult;

        if (linker.isReady()) {
            BillingHelper.logVerbose("BillingClient", "Service connection is valid. No need to re-initialize.");
            billingResult = BillingResults.OK;
        } else {
            // State 1 is set below before binding, and 3 is set by destroy(). Neither state starts
            // a new bind.
            if (linker.a == 1) {
                BillingHelper.logWarn("BillingClient", "Client is already in the process of connecting to billing service.");
                billingResult = BillingResults.CLIENT_CONNECTING;
            } else if (linker.a == 3) {
                BillingHelper.logWarn("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
                billingResult = BillingResults.SERVICE_DISCONNECTED;
            } else {
                // The state is set to 1 before binding, so an overlapping call takes the "already
                // connecting" branch above. It is reset to 0 when binding is not possible, which
                // lets a later call try again.
                linker.a = 1;
                BillingBroadcastManager utility = linker.d;

                BillingBroadcastReceiver utility2 = (BillingBroadcastReceiver) utility.receiver;
                Context context = (Context) utility.context;

                IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // The registered flag keeps a retry from registering the receiver a second time.
                if (!utility2.registered) {
                    context.registerReceiver((BillingBroadcastReceiver) utility2.manager.receiver, intentFilter);
                    utility2.registered = true;
                }

                BillingHelper.logVerbose("BillingClient", "Starting in-app billing setup.");
                linker.g = new BillingServiceConnection(linker, clientStateListener);

                String message = null;
                Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                billingServiceIntent.setPackage("com.android.vending");
                // The resolved service is accepted only from com.android.vending with a class
                // name, and binding uses an explicit component intent.
                List<ResolveInfo> intentServices = linker.e.getPackageManager().queryIntentServices(billingServiceIntent, 0);
                if (intentServices != null && !intentServices.isEmpty()) {
                    ServiceInfo serviceInfo = intentServices.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String className = serviceInfo.name;
                        if (!"com.android.vending".equals(packageName) || className == null) {
                            message = "The device doesn't have valid Play Store.";
                        } else {
                            ComponentName component = new ComponentName(packageName, className);
                            Intent explicitServiceIntent = new Intent(billingServiceIntent);
                            explicitServiceIntent.setComponent(component);
                            explicitServiceIntent.putExtra("playBillingLibraryVersion", linker.b);
                            // Flag 1 is Context.BIND_AUTO_CREATE. A successful bind returns
                            // without calling the listener, because the result arrives later
                            // through the connection.
                            if (linker.e.bindService(explicitServiceIntent, linker.g, 1)) {
                                BillingHelper.logVerbose("BillingClient", "Service was bonded successfully.");
                                return;
                            }
                            message = "Connection to Billing service is blocked.";
                        }
                        BillingHelper.logWarn("BillingClient", message);
                    }
                }
                // This is also reached without a warning when no service resolves or serviceInfo
                // is null.
                linker.a = 0;
                BillingHelper.logVerbose("BillingClient", "Billing service unavailable on device.");
                billingResult = BillingResults.BILLING_UNAVAILABLE;
            }
        }
        clientStateListener.onBillingSetupFinished(billingResult);
    }

    /**
     * Validation is a synchronous repository call. Any Throwable counts as invalid, and a failure
     * also clears purchaseInProgress.
     */
    private boolean verifyValidSignature(Purchase purchase) {
        try {
            ApiEmptyResponse validationRequest = RepositoryFactory.INSTANCE.obtainRepo()
                    .validatePurchase(new se.synenia.domain.model.Purchase(
                            purchase.c.optString("packageName"),
                            purchase.a(),
                            purchase.b()
                    ));

            if (!validationRequest.indicatesSuccess()) {
                purchaseInProgress = false;
                Logger.LOG.exception(validationRequest.getError(), "Got an exception trying to validate a purchase");
            }

            return validationRequest.indicatesSuccess();
        } catch (Throwable t) {
            purchaseInProgress = false;
            Logger.LOG.exception(t, "Got an exception trying to validate a purchase: %s", t.getMessage());
            return false;
        }
    }

    /**
     * A null token throws and an empty one logs INVALID_PURCHASE_TOKEN. The result is only logged,
     * never returned. The timeout is 30000 ms (30 s), and the shared
     * AcknowledgeResultListener.INSTANCE is used.
     */
    public void acknowledgePurchase(String token) {
        Logger.LOG.debug("acknowledgePurchase");

        if (null == token) {
            throw new IllegalArgumentException("Purchase token must be set");
        }

        AcknowledgeParams acknowledgePurchaseParams =
                new AcknowledgeParams();
        acknowledgePurchaseParams.purchaseToken = token;
        BillingClient billingClient = this.billingClient;
        AcknowledgeResultListener acknowledgePurchaseResponseListener = AcknowledgeResultListener.INSTANCE;
        BillingClientImpl linker = (BillingClientImpl) billingClient;
        BillingResponse billingResult;
        if (!linker.isReady()) {
            billingResult = BillingResults.SERVICE_DISCONNECTED;
        } else if (TextUtils.isEmpty(acknowledgePurchaseParams.purchaseToken)) {
            BillingHelper.logWarn("BillingClient", "Please provide a valid purchase token.");
            billingResult = BillingResults.INVALID_PURCHASE_TOKEN;
        } else if (!linker.k) {
            billingResult = BillingResults.ACKNOWLEDGE_NOT_SUPPORTED;
        } else {
            Future successfulConsume = linker.g(new AcknowledgeTask(linker, acknowledgePurchaseParams), 30000L,
                    new AcknowledgeTimeoutTask(acknowledgePurchaseResponseListener, 1), linker.d());
            if (successfulConsume != null) {
                return;
            }

            billingResult = linker.f();
        }

        logAcknowledgeResult(billingResult);
    }

    /**
     * A token is recorded before its request runs, and this class never removes entries. A token
     * passed here twice is therefore consumed at most once per manager.
     */
    public void consumeAsync(final String purchaseToken) {
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.LOG.info("Token was already scheduled to be consumed - skipping...");
            return;
        }
        tokensToBeConsumed.add(purchaseToken);

        ConsumeListener onConsumeListener = this::onConsumeResult;

        if (null == purchaseToken) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        ConsumeRequest consumeParams = new ConsumeRequest();
        consumeParams.purchaseToken = purchaseToken;

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = () -> doConsume(consumeParams, onConsumeListener);

        executeServiceRequest(consumeRequest);
    }

    /**
     * Handle a callback that a purchase was initiated with the specified result code
     *
     * @param resultCode an a result code as specified by Billing
     */
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        Logger.LOG.debug("onPurchasesUpdated "
                        + "billingResultCode: " + BillingUtils.responseCodeToString(resultCode)
                        + " purchaseList: " + purchases
        );

        // USER_CANCELED and every code not listed reset the stored current purchase to an empty
        // BillingModel. ITEM_ALREADY_OWNED keeps it. OK with a null list changes nothing, leaving
        // purchaseInProgress as it was.
        switch (resultCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
            default:
                BillingModel billingModel = new BillingModel(null, null, null);
                Preferences.setCurrentPurchase(billingModel);
                purchaseInProgress = false;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Logger.LOG.debug("Item already owned");
                purchaseInProgress = false;
                break;
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    break;
                }
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                break;
        }
    }

    private void handlePurchase(Purchase purchase) {
        // processPurchase is posted to ApiRequestHandler, so validation and the listener callbacks
        // run from there.
        ApiRequestHandler.postRequest(() -> processPurchase(purchase));
    }

    /**
     * Teardown runs only when the client is ready, otherwise the client reference is kept. The
     * finally block sets state 3 even if a step throws, so startServiceConnection will not bind
     * this client again.
     */
    public void destroy() {
        Logger.LOG.debug("Destroying the manager.");

        if (billingClient == null) {
            return;
        }

        BillingClient billingClient = this.billingClient;

        if (billingClient.isReady()) {
            BillingClientImpl linker = (BillingClientImpl) billingClient;
            try {
                linker.d.destroy();

                if (linker.g != null) {
                    BillingServiceConnection serviceConnection = linker.g;
                    // The connection's listener is cleared and the connection is marked
                    // disconnected under its lock.
                    synchronized (serviceConnection.lock) {
                        serviceConnection.listener = null;
                        serviceConnection.disconnected = true;
                    }
                }

                // Unbinding happens only when both g and f are set.
                if (linker.g != null && linker.f != null) {
                    BillingHelper.logVerbose("BillingClient", "Unbinding from service.");
                    linker.e.unbindService(linker.g);
                    linker.g = null;
                }
                linker.f = null;

                if (linker.q != null) {
                    linker.q.shutdownNow();
                    linker.q = null;
                }
            } catch (Exception e) {
                String valueOf = String.valueOf(e);
                BillingHelper.logWarn("BillingClient", new StringBuilder(valueOf.length() + 48).append("There was an exception while ending connection: ").append(valueOf).toString());
            } finally {
                linker.a = 3;
            }

            this.billingClient = null;
        }
    }

    public Context getContext() {
        return activity;
    }

    public void initiatePurchaseFlow(String skuId, String contentId) {
        initiatePurchaseFlow(skuId, null, contentId);
    }

    /**
     * oldSkus is only logged, and contentId is used as the SKU type. purchaseInProgress is set
     * before the connection check, so it stays true until a purchase callback or missing SKU
     * details clears it.
     */
    public void initiatePurchaseFlow(String skuId, ArrayList<String> oldSkus, String contentId) {
        purchaseInProgress = true;
        executeServiceRequest(() -> {
            Logger.LOG.debug("Launching in-app purchase flow. Replace old SKU? %s", (oldSkus != null));
            List<String> skuList = Collections.singletonList(skuId);
            ArrayList<String> skusList = new ArrayList<>(skuList);
            if (null == contentId) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            SkuQueryParams params = new SkuQueryParams();
            params.skuType = contentId;
            params.skuList = skusList;

            billingClient.querySkuDetailsAsync(params, this::onSkuDetailsResponse);
        });
    }

    public boolean isPurchaseInProgress() {
        return purchaseInProgress;
    }

    public void queryPurchases(final PurchaseQueryListener listener) {
        executeServiceRequest(() -> onQueryPurchasesSuccess(listener));
    }

    private void onQueryPurchasesSuccess(final PurchaseQueryListener listener) {
        billingClient.queryPurchasesAsync(
                "inapp",
                new PurchaseResponseListener(listener)
        );
    }

    public void querySkuDetailsAsync(
            String itemType, final List<String> skuList, final SkuDetailsListener listener) {
        executeServiceRequest(() -> doQuerySkuDetails(skuList, itemType, listener));
    }

    private void doQuerySkuDetails(final List<String> skuList, String itemType, SkuDetailsListener listener) {
        ArrayList<String> skusList = new ArrayList<>(skuList);
        if (null == itemType) {
            throw new IllegalArgumentException("SKU type must be set");
        }
        SkuQueryParams params = new SkuQueryParams();
        params.skuType = itemType;
        params.skuList = skusList;

        billingClient.querySkuDetailsAsync(params, listener);
    }

    private void onBillingSetupFinished() {
        billingUpdatesListener.onBillingClientSetupFinished();

        Logger.LOG.debug("Setup successful. Querying inventory.");
    }

    /**
     * When disconnected, the runnable runs only if the reconnect reports OK. On any other result
     * it is dropped, not queued.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * The listener passed here is notified only when setup returns OK.
     */
    private void start() {
        startServiceConnection(this::onBillingSetupFinished);
    }
}
