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
    private static final void bind$lambda$2(CollapsibleTextViewHolder collapsibleTextViewHolder, boolean z, Function0<Unit> function0) {
        Intrinsics.checkNotNullParameter(collapsibleTextViewHolder, "this$0");
        Intrinsics.checkNotNullParameter(function0, "$onClick");
        TextView textView = collapsibleTextViewHolder.binding.text;
        Intrinsics.checkNotNullExpressionValue(textView, "binding.text");
        textView.setOnClickListener(z && !collapsibleTextViewHolder.isEllipsized(textView) ? null : view -> bind$lambda$2$lambda$1(function0, view));
    }

    private static final void bind$lambda$2$lambda$1(Function0<Unit> function0, View view) {
        Intrinsics.checkNotNullParameter(function0, "$onClick");
        function0.invoke();
    }

    private final boolean isEllipsized(TextView textView) {
        // When END truncation applies, the layout's text ends in an ellipsis, so it differs from
        // the full text only when the text is actually cut short.
        return !Intrinsics.areEqual(textView.getLayout().getText().toString(), textView.getText().toString());
    }

    public final void bind(@Nullable String str, int i, boolean z, @NotNull Function0<Unit> function0) {
        Intrinsics.checkNotNullParameter(function0, "onClick");
        TextView textView = this.binding.text;
        textView.setText(str);
        // When expanded (z false), there is no line limit and the click listener is always set, so
        // a tap can collapse the text again.
        textView.setMaxLines(z ? i : Integer.MAX_VALUE);
        textView.setEllipsize(z ? TextUtils.TruncateAt.END : null);
        // Posting defers the check until after the layout pass, so getLayout() is non-null and
        // reflects the new maxLines and ellipsize. Checking directly in bind could see a null or
        // stale layout.
        this.binding.text.post(() -> bind$lambda$2(this, z, function0));
    }

    @NotNull
    public final ItemCollapsibleTextBinding getBinding() {
        return this.binding;
    }
}
