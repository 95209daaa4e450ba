/*
 * Tests the TitleManagerImpl singleton against the content server, which TestServer starts before
 * each test and points the app at. The tests cover loading and keeping titles, favourites added
 * and removed both locally and on the server, and the favourites stream of a manager built from
 * its parts. Server-side favourites are read back through the REST client with the same
 * configuration and token storage providers the app uses, so the device identity matches.
 */
package se.synenia.media.reader.titlemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.Title;
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl;
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadPreferenceStorage;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.titlemanager.api.RepositoryTitleApi;
import se.synenia.media.reader.titlemanager.storage.TitlePreferenceStorage;
import se.synenia.media.reader.utils.FlavorApiConfigurationProvider;
import se.synenia.media.reader.utils.RepositoryContextTokenStorageProvider;
import se.synenia.prenlyapi.api.PrenlyRestApiImpl;
import se.synenia.prenlyapi.api.RestApiConfiguration;

/** Titles and favourites through the title manager as the application sets it up, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TitleManagerTest {
    private final TitleManager manager = TitleManagerImpl.getInstance();

    @Before
    public void setUp() {
        // Starts the server once, points Config at it and drops any repository built for an
        // earlier address.
        TestServer.start();
    }

    /** This device's favourites as the server keeps them (GET me). */
    private static List<Integer> serverFavorites() {
        FlavorApiConfigurationProvider config = FlavorApiConfigurationProvider.INSTANCE;
        // The last argument, "test", goes out as the app version header, as PrenlyRestApiImplTest
        // shows for this argument.
        return PrenlyRestApiImpl.Companion.getInstance(new RestApiConfiguration(config.getBaseRestUrl(), config.getClientId(),
                        config.getClientSecret(), config.getDeviceUuidString()), RepositoryContextTokenStorageProvider.INSTANCE, null, "test")
                .getUserDetails().blockingFirst().getFavoriteTitleIds();
    }

    @Test
    public void titlesLoadAndStayForOfflineUse() throws InterruptedException {
        AtomicReference<List<Title>> updated = new AtomicReference<>();
        // The callback gets the previous and the current title lists; the loop below polls for it.
        TitleCache.update(true, (previous, current) -> updated.set(current));
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, about 5 s, because the update
        // finishes on another thread.
        for (int i = 0; updated.get() == null && i < 500; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The server has five titles.
        assertEquals(5, updated.get().size());
        assertEquals("Evening Herald", manager.observeTitles().blockingFirst().get(0).getName());

        // After the in-memory list is emptied, load must bring title 1 back from what the update
        // stored.
        TitleCache.setTitles(List.of());
        TitleCache.load();
        assertEquals("Morning Post", TitleCache.getTitle(1).getName());
    }

    @Test
    public void favouriteIsAddedAndRemoved() {
        // blockingFirst waits for the server's answer. indicatesSuccess is true only when the
        // change was accepted.
        assertTrue(manager.addFavorite(2).blockingFirst().indicatesSuccess());
        assertEquals(Set.of(2), manager.favoriteTitlesIds());
        assertEquals(List.of(2), serverFavorites());

        assertTrue(manager.removeFavorite(2).blockingFirst().indicatesSuccess());
        assertEquals(Set.of(), manager.favoriteTitlesIds());
        assertEquals(List.of(), serverFavorites());
    }

    @Test
    public void refusedFavouriteChangeIsUndone() {
        // The server has no title 999, so the add is refused and the local set is rolled back to
        // empty.
        assertFalse(manager.addFavorite(999).blockingFirst().indicatesSuccess());
        assertEquals(Set.of(), manager.favoriteTitlesIds());

        // Sets 999 locally only, so the server refuses the removal and 999 is put back.
        manager.setLocalFavorites(List.of(999));
        assertFalse(manager.removeFavorite(999).blockingFirst().indicatesSuccess());
        assertEquals(Set.of(999), manager.favoriteTitlesIds());
    }

    @Test
    public void managerBuiltFromItsPartsStreamsTheFavourites() {
        // Built directly from its storage, API and download manager instead of taken from the
        // singleton.
        TitleManager built = new TitleManagerImpl(new TitlePreferenceStorage(), new RepositoryTitleApi(),
                new AutomaticDownloadManagerImpl(new AutomaticDownloadPreferenceStorage()));
        AtomicReference<TitleManager.FavoriteTitles> favourites = new AtomicReference<>();
        built.favoriteTitlesStream().subscribe(favourites::set);
        // The first value of the stream arrives only after the main looper idles.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), favourites.get().getFavoriteTitleIds());
    }
}
