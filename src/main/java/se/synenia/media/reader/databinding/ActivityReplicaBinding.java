/*
 * Inflates the replica reading screen and keeps direct references to its pager, its overview and
 * text buttons and its overview container. Each reference is looked up once, at construction. The
 * only way to create one is inflate, which builds the view tree with no parent.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.R;

/**
 * View binding of layout/activity_replica.
 */
public final class ActivityReplicaBinding {
    private final RelativeLayout rootView;
    public final ViewPager replicaPager;
    public final ImageButton overviewButton;
    public final ImageButton textButton;
    public final FrameLayout overviewContainer;

    private ActivityReplicaBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        replicaPager = rootView.findViewById(R.id.replica_pager);
        overviewButton = rootView.findViewById(R.id.overview_button);
        textButton = rootView.findViewById(R.id.text_button);
        overviewContainer = rootView.findViewById(R.id.overview_container);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityReplicaBinding inflate(LayoutInflater inflater) {
        // A null parent means the root's layout attributes are not resolved against any container.
        // The cast throws ClassCastException unless the layout's root element is a RelativeLayout.
        return new ActivityReplicaBinding((RelativeLayout) inflater.inflate(R.layout.activity_replica, null, false));
    }
}
