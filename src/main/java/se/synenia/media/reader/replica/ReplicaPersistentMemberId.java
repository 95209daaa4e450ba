/*
 * Holds the identity of one replica reader item (an issue identifier, an item position and a
 * single-page flag) and moves it into and out of an Android Bundle under three fixed keys. Calling
 * store and then the Bundle constructor rebuilds an equal object. equals and hashCode use the same
 * three values, so a restored id compares equal to a live one.
 */
package se.synenia.media.reader.replica;

import android.os.Bundle;

import se.synenia.domain.model.IssueIdentifier;

public class ReplicaPersistentMemberId {
    private static final String PERSISTENT_ISSUE_ID = "issueid";
    private static final String PERSISTENT_ITEM_POS = "itempos";
    private static final String PERSISTENT_SINGLE_PAGE = "singlepage";

    private final IssueIdentifier issueIdentifier;
    private final int itemPos;
    private final boolean itemIsSinglePage;

    /**
     * Keys missing from the bundle fall back to Bundle defaults: a null identifier, position 0 and
     * not single page.
     */
    public ReplicaPersistentMemberId(Bundle bundle) {
        this.issueIdentifier = bundle.getParcelable(PERSISTENT_ISSUE_ID);
        this.itemPos = bundle.getInt(PERSISTENT_ITEM_POS);
        this.itemIsSinglePage = bundle.getBoolean(PERSISTENT_SINGLE_PAGE);
    }

    public ReplicaPersistentMemberId(IssueIdentifier issueIdentifier, int itemPos, boolean itemIsSinglePage) {
        this.issueIdentifier = issueIdentifier;
        this.itemPos = itemPos;
        this.itemIsSinglePage = itemIsSinglePage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReplicaPersistentMemberId that = (ReplicaPersistentMemberId) o;

        if (itemPos != that.itemPos) return false;
        if (!itemIsSinglePage != !that.itemIsSinglePage) return false;
        // Two null identifiers count as equal, while one null and one non-null do not.
        if (null == issueIdentifier && null == that.issueIdentifier) return true;
        if (null != issueIdentifier && null != that.issueIdentifier) {
            return issueIdentifier.equals(that.issueIdentifier);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: a null identifier, position 3 and single page give (0*31+3)*31+1 = 94.
        int result = issueIdentifier != null ? issueIdentifier.hashCode() : 0;
        result = 31 * result + itemPos;
        result = 31 * result + (itemIsSinglePage ? 1 : 0);
        return result;
    }

    public void store(Bundle bundle) {
        bundle.putParcelable(PERSISTENT_ISSUE_ID, issueIdentifier);
        bundle.putInt(PERSISTENT_ITEM_POS, itemPos);
        bundle.putBoolean(PERSISTENT_SINGLE_PAGE, itemIsSinglePage);
    }
}
