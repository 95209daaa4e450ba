/*
 * Helpers for HTML text: they convert between HTML strings and Spanned across API levels, map
 * <mark> to <b>, and show HTML in a TextView or hide the view when there is nothing to show.
 * setHtmlAsTextOrGone builds on fromHtml for its parsing.
 */
package se.synenia.media.reader.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import androidx.core.text.HtmlCompat;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HtmlKt {
    @NotNull
    public static final Spanned fromHtml(@NotNull final String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        Spanned fromHtml;
        // API 24 and later use HtmlCompat in legacy mode; older versions only have the
        // one-argument Html.fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fromHtml = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
        } else {
            fromHtml = Html.fromHtml(text);
        }
        Intrinsics.checkNotNullExpressionValue(fromHtml, "fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)");
        return fromHtml;
    }

    @NotNull
    public static final String toHtml(@NotNull final Spanned spanned) {
        Intrinsics.checkNotNullParameter(spanned, "<this>");
        String html;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This flag keeps consecutive paragraph lines together, matching the one-argument
            // Html.toHtml output.
            html = HtmlCompat.toHtml(spanned, HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        } else {
            html = Html.toHtml(spanned);
        }
        Intrinsics.checkNotNullExpressionValue(html, "toHtml(this, HtmlCompat.\u2026AGRAPH_LINES_CONSECUTIVE)");
        return html;
    }

    @NotNull
    public static final String cleanHtml(@NotNull final String html) {
        Intrinsics.checkNotNullParameter(html, "<this>");
        // Replacement ignores case, so "<MARK>hit</Mark>" becomes "<b>hit</b>"; only the exact
        // bare tags are matched, so "<mark class=x>" is left as it is.
        return StringsKt.replace(StringsKt.replace(html, "<mark>", "<b>", true), "</mark>", "</b>", true);
    }

    public static final void setHtmlAsTextOrGone(@NotNull final TextView view, @Nullable final String s) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        if (s == null || StringsKt.isBlank(s)) {
            view.setVisibility(View.GONE);
        } else {
            final Spanned fromHtml = fromHtml(s);
            view.setText(fromHtml);
            // The raw-string check alone can pass markup that renders to nothing, such as "<br>",
            // so visibility is decided again from the parsed text.
            view.setVisibility(StringsKt.isBlank(fromHtml) ? View.GONE : View.VISIBLE);
        }
    }
}
