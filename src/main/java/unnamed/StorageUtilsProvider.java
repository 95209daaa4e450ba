/*
 * Declares the device-storage calls the repository makes. It saves and reads the app config, saves
 * an issue's raw response with its info and loads it back by identifier, and saves the title group
 * list. It sets the user, token, event data and flags, and stamps the cache date, the user check
 * date and the cached version codes.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.User;

/**
 * What the repository keeps on the device: issues, app config, title groups, the user and tokens.
 */
public interface StorageUtilsProvider {
   void clearDownloadOfflineTitles();

   /**
    * Callers must handle both a null result and FileNotFoundException, as the signature allows
    * each.
    */
   @Nullable
   Issue loadIssueFromDisk(@NotNull IssueIdentifier issueIdentifier) throws FileNotFoundException;

   @Nullable
   AppConfig readStoredAppConfig();

   @Nullable
   String resourceIdForPurchaseValidation();

   void saveAppConfig(@NotNull AppConfig appConfig);

   void saveIssueToDisk(@NotNull IssueIdentifier identifier, @NotNull String responseString, @NotNull IssueInfo finalInfo);

   void saveTitleGroupList(@NotNull String responseString);

   void setGlobalEventData(@NotNull Map<String, String> globalEventData);

   void setNotificationsActivated(boolean status);

   void setPrenlyToken(@NotNull String token);

   void setSharingEnabled(boolean status);

   void setUser(@NotNull User user);

   void setUserCheckDate();

   void updateCacheDate();

   void updateCachedAppConfigVersionCode();

   void updateCachedUserInfoVersionCode();
}
