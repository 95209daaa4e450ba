/*
 * Binds an item whose whole layout is a single TextView, for text shown in a collapsible section.
 * Its inflate and bind work like those of the other bindings.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/item_collapsible_text.
 */
public final class ItemCollapsibleTextBinding {
    private final TextView rootView;
    public final TextView text;

    private ItemCollapsibleTextBinding(TextView rootView) {
        this.rootView = rootView;
        // findViewById matches the root itself when the root carries this id, making text the same
        // object as getRoot(). Otherwise it is null, because a TextView has no children.
        text = rootView.findViewById(R.id.text);
    }

    public TextView getRoot() {
        return rootView;
    }

    public static ItemCollapsibleTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_collapsible_text, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemCollapsibleTextBinding bind(View root) {
        return new ItemCollapsibleTextBinding((TextView) root);
    }
}
