package se.synenia.media.reader.utils.billing;

import java.util.List;

import com.android.billingclient.api.Purchase;

/**
 * Receives the user's purchases, in-app products and subscriptions together.
 */
public interface PurchaseQueryListener {
    void purchases(List<Purchase> purchases);
}
