package unnamed;

import org.jetbrains.annotations.NotNull;

/**
 * Where the content server is and who the app is, read at call time.
 */
public interface ApiConfigProvider {
   @NotNull
   String getAuthorizationToken();

   @NotNull
   String getBaseJsonRpcUrl();

   @NotNull
   String getBaseRestUrl();

   @NotNull
   String getClientId();

   @NotNull
   String getClientSecret();

   @NotNull
   String getDeviceUuidString();

   @NotNull
   String getVersionName();
}
