package se.synenia.media.reader.utils.billing;

/**
 * Posted when the server has judged a purchase.
 */
public class PurchaseValidationEvent {
    public final boolean valid;

    public PurchaseValidationEvent(boolean valid) {
        this.valid = valid;
    }
}
