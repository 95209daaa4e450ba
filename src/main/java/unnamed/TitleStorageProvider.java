package unnamed;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the titles list that the server sends, so it is there offline.
 */
public interface TitleStorageProvider {
   void saveTitlesList(@NotNull String titlesJson);
}
