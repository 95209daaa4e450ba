package se.synenia.media.reader.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom page tab: the page is loaded with the extra headers the app config names. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    @Test
    public void customPageIsLoadedWithItsHeaders() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebFragment fragment = WebFragment.newInstance(List.of("X-Prenly-Is-Logged-In", "X-Prenly-Client-Type"), "http://127.0.0.1/pages/help");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        WebView webView = (WebView) fragment.requireView();
        assertEquals("http://127.0.0.1/pages/help", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Map.of("X-Prenly-Is-Logged-In", "0", "X-Prenly-Client-Type", "android"), shadowOf(webView).getLastAdditionalHttpHeaders());
    }
}
