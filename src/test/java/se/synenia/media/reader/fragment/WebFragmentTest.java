package se.synenia.media.reader.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.synenia.domain.model.CustomTab;
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.stubs.ContentServer;

/** The custom page tab: the server's custom page is loaded with the extra headers that its app config names. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    @Test
    public void customPageIsLoadedWithItsHeaders() {
        ContentServer server = TestServer.start();
        CustomTab page = RepositoryFactory.INSTANCE.obtainRepo().requestAppConfiguration().getData().customPages.get(0);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Without the titles overview the tabs are start page, archive, my content, the custom page and settings.
        Fragment fragment = new StartPageAdapter(activity, page, false).createFragment(3);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView webView = (WebView) fragment.requireView();
        assertEquals(server.host() + "/pages/help", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Map.of("X-Prenly-Is-Logged-In", "0", "X-Prenly-Client-Type", "android"), shadowOf(webView).getLastAdditionalHttpHeaders());
    }
}
