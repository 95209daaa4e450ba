package se.synenia.media.reader.ads.api;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.domain.model.net.DataResult;

import unnamed.ReactiveStream;

public interface AdsApi {
    /**
     * The ads are wrapped in DataResult; callers treat null getData() as no ads.
     */
    ReactiveStream<DataResult<TitleInterstitialAd>> loadInterstitialAds(int title);

    ReactiveStream<InterstitialAd> loadInterstitialAd(int title, String adId);
}
