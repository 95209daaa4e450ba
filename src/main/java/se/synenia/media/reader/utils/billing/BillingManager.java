/*
 * Drives Google Play Billing purchases for one Activity: it connects the client, queries SKU
 * details and launches the purchase flow, queries owned in-app and subscription purchases, and
 * consumes or acknowledges tokens. The constructor starts the first connection, and a successful
 * setup notifies the BillingUpdatesListener. Purchase results pass through onPurchasesUpdated,
 * whether they come from the client's update callback or from a successful query with no caller
 * listener. Each purchase is then posted to ApiRequestHandler, validated by the repository,
 * announced on the EventBus and to the listener, and acknowledged when it matches a configured
 * subscription. The purchaseInProgress flag is raised by initiatePurchaseFlow and lowered on most
 * paths that finish, skip or reject a purchase.
 */
package se.synenia.media.reader.utils.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.InAppProducts;
import se.synenia.domain.model.net.ApiEmptyResponse;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;

import timber.log.Timber;

/**
 * Wraps a BillingClient built for one Activity. Every service request goes through
 * executeServiceRequest, so it runs only once the connection has reported OK.
 */
public class BillingManager {

    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    private BillingClient billingClient;

    /**
     * Set true by initiatePurchaseFlow. Cleared on each return path of processPurchase, by the
     * non-OK branches of onPurchasesUpdated, by an empty SKU details response and by a failed
     * validation.
     */
    private boolean purchaseInProgress = false;

    /**
     * Set true only by a setup callback with OK and set false on disconnect. executeServiceRequest
     * reads it to decide between running a request now and connecting first.
     */
    private boolean isServiceConnected = false;
    /**
     * Purchases already processed by this manager. processPurchase skips any equal purchase, and
     * onQueryPurchasesFinished clears the list before a successful query is replayed, so those
     * purchases are processed again.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    /**
     * Tokens passed to consumeAsync, created lazily on first use. Nothing removes entries, so a
     * repeated token is skipped for the life of this manager.
     */
    private Set<String> tokensToBeConsumed = null;

    /**
     * Holds -1 until the first setup callback, then the latest setup response code, whether OK or
     * not.
     */
    public int billingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Second stage of queryPurchases. It carries the in-app purchases from the first stage, with
     * null replaced by an empty list, and merges them with the subscription results.
     */
    public class SubscriptionResponseListener implements PurchasesResponseListener {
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
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
            Timber.i("Querying subscriptions result code: " + billingResult.getResponseCode()
                            + " res: " + purchaseList.size());

            // The merged list is a copy with the in-app purchases first. For example, two in-app
            // purchases and one subscription with OK give three; a subscription error gives just
            // the two, which are still delivered.
            List<Purchase> allPurchases = new ArrayList<>(this.inAppPurchases);

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                allPurchases.addAll(purchaseList);
            } else {
                Timber.e("Got an error response trying to query subscription purchases");
            }
            // With no caller listener, the merged list goes through onQueryPurchasesFinished,
            // which checks this subscription query's code rather than the in-app one.
            if (listener == null) {
                onQueryPurchasesFinished(billingResult.getResponseCode(), allPurchases);
            } else {
                listener.purchases(allPurchases);
            }
        }
    }

    /**
     * First stage of queryPurchases, which receives the in-app results.
     */
    public class PurchaseResponseListener implements PurchasesResponseListener {
        public final PurchaseQueryListener listener;

        public PurchaseResponseListener(PurchaseQueryListener listener) {
            this.listener = listener;
        }

        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            Timber.i("Querying purchases result code: " + billingResult.getResponseCode()
                            + " res: " + purchases.size());
            // The subscription query starts whatever the in-app result code was, and it delivers the
            // merged list.
            if (areSubscriptionsSupported()) {
                // Even when the in-app query failed, its list is handed on as the base of the
                // merge.
                billingClient.queryPurchasesAsync(
                        "subs",
                        new SubscriptionResponseListener(listener, purchases)
                );
                // Returns so that the caller is notified only once, from the subscription
                // callback.
                return;
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Timber.i("Skipped subscription purchases query since they are not supported");
            } else {
                Timber.w("queryPurchases() got an error response code: " + billingResult.getResponseCode());
            }

            // Reached only when subscriptions are unsupported. A null listener means the in-app
            // list is replayed through onPurchasesUpdated, but only if its code is OK.
            if (listener == null) {
                onQueryPurchasesFinished(billingResult.getResponseCode(), purchases);
            } else {
                listener.purchases(purchases);
            }
        }
    }

    /**
     * True only when the client supports subscriptions. Otherwise the error code is logged and
     * false is returned.
     */
    private boolean areSubscriptionsSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Timber.w("areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    private static void logAcknowledgeResult(BillingResult billingResult) {
        Timber.d("acknowledgePurchase: " + billingResult.getResponseCode()
                        + " " + billingResult.getDebugMessage());
    }

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = updatesListener;

        Timber.d("Creating Billing client.");
        // The check runs after the fields are set but before the client is built, so a null
        // activity never yields a usable manager.
        if (activity == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // Updates from the client are forwarded with only their response code.
        // Google Play can't be had here: its stand-in is the client.
        this.billingClient = new PlayBillingStandIn(activity,
                (billingResult, purchaseList) -> onPurchasesUpdated(billingResult.getResponseCode(), purchaseList));

        Timber.d("Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        start();
    }

    /**
     * Reports each consume outcome by token and response code. The token stays in
     * tokensToBeConsumed whatever the result.
     */
    private void onConsumeResult(BillingResult billingResult, String token) {
        billingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode());
    }

    /**
     * A purchase is forwarded only if it is new to purchases and the repository validates it. It
     * is then recorded. If its first SKU equals the productName of a configured product whose
     * purchaseType is "subscription", the listener hears onSubscriptionPurchased and an
     * unacknowledged purchase is acknowledged.
     */
    private void processPurchase(Purchase purchase) {
        if (purchase == null) {
            purchaseInProgress = false;
            return;
        } else if (purchases.contains(purchase)) {
            purchaseInProgress = false;
            return;
        } else if (!verifyValidSignature(purchase)) {
            Timber.i("Got a purchase: " + purchase + " but signature is bad. Skipping...");
            // Both rejection and success are posted on the EventBus, so subscribers hear about
            // every validated or rejected purchase.
            EventBus.getDefault().post(new PurchaseValidationEvent(false));
            purchaseInProgress = false;
            return;
        } else {
            EventBus.getDefault().post(new PurchaseValidationEvent(true));
        }

        Timber.d("Got a verified purchase: %s", purchase);

        billingUpdatesListener.onPurchasesUpdated(purchase);
        purchases.add(purchase);

        // Example: with a configured product of purchaseType "subscription" and productName
        // "premium", SKUs ["premium", "extra"] match but ["extra", "premium"] do not, since only
        // index 0 is compared. A null config skips the loop and only clears the flag.
        AppConfig config = AppConfigurationManager.getInstance().fetchOffline();
        if (config != null) {
            for (InAppProducts p : config.inAppProducts) {
                if (!"subscription".equals(p.purchaseType) || p.productName == null) {
                    continue;
                } else if (purchase.getSkus().isEmpty()) {
                    continue;
                } else if (!p.productName.equals(purchase.getSkus().get(0))) {
                    continue;
                }

                billingUpdatesListener.onSubscriptionPurchased();
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase.getPurchaseToken());
                }
                // Stops at the first matching product, so the listener call and the
                // acknowledgement happen once per purchase.
                break;
            }
        }

        purchaseInProgress = false;
    }

    /**
     * Uses only the first details entry, because initiatePurchaseFlow asks for a single SKU. When
     * a flow launches, the flag stays set until onPurchasesUpdated receives the outcome.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        SkuDetails skuDetails = null;
        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
            skuDetails = skuDetailsList.get(0);
        }

        if (skuDetails == null) {
            purchaseInProgress = false;
            Timber.e("No Sku details found");
            return;
        }

        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    /**
     * Ignores the result when the client was destroyed or the query failed, and leaves purchases
     * untouched.
     */
    private void onQueryPurchasesFinished(int resultCode, List<Purchase> result) {

        if (billingClient == null || resultCode != BillingClient.BillingResponseCode.OK) {
            Timber.w("Billing client was null or result code (" + resultCode
                            + ") was bad - quitting");
            return;
        }

        Timber.d("Query inventory was successful.");

        // Clearing first lets each queried purchase pass the duplicate check in processPurchase
        // again.
        purchases.clear();
        onPurchasesUpdated(BillingClient.BillingResponseCode.OK, result);
    }

    /**
     * The client reports the result through clientStateListener. executeOnSuccess runs only on OK.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        BillingClientStateListener clientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Timber.d("Setup finished. Response code: " + billingResult.getResponseCode());

                // A failed setup runs nothing and leaves isServiceConnected unchanged, so the
                // pending request is dropped and the next executeServiceRequest tries to connect
                // again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    executeOnSuccess.run();
                }
                billingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag. Reconnecting waits until the next request arrives.
                isServiceConnected = false;
            }

        };

        billingClient.startConnection(clientStateListener);
    }

    /**
     * The repository call returns its response directly, so validation happens inside the task
     * that processPurchase runs on ApiRequestHandler. The package name, purchase token and SKUs
     * are sent, and any thrown error counts as invalid.
     */
    private boolean verifyValidSignature(Purchase purchase) {
        try {
            ApiEmptyResponse validationRequest = RepositoryFactory.INSTANCE.obtainRepo()
                    .validatePurchase(new se.synenia.domain.model.Purchase(
                            purchase.getPackageName(),
                            purchase.getPurchaseToken(),
                            purchase.getSkus()
                    ));

            // A failure clears purchaseInProgress here, and processPurchase clears it again after
            // it gets false.
            if (!validationRequest.indicatesSuccess()) {
                purchaseInProgress = false;
                Timber.e(validationRequest.getError(), "Got an exception trying to validate a purchase");
            }

            return validationRequest.indicatesSuccess();
        } catch (Throwable t) {
            purchaseInProgress = false;
            Timber.e(t, "Got an exception trying to validate a purchase: %s", t.getMessage());
            return false;
        }
    }

    /**
     * A null token throws. The result is only logged, never returned.
     */
    public void acknowledgePurchase(String token) {
        Timber.d("acknowledgePurchase");

        if (null == token) {
            throw new IllegalArgumentException("Purchase token must be set");
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, BillingManager::logAcknowledgeResult);
    }

    /**
     * Skips tokens that were already scheduled. The consume itself waits on the connection like
     * the other requests, and its result reaches onConsumeResult.
     */
    public void consumeAsync(final String purchaseToken) {
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchaseToken)) {
            Timber.i("Token was already scheduled to be consumed - skipping...");
            return;
        }
        tokensToBeConsumed.add(purchaseToken);

        ConsumeResponseListener onConsumeListener = this::onConsumeResult;

        if (null == purchaseToken) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = () -> billingClient.consumeAsync(consumeParams, onConsumeListener);

        executeServiceRequest(consumeRequest);
    }

    /**
     * Handle a callback that a purchase was initiated with the specified result code
     *
     * @param resultCode an a result code as specified by Billing
     */
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        Timber.d("onPurchasesUpdated "
                        + "billingResultCode: " + BillingUtils.responseCodeToString(resultCode)
                        + " purchaseList: " + purchases
        );

        // USER_CANCELED shares the default branch: any code other than OK and ITEM_ALREADY_OWNED
        // stores an all-null BillingModel as the current purchase and ends the in-progress state.
        // ITEM_ALREADY_OWNED leaves the stored purchase as it was.
        switch (resultCode) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
            default:
                BillingModel billingModel = new BillingModel(null, null, null);
                Preferences.setCurrentPurchase(billingModel);
                purchaseInProgress = false;
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Timber.d("Item already owned");
                purchaseInProgress = false;
                break;
            case BillingClient.BillingResponseCode.OK:
                // A null list with OK does nothing and leaves purchaseInProgress as it was.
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
        // Each purchase becomes its own posted task, so its processing, including the repository
        // validation, does not run inside this callback.
        ApiRequestHandler.postRequest(() -> processPurchase(purchase));
    }

    /**
     * Ends the connection in any state, also while it is still connecting, and drops the client.
     */
    public void destroy() {
        Timber.d("Destroying the manager.");

        if (billingClient == null) {
            return;
        }

        // Once the field is null, onQueryPurchasesFinished ignores any query results that arrive
        // later.
        BillingClient billingClient = this.billingClient;

        billingClient.endConnection();

        this.billingClient = null;
    }

    public Context getContext() {
        return activity;
    }

    public void initiatePurchaseFlow(String skuId, String contentId) {
        initiatePurchaseFlow(skuId, null, contentId);
    }

    /**
     * Raises purchaseInProgress before the connection check, so isPurchaseInProgress reports true
     * while the SKU details query and the flow are pending. contentId is passed as the SKU type of
     * the details query.
     */
    public void initiatePurchaseFlow(String skuId, ArrayList<String> oldSkus, String contentId) {
        purchaseInProgress = true;
        executeServiceRequest(() -> {
            Timber.d("Launching in-app purchase flow. Replace old SKU? %s", (oldSkus != null));
            List<String> skuList = Collections.singletonList(skuId);
            ArrayList<String> skusList = new ArrayList<>(skuList);
            if (null == contentId) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(contentId).setSkusList(skusList).build();

            billingClient.querySkuDetailsAsync(params, this::onSkuDetailsResponse);
        });
    }

    public boolean isPurchaseInProgress() {
        return purchaseInProgress;
    }

    /**
     * Starts the two-stage query: in-app first, then subscriptions when supported. A null listener
     * sends the result into onPurchasesUpdated instead of returning it.
     */
    public void queryPurchases(final PurchaseQueryListener listener) {
        executeServiceRequest(() -> onQueryPurchasesSuccess(listener));
    }

    private void onQueryPurchasesSuccess(final PurchaseQueryListener listener) {
        billingClient.queryPurchasesAsync(
                "inapp",
                new PurchaseResponseListener(listener)
        );
    }

    /**
     * The caller's listener receives the client's response as it is, and this manager records none
     * of the details.
     */
    public void querySkuDetailsAsync(
            String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(() -> doQuerySkuDetails(skuList, itemType, listener));
    }

    private void doQuerySkuDetails(final List<String> skuList, String itemType, SkuDetailsResponseListener listener) {
        // A null itemType throws when the queued request runs, not when querySkuDetailsAsync is
        // called.
        ArrayList<String> skusList = new ArrayList<>(skuList);
        if (null == itemType) {
            throw new IllegalArgumentException("SKU type must be set");
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(itemType).setSkusList(skusList).build();

        billingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Only the first connection, made by start, notifies the listener. Later connections made by
     * executeServiceRequest run their own request instead.
     */
    private void onBillingSetupFinished() {
        billingUpdatesListener.onBillingClientSetupFinished();

        Timber.d("Setup successful. Querying inventory.");
    }

    /**
     * The connection state is read only at call time, so a request made while a connection attempt
     * is pending starts another attempt.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    private void start() {
        startServiceConnection(this::onBillingSetupFinished);
    }
}
