/*
 * Bundles the three providers that RepositoryImpl reads once, when it is built. The server URLs
 * and client identity come from apiConfigProvider, and the context token storage is handed to both
 * its REST client and its JSON-RPC client.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider;

/**
 * What the repository needs to reach the content server.
 */
public final class ApiConfiguration {
   @NotNull
   public final ApiConfigProvider apiConfigProvider;
   @NotNull
   public final ContextTokenStorageProvider contextTokenStorage;
   @NotNull
   public final PackageInfoProvider packageInfoProvider;

   public ApiConfiguration(@NotNull ApiConfigProvider apiConfigProvider, @NotNull ContextTokenStorageProvider contextTokenStorage,
         @NotNull PackageInfoProvider packageInfoProvider) {
      this.apiConfigProvider = apiConfigProvider;
      this.contextTokenStorage = contextTokenStorage;
      this.packageInfoProvider = packageInfoProvider;
   }
}
