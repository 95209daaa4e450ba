/*
 * Binds a header row of the archive list whose whole layout is a single TextView. inflate leaves
 * attaching to the caller's flag and then passes the root to bind.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/item_archive_header.
 */
public final class ItemArchiveHeaderBinding {
    private final TextView rootView;
    public final TextView headerText;

    private ItemArchiveHeaderBinding(TextView rootView) {
        this.rootView = rootView;
        // View.findViewById also matches the view itself. If the root TextView carries
        // header_text, headerText is the root; otherwise it is null, since a TextView has no
        // children.
        headerText = rootView.findViewById(R.id.header_text);
    }

    public TextView getRoot() {
        return rootView;
    }

    public static ItemArchiveHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_archive_header, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemArchiveHeaderBinding bind(View root) {
        return new ItemArchiveHeaderBinding((TextView) root);
    }
}
