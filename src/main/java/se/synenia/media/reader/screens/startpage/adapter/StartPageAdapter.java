/*
 * Supplies the start page's ViewPager2 with an ordered, fixed list of tabs, where each entry pairs
 * a stable tab id with a factory that builds its fragment only when the pager asks for it. The
 * constructor decides which tabs exist and their order. createFragment runs the factory at a
 * position, and getPositionFromId maps a tab id back to its position. onBindViewHolder stops each
 * page's views from taking focus.
 */
package se.synenia.media.reader.screens.startpage.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.synenia.domain.model.CustomTab;
import se.synenia.media.reader.fragment.WebFragment;
import se.synenia.media.reader.screens.archive.ArchiveFragment;
import se.synenia.media.reader.screens.mycontent.MyContentFragment;
import se.synenia.media.reader.screens.settings.SettingsFragment;
import se.synenia.media.reader.screens.startpage.StartPageFragment;
import se.synenia.media.reader.screens.titlesoverview.TitlesOverviewFragment;
import se.synenia.media.reader.utils.CustomTabUtil;

import androidx.viewpager2.adapter.FragmentViewHolder;

import timber.log.Timber;

public class StartPageAdapter extends FragmentStateAdapter {

    private static final String TAG = "StartPageAdapter";
    public static final long ID_START_PAGE = 1L;
    public static final long ID_ARCHIVE = 2L;
    public static final long ID_MY_CONTENT = 3L;
    public static final long ID_CUSTOM = 4L;
    public static final long ID_SETTINGS = 5L;
    public static final long ID_TITLES_OVERVIEW = 6L;

    /**
     * Only the constructor fills this list, so positions and getItemCount stay fixed for the
     * adapter's lifetime.
     */
    private final List<TabPageItem> items;

    public StartPageAdapter(@NonNull FragmentActivity fragmentActivity, @Nullable CustomTab customTab, boolean showTitlePageOverview) {
        super(fragmentActivity);

        // Order is start page, optional titles overview, archive, my content, optional custom web
        // tab, settings; e.g. showTitlePageOverview true gives ids 1,6,2,3,5, so archive sits at
        // position 2.
        final ArrayList<TabPageItem> items = new ArrayList<>();

        items.add(new TabPageItem(ID_START_PAGE, StartPageFragment::newInstance));
        if (showTitlePageOverview) {
            items.add(new TabPageItem(ID_TITLES_OVERVIEW, () -> TitlesOverviewFragment.Companion.newInstance()));
        }
        items.add(new TabPageItem(ID_ARCHIVE, ArchiveFragment::newInstance));
        items.add(new TabPageItem(ID_MY_CONTENT, MyContentFragment::new));
        // The custom tab and the titles overview never appear together: with the overview shown, a
        // non-null customTab is ignored.
        if (!showTitlePageOverview && customTab != null) {
            // The URL is resolved when the fragment is created, not here; a null URL becomes the
            // string "about:blank" through the Objects.toString default.
            items.add(new TabPageItem(ID_CUSTOM, () ->
                    WebFragment.newInstance(
                            customTab.getExtraHttpHeaders(),
                            Objects.toString(getCustomTabUrl(customTab, fragmentActivity), "about:blank")
                    )
            ));
        }
        items.add(new TabPageItem(ID_SETTINGS, SettingsFragment::new));

        this.items = items;
    }

    /**
     * Any exception from CustomTabUtil is logged and turned into null, so callers must handle a
     * missing URL.
     */
    @Nullable
    public URL getCustomTabUrl(@NonNull CustomTab customTab, @NonNull Context context) {
        try {
            return CustomTabUtil.INSTANCE.getUrl(customTab, context);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // A position outside the list falls back to a fresh start page fragment instead of
        // throwing.
        if (position < 0 || position >= items.size()) {
            return StartPageFragment.newInstance();
        }

        return items.get(position).fragmentCreator.create();
    }

    /**
     * Linear search over the few tabs; an unknown id, such as ID_CUSTOM when that tab was left
     * out, returns 0, the start page position.
     */
    public int getPositionFromId(long tabId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == tabId) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull FragmentViewHolder holder, int position, @NonNull List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        View itemView = holder.itemView;
        // Keep focus on the pager itself instead of the page content.
        itemView.setFocusable(false);
        // If the item view is not a ViewGroup, the cast fails and the stack trace is printed,
        // leaving only the item view itself unfocusable.
        try {
            ((ViewGroup) itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Immutable pairing of a tab id with the factory called on each createFragment for that
     * position.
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
