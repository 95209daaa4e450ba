package se.synenia.media.reader.screens.startpage.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.CustomTab;
import se.synenia.media.reader.screens.startpage.StartPageFragment;

import androidx.viewpager2.adapter.FragmentViewHolder;

/**
 * Pager adapter for the start screen. The page list is built once in the constructor and its order
 * never changes afterwards.
 */
public class StartPageAdapter extends FragmentStateAdapter {

    private static final String TAG = "StartPageAdapter";
    /**
     * Stable tab ids, separate from positions, because pages are optional and positions shift. Use
     * getPositionFromId to map an id back to a position.
     */
    public static final long ID_START_PAGE = 1L;
    public static final long ID_ARCHIVE = 2L;
    public static final long ID_MY_CONTENT = 3L;
    public static final long ID_CUSTOM = 4L;
    public static final long ID_SETTINGS = 5L;
    public static final long ID_TITLES_OVERVIEW = 6L;

    private final List<TabPageItem> items;

    public StartPageAdapter(@NonNull FragmentActivity fragmentActivity, @Nullable CustomTab customTab, boolean showTitlePageOverview) {
        super(fragmentActivity);

        final ArrayList<TabPageItem> items = new ArrayList<>();

        items.add(new TabPageItem(ID_START_PAGE, StartPageFragment::newInstance));
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // An out-of-range position gets a start page instead of an exception.
        if (position < 0 || position >= items.size()) {
            return StartPageFragment.newInstance();
        }

        return items.get(position).fragmentCreator.create();
    }

    public int getPositionFromId(long nearestId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == nearestId) {
                return i;
            }
        }
        // An id with no page, such as ID_CUSTOM when that tab was left out, maps to position 0,
        // the start page.
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        View itemView = holder.itemView;
        // Keep focus on the pager itself instead of the page content.
        itemView.setFocusable(false);
        // The cast is wrapped, so an item view that is not a ViewGroup only keeps the setFocusable
        // change above.
        try {
            ((ViewGroup) itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs a stable id with a factory that builds a new fragment on every call.
     */
    public static class TabPageItem {
        public final long id;
        public final FragmentFactory fragmentCreator;

        public TabPageItem(long id, FragmentFactory fragmentCreator) {
            this.id = id;
            this.fragmentCreator = fragmentCreator;
        }
    }

}
