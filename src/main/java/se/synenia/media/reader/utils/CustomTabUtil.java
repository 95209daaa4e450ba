/*
 * Helpers for custom tabs: they pick a tab's icon drawable, build request headers from the user's
 * login state, and resolve a tab's localized name and URL. Name and URL resolution go through
 * CustomContentCollectionUtil, passing the tab's key together with its built-in default. Stored
 * content therefore overrides the default only when it is present.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.CustomTab;
import se.synenia.domain.model.User;
import se.synenia.media.reader.R;
import se.synenia.media.reader.usermanager.UserManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.JvmStatic;

public final class CustomTabUtil {

    @NotNull
    public static final CustomTabUtil INSTANCE = new CustomTabUtil();

    private CustomTabUtil() {
    }

    /**
     * From API 24 on, this takes the first entry of the configuration's locale list; older
     * versions only have the single legacy locale field.
     */
    private final Locale getLocale(final Context context) {
        final int sdkInt = Build.VERSION.SDK_INT;
        final Configuration configuration = context.getResources().getConfiguration();
        Locale locale;

        if (sdkInt >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
            Intrinsics.checkNotNullExpressionValue(locale, "{\n            context.re\u2026.locales.get(0)\n        }");
        } else {
            locale = configuration.locale;
            Intrinsics.checkNotNullExpressionValue(locale, "{\n            context.re\u2026guration.locale\n        }");
        }

        return locale;
    }

    @JvmStatic
    @NotNull
    public static final Drawable getTabIcon(@NotNull final Context context, @Nullable final String icon) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The link icon is the fallback for null and for any name not listed below, so "music"
        // gets ic_tab_link. Matching is case-sensitive, so "News" also falls back.
        int resId = R.drawable.ic_tab_link;

        if (icon != null) {
            switch (icon) {
                case "tools": resId = R.drawable.ic_tab_tools; break;
                case "news": resId = R.drawable.ic_tab_news; break;
                case "video": resId = R.drawable.ic_tab_video; break;
                case "cart": resId = R.drawable.ic_tab_cart; break;
                case "contact": resId = R.drawable.ic_tab_contact; break;
                case "web": resId = R.drawable.ic_tab_web; break;
                case "list": resId = R.drawable.ic_tab_list; break;
            }
        }

        final Drawable drawable = context.getResources().getDrawable(resId);
        Intrinsics.checkNotNullExpressionValue(drawable, "context.resources.getDrawable(resId)");
        return drawable;
    }

    /**
     * Adds only the headers named in the list. Unknown names are ignored, and the method
     * returns an empty map when none match.
     */
    @Nullable
    public final Map<String, String> createHeaders(@NotNull final UserManager userManager,
        @NotNull final List<String> headers) {
        Intrinsics.checkNotNullParameter(userManager, "userManager");
        Intrinsics.checkNotNullParameter(headers, "headers");

        final Map<String, String> map = new HashMap<>();

        if (headers.contains("X-Prenly-Client-Type")) {
            map.put("X-Prenly-Client-Type", "android");
        }

        // The user-id header is added only when the user is valid and has a non-empty account id;
        // otherwise it is left out rather than sent empty.
        if (headers.contains("X-Prenly-Logged-In-User-Id")) {
            final User user = userManager.getUser();
            if (user.isValid()) {
                final CharSequence accountId = user.getAccountId();
                Intrinsics.checkNotNullExpressionValue(accountId, "user.accountId");
                if (accountId.length() != 0) {
                    map.put("X-Prenly-Logged-In-User-Id", user.getAccountId());
                }
            }
        }

        if (headers.contains("X-Prenly-Is-Logged-In")) {
            // Unlike the user-id header, this one is always added when requested, as "1" for
            // logged in or "0" otherwise.
            map.put("X-Prenly-Is-Logged-In", userManager.isLoggedIn() ? "1" : "0");
        }

        return map;
    }

    @Nullable
    public final String getTabName(@NotNull final CustomTab tab, @NotNull final Locale locale) {
        Intrinsics.checkNotNullParameter(tab, "<this>");
        Intrinsics.checkNotNullParameter(locale, "locale");
        final CustomContentCollectionUtil instance = CustomContentCollectionUtil.INSTANCE;
        final String nameKey = tab.nameKey;
        final String defaultName = tab.defaultName;
        Intrinsics.checkNotNullExpressionValue(defaultName, "defaultName");
        // Falls back to the tab's default name when no stored content exists for nameKey or the
        // stored value is empty.
        return instance.getString(nameKey, defaultName, locale);
    }

    @NotNull
    public final URL getUrl(@NotNull final CustomTab tab, @NotNull final Context context) throws MalformedURLException {
        Intrinsics.checkNotNullParameter(tab, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        // new URL(tab.defaultUrl) is evaluated before the lookup, so a malformed default URL
        // throws MalformedURLException even when stored content would have supplied a valid URL.
        // The locale comes from the context through getLocale.
        return CustomContentCollectionUtil.INSTANCE.getUrl(tab.urlKey, new URL(tab.defaultUrl), this.getLocale(context));
    }

    @NotNull
    public final URL getUrl(@NotNull final CustomTab tab, @NotNull final Locale locale) throws MalformedURLException {
        Intrinsics.checkNotNullParameter(tab, "<this>");
        Intrinsics.checkNotNullParameter(locale, "locale");
        // Same resolution as the context overload, with the caller supplying the locale directly.
        return CustomContentCollectionUtil.INSTANCE.getUrl(tab.urlKey, new URL(tab.defaultUrl), locale);
    }
}
