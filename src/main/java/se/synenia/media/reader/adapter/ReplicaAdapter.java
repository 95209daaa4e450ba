/*
 * Supplies a ViewPager with spread views for a replica issue. The constructor turns each replica
 * spread into an Item numbered in order, and instantiateItem builds a row of equal-width page
 * views for it. setPrimaryItem tracks the spread on screen and switches the previous spread's page
 * views off before switching the new ones on. Search boxes, when given, go only on the page whose
 * number matches. Views are added to and removed from the container directly, each view serving as
 * its own key.
 */
package se.synenia.media.reader.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.ReplicaPage;
import se.synenia.domain.model.ReplicaSpread;
import se.synenia.media.reader.replica.ReplicaPageView;
import se.synenia.media.reader.replica.ReplicaSearchBoxes;
import se.synenia.media.reader.thread.WorkerThread;

/**
 * The replica reader's pages: one item per spread of the issue, its pages side by side; the pages
 * of the item on screen are rendered at full resolution, and search hits are marked on their page.
 */
public class ReplicaAdapter extends PagerAdapter {
    /**
     * Test that indexOf applies to each item in order.
     */
    public interface ItemPredicate {
        boolean test(Item item);
    }

    public static class Item {
        private final IssueIdentifier contextIssueIdentifier;
        private final ReplicaSpread spread;
        /**
         * The item's index, equal to its pager position because items are appended in spread
         * order.
         */
        private final int position;

        Item(IssueIdentifier contextIssueIdentifier, ReplicaSpread spread, int position) {
            this.contextIssueIdentifier = contextIssueIdentifier;
            this.spread = spread;
            this.position = position;
        }

        public IssueIdentifier getContextIssueIdentifier() {
            return contextIssueIdentifier;
        }

        public ReplicaSpread getSpread() {
            return spread;
        }

        public int getPosition() {
            return position;
        }

        /**
         * @return whether the item is a single page
         */
        public boolean isPage() {
            // A spread of two pages gives false.
            return spread.getPages().size() == 1;
        }
    }

    private final Issue issue;
    private final WorkerThread thread;
    private final ReplicaSearchBoxes searchBoxes;
    private final List<Item> items = new ArrayList<>();
    /**
     * The spread view last made primary; it stays null until the pager first sets one, and
     * setVisibleToUser skips a null view.
     */
    private View primaryItem = null;

    /**
     * @param searchBoxes null when there are no hits to mark
     */
    public ReplicaAdapter(IssueIdentifier contextIssueIdentifier, Issue issue, WorkerThread thread, ReplicaSearchBoxes searchBoxes) {
        this.issue = issue;
        this.thread = thread;
        this.searchBoxes = searchBoxes;
        for (ReplicaSpread spread : issue.getReplicaSpreads()) {
            // items.size() before each add gives 0, 1, 2 and so on, so each position matches the
            // list index.
            items.add(new Item(contextIssueIdentifier, spread, items.size()));
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * @return the position of the first item the predicate accepts, -1 when none does
     */
    public int indexOf(ItemPredicate predicate) {
        for (Item item : items) {
            if (predicate.test(item)) {
                // The first match wins, so a predicate that accepts items 2 and 3 returns 2.
                return item.position;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LinearLayout spreadView = new LinearLayout(container.getContext());
        for (ReplicaPage page : items.get(position).spread.getPages()) {
            ReplicaPageView pageView = new ReplicaPageView(container.getContext());
            pageView.init(issue.getIdentifier(), page, thread);
            // Matched by page number, so boxes for page 5 go only to the page view numbered 5, on
            // whichever spread holds it.
            if (searchBoxes != null && searchBoxes.getPageNo() == page.getPageNumber()) {
                pageView.setSearchBoxes(searchBoxes.getBoxes());
            }
            // Width 0 with weight 1 gives each page an equal share, so a two-page spread splits
            // the row in half.
            spreadView.addView(pageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        container.addView(spreadView);
        return spreadView;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The identity check skips the work unless the spread on screen changed.
        if (object != primaryItem) {
            // On the first call primaryItem is null, so nothing is switched off.
            setVisibleToUser(primaryItem, false);
            primaryItem = (View) object;
            setVisibleToUser(primaryItem, true);
        }
    }

    private static void setVisibleToUser(View spreadView, boolean visible) {
        // The null check in the loop condition ends the loop at once for a null view; each child
        // is cast to ReplicaPageView, which is what instantiateItem adds.
        for (int i = 0; spreadView != null && i < ((ViewGroup) spreadView).getChildCount(); i++) {
            ((ReplicaPageView) ((ViewGroup) spreadView).getChildAt(i)).setVisibleToUser(visible);
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the key, so an identity comparison is enough.
        return view == object;
    }
}
