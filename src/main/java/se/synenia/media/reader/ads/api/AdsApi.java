/*
 * Network source for ads: one call returns a title's full ad list wrapped in a DataResult, the
 * other returns one ad by title and id.
 */
package se.synenia.media.reader.ads.api;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.domain.model.net.DataResult;

import io.reactivex.rxjava3.core.Observable;

public interface AdsApi {
    Observable<DataResult<TitleInterstitialAd>> loadInterstitialAds(int title);

    Observable<InterstitialAd> loadInterstitialAd(int title, String adId);
}
