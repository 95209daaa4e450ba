/*
 * Binds the retry row of the archive list, a FrameLayout holding one retry control.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import se.synenia.media.reader.R;

/**
 * View binding of layout/item_archive_retry.
 */
public final class ItemArchiveRetryBinding {
    private final FrameLayout rootView;
    public final View retryButton;

    private ItemArchiveRetryBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Typed as plain View, so a click listener or visibility can be set on it without knowing
        // which widget the layout uses.
        retryButton = rootView.findViewById(R.id.retry_button);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemArchiveRetryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_archive_retry, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemArchiveRetryBinding bind(View root) {
        return new ItemArchiveRetryBinding((FrameLayout) root);
    }
}
