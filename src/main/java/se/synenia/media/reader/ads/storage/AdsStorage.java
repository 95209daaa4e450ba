/*
 * Local cache contract for ads: save a title's list, read it back by title or a single ad by id,
 * and prune old entries.
 */
package se.synenia.media.reader.ads.storage;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

public interface AdsStorage {

    Completable saveInterstitialAds(TitleInterstitialAd interstitialAd);
    Observable<TitleInterstitialAd> loadInterstitialAds(int titleNid);
    Observable<InterstitialAd> loadInterstitialAd(String interstitialAdId);
    Completable clearOldItems();
}
