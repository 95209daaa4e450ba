/*
 * Binds the favorites screen: a list of titles and a view shown when there are no favorites.
 * inflate inflates against the parent, attaches only if asked and passes the root to bind.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/fragment_favorites.
 */
public final class FragmentFavoritesBinding {
    private final FrameLayout rootView;
    public final RecyclerView titlesList;
    /**
     * Typed only as View, so only View methods such as visibility can be reached without a cast.
     */
    public final View noFavoritesView;

    private FragmentFavoritesBinding(FrameLayout rootView) {
        this.rootView = rootView;
        titlesList = rootView.findViewById(R.id.titles_list);
        noFavoritesView = rootView.findViewById(R.id.no_favorites_view);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentFavoritesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_favorites, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentFavoritesBinding bind(View root) {
        return new FragmentFavoritesBinding((FrameLayout) root);
    }
}
