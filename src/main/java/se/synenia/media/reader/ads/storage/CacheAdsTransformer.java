/*
 * Writes every network result that carries data into AdsStorage, then passes the same result on.
 */
package se.synenia.media.reader.ads.storage;

import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.domain.model.net.DataResult;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;

public class CacheAdsTransformer implements ObservableTransformer<DataResult<TitleInterstitialAd>, DataResult<TitleInterstitialAd>> {
    private final AdsStorage adsStorage;

    public CacheAdsTransformer(AdsStorage adsStorage) {
        this.adsStorage = adsStorage;
    }

    @Override
    public ObservableSource<DataResult<TitleInterstitialAd>> apply(Observable<DataResult<TitleInterstitialAd>> networkObservable) {
        return networkObservable.flatMap(r -> {
            TitleInterstitialAd titleInterstitialAd = r.getData();
            if (titleInterstitialAd != null) {
                // andThen holds the result back until the save completes; a failed save errors the
                // stream and the result is never emitted.
                return adsStorage.saveInterstitialAds(titleInterstitialAd)
                        .andThen(Observable.just(r));
            }
            // Results without data skip storage and go through as they are.
            return Observable.just(r);
        });
    }
}
