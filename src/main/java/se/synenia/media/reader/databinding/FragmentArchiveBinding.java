/*
 * Binds the archive screen, which has a filter list and an embedded connection error panel.
 * inflate optionally attaches the root to the given parent, and bind then looks up the children.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/fragment_archive.
 */
public final class FragmentArchiveBinding {
    private final CoordinatorLayout rootView;
    public final RecyclerView filterList;
    public final DialogConnectionErrorBinding noInternetHolder;

    private FragmentArchiveBinding(CoordinatorLayout rootView) {
        this.rootView = rootView;
        filterList = rootView.findViewById(R.id.filter_list);
        // The no_internet_holder view is itself the root of the connection error layout, so it
        // gets its own binding rather than staying a plain view. If that id is missing, the nested
        // constructor receives null and throws NullPointerException on its first lookup.
        noInternetHolder = DialogConnectionErrorBinding.bind(rootView.findViewById(R.id.no_internet_holder));
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static FragmentArchiveBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_archive, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentArchiveBinding bind(View root) {
        return new FragmentArchiveBinding((CoordinatorLayout) root);
    }
}
