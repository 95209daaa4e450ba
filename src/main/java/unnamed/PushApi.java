/*
 * Declares asynchronous push-service requests, grouped as registration for normal and silent push,
 * tag and alias management, user settings, messaging, sharing and data lookups. Callers get each
 * request's String reply through the returned Single.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Single;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Push service operations; every call returns a Single of String, and only the arguments marked
 * Nullable may be null.
 */
public interface PushApi {
   /**
    * Takes the same parameters as removeTags: a tag name, the integer ids it applies to, and a
    * flag.
    */
   @NotNull
   Single<String> addTags(@NotNull String name, @NotNull Collection<Integer> ids, boolean enabled);

   @NotNull
   Single<String> getTags();

   @NotNull
   Single<String> bindAlias(@NotNull String key, @NotNull String value);

   @NotNull
   Single<String> setSwitch(int id, @NotNull String value, boolean enabled);

   @NotNull
   Single<String> removeTags(@NotNull String name, @NotNull Collection<Integer> ids, boolean enabled);

   @NotNull
   Single<String> sendMessage(@NotNull String target, @NotNull ArrayList<String> items, @NotNull String message, @Nullable String extra);

   /**
    * Each of the three arguments may be null on its own, so callers can send only some of the user
    * fields.
    */
   @NotNull
   Single<String> setUserInfo(@Nullable Integer id, @Nullable String name, @Nullable String value);

   @NotNull
   Single<String> registerPush();

   /**
    * Registration takes a list of ids, but unregisterSilentPush takes no arguments.
    */
   @NotNull
   Single<String> registerSilentPush(@NotNull List<Integer> ids);

   @NotNull
   Single<String> requestCustomStrings();

   /**
    * The values in the parameter map may be of any type.
    */
   @NotNull
   Single<String> requestSupportCode(@NotNull Map<String, ? extends Object> parameters);

   @NotNull
   Single<String> shareArticle(@NotNull String issueId, int articleId);

   @NotNull
   Single<String> shareSpread(int spreadIndex);

   @NotNull
   Single<String> unregisterPush();

   @NotNull
   Single<String> unregisterSilentPush();
}
