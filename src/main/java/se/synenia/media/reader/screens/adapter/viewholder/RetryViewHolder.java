/*
 * Wraps an inflated retry row binding; bind attaches the given listener to the retry button,
 * replacing any listener from an earlier bind.
 */
package se.synenia.media.reader.screens.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import se.synenia.media.reader.databinding.ItemArchiveRetryBinding;

public final class RetryViewHolder extends RecyclerView.ViewHolder {

    @NotNull
    private final ItemArchiveRetryBinding binding;

    /**
     * The binding's root view becomes this holder's itemView.
     */
    public RetryViewHolder(@NotNull ItemArchiveRetryBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    public final void bind(@NotNull View.OnClickListener retryButtonOnClickListener) {
        binding.retryButton.setOnClickListener(retryButtonOnClickListener);
    }
}
