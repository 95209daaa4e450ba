/*
 * Binds the replica overview panel: previous and next bookmark buttons around a bookmark name
 * label, with an overview list below them.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import se.synenia.media.reader.R;

/**
 * View binding of layout/fragment_replica_overview.
 */
public final class FragmentReplicaOverviewBinding {
    private final LinearLayout rootView;
    public final ImageButton previousBookmark;
    public final ImageButton nextBookmark;
    public final TextView bookmarkName;
    public final RecyclerView overviewList;

    private FragmentReplicaOverviewBinding(LinearLayout rootView) {
        this.rootView = rootView;
        previousBookmark = rootView.findViewById(R.id.previous_bookmark);
        nextBookmark = rootView.findViewById(R.id.next_bookmark);
        bookmarkName = rootView.findViewById(R.id.bookmark_name);
        overviewList = rootView.findViewById(R.id.overview_list);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * This binding has no bind method and no attach flag. The parent only supplies layout
     * parameters, and the caller must add the root to a container itself.
     */
    public static FragmentReplicaOverviewBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new FragmentReplicaOverviewBinding((LinearLayout) inflater.inflate(R.layout.fragment_replica_overview, parent, false));
    }
}
