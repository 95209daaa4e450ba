/*
 * Binds the titles overview screen: a list of titles, a top bar and the connection error panel.
 * They sit in a FrameLayout root, where children stack on top of one another.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/fragment_titles_overview.
 */
public final class FragmentTitlesOverviewBinding {
    private final FrameLayout rootView;
    public final RecyclerView titlesList;
    public final View topBar;
    public final DialogConnectionErrorBinding noInternetHolder;

    private FragmentTitlesOverviewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        titlesList = rootView.findViewById(R.id.titles_list);
        topBar = rootView.findViewById(R.id.top_bar);
        // The panel's buttons are found under no_internet_holder only. The archive, start page and
        // title page bindings embed the panel in the same way.
        noInternetHolder = DialogConnectionErrorBinding.bind(rootView.findViewById(R.id.no_internet_holder));
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentTitlesOverviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_titles_overview, parent, false);
        if (attachToParent) parent.addView(root);
        // When attachToParent is true, parent must be non-null, and the root is added as its last
        // child.
        return bind(root);
    }

    public static FragmentTitlesOverviewBinding bind(View root) {
        return new FragmentTitlesOverviewBinding((FrameLayout) root);
    }
}
