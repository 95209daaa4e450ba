package se.synenia.media.reader.replica;

import se.synenia.domain.model.IssuePart;

/**
 * Finds the issue part a spread is in (by the part's slug), where the reader may show a part's
 * interstitial ad.
 */
public final class InterstitialAdsFinder {
    private InterstitialAdsFinder() {
    }

    public static boolean matchesIssuePart(String partSlug, IssuePart part) {
        return partSlug != null && partSlug.equals(part.getSlug());
    }
}
