/*
 * Caches interstitial ads in a local database through AdsDataSource and stamps each saved list
 * with the current time from TimeManager. Reads and pruning pass the data source a window of one
 * CACHE_DURATION on either side of now. Database work runs only when the returned stream is
 * subscribed.
 */
package se.synenia.media.reader.ads.storage;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.media.reader.database.AdsDataSource;
import se.synenia.media.reader.time.TimeManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import timber.log.Timber;

public class AdsDbStorage implements AdsStorage {
    /**
     * Half-width of the window, in the units of getCurrentUnixTimestamp; with now at 10000 the
     * bounds are 6400 and 13600.
     */
    private static final long CACHE_DURATION = 3600L;
    private static final String TAG = "AdsDbStorage";
    private TimeManager timeManager;
    private AdsDataSource adsDataSource;

    public AdsDbStorage(TimeManager timeManager) {
        this(timeManager, new AdsDataSource());
    }

    public AdsDbStorage(TimeManager timeManager, AdsDataSource adsDataSource) {
        this.timeManager = timeManager;
        this.adsDataSource = adsDataSource;
    }

    private long invalidItemsUnixTime() {
        return timeManager.getCurrentUnixTimestamp() + CACHE_DURATION;
    }

    private long staleItemsUnixTime() {
        return timeManager.getCurrentUnixTimestamp() - CACHE_DURATION;
    }


    @Override
    public Observable<TitleInterstitialAd> loadInterstitialAds(final int titleNid) {
        return Observable.create(emitter -> {
            // A null result means nothing is cached for the title; the stream then completes
            // empty, so a following concat moves on to the API.
            TitleInterstitialAd ads = adsDataSource.getAds(titleNid, staleItemsUnixTime(), invalidItemsUnixTime());
            if (ads != null) {
                // Skips emitting to a subscriber that has already disposed.
                if (!emitter.isDisposed()) {
                    emitter.onNext(ads);
                }
            }
            emitter.onComplete();
        });
    }

    /*
     * Loads one cached interstitial ad by its id.
     * Completes without emitting if we do not have a cached ad
     */
    @Override
    public Observable<InterstitialAd> loadInterstitialAd(String adId) {
        return Observable.create(emitter -> {
            InterstitialAd ad = adsDataSource.getInterstitialAd(adId);
            if (ad != null) {
                if (!emitter.isDisposed()) {
                    emitter.onNext(ad);
                }
            }
            emitter.onComplete();
        });
    }

    @Override
    public Completable clearOldItems() {
        return Completable.fromAction(() -> {
            try {
                // Failures are only logged as warnings, so this Completable completes even when
                // the delete throws.
                int removed = adsDataSource.clearEntriesRange(staleItemsUnixTime(), invalidItemsUnixTime());
                if (removed > 0) {
                    Timber.d("Removed " + removed + " ads from database");
                }
            } catch (Exception e) {
                Timber.w(e, "Failed to remove cached ads");
            }
        });

    }

    @Override
    public Completable saveInterstitialAds(TitleInterstitialAd interstitialAd) {
        return Completable.fromAction(() -> {
            // Later window checks are measured against this save timestamp.
            adsDataSource.saveAds(interstitialAd, timeManager.getCurrentUnixTimestamp());
        });
    }

}
