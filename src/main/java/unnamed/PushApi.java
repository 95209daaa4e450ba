package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Push service operations; every call returns a Task2 of String, and only the arguments marked
 * Nullable may be null.
 */
public interface PushApi {
   @NotNull
   Task2<String> addTags(@NotNull String name, @NotNull Collection<Integer> ids, boolean enabled);

   @NotNull
   Task2<String> getTags();

   @NotNull
   Task2<String> bindAlias(@NotNull String key, @NotNull String value);

   @NotNull
   Task2<String> setSwitch(int id, @NotNull String value, boolean enabled);

   @NotNull
   Task2<String> removeTags(@NotNull String name, @NotNull Collection<Integer> ids, boolean enabled);

   /**
    * Only extra may be null; target, items and message are required.
    */
   @NotNull
   Task2<String> sendMessage(@NotNull String target, @NotNull ArrayList<String> items, @NotNull String message, @Nullable String extra);

   /**
    * Each of id, name and value may be null independently.
    */
   @NotNull
   Task2<String> setUserInfo(@Nullable Integer id, @Nullable String name, @Nullable String value);

   @NotNull
   Task2<String> registerPush();

   @NotNull
   Task2<String> registerSilentPush(@NotNull List<Integer> ids);

   @NotNull
   Task2<String> requestCustomStrings();

   @NotNull
   Task2<String> requestSupportCode(@NotNull Map<String, ? extends Object> parameters);

   @NotNull
   Task2<String> shareArticle(@NotNull String articleId, int value);

   @NotNull
   Task2<String> shareSpread(int spreadIndex);

   @NotNull
   Task2<String> unregisterPush();

   @NotNull
   Task2<String> unregisterSilentPush();
}
