/*
 * Serves ads from the shared repository and derives single-ad lookups from the title's full list.
 */
package se.synenia.media.reader.ads.api;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.utils.RepositoryFactory;

import io.reactivex.rxjava3.core.Observable;

public class AdsRouterApi implements AdsApi {

    @Override
    public Observable<InterstitialAd> loadInterstitialAd(int title, String adId) {
        // Fetches the title's whole list and emits the first ad whose id equals adId; missing data
        // or no match completes with nothing, giving an empty stream rather than an error.
        return loadInterstitialAds(title).flatMap(r -> {
            TitleInterstitialAd data = r.getData();
            if (data != null) {
                for (InterstitialAd interstitialAd : data.getInterstitialAds()) {
                    if (interstitialAd.getId().equals(adId)) {
                        return Observable.just(interstitialAd);
                    }
                }
            }
            return Observable.empty();
        });
    }

    @Override
    public Observable<DataResult<TitleInterstitialAd>> loadInterstitialAds(int title) {
        // Each call reaches the repository request through RepositoryFactory's singleton.
        return RepositoryFactory.INSTANCE.obtainRepo().requestInterstitialAds(title).hide();
    }

}
