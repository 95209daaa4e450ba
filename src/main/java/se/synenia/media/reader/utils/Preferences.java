/*
 * Wraps one private SharedPreferences file with typed getters and setters. init must run first,
 * since every access goes through the stored application context. Scalars use the file's typed
 * entries; the user and the current purchase are stored as JSON strings through DomainJson's
 * mapper, and global event data as a JSON object. Each of these falls back to an empty value when
 * absent or unreadable. Setters use apply(), so they return at once and the write reaches disk
 * later.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.synenia.domain.model.DomainJson;
import se.synenia.domain.model.User;
import se.synenia.media.reader.FlavorConfigHolder;
import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.billing.BillingModel;

import timber.log.Timber;

/**
 * The app's settings and small state, in the shared preferences "Preferences" of the application.
 */
public final class Preferences {
    /**
     * Stored by name() in setArchiveFilterSelected, so renaming a constant changes the string that
     * gets written.
     */
    public enum StatusFilter {
        ALL,
        DOWNLOADED
    }

    /**
     * These strings are the stored key names; changing one leaves whatever was saved under the old
     * name unread.
     */
    private static final String KEY_APP_STARTED_BEFORE = "app_started_before";
    private static final String KEY_ARCHIVE_FILTER_SELECTED = "archive_filter_selected";
    private static final String KEY_AUTO_DELETE_DAYS = "auto_delete_days";
    private static final String KEY_CURRENT_PURCHASE = "current_purchase";
    private static final String KEY_CURITY_EXPIRE_TIMESTAMP_SEC = "curity_expire_timestamp_sec";
    private static final String KEY_CURITY_ID = "curity_id";
    private static final String KEY_CURITY_REFRESH_TOKEN = "curity_refresh_token";
    private static final String KEY_CURITY_SECRET = "curity_secret";
    private static final String KEY_FIREBASE_INSTANCE_ID = "firebase_instance_id";
    private static final String KEY_GLOBAL_EVENT_DATA = "global_event_data";
    private static final String KEY_HAS_PRODUCTS = "has_products";
    private static final String KEY_NOTIFICATIONS_ACTIVATED = "notifications_activated";
    private static final String KEY_PRENLY_TOKEN = "prenly_token";
    private static final String KEY_PUSH_RECEIVED = "push_received";
    private static final String KEY_SHARING_ENABLED = "sharing_enabled";
    private static final String KEY_SHOW_TRANSFER_FAVORITES = "show_transfer_favorites";
    private static final String KEY_SILENT_PUSH_USE_MOBILE_DATA = "silent_push_use_mobile_data";
    private static final String KEY_SPEECH_RATE = "speech_rate";
    private static final String KEY_TOPBAR_COLOR = "topbar_color";
    private static final String KEY_USER = "user";
    private static final String KEY_USER_CHECK_DATE = "user_check_date";
    private static final String KEY_USER_INFO_VERSION_CODE = "user_info_version_code";

    /**
     * Null until init; every getter and setter reaches the preferences through it.
     */
    private static Context sContext;

    private Preferences() {
    }

    /**
     * Called by the application before the first use.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static SharedPreferences getPreferences() {
        // The platform caches the instance per name, so repeated calls share one object and its
        // in-memory values.
        return sContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit() {
        // Each setter opens its own editor and applies it, so two setters in a row are two
        // separate writes.
        return getPreferences().edit();
    }

    public static boolean hasAppStartedBefore() {
        return getPreferences().getBoolean(KEY_APP_STARTED_BEFORE, false);
    }

    public static void setAppStartedBefore() {
        // Only ever sets true; no method here resets it.
        edit().putBoolean(KEY_APP_STARTED_BEFORE, true).apply();
    }

    public static void setArchiveFilterSelected(StatusFilter filter) {
        edit().putString(KEY_ARCHIVE_FILTER_SELECTED, filter.name()).apply();
    }

    /**
     * @return the days after which downloaded issues are deleted, -1 when they are kept
     */
    public static int getAutoDeleteDays() {
        return getPreferences().getInt(KEY_AUTO_DELETE_DAYS, -1);
    }

    public static void setAutoDeleteDays(int days) {
        edit().putInt(KEY_AUTO_DELETE_DAYS, days).apply();
    }

    public static long getCurityExpireTimestampSec() {
        // 0 when never stored.
        return getPreferences().getLong(KEY_CURITY_EXPIRE_TIMESTAMP_SEC, 0);
    }

    public static void setCurityExpireTimestampSec(long timestampSec) {
        edit().putLong(KEY_CURITY_EXPIRE_TIMESTAMP_SEC, timestampSec).apply();
    }

    public static String getCurityId() {
        // Empty string when nothing is stored.
        return getPreferences().getString(KEY_CURITY_ID, "");
    }

    public static String getCurityRefreshToken() {
        return getPreferences().getString(KEY_CURITY_REFRESH_TOKEN, "");
    }

    public static void setCurityRefreshToken(String refreshToken) {
        edit().putString(KEY_CURITY_REFRESH_TOKEN, refreshToken).apply();
    }

    public static String getCuritySecret() {
        return getPreferences().getString(KEY_CURITY_SECRET, "");
    }

    public static String getFirebaseInstanceId() {
        return getPreferences().getString(KEY_FIREBASE_INSTANCE_ID, "");
    }

    public static void setFirebaseInstanceId(String instanceId) {
        edit().putString(KEY_FIREBASE_INSTANCE_ID, instanceId).apply();
    }

    /**
     * @return the data sent with every analytics event, empty when none is stored
     */
    public static Map<String, String> getGlobalEventData() {
        Map<String, String> data = new HashMap<>();
        try {
            // Falls back to "{}", so a fresh install parses to an empty map without error.
            JSONObject json = new JSONObject(getPreferences().getString(KEY_GLOBAL_EVENT_DATA, "{}"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns non-string values into their string form, e.g. a stored 3 comes
                // back as "3".
                data.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // Invalid stored JSON is logged and the map built so far is returned instead of
            // throwing.
            Timber.e(e, "Stored global event data is not valid");
        }
        return data;
    }

    public static void setGlobalEventData(Map<String, String> globalEventData) {
        // Replaces the whole stored map with one JSON object; getGlobalEventData reads it back.
        edit().putString(KEY_GLOBAL_EVENT_DATA, new JSONObject(globalEventData).toString()).apply();
    }

    public static boolean hasProducts() {
        return getPreferences().getBoolean(KEY_HAS_PRODUCTS, false);
    }

    /**
     * @param hasProducts whether the app config has an in-app product on sale
     */
    public static void setHasProducts(boolean hasProducts) {
        edit().putBoolean(KEY_HAS_PRODUCTS, hasProducts).apply();
    }

    public static boolean notificationsActivated() {
        return getPreferences().getBoolean(KEY_NOTIFICATIONS_ACTIVATED, false);
    }

    public static void setNotificationsActivated(boolean activated) {
        edit().putBoolean(KEY_NOTIFICATIONS_ACTIVATED, activated).apply();
    }

    /**
     * @return the user's token, "" when no user is logged in
     */
    public static String getPrenlyToken() {
        return getPreferences().getString(KEY_PRENLY_TOKEN, "");
    }

    public static void setPrenlyToken(String token) {
        edit().putString(KEY_PRENLY_TOKEN, token).apply();
    }

    /**
     * Keeps a description of the last silent push received.
     */
    public static void setPushReceived(String pushReceived) {
        edit().putString(KEY_PUSH_RECEIVED, pushReceived).apply();
    }

    public static void setSharingEnabled(boolean enabled) {
        edit().putBoolean(KEY_SHARING_ENABLED, enabled).apply();
    }

    public static void setShowTransferFavorites(boolean show) {
        edit().putBoolean(KEY_SHOW_TRANSFER_FAVORITES, show).apply();
    }

    /**
     * @return whether silent-push downloads may use mobile data, else they wait for an unmetered
     * network
     */
    public static boolean getSilentPushUseMobileData() {
        return getPreferences().getBoolean(KEY_SILENT_PUSH_USE_MOBILE_DATA, false);
    }

    /**
     * @return the position 0..100 of the reader's speech rate bar, 50 being normal speed
     */
    public static int getSpeechRate() {
        return getPreferences().getInt(KEY_SPEECH_RATE, 50);
    }

    public static void setSpeechRate(int rate) {
        edit().putInt(KEY_SPEECH_RATE, rate).apply();
    }

    /**
     * @return the colour of the screens' top bars, the theme's primary colour when none is stored
     */
    public static int getTopbarColor() {
        // The fallback is resolved from the resource on each read, until a colour is stored under
        // the key.
        return getPreferences().getInt(KEY_TOPBAR_COLOR, sContext.getColor(R.color.purple_500));
    }

    /**
     * @return the purchase under way, an empty one when there is none
     */
    public static BillingModel getCurrentPurchase() {
        // A fresh empty model is built on each call when nothing is stored or the JSON cannot be
        // read.
        return read(KEY_CURRENT_PURCHASE, BillingModel.class, new BillingModel(null, null, null));
    }

    public static void setCurrentPurchase(BillingModel purchase) {
        write(KEY_CURRENT_PURCHASE, purchase);
    }

    /**
     * @return the signed-in user as last stored, an empty user when none is
     */
    public static User getUser() {
        // A new empty User each time, so no caller can change a shared default.
        return read(KEY_USER, User.class, new User());
    }

    public static void setUser(User user) {
        write(KEY_USER, user);
    }

    private static <T> T read(String key, Class<T> type, T fallback) {
        // A null default tells a missing key apart from a stored value.
        String json = getPreferences().getString(key, null);
        try {
            // Parse failures from readValue arrive as IOException and are handled below.
            return json == null ? fallback : DomainJson.mapper.readValue(json, type);
        } catch (java.io.IOException e) {
            Timber.e(e);
            // A corrupt entry stays stored, so each read logs and returns the fallback until the
            // key is written again.
            return fallback;
        }
    }

    private static void write(String key, Object value) {
        try {
            // On a serialization failure nothing is written, so the previous stored value stays.
            edit().putString(key, DomainJson.mapper.writeValueAsString(value)).apply();
        } catch (java.io.IOException e) {
            Timber.e(e);
        }
    }

    public static void setUserCheckDate(LocalDate date) {
        // LocalDate.toString gives the ISO yyyy-MM-dd form.
        edit().putString(KEY_USER_CHECK_DATE, date.toString()).apply();
    }

    /**
     * Records the app version code that the cached user info was stored under.
     */
    public static void updatedCachedUserInfoVersionCode() {
        // Stores the running build's version code from the flavor config.
        edit().putInt(KEY_USER_INFO_VERSION_CODE, FlavorConfigHolder.INSTANCE.getFlavorConfig().getVersionCode()).apply();
    }
}
