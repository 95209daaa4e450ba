/*
 * Contract for deciding per title whether ads should be loaded; each result carries the title id
 * next to the yes-or-no flag.
 */
package se.synenia.media.reader.ads.hasadsloader;

import io.reactivex.rxjava3.core.Observable;

public interface HasAdsLoader {

    Observable<HasAdsResult> hasAds(int titleNid);

    class HasAdsResult {
        public final boolean hasAds;
        public final int title;

        public HasAdsResult(int titleNid, boolean hasAds) {
            this.hasAds = hasAds;
            this.title = titleNid;
        }
    }
}
