package se.synenia.media.reader.ads.api;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.utils.RepositoryFactory;

import unnamed.EmptyStream;
import unnamed.ForwardingStream;
import unnamed.ReactiveStream;

public class AdsRouterApi implements AdsApi {

    @Override
    public ReactiveStream<InterstitialAd> loadInterstitialAd(int title, String adId) {
        // Fetches the whole ad list for the title and picks the ad by id. The first match wins.
        // Completes without emitting if data is null or no id matches.
        return loadInterstitialAds(title).flatMap(r -> {
            TitleInterstitialAd data = r.getData();
            if (data != null) {
                for (InterstitialAd interstitialAd : data.getInterstitialAds()) {
                    if (interstitialAd.getId().equals(adId)) {
                        return ReactiveStream.just(interstitialAd);
                    }
                }
            }
            return EmptyStream.INSTANCE;
        });
    }

    @Override
    public ReactiveStream<DataResult<TitleInterstitialAd>> loadInterstitialAds(int title) {
        return new ForwardingStream<>(RepositoryFactory.INSTANCE.obtainRepo().requestInterstitialAds(title));
    }

}
