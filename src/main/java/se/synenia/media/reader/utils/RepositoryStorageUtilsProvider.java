/*
 * Implements repository persistence by delegating to several stores. Tokens, user data, flags and
 * Curity values go to Preferences; issues, the app config and title groups go to StorageUtils;
 * offline titles go to AutomaticDownloadStorage. Cache timestamps and version codes are written
 * directly to a "Cache" SharedPreferences file. Saving the app config also records whether it has
 * products, and issue writes are handed off through Dispatch instead of being run inline.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.User;
import se.synenia.media.reader.FlavorConfigHolder;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage;
import se.synenia.media.reader.thread.Dispatch;

import unnamed.StorageUtilsProvider;

public final class RepositoryStorageUtilsProvider implements StorageUtilsProvider {
    /**
     * Static initializers run in textual order, so INSTANCE exists before the preferences are
     * opened; the constructor touches neither field.
     */
    @NotNull
    public static final RepositoryStorageUtilsProvider INSTANCE = new RepositoryStorageUtilsProvider();
    /**
     * Opened eagerly during class initialization, which requires the application context.
     */
    @Nullable
    private static SharedPreferences preferences = SyneniaReaderApplication.getContext()
            .getSharedPreferences("Cache", Context.MODE_PRIVATE);
    /**
     * Created once at class load and read through a local copy before use.
     */
    @Nullable
    private static AutomaticDownloadStorage automaticDownloadStorage = new AutomaticDownloadPreferenceStorage();

    private RepositoryStorageUtilsProvider() {
    }

    @Override
    public void clearDownloadOfflineTitles() {
        AutomaticDownloadStorage storage = automaticDownloadStorage;
        if (storage != null) {
            // Replacing the list with an empty one clears every offline title selection.
            storage.setDownloadOfflineTitles(new ArrayList<>());
        }
    }

    /**
     * These Curity accessors pass straight through to Preferences.
     */
    public long getCurityExpireTimestampSec() {
        return Preferences.getCurityExpireTimestampSec();
    }

    @NotNull
    public String getCurityId() {
        return Preferences.getCurityId();
    }

    @NotNull
    public String getCurityRefreshToken() {
        return Preferences.getCurityRefreshToken();
    }

    @NotNull
    public String getCuritySecret() {
        return Preferences.getCuritySecret();
    }

    @Override
    @Nullable
    public Issue loadIssueFromDisk(@NotNull IssueIdentifier issueIdentifier) throws FileNotFoundException {
        return StorageUtils.loadIssueFromDisk(issueIdentifier);
    }

    @Override
    @Nullable
    public AppConfig readStoredAppConfig() {
        // The stored JSON is converted to a domain AppConfig; the result may be null, as the
        // annotation allows.
        String appConfigJson = StorageUtils.loadAppConfig();
        return AppConfigUtil.INSTANCE.domainAppConfigFromJson(appConfigJson);
    }

    @Override
    @Nullable
    public String resourceIdForPurchaseValidation() {
        // Only non-subscription purchases are validated against an issue resource id
        if (Preferences.getCurrentPurchase().getSkuType() != null
                && !"subs".equals(Preferences.getCurrentPurchase().getSkuType())) {
            // For example, a skuType of "inapp" returns the purchase's issue id, while "subs" or a
            // null skuType returns null.
            return Preferences.getCurrentPurchase().getIssueIdentifier().getIssueId();
        } else {
            return null;
        }
    }

    @Override
    public void saveAppConfig(@NotNull AppConfig appConfig) {
        // The config is saved first, then its hasProducts flag is copied into Preferences.
        StorageUtils.saveAppConfig(appConfig);
        Preferences.setHasProducts(appConfig.hasProducts());
    }

    @Override
    public void saveIssueToDisk(@NotNull IssueIdentifier identifier, @NotNull String responseString,
            @NotNull IssueInfo finalInfo) {
        // The file is keyed by finalInfo's identifier, and the write is queued through
        // Dispatch.async.main as a lambda.
        Dispatch.async.main(() -> StorageUtils.saveIssueToDisk(finalInfo.getIdentifier(), responseString));
    }

    @Override
    public void saveTitleGroupList(@NotNull String responseString) {
        StorageUtils.saveTitleGroupList(responseString);
    }

    public void setCurityExpireTimestampSec(long timestampSec) {
        Preferences.setCurityExpireTimestampSec(timestampSec);
    }

    public void setCurityRefreshToken(@NotNull String refreshToken) {
        Preferences.setCurityRefreshToken(refreshToken);
    }

    @Override
    public void setGlobalEventData(@NotNull Map<String, String> globalEventData) {
        Preferences.setGlobalEventData(globalEventData);
    }

    @Override
    public void setNotificationsActivated(boolean status) {
        Preferences.setNotificationsActivated(status);
    }

    @Override
    public void setPrenlyToken(@NotNull String token) {
        Preferences.setPrenlyToken(token);
    }

    @Override
    public void setSharingEnabled(boolean status) {
        Preferences.setSharingEnabled(status);
    }

    @Override
    public void setUser(@NotNull User user) {
        Preferences.setUser(user);
    }

    @Override
    public void setUserCheckDate() {
        // Joda's LocalDate.now() uses the default time zone to decide which day is recorded.
        Preferences.setUserCheckDate(LocalDate.now());
    }

    @Override
    public void updateCacheDate() {
        // Each step is null-checked, so a missing store or editor skips the write silently.
        SharedPreferences prefs = preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the current time in epoch milliseconds under "AppConfig_UpdatedAt",
                // written asynchronously by apply().
                SharedPreferences.Editor updatedEditor = editor.putLong("AppConfig_UpdatedAt", System.currentTimeMillis());
                if (updatedEditor != null) {
                    updatedEditor.apply();
                }
            }
        }
    }

    @Override
    public void updateCachedAppConfigVersionCode() {
        SharedPreferences prefs = preferences;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the version code from the flavor configuration, tying the cached config
                // to the build that wrote it.
                SharedPreferences.Editor updatedEditor = editor.putInt("AppConfig_UpdatedAtVersionCode",
                        FlavorConfigHolder.INSTANCE.getFlavorConfig().getVersionCode());
                if (updatedEditor != null) {
                    updatedEditor.apply();
                }
            }
        }
    }

    @Override
    public void updateCachedUserInfoVersionCode() {
        // Delegates to Preferences, which decides which version code to record for the cached user
        // info.
        Preferences.updatedCachedUserInfoVersionCode();
    }
}
