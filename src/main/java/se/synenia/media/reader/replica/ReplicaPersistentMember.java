/*
 * Holds per-item replica reader state, the adapter item and a scroll position, in a cache keyed by
 * ReplicaPersistentMemberId. fromId gets the member for an id from
 * ActivityLifecycleIndependentDataCache. saveInstanceState writes the id derived from the current
 * item into a Bundle, and fromBundle rebuilds that id and looks the member up again.
 */
package se.synenia.media.reader.replica;

import android.os.Bundle;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.adapter.ReplicaAdapter;
import se.synenia.media.reader.utils.ActivityLifecycleIndependentDataCache;

public class ReplicaPersistentMember {

    /**
     * Scroll position codes; a new member starts at SCROLL_POS_CENTER.
     */
    public static final int SCROLL_POS_CENTER = 100;
    public static final int SCROLL_POS_LEFT = 101;
    public static final int SCROLL_POS_RIGHT = 102;

    private ReplicaAdapter.Item item = null;
    private int scrollPos = SCROLL_POS_CENTER;

    public static ReplicaPersistentMember fromBundle(Bundle savedInstanceState) {
        return ReplicaPersistentMember.fromId(new ReplicaPersistentMemberId(savedInstanceState));
    }

    public static ReplicaPersistentMember fromId(final IssueIdentifier issueIdentifier, final int position, final boolean isPage) {
        return fromId(new ReplicaPersistentMemberId(issueIdentifier, position, isPage));
    }

    public static ReplicaPersistentMember fromId(final ReplicaPersistentMemberId id) {
        return ActivityLifecycleIndependentDataCache.ensureMember(id, ReplicaPersistentMember.class);
    }

    /**
     * Null until an item with a context issue identifier is set; otherwise a new id is built from
     * that identifier, the item's position and its page flag.
     */
    public ReplicaPersistentMemberId getId() {
        if (item == null) {
            return null;
        }
        IssueIdentifier contextIssueIdentifier = item.getContextIssueIdentifier();
        if (contextIssueIdentifier == null) {
            return null;
        }
        return new ReplicaPersistentMemberId(contextIssueIdentifier, item.getPosition(), item.isPage());
    }

    public ReplicaAdapter.Item getItem() {
        return item;
    }

    /**
     * Requires setItem first, since item is not checked for null here.
     */
    public int getItemPosition() {
        return item.getPosition();
    }

    public int getScrollPosition() {
        return scrollPos;
    }

    public void saveInstanceState(final Bundle out) {
        // Without an id nothing is written, so the bundle carries nothing that leads back to this
        // member.
        if (this.getId() == null) {
            return;
        }
        this.getId().store(out);
    }

    public void setItem(final ReplicaAdapter.Item item) {
        this.item = item;
    }

    public void setScrollPosition(final int scrollPos) {
        this.scrollPos = scrollPos;
    }
}
