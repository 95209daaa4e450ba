/*
 * Binds the start page, whose root is the custom StartPageView. It exposes the embedded connection
 * error panel as a nested binding.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.synenia.media.reader.R;
import se.synenia.media.reader.widget.startpage.StartPageView;

/**
 * View binding of layout/fragment_start_page.
 */
public final class FragmentStartPageBinding {
    private final StartPageView rootView;
    public final DialogConnectionErrorBinding noInternetHolder;

    private FragmentStartPageBinding(StartPageView rootView) {
        this.rootView = rootView;
        noInternetHolder = DialogConnectionErrorBinding.bind(rootView.findViewById(R.id.no_internet_holder));
    }

    public StartPageView getRoot() {
        return rootView;
    }

    public static FragmentStartPageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_start_page, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static FragmentStartPageBinding bind(View root) {
        // The cast requires the layout's root element to be StartPageView itself. getRoot then
        // returns it with that type, so callers reach its own methods without casting.
        return new FragmentStartPageBinding((StartPageView) root);
    }
}
