package se.synenia.media.reader.ads;

import java.util.ArrayList;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.media.reader.ads.api.AdsApi;
import se.synenia.media.reader.ads.hasadsloader.HasAdsLoader;
import se.synenia.media.reader.ads.storage.AdsStorage;
import se.synenia.media.reader.ads.storage.CacheAdsTransformer;

import unnamed.CompletableHolder;
import unnamed.CompletableTask;
import unnamed.CompletableWrapper;
import unnamed.DoOnEachStream;
import unnamed.EmptyFunctions;
import unnamed.Logger;
import unnamed.ReactiveStream;
import unnamed.StreamSource;
import unnamed.StreamTransformer;
import unnamed.WrappedStream;

/**
 * Builds the ad streams for a title from the has-ads check, the local cache and the API; cached
 * values are always emitted before API values.
 */
public class AdsManager {
    private static final String TAG = "AdsManager";
    private AdsStorage adsStorage;
    private AdsApi adsApi;
    private HasAdsLoader hasAdsLoader;

    /**
     * A title without ads gets a single TitleInterstitialAd and never reaches storage or the API.
     */
    public class LoadAdsTransformer implements StreamTransformer<HasAdsLoader.HasAdsResult, TitleInterstitialAd> {
        @Override
        public StreamSource<TitleInterstitialAd> apply(ReactiveStream<HasAdsLoader.HasAdsResult> hasAdsResultObservable) {
            return hasAdsResultObservable.flatMap(hasAdsResult -> {
                int titleNid = hasAdsResult.title;
                if (hasAdsResult.hasAds) {
                    // Cached ads are emitted first, followed by the ads fetched from the API
                    ReactiveStream<TitleInterstitialAd> fromStorage = new DoOnEachStream<>(adsStorage
                            .loadInterstitialAds(titleNid),
                            ad -> Logger.tree.debug("Loaded ads for " + titleNid + " from storage"),
                            EmptyFunctions.EMPTY_CONSUMER, EmptyFunctions.EMPTY_ACTION);

                    // The API result goes through CacheAdsTransformer first, so it is written to
                    // storage before it is emitted here.
                    ReactiveStream<TitleInterstitialAd> fromApi = new DoOnEachStream<>(adsApi
                            .loadInterstitialAds(titleNid)
                            .compose(new CacheAdsTransformer(adsStorage))
                            .map(result -> {
                                TitleInterstitialAd titleInterstitialAd = result.getData();
                                // A result without data still emits an empty ad list for the
                                // title, so subscribers always get one API emission per result.
                                if (titleInterstitialAd == null) {
                                    titleInterstitialAd = new TitleInterstitialAd(titleNid, new ArrayList<>());
                                }
                                return titleInterstitialAd;
                            }),
                            ad -> Logger.tree.debug("Loaded ads for " + titleNid + " from API " + ad),
                            EmptyFunctions.EMPTY_CONSUMER, EmptyFunctions.EMPTY_ACTION);

                    // concat starts the API request only after the storage stream completes;
                    // storage completes even on a cache miss, so the API request always follows.
                    return ReactiveStream
                            .concat(fromStorage, fromApi);
                } else {
                    return ReactiveStream.just(new TitleInterstitialAd(titleNid));
                }
            });
        }
    }

    public AdsManager(AdsApi adsApi, AdsStorage adsStorage, HasAdsLoader hasAdsLoader) {
        this.adsStorage = adsStorage;
        this.adsApi = adsApi;
        this.hasAdsLoader = hasAdsLoader;
    }

    private ReactiveStream<HasAdsLoader.HasAdsResult> hasInterstitialAds(int titleNid) {
        return new WrappedStream<>(hasAdsLoader
                .hasAds(titleNid));
    }

    public ReactiveStream<TitleInterstitialAd> interstitialAds(int titleNid) {
        return new WrappedStream<>(hasInterstitialAds(titleNid)
                .compose(new LoadAdsTransformer()));
    }

    /**
     * A cache hit does not skip the API call, so the same ad can be emitted twice: first from
     * storage, then from the API.
     */
    public ReactiveStream<InterstitialAd> interstitialAd(int titleNid, String adId) {
        ReactiveStream<InterstitialAd> fromStorage = new DoOnEachStream<>(adsStorage
                .loadInterstitialAd(adId),
                ad -> logAdFromStorage(adId, titleNid, ad),
                EmptyFunctions.EMPTY_CONSUMER, EmptyFunctions.EMPTY_ACTION);

        ReactiveStream<InterstitialAd> fromApi = new DoOnEachStream<>(adsApi
                .loadInterstitialAd(titleNid, adId),
                ad -> logAdFromApi(adId, titleNid, ad),
                EmptyFunctions.EMPTY_CONSUMER, EmptyFunctions.EMPTY_ACTION);

        return new WrappedStream<>(ReactiveStream.concat(fromStorage, fromApi));
    }

    public static void logAdFromApi(String adId, int titleNid, InterstitialAd interstitialAd) {
        Logger.tree.debug("Loaded ad " + adId + " for title " + titleNid + " from API");
    }

    public static void logAdFromStorage(String adId, int titleNid, InterstitialAd interstitialAd) {
        Logger.tree.debug("Loaded ad " + adId + " for title " + titleNid + " from storage");
    }

    public static void logClearOldItemsError(Throwable throwable) {
        Logger.tree.error(throwable, "Clear add items failed");
    }

    public CompletableTask clearOldItems() {
        return new CompletableHolder(new CompletableWrapper(adsStorage.clearOldItems()));
    }
}
