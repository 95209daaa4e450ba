/*
 * One wrapped value serves two predicate interfaces. The issue-part test casts it to String for
 * InterstitialAdsFinder, and the item test casts it to ReplicaActivity, so only the test matching
 * the value's actual type avoids a ClassCastException.
 */
package se.synenia.media.reader.replica;

import se.synenia.domain.model.IssuePart;
import se.synenia.media.reader.adapter.ReplicaAdapter;
import se.synenia.media.reader.utils.ArrayUtils;

public final class ReplicaPredicate implements ArrayUtils.Predicate, ReplicaAdapter.ItemPredicate {
    public final Object value;

    public ReplicaPredicate(Object value) {
        this.value = value;
    }

    @Override
    public final boolean test(Object issuePart) {
        return InterstitialAdsFinder.matchesIssuePart((String) this.value, (IssuePart) issuePart);
    }

    @Override
    public final boolean test(ReplicaAdapter.Item item) {
        return ReplicaActivity.matchesItem((ReplicaActivity) this.value, item);
    }
}
