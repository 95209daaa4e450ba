package unnamed;

import org.jetbrains.annotations.NotNull;

/**
 * Compares two non-null Item values and reports whether they count as equal.
 */
public interface ItemEqualityChecker {
    boolean areItemsEqual(@NotNull Item dados1, @NotNull Item dados2);
}
