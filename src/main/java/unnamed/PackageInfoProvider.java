/*
 * Supplies the app version name that RepositoryImpl passes to its HTTP clients.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

public interface PackageInfoProvider {
   @NotNull
   String appVersionName();
}
