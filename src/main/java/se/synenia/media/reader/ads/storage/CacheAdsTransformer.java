package se.synenia.media.reader.ads.storage;

import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.domain.model.net.DataResult;

import unnamed.ReactiveStream;
import unnamed.StreamSource;
import unnamed.StreamTransformer;

/**
 * Saves each result with non-null data and passes it on only after the save completes. Results
 * with null data pass through unsaved.
 */
public class CacheAdsTransformer implements StreamTransformer<DataResult<TitleInterstitialAd>, DataResult<TitleInterstitialAd>> {
    private final AdsStorage adsStorage;

    public CacheAdsTransformer(AdsStorage adsStorage) {
        this.adsStorage = adsStorage;
    }

    @Override
    public StreamSource<DataResult<TitleInterstitialAd>> apply(ReactiveStream<DataResult<TitleInterstitialAd>> networkObservable) {
        return networkObservable.flatMap(r -> {
            TitleInterstitialAd titleInterstitialAd = r.getData();
            if (titleInterstitialAd != null) {
                return adsStorage.saveInterstitialAds(titleInterstitialAd)
                        .andThen(ReactiveStream.just(r));
            }
            return ReactiveStream.just(r);
        });
    }
}
