/*
 * Compares the previous and current favorite id lists of a FavoriteTransferList to find previous
 * ids not yet current, and reports whether any exist.
 */
package se.synenia.media.reader.titlemanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import se.synenia.domain.model.FavoriteTransferList;

import kotlin.collections.CollectionsKt;

public final class TitleManagerKt {

    /**
     * Returns the previous favorite title ids that are not among the current ones.
     */
    @NotNull
    public static final List<Integer> getNewFavorites(@NotNull FavoriteTransferList favoriteTransferList) {
        Iterable<Integer> previousTitleIds = favoriteTransferList.getPreviousTitleIds();
        Collection<Integer> currentTitleIds = favoriteTransferList.getCurrentTitleIds();
        List<Integer> newFavorites;
        // With no current ids, every previous id counts as new and is copied to a list. Otherwise,
        // order is kept and each previous id is checked against the current ids, so duplicates
        // stay; for example, previous [1, 2, 3] with current [2] gives [1, 3].
        if (currentTitleIds.isEmpty()) {
            newFavorites = CollectionsKt.toList(previousTitleIds);
        } else {
            List<Integer> remaining = new ArrayList<>();
            for (Integer titleId : previousTitleIds) {
                if (!currentTitleIds.contains(titleId)) {
                    remaining.add(titleId);
                }
            }
            newFavorites = remaining;
        }
        return newFavorites;
    }

    public static final boolean hasNewFavorites(@NotNull FavoriteTransferList favoriteTransferList) {
        return !getNewFavorites(favoriteTransferList).isEmpty();
    }
}
