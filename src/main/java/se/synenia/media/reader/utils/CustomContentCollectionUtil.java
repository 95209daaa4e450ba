/*
 * Looks up localized custom strings and URLs by key, falling back from the most specific locale to
 * less specific ones. Each public lookup reloads the stored content through StorageUtils and
 * builds a CustomContentCollection from it. It then joins the locale's language, country and
 * variant with "-" to get a key into the collection's language map, and drops the last component
 * after each miss. The nullable lookups return null when nothing matches or loading fails. The
 * overloads that take a default return that default instead.
 */
package se.synenia.media.reader.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.CustomContent;
import se.synenia.domain.model.CustomContentCollection;

import kotlin.jvm.internal.Intrinsics;

public final class CustomContentCollectionUtil {

    /**
     * Shared instance; the class keeps no state, so each call works only from its arguments and
     * the stored content.
     */
    @NotNull
    public static final CustomContentCollectionUtil INSTANCE =
        new CustomContentCollectionUtil();

    private CustomContentCollectionUtil() {
    }

    /**
     * Returns null both when the collection has no entry for the joined locale string and when
     * that entry lacks the key.
     */
    private final CustomContent getContent(final CustomContentCollection customContentCollection,
        final String key, final List<String> languageCode) {
        final Map<String, CustomContent> customLanguageUnit = getLanguage(customContentCollection,
            languageCode);
        return customLanguageUnit == null ? null : customLanguageUnit.get(key);
    }

    private final CustomContent getContent(final CustomContentCollection customContentCollection,
        final String key, final Locale locale) {
        CustomContent content = null;
        final Stack<String> localeComponents = getLocaleComponents(locale);
        // Try the most specific locale first, then fall back to less specific ones.
        while (content == null && !localeComponents.isEmpty()) {
            content = getContent(customContentCollection, key, localeComponents);
            // Popping after each try drops the most specific component, so for language "sv",
            // country "SE", variant "X" the tries are "sv-SE-X", "sv-SE", then "sv". A locale with
            // no non-empty components skips the loop and yields null.
            localeComponents.pop();
        }
        return content;
    }

    private final String getJson() throws IOException {
        return StorageUtils.loadCustomContent();
    }

    private final Map<String, CustomContent> getLanguage(final CustomContentCollection
        customContentCollection, final List<String> languageCode) {
        // For example, components ["en", "US"] give "en-US", and a lone ["en"] gives "en".
        final String localeString = TextUtils.join("-", languageCode);
        return customContentCollection.getLanguageMap().get(localeString);
    }

    /**
     * Pushes only the non-empty parts, in the order language, country, variant, so the top of the
     * stack is the most specific part present. A locale with a variant but no country yields
     * ["no", "NY"], with the empty country skipped.
     */
    private final Stack<String> getLocaleComponents(@NotNull final Locale locale) {
        final Stack<String> localeComponents = new Stack<>();
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        final String variant = locale.getVariant();
        if (language != null && language.length() != 0) {
            localeComponents.push(language);
        }

        if (country != null && country.length() != 0) {
            localeComponents.push(country);
        }

        if (variant != null && variant.length() != 0) {
            localeComponents.push(variant);
        }

        return localeComponents;
    }

    @NotNull
    public final String getString(@NotNull final Context context,
        @Nullable final String key, final int defaultValue) {
        Intrinsics.checkNotNullParameter(context, "context");
        final Locale locale = context.getResources().getConfiguration().locale;
        // defaultValue is a string resource id, resolved through the context before the lookup
        // runs.
        final String defaultValueString =  context.getString(defaultValue);
        Intrinsics.checkNotNullExpressionValue(defaultValueString, "context.getString(defaultValue)");
        Intrinsics.checkNotNullExpressionValue(locale, "locale");
        return getString(key, defaultValueString, locale);
    }

    @NotNull
    public final String getString(@NotNull final Context context, @Nullable
        final String key, @NotNull final String defaultValue) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(defaultValue, "defaultValue");
        final Locale locale = context.getResources().getConfiguration().locale;
        Intrinsics.checkNotNullExpressionValue(locale, "locale");
        return getString(key, defaultValue, locale);
    }

    @NotNull
    public final String getString(@Nullable final String key, @NotNull final String defaultValue,
        @NotNull final Locale locale) {
        Intrinsics.checkNotNullParameter(defaultValue, "defaultValue");
        Intrinsics.checkNotNullParameter(locale, "locale");
        final String value = getString(key, locale);
        // An empty stored value counts as absent, so "" for a key still yields defaultValue.
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    @Nullable
    public final String getString(@Nullable final String key,
        @NotNull final Locale locale) {
        Intrinsics.checkNotNullParameter(locale, "locale");

        try {
            // The content is reloaded and rebuilt on every call; nothing is cached here.
            final CustomContentCollection customContentCollection =
                CustomContentCollection.getInstance(getJson());
            Intrinsics.checkNotNullExpressionValue(customContentCollection, "getInstance(getJson())");

            final CustomContent content = getContent(customContentCollection, key, locale);
            if (content != null) {
                return content.getValue();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @NotNull
    public final URL getUrl(@Nullable final String key, @NotNull final URL defaultValue,
        @NotNull final Locale locale) {
        Intrinsics.checkNotNullParameter(defaultValue, "defaultValue");
        Intrinsics.checkNotNullParameter(locale, "locale");
        final URL url = getUrl(key, locale);
        return url != null ? url : defaultValue;
    }

    @Nullable
    public final URL getUrl(@Nullable final String key, @NotNull final Locale locale) {
        Intrinsics.checkNotNullParameter(locale, "locale");
        try {
            final CustomContentCollection customContentCollection = CustomContentCollection.getInstance(getJson());
            Intrinsics.checkNotNullExpressionValue(customContentCollection, "getInstance(getJson())");

            final CustomContent content = getContent(customContentCollection, key, locale);
            // Content of any other type is ignored, even if its value would parse as a URL.
            if (content != null && content.getType() == CustomContent.StringType.URL) {
                return new URL(content.getValue());
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
