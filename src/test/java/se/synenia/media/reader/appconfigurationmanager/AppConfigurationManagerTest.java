/*
 * Checks how AppConfigurationManager answers requests. It fetches online, serves from its cache
 * until the cache is marked stale, serves from storage when the server is unreachable, and gives
 * an Error when nothing is stored. setUp starts the server, points the storage utilities at fresh
 * preferences and then rebuilds the singleton, so getInstance reads the new preferences.
 */
package se.synenia.media.reader.appconfigurationmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.domain.model.AppConfigResult;
import se.synenia.media.reader.Config;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider;

import unnamed.RepositoryHolder;

/** The app configuration as the app's callers get it, from the content server stand-in or the device. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationManagerTest {
    private AppConfigurationManager manager;

    @Before
    public void setUp() {
        TestServer.start();
        // The app's singletons keep the "Cache" preferences of the first test's application.
        ReflectionHelpers.setStaticField(RepositoryStorageUtilsProvider.class, "preferences",
                RuntimeEnvironment.getApplication().getSharedPreferences(AppConfigurationManager.PREF_CACHE, 0));
        ReflectionHelpers.setStaticField(AppConfigurationManager.class, "instance", null);
        manager = AppConfigurationManager.getInstance();
    }

    private AppConfigResult request(boolean force) {
        // Takes only the first emitted result and blocks until it arrives.
        return manager.requestAppConfiguration(force).blockingFirst();
    }

    private static void stopServer() {
        // Nothing listens on port 1 of the loopback address, so later requests fail; the held
        // repository is cleared along with the URL.
        Config.baseUrl = "http://127.0.0.1:1/api/";
        RepositoryHolder.repository = null;
    }

    @Test
    public void configIsFetchedThenServedFromTheCacheUntilStale() {
        // The first request goes online because nothing is cached yet.
        assertTrue(request(false).fetchedOnline);
        assertTrue(manager.favoritesEnabledStream.blockingFirst());

        AppConfigResult cached = request(false);
        assertTrue(cached instanceof AppConfigResult.Success);
        assertFalse(cached.fetchedOnline);

        // Marking the cache stale makes even a non-forced request go online again.
        manager.setCacheAsStale();
        assertTrue(request(false).fetchedOnline);
    }

    @Test
    public void storedConfigIsServedWhenTheServerIsDown() {
        // A forced request first stores a configuration that the offline request below falls back
        // on.
        request(true);
        stopServer();

        AppConfigResult offline = request(true);
        assertTrue(offline instanceof AppConfigResult.Success);
        assertFalse(offline.fetchedOnline);
    }

    @Test
    public void errorWhenTheServerIsDownAndNothingIsStored() {
        stopServer();
        assertTrue(request(true) instanceof AppConfigResult.Error);
    }
}
