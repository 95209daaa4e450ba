/*
 * Shows a string in a RecyclerView row whose TextView is either collapsed, cut to a line limit
 * with an end ellipsis, or expanded with no limit. bind applies the text and the limit, then posts
 * a check that runs once the text has been laid out. That check attaches the caller's onClick only
 * when a tap can change something: always when expanded, and when collapsed only if the laid-out
 * text is shorter than the full text.
 */
package se.synenia.media.reader.screens.archive.adapter.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.media.reader.databinding.ItemCollapsibleTextBinding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class CollapsibleTextViewHolder extends RecyclerView.ViewHolder {
    @NotNull
    private final ItemCollapsibleTextBinding binding;

    public CollapsibleTextViewHolder(@NotNull ItemCollapsibleTextBinding itemCollapsibleTextBinding) {
        super(itemCollapsibleTextBinding.getRoot());
        this.binding = itemCollapsibleTextBinding;
    }

    // Runs after layout: collapsed text that is not ellipsized needs no click listener
    private static final void updateClickListener(CollapsibleTextViewHolder collapsibleTextViewHolder, boolean collapsed, Function0<Unit> onClick) {
        Intrinsics.checkNotNullParameter(collapsibleTextViewHolder, "this$0");
        Intrinsics.checkNotNullParameter(onClick, "$onClick");
        TextView textView = collapsibleTextViewHolder.binding.text;
        Intrinsics.checkNotNullExpressionValue(textView, "binding.text");
        // The lambda forwards a tap to onClick, and passing null clears any listener left from an
        // earlier bind of this recycled holder.
        textView.setOnClickListener(collapsed && !collapsibleTextViewHolder.isEllipsized(textView) ? null : view -> invokeOnClick(onClick, view));
    }

    private static final void invokeOnClick(Function0<Unit> onClick, View view) {
        Intrinsics.checkNotNullParameter(onClick, "$onClick");
        onClick.invoke();
    }

    private final boolean isEllipsized(TextView textView) {
        // getLayout() is null until the view has been laid out, which is why this is only reached
        // from the posted task; unequal strings mean the layout shows less than the full text.
        return !Intrinsics.areEqual(textView.getLayout().getText().toString(), textView.getText().toString());
    }

    public final void bind(@Nullable String text, int maxLines, boolean collapsed, @NotNull Function0<Unit> onClick) {
        Intrinsics.checkNotNullParameter(onClick, "onClick");
        TextView textView = this.binding.text;
        textView.setText(text);
        // When expanded (collapsed false), there is no line limit and the click listener is always set, so
        // a tap can collapse the text again.
        textView.setMaxLines(collapsed ? maxLines : Integer.MAX_VALUE);
        textView.setEllipsize(collapsed ? TextUtils.TruncateAt.END : null);
        // Deferring with post lets the check see the layout built for the new text and line limit
        // rather than the previous one.
        this.binding.text.post(() -> updateClickListener(this, collapsed, onClick));
    }

    @NotNull
    public final ItemCollapsibleTextBinding getBinding() {
        return this.binding;
    }
}
