package se.synenia.media.reader.ads.storage;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;

import unnamed.CompletableTask;
import unnamed.ReactiveStream;

/**
 * Caches ad lists per title and single ads by id. In AdsDbStorage the load streams complete
 * without emitting on a miss.
 */
public interface AdsStorage {

    CompletableTask saveInterstitialAds(TitleInterstitialAd interstitialAd);
    ReactiveStream<TitleInterstitialAd> loadInterstitialAds(int titleNid);
    ReactiveStream<InterstitialAd> loadInterstitialAd(String interstitialAdId);
    CompletableTask clearOldItems();
}
