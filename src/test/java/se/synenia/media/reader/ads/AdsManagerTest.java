/*
 * Checks that AdsManager loads a title's interstitial ads from the test server and keeps them, and
 * that AdsDbStorage removes ads by their age against the clock of its TimeManager. The manager
 * tests start the server and rebuild the AppConfigurationManager singleton first. The storage test
 * runs on its own, with a clock the test sets.
 */
package se.synenia.media.reader.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.TitleInterstitialAd;
import se.synenia.media.reader.ads.api.AdsRouterApi;
import se.synenia.media.reader.ads.hasadsloader.AppConfigHasAdsLoader;
import se.synenia.media.reader.ads.storage.AdsDbStorage;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.time.TimeManager;

/** The interstitial ads of a title, from the content server and kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    @Test
    public void adsOfATitleAreLoadedAndKept() {
        TestServer.start();
        // The manager keeps the preferences of the first test's application.
        ReflectionHelpers.setStaticField(AppConfigurationManager.class, "instance", null);
        AdsManager ads = new AdsManager(new AdsRouterApi(), new AdsDbStorage(new TimeManager()),
                new AppConfigHasAdsLoader(AppConfigurationManager.getInstance()));

        // Title 1 yields one entry with at least one ad; toList().blockingGet() collects the whole
        // stream on the test thread.
        List<TitleInterstitialAd> loaded = ads.interstitialAds(1).toList().blockingGet();
        assertEquals(1, loaded.size());
        assertFalse(loaded.get(0).getInterstitialAds().isEmpty());

        // A second request gives an equal entry, and the first ad's id looks up that same ad.
        List<TitleInterstitialAd> again = ads.interstitialAds(1).toList().blockingGet();
        assertEquals(loaded.get(0), again.get(0));
        String adId = loaded.get(0).getInterstitialAds().get(0).getId();
        assertEquals(adId, ads.interstitialAd(1, adId).blockingFirst().getId());
    }

    @Test
    public void aTitleWithoutAdsGetsNone() {
        TestServer.start();
        // Same singleton reset as in the first test, so this manager reads fresh preferences.
        ReflectionHelpers.setStaticField(AppConfigurationManager.class, "instance", null);
        AdsManager ads = new AdsManager(new AdsRouterApi(), new AdsDbStorage(new TimeManager()),
                new AppConfigHasAdsLoader(AppConfigurationManager.getInstance()));

        // A title without ads still yields one entry with an empty list, not an empty stream.
        List<TitleInterstitialAd> loaded = ads.interstitialAds(3).toList().blockingGet();
        assertEquals(1, loaded.size());
        assertEquals(0, loaded.get(0).getInterstitialAds().size());
    }

    @Test
    public void clearingRemovesTheAdsSavedOverAnHourAgo() {
        // A one-element array, because the anonymous TimeManager may only capture an effectively
        // final local, yet the test must change the clock.
        long[] now = {10_000};
        AdsDbStorage storage = new AdsDbStorage(new TimeManager() {
            @Override
            public long getCurrentUnixTimestamp() {
                return now[0];
            }
        });
        storage.saveInterstitialAds(new TitleInterstitialAd(1, List.of(new InterstitialAd("ad", null, null, null)))).blockingAwait();

        // The ad was saved at 10_000. At 13_600 it is 3_600 s old and stays; at 13_601 it is 3_601
        // s old and goes.
        now[0] = 13_600;
        storage.clearOldItems().blockingAwait();
        // The clock goes back to the save time before each load, so both loads run at the same
        // time and differ only by what clearing removed.
        now[0] = 10_000;
        assertEquals(1, storage.loadInterstitialAds(1).toList().blockingGet().size());
        now[0] = 13_601;
        storage.clearOldItems().blockingAwait();
        now[0] = 10_000;
        assertEquals(0, storage.loadInterstitialAds(1).toList().blockingGet().size());
    }
}
