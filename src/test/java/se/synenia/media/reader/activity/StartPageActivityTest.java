package se.synenia.media.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.DomainJson;
import se.synenia.media.reader.Config;
import se.synenia.media.reader.R;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.widget.startpage.CarouselStartPageComponent;
import se.synenia.media.reader.widget.startpage.LatestIssueHeaderStartPageComponent;
import se.synenia.media.reader.widget.startpage.StartPageComponent;
import se.synenia.media.reader.widget.startpage.StartPageView;
import se.synenia.media.reader.widget.startpage.TextStartPageComponent;
import se.synenia.media.reader.widget.startpage.TitleGroupStartPageComponent;
import se.synenia.stubs.ContentServer;

import unnamed.RepositoryHolder;

/** The app's start: the launcher activity with the start page of the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {
    private static final Map<String, Class<?>> COMPONENTS = Map.of("carousel", CarouselStartPageComponent.class,
            "text", TextStartPageComponent.class, "title_group", TitleGroupStartPageComponent.class,
            "latest_issue_header", LatestIssueHeaderStartPageComponent.class);

    private ContentServer server;
    private ActivityController<StartPageActivity> controller;

    @Before
    public void setUp() {
        server = TestServer.start();
        // The app's singletons keep the "Cache" preferences of the first test's application.
        ReflectionHelpers.setStaticField(RepositoryStorageUtilsProvider.class, "preferences",
                RuntimeEnvironment.getApplication().getSharedPreferences(AppConfigurationManager.PREF_CACHE, 0));
        ReflectionHelpers.setStaticField(AppConfigurationManager.class, "instance", null);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        pointAppAt(server.baseUrl());
        // The requests the page queued end before the next test.
        CountDownLatch drained = new CountDownLatch(1);
        ApiRequestHandler.postRequest(drained::countDown);
        drained.await(30, TimeUnit.SECONDS);
    }

    @Test
    public void launcherActivityBuildsOneComponentPerPartOfTheServersStartPage() throws Exception {
        StartPageView page = launch();
        List<Class<?>> expected = new ArrayList<>();
        for (JsonNode part : serverParts()) expected.add(COMPONENTS.get(part.get("name").asText()));
        idleUntil(() -> page.getEntries().size() == expected.size());

        List<Class<?>> built = new ArrayList<>();
        for (StartPageComponent entry : page.getEntries()) built.add(entry.getClass());
        assertEquals(expected, built);
        // The carousel of this day one, two and three years ago gets the server's three issues.
        View history = null;
        for (int i = 0; i < content(page).getChildCount(); i++) {
            TextView header = content(page).getChildAt(i).findViewById(R.id.header_text_view);
            if (header != null && header.getText().toString().equals("This day in history")) history = content(page).getChildAt(i);
        }
        RecyclerView covers = history.findViewById(R.id.carousel_view);
        idleUntil(() -> covers.getAdapter().getItemCount() == 3);
    }

    @Test
    public void pullToRefreshRebuildsThePageWhenItsChecksumChanged() throws Exception {
        AppConfig stored = DomainJson.mapper.readValue("{\"app_name\":\"News Reader\",\"start_page_checksum\":\"old\","
                + "\"start_page\":{\"layout\":{\"parts\":[{\"name\":\"text\",\"params\":{\"header\":\"Old\"}}]}}}", AppConfig.class);
        StorageUtils.saveAppConfig(stored);
        RepositoryStorageUtilsProvider.INSTANCE.updateCacheDate();
        RepositoryStorageUtilsProvider.INSTANCE.updateCachedAppConfigVersionCode();
        pointAppAt("http://127.0.0.1:1/api/");
        StartPageView page = launch();
        idleUntil(() -> page.getEntries().size() == 1);
        assertTrue(page.getEntries().get(0) instanceof TextStartPageComponent);

        pointAppAt(server.baseUrl());
        page.onRefresh();
        int parts = serverParts().size();
        idleUntil(() -> page.getEntries().size() == parts);
        assertTrue(page.getEntries().get(0) instanceof LatestIssueHeaderStartPageComponent);
        assertEquals(parts, content(page).getChildCount());
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_to_refresh)).isRefreshing());
    }

    @Test
    public void offlineStartShowsTheConnectionErrorView() throws Exception {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        pointAppAt("http://127.0.0.1:1/api/");
        StartPageView page = launch();
        View error = page.findViewById(R.id.no_internet_holder);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection),
                ((TextView) error.findViewById(R.id.connection_error_message)).getText().toString());
        assertEquals(0, content(page).getChildCount());
    }

    private StartPageView launch() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartPageActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(StartPageActivity.class, launch).setup();
        idleUntil(() -> controller.get().findViewById(R.id.content_layout) != null);
        View view = controller.get().findViewById(R.id.content_layout);
        while (!(view instanceof StartPageView)) view = (View) view.getParent();
        return (StartPageView) view;
    }

    private static void pointAppAt(String baseUrl) {
        Config.baseUrl = baseUrl;
        RepositoryHolder.repository = null;
    }

    private static JsonNode serverParts() throws Exception {
        return new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS)
                .readTree(StartPageActivityTest.class.getResourceAsStream("/stubs/configuration.json"))
                .at("/start_page/data/layout/parts");
    }

    private static ViewGroup content(StartPageView page) {
        return page.findViewById(R.id.content_layout);
    }

    /** Runs the main looper (and its clock) while the app's threads work, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
