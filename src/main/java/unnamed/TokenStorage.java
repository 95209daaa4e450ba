/*
 * Adds to context token storage getters for three non-null tokens and their expiry date, plus
 * saving a context token and clearing cached token info.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider;

public interface TokenStorage extends ContextTokenStorageProvider {
   long getTokenExpirationDate();

   @NotNull
   String getPrenlyToken();

   @NotNull
   String getUserToken();

   @NotNull
   String getContextToken();

   void saveContextTokenInfo(@NotNull String token, long expirationDate);

   void clearCacheTokenInfo();
}
