/*
 * Events the repository posts to the app, such as the new user after each user fetch, a sharing
 * URL after sharing an article, and the notification state after push registration changes.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

import se.synenia.domain.model.User;

/**
 * How the repository tells the app what happened.
 */
public interface EventBusProvider {
   void postUserInfoUpdated(@NotNull User user);

   void postUserTokenUpdatedEvent(@NotNull String token);

   void postSharingUrl(@NotNull String sharingLink);

   void postNoInternetConnection();

   void postNoInternetConnectionAutoDetermine();

   /**
    * RepositoryImpl passes false as the first argument.
    */
   void postNotificationStatusChanged(boolean isSharingEnabled, boolean isNotificationActivated);

   void postUnregisterSilentPushError();
}
