/*
 * Sends failure signals to Sentry. A parsing failure is captured as an exception, the two purchase
 * failures share one ERROR-level event that carries the response code, and an invalid API token is
 * ignored.
 */
package se.synenia.media.reader.utils;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import unnamed.AnalyticsProvider;

public final class ReaderAnalyticsProvider implements AnalyticsProvider {
    @NotNull
    public static final ReaderAnalyticsProvider INSTANCE;


    private ReaderAnalyticsProvider() {
    }


    public void authenticationResponseParsingFailed(@NotNull Exception e) {
        Sentry.capture(e);
    }


    /**
     * Intentionally empty, so no event is recorded for an invalid token.
     */
    @Override
    public void apiTokenInvalid() {
    }


    @Override
    public void purchaseResourceIdNotValid(int responseCode) {
        sendPurchaseErrorAnalytics(responseCode);
    }


    @Override
    public void purchaseProductNotFound(int responseCode) {
        sendPurchaseErrorAnalytics(responseCode);
    }


    /**
     * The response code and a fixed function label go in as extras, so the two purchase failures
     * differ only by code.
     */
    private final void sendPurchaseErrorAnalytics(int responseCode) {
        EventBuilder errorBuilder = new EventBuilder().withMessage("Purchase error").withLevel(Event.Level.ERROR).withTimestamp(new Date())
        .withExtra("Purchase errorcode", responseCode).withExtra("Function", "handlePurchaseErrors");
        Sentry.capture(errorBuilder);
    }


    static {
        INSTANCE = new ReaderAnalyticsProvider();
    }


}
