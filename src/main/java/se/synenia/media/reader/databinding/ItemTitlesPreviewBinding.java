/*
 * Binds a preview cell for a title: a text label, an issue image and a title icon stacked in a
 * FrameLayout root.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/item_titles_preview.
 */
public final class ItemTitlesPreviewBinding {
    private final FrameLayout rootView;
    public final TextView issueItemTitleText;
    public final ImageView issueItemImage;
    /**
     * A FrameLayout draws later children over earlier ones, so the icon's position in the XML
     * decides whether it sits over the image.
     */
    public final ImageView titleIcon;

    private ItemTitlesPreviewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        issueItemTitleText = rootView.findViewById(R.id.issue_item_title_text);
        issueItemImage = rootView.findViewById(R.id.issue_item_image);
        titleIcon = rootView.findViewById(R.id.title_icon);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemTitlesPreviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_titles_preview, parent, false);
        if (attachToParent) parent.addView(root);
        // When attachToParent is true, the root is appended to parent. A RecyclerView manages its
        // own children, so a RecyclerView parent should be given false here.
        return bind(root);
    }

    public static ItemTitlesPreviewBinding bind(View root) {
        return new ItemTitlesPreviewBinding((FrameLayout) root);
    }
}
