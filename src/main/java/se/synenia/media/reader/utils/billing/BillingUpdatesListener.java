package se.synenia.media.reader.utils.billing;

import com.android.billingclient.api.Purchase;

/**
 * What BillingManager tells its activity.
 */
public interface BillingUpdatesListener {
    void onBillingClientSetupFinished();

    void onConsumeFinished(String token, int responseCode);

    /**
     * A purchase that the server validated.
     */
    void onPurchasesUpdated(Purchase purchase);

    /**
     * The validated purchase is of a subscription product of the app configuration.
     */
    void onSubscriptionPurchased();
}
