/*
 * Shows one header line in a list cell through view binding; bind only sets the text, and null is
 * accepted.
 */
package se.synenia.media.reader.screens.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.media.reader.databinding.ItemArchiveHeaderBinding;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {

    @NotNull
    private final ItemArchiveHeaderBinding binding;

    /**
     * The binding is made from the cell passed in, so that cell must come from the matching header
     * layout.
     */
    public HeaderViewHolder(@NotNull View cell) {
        super(cell);
        binding = ItemArchiveHeaderBinding.bind(cell);
    }

    public final void bind(@Nullable String headerText) {
        binding.headerText.setText(headerText);
    }

    @NotNull
    public final ItemArchiveHeaderBinding getBinding() {
        return binding;
    }
}
