/*
 * Builds the reactive streams the reader uses to get interstitial ads for a title. A per-title
 * check from HasAdsLoader decides whether anything is loaded. When it says yes, cached ads from
 * AdsStorage are emitted before ads fetched through AdsApi, and CacheAdsTransformer writes those
 * back into storage on the way. Single ads are looked up by id in the same order, storage then
 * API, and clearOldItems prunes the storage.
 */
package se.synenia.media.reader.ads;

import java.util.ArrayList;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.media.reader.ads.api.AdsApi;
import se.synenia.media.reader.ads.hasadsloader.HasAdsLoader;
import se.synenia.media.reader.ads.storage.AdsStorage;
import se.synenia.media.reader.ads.storage.CacheAdsTransformer;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import timber.log.Timber;

public class AdsManager {
    private static final String TAG = "AdsManager";
    private AdsStorage adsStorage;
    private AdsApi adsApi;
    private HasAdsLoader hasAdsLoader;

    /**
     * Turns each has-ads answer into ad lists for its title; because of flatMap, every answer the
     * check emits starts its own load.
     */
    public class LoadAdsTransformer implements ObservableTransformer<HasAdsLoader.HasAdsResult, TitleInterstitialAd> {
        @Override
        public ObservableSource<TitleInterstitialAd> apply(Observable<HasAdsLoader.HasAdsResult> hasAdsResultObservable) {
            return hasAdsResultObservable.flatMap(hasAdsResult -> {
                int titleNid = hasAdsResult.title;
                if (hasAdsResult.hasAds) {
                    // Cached ads are emitted first, followed by the ads fetched from the API
                    Observable<TitleInterstitialAd> fromStorage = adsStorage
                            .loadInterstitialAds(titleNid)
                            .doOnNext(ad -> Timber.d("Loaded ads for " + titleNid + " from storage"));

                    // API results pass through CacheAdsTransformer before mapping, so a later
                    // subscription can read them from storage.
                    Observable<TitleInterstitialAd> fromApi = adsApi
                            .loadInterstitialAds(titleNid)
                            .compose(new CacheAdsTransformer(adsStorage))
                            .map(result -> {
                                TitleInterstitialAd titleInterstitialAd = result.getData();
                                // A response without data still yields an empty list for the
                                // title, so subscribers get a fresh value after any cached one.
                                if (titleInterstitialAd == null) {
                                    titleInterstitialAd = new TitleInterstitialAd(titleNid, new ArrayList<>());
                                }
                                return titleInterstitialAd;
                            })
                            .doOnNext(ad -> Timber.d("Loaded ads for " + titleNid + " from API " + ad));

                    // concat subscribes to the API only after the storage stream completes, so a
                    // storage error stops the API call, and one title can produce two values.
                    return Observable
                            .concat(fromStorage, fromApi);
                } else {
                    // Titles without ads skip both storage and the API and get a single value
                    // built from the title alone.
                    return Observable.just(new TitleInterstitialAd(titleNid));
                }
            });
        }
    }

    public AdsManager(AdsApi adsApi, AdsStorage adsStorage, HasAdsLoader hasAdsLoader) {
        this.adsStorage = adsStorage;
        this.adsApi = adsApi;
        this.hasAdsLoader = hasAdsLoader;
    }

    private Observable<HasAdsLoader.HasAdsResult> hasInterstitialAds(int titleNid) {
        return hasAdsLoader
                .hasAds(titleNid).hide();
    }

    /**
     * hide keeps subscribers from reaching the underlying observable type.
     */
    public Observable<TitleInterstitialAd> interstitialAds(int titleNid) {
        return hasInterstitialAds(titleNid)
                .compose(new LoadAdsTransformer()).hide();
    }

    public Observable<InterstitialAd> interstitialAd(int titleNid, String adId) {
        Observable<InterstitialAd> fromStorage = adsStorage
                .loadInterstitialAd(adId)
                .doOnNext(ad -> logAdFromStorage(adId, titleNid, ad));

        Observable<InterstitialAd> fromApi = adsApi
                .loadInterstitialAd(titleNid, adId)
                .doOnNext(ad -> logAdFromApi(adId, titleNid, ad));

        // Storage goes first, so a cached ad arrives before the network one; the API is still
        // queried even when storage had the ad.
        return Observable.concat(fromStorage, fromApi).hide();
    }

    public static void logAdFromApi(String adId, int titleNid, InterstitialAd interstitialAd) {
        Timber.d("Loaded ad " + adId + " for title " + titleNid + " from API");
    }

    public static void logAdFromStorage(String adId, int titleNid, InterstitialAd interstitialAd) {
        Timber.d("Loaded ad " + adId + " for title " + titleNid + " from storage");
    }

    public static void logClearOldItemsError(Throwable throwable) {
        Timber.e(throwable, "Clear add items failed");
    }

    /**
     * An error from storage is logged and then turned into normal completion, so callers never see
     * this Completable fail.
     */
    public Completable clearOldItems() {
        return adsStorage.clearOldItems().doOnError(AdsManager::logClearOldItemsError).onErrorComplete();
    }
}
