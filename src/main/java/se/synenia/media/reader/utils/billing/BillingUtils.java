/*
 * Turns a Play Billing response code into the name of its constant for logs, and into the bare
 * number when it knows no name.
 */
package se.synenia.media.reader.utils.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

public final class BillingUtils {
    /** Names of the Play Billing response codes -3 to 8. */
    private static final String[] NAMES = {"SERVICE_TIMEOUT", "FEATURE_NOT_SUPPORTED", "SERVICE_DISCONNECTED", "OK",
            "USER_CANCELED", "SERVICE_UNAVAILABLE", "BILLING_UNAVAILABLE", "ITEM_UNAVAILABLE", "DEVELOPER_ERROR", "ERROR",
            "ITEM_ALREADY_OWNED", "ITEM_NOT_OWNED"};

    private BillingUtils() {
    }

    public static String responseCodeToString(int code) {
        if (code == BillingResponseCode.NETWORK_ERROR) {
            return "NETWORK_ERROR";
        }
        // Shifts the code by 3 so that -3 reads index 0, e.g. 7 reads NAMES[10],
        // ITEM_ALREADY_OWNED; a code outside -3 to 8, such as 42, comes back as "42".
        return code >= -3 && code <= 8 ? NAMES[code + 3] : String.valueOf(code);
    }
}
