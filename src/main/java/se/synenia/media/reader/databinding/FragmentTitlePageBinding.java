/*
 * Binds a title page: a top bar with a back button and a title label, a list, and the shared
 * connection error panel. inflate resolves layout parameters against the parent and attaches only
 * on request. bind then resolves every child once.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/fragment_title_page.
 */
public final class FragmentTitlePageBinding {
    private final RelativeLayout rootView;
    public final View topBar;
    public final View backButton;
    public final TextView titleLabel;
    public final RecyclerView titleList;
    public final DialogConnectionErrorBinding noInternetHolder;

    private FragmentTitlePageBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        topBar = rootView.findViewById(R.id.top_bar);
        backButton = rootView.findViewById(R.id.back_button);
        titleLabel = rootView.findViewById(R.id.title_label);
        titleList = rootView.findViewById(R.id.title_list);
        // The nested binding searches only under the holder view, so it finds the panel's own
        // retry and my-content buttons and not any same-id views elsewhere in the page.
        noInternetHolder = DialogConnectionErrorBinding.bind(rootView.findViewById(R.id.no_internet_holder));
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static FragmentTitlePageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_title_page, parent, false);
        if (attachToParent) parent.addView(root);
        // Routing through bind keeps the root-type cast in one place, whichever way the view was
        // inflated.
        return bind(root);
    }

    public static FragmentTitlePageBinding bind(View root) {
        return new FragmentTitlePageBinding((RelativeLayout) root);
    }
}
