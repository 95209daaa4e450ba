/*
 * Turns the app's typed events into Firebase Analytics events. Each log method passes an event
 * name and a lambda that fills a ParametersBuilder to sendEvent. sendEvent first adds the global
 * fields from the optional provider, then runs the lambda, then logs the resulting bundle.
 * putIntParam adds numeric copies of uid strings under separate *_id keys. Until
 * setGlobalDataProvider is called, events carry only their own parameters.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.analytics.ktx.ParametersBuilder;
import com.google.firebase.ktx.Firebase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

/**
 * An event reporter for events which are reported via firebase
 */
public final class FirebaseReporter implements Reporter {

    /**
     * Obtained once in the constructor. setEnabled toggles collection on this one instance for
     * every event this reporter sends.
     */
    public final @NotNull FirebaseAnalytics analytics;
    /**
     * Stays null until setGlobalDataProvider is called. While it is null, sendEvent adds no
     * user_id, customer_number or current_time.
     */
    public @Nullable GlobalEventDataProvider globalDataProvider;

    public FirebaseReporter() {
        this.analytics = AnalyticsKt.getAnalytics(Firebase.INSTANCE);
    }

    @Override
    public void logExternalUrlClicked(@NotNull ExternalUrlOpenEvent externalUrlClicked) {
        // The optional fields are added only when non-null, so missing values leave the key absent
        // instead of sending an empty string.
        sendEvent("external_url_clicked", params -> {
            params.param("external_url", externalUrlClicked.getExternalUrl());
            String titleUid = externalUrlClicked.getTitleUid();
            if (titleUid != null) {
                params.param("title_uid", titleUid);
            }
            String titleSlug = externalUrlClicked.getTitleSlug();
            if (titleSlug != null) {
                params.param("title_slug", titleSlug);
            }
            String issueId = externalUrlClicked.getIssueId();
            if (issueId != null) {
                params.param("issue_id", issueId);
            }
            String issueSlug = externalUrlClicked.getIssueSlug();
            if (issueSlug != null) {
                params.param("issue_slug", issueSlug);
            }
            // The numeric title_id is attempted only when a uid exists. A uid of "42" adds
            // title_id=42 as an int, while "abc" is logged as an error and title_id is omitted.
            if (titleUid != null) {
                putIntParam(params, "title_id", titleUid);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void logInterstitialDisplayed(
            @NotNull InterstitialDisplayedEvent interstitialDisplayed) {
        // Both fields are passed unconditionally, unlike the null checks in the URL and article
        // events.
        sendEvent("interstitial_displayed", params -> {
            params.param("interstitial_id", interstitialDisplayed.getInterstitialId());
            params.param("interstitial_name", interstitialDisplayed.getInterstitialName());
            return Unit.INSTANCE;
        });
    }

    @Override
    public void logArticleOpen(@NotNull ArticleOpenEvent articleOpen) {
        // Only the name and external id are optional here. Both putIntParam calls at the end add
        // int copies of the article and publication uids next to their string forms.
        sendEvent("article_open", params -> {
            params.param("article_uid", articleOpen.getArticleUid());
            String articleName = articleOpen.getArticleName();
            if (articleName != null) {
                params.param("article_name", articleName);
            }
            params.param("article_slug", articleOpen.getArticleSlug());
            String articleExternalId = articleOpen.getArticleExternalId();
            if (articleExternalId != null) {
                params.param("article_external_id", articleExternalId);
            }
            params.param("publication_uid", articleOpen.getPublicationUid());
            params.param("publication_slug", articleOpen.getPublicationSlug());
            params.param("section_slug", articleOpen.getSectionSlug());
            params.param("title_uid", articleOpen.getTitleUid());
            params.param("title_slug", articleOpen.getTitleSlug());
            putIntParam(params, "article_id", articleOpen.getArticleUid());
            putIntParam(params, "publication_id", articleOpen.getPublicationUid());
            return Unit.INSTANCE;
        });
    }

    @Override
    public void logTitleOpen(@NotNull TitleOpenEvent titleOpen) {
        // The title, favorite add and favorite remove events share this same three-parameter shape
        // and differ only in the event name.
        sendEvent("title_open", params -> {
            params.param("title_uid", titleOpen.getTitleUid());
            params.param("title_slug", titleOpen.getTitleSlug());
            putIntParam(params, "title_id", titleOpen.getTitleUid());
            return Unit.INSTANCE;
        });
    }

    @Override
    public void logFavoriteTitleAdd(@NotNull FavoriteTitleEvent favoriteTitle) {
        sendEvent("favorite_title_add", params -> {
            params.param("title_uid", favoriteTitle.getTitleUid());
            params.param("title_slug", favoriteTitle.getTitleSlug());
            putIntParam(params, "title_id", favoriteTitle.getTitleUid());
            return Unit.INSTANCE;
        });
    }

    @Override
    public void logFavoriteTitleRemove(@NotNull FavoriteTitleEvent favoriteTitle) {
        sendEvent("favorite_title_remove", params -> {
            params.param("title_uid", favoriteTitle.getTitleUid());
            params.param("title_slug", favoriteTitle.getTitleSlug());
            putIntParam(params, "title_id", favoriteTitle.getTitleUid());
            return Unit.INSTANCE;
        });
    }

    @Override
    public void setGlobalDataProvider(@NotNull GlobalEventDataProvider dataProvider) {
        this.globalDataProvider = dataProvider;
    }

    @Override
    public void setEnabled(boolean enabled, @NotNull ReporterType type) {
        // The type argument is ignored, so any call switches collection for this reporter as a
        // whole.
        analytics.setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public @NotNull ReporterType getReporterType() {
        return ReporterType.FIREBASE;
    }

    @Override
    public void logTitlesOverviewOpen() {
        // The initializer adds nothing, so this event holds only the global fields, if a provider
        // is set.
        sendEvent("titles_overview_open", params -> Unit.INSTANCE);
    }

    @Override
    public void logReplicaPageOpen(@NotNull ReplicaPageOpenEvent replicaPageOpen) {
        sendEvent("replica_page_open", params -> {
            params.param("title_uid", replicaPageOpen.getTitleUid());
            params.param("title_slug", replicaPageOpen.getTitleSlug());
            params.param("publication_uid", replicaPageOpen.getPublicationUid());
            params.param("publication_slug", replicaPageOpen.getPublicationSlug());
            // The page number is sent as a string via String.valueOf, not as an int param.
            params.param("page_number", String.valueOf(replicaPageOpen.getPageNumber()));
            params.param("part_slug", replicaPageOpen.getPartSlug());
            params.param("publication_date", replicaPageOpen.getPublicationDate());
            putIntParam(params, "title_id", replicaPageOpen.getTitleUid());
            putIntParam(params, "publication_id", replicaPageOpen.getPublicationUid());
            return Unit.INSTANCE;
        });
    }

    /**
     * Report a firebase event
     * @param eventName The name of the event
     * @param eventInitializer An initializer invoked with the params of the event
     */
    public void sendEvent(String eventName, Function1<? super ParametersBuilder, Unit> eventInitializer) {
        Timber.d("Sending event: " + eventName + " via firebase reporter ");
        // Each event gets a fresh builder, so no parameters leak from one event into the next.
        ParametersBuilder params = new ParametersBuilder();
        if (globalDataProvider != null) {
            Map<String, String> globalEventData = globalDataProvider.getGlobalEventData();
            if (globalEventData != null) {
                // containsKey guards only a missing key. A key that is present but mapped to null
                // makes checkNotNull throw, and the event is not sent.
                if (globalEventData.containsKey("user_id")) {
                    String userId = globalEventData.get("user_id");
                    Intrinsics.checkNotNull(userId);
                    params.param("user_id", userId);
                }
                if (globalEventData.containsKey("customer_number")) {
                    String customerNumber = globalEventData.get("customer_number");
                    Intrinsics.checkNotNull(customerNumber);
                    params.param("customer_number", customerNumber);
                }

                // current_time is added only when the provider returns a non-null map. The two
                // patterns give different offset formats, for example "+02:00" with XXX on API 24
                // and up versus "+0200" with Z on older versions.
                SimpleDateFormat format;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);
                } else {
                    format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
                }

                // The format has no time zone set, so the timestamp uses the device's default
                // zone.
                String current_time = format.format(new Date());
                Intrinsics.checkNotNullExpressionValue(current_time, "format.format(Date())");
                params.param("current_time", current_time);
            }
        }
        // The event's own initializer runs after the global fields, so an event parameter with the
        // same key overwrites the global value in the bundle. The lambda's return value is
        // ignored.
        eventInitializer.invoke(params);
        Bundle bundle = params.getBundle();
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Put an int param to the event, instead of a String
     */
    public void putIntParam(ParametersBuilder params, String param, String value) {
        try {
            // parseInt rejects non-numeric text, null and values outside the int range, such as
            // "3000000000". The catch turns any of these into a log line, and the event is still
            // sent without this key.
            int parsed = Integer.parseInt(value);
            // The int is written straight into the builder's bundle, because param stores values
            // as strings.
            params.getBundle().putInt(param, parsed);
        } catch (Exception exception) {
            Timber.e(exception, "Failed to cast param with value: [" + value + "] to Int, for key: [" + param + "]");
        }
    }
}
