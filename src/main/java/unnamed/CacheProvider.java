package unnamed;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the custom strings (the custom content collection) that the server sends.
 */
public interface CacheProvider {
   @Nullable
   String getCustomStrings();

   void saveCustomContent(@Nullable String content);
}
