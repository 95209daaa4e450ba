/*
 * Drives the launcher activity against the test server's start page and configuration. Each test
 * launches through launch(), which waits until the five tabs and the content layout exist.
 * Components are found by their header text with carousel(), and covers with cover(). Polling goes
 * through idleUntil(), which advances the main looper in 50 ms steps while real time passes for
 * the app's threads. setUp resets static singletons tied to an earlier application, and tearDown
 * points the app back at the server and waits on the request queue.
 */
package se.synenia.media.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.synenia.media.reader.testing.TestServer.pointAppAt;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.DomainJson;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.Title;
import se.synenia.media.reader.R;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.dialog.LoginDialog;
import se.synenia.media.reader.event.OrientationChangedEvent;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.replica.ReplicaActivity;
import se.synenia.media.reader.screens.ScreenTesting;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.RepositoryStorageUtilsProvider;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.widget.startpage.CarouselAdapter;
import se.synenia.media.reader.widget.startpage.CarouselStartPageComponent;
import se.synenia.media.reader.widget.startpage.IssueViewData;
import se.synenia.media.reader.widget.startpage.LatestIssueHeaderStartPageComponent;
import se.synenia.media.reader.widget.startpage.StartPageComponent;
import se.synenia.media.reader.widget.startpage.StartPageView;
import se.synenia.media.reader.widget.startpage.TextStartPageComponent;
import se.synenia.media.reader.widget.startpage.TitleGroupStartPageComponent;
import se.synenia.stubs.ContentServer;

/** The app's start: the launcher activity with the start page of the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {
    /**
     * Maps each part name in the server's start page layout to the component StartPageView should
     * build for it. A name not listed maps to null, so the first test's expected list would not
     * match.
     */
    private static final Map<String, Class<?>> COMPONENTS = Map.of("carousel", CarouselStartPageComponent.class,
            "text", TextStartPageComponent.class, "title_group", TitleGroupStartPageComponent.class,
            "latest_issue_header", LatestIssueHeaderStartPageComponent.class);

    private ContentServer server;
    private ActivityController<StartPageActivity> controller;

    /**
     * Robolectric gives each test a new application. So RepositoryStorageUtilsProvider.preferences
     * is set to this application's PREF_CACHE preferences, and the other two singletons are
     * cleared, before launch() reaches them.
     */
    @Before
    public void setUp() {
        server = TestServer.start();
        // The app's singletons keep the "Cache" preferences of the first test's application.
        ReflectionHelpers.setStaticField(RepositoryStorageUtilsProvider.class, "preferences",
                RuntimeEnvironment.getApplication().getSharedPreferences(AppConfigurationManager.PREF_CACHE, 0));
        ReflectionHelpers.setStaticField(AppConfigurationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ConsentManagementModuleHolder.class, "module", null);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) controller.pause().stop().destroy();
        // The pull-to-refresh test points the app at an unreachable address; every test ends
        // pointed back at the server.
        pointAppAt(server.baseUrl());
        // The requests the page queued end before the next test.
        CountDownLatch drained = new CountDownLatch(1);
        // The countdown is posted like any other request. await returns false after 30 seconds
        // instead of failing, so a stuck queue only delays the next test.
        ApiRequestHandler.postRequest(drained::countDown);
        drained.await(30, TimeUnit.SECONDS);
    }

    /**
     * Built components must match the parts in the configuration.json that serverParts reads, one
     * for one and in order.
     */
    @Test
    public void launcherActivityBuildsOneComponentPerPartOfTheServersStartPage() throws Exception {
        StartPageView page = launch();
        List<Class<?>> expected = new ArrayList<>();
        for (JsonNode part : serverParts()) expected.add(COMPONENTS.get(part.get("name").asText()));
        idleUntil(() -> page.getEntries().size() == expected.size());
        // A first start: the tabs of the server's config, under the start page's own top bar alone.
        TabLayout tabs = controller.get().findViewById(R.id.tab_bar);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Start", "Titles", "Archive", "My content", "Settings"), names);
        assertNull(controller.get().getSupportActionBar());

        List<Class<?>> built = new ArrayList<>();
        for (StartPageComponent entry : page.getEntries()) built.add(entry.getClass());
        assertEquals(expected, built);
        // A turned device leaves the built text component as it is.
        for (StartPageComponent entry : page.getEntries()) {
            // No assertion follows; handling the event must only not throw.
            if (entry instanceof TextStartPageComponent) ((TextStartPageComponent) entry).onEventMainThread(new OrientationChangedEvent());
        }
        // The carousel of this day one, two and three years ago gets the server's three issues.
        RecyclerView covers = carousel(page, "This day in history");
        // The carousel is found by its header and must come to hold exactly three covers.
        idleUntil(() -> covers.getAdapter().getItemCount() == 3);
    }

    /**
     * Two TitleCache updates back to back must leave the title group with as many children as
     * after one update.
     */
    @Test
    public void titleGroupUpdatedTwiceInARowShowsEachChildOnce() throws Exception {
        StartPageView page = launch();
        int parts = serverParts().size();
        idleUntil(() -> page.getEntries().size() == parts);
        // The title group, the server page's last part.
        ViewGroup group = (ViewGroup) content(page).getChildAt(content(page).getChildCount() - 1);
        idleUntil(() -> group.getChildCount() > 0);
        // The cached titles are copied into a list and set back unchanged, so any change in child
        // count comes from the update itself.
        List<Title> titles = new ArrayList<>(TitleCache.getTitles().values());
        TitleCache.setTitles(titles);
        // Idling the main looper lets the children queued by this first update be added before
        // they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = group.getChildCount();
        // Two updates in a row: the second comes before the children that the first one queued are added.
        TitleCache.setTitles(titles);
        TitleCache.setTitles(titles);
        shadowOf(Looper.getMainLooper()).idle();
        // Equal counts mean the second update added no duplicates of the first update's children.
        assertEquals(shown, group.getChildCount());
    }

    @Test
    public void lockedCoverTellsTheUser() throws Exception {
        RecyclerView covers = carousel(launch(), "Your edition");
        // Gets the paid issue of today or yesterday for the Your edition carousel.
        IssueIdentifier paid = edition(false);
        // cover() scrolls the carousel toward the issue while its holder is not laid out, so
        // polling it in turn returns the cover view.
        idleUntil(() -> cover(covers, paid) != null);
        cover(covers, paid).performClick();
        // A locked issue brings up the fragment tagged SubscriptionModalDialog; the wait ends, and
        // the test passes, once that fragment is there.
        idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("SubscriptionModalDialog") != null);
    }

    @Test
    public void freeCoverOpensItsReaderWithoutTheProgressDialogAndIsListedUnderMyContent() throws Exception {
        RecyclerView covers = carousel(launch(), "Your edition");
        IssueIdentifier free = edition(true);
        idleUntil(() -> cover(covers, free) != null);
        cover(covers, free).performClick();
        // Right after the click, the latest dialog is the progress dialog, and it must be showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A one-element array lets the polling lambda keep the intent it popped.
        Intent[] reader = new Intent[1];
        idleUntil(() -> (reader[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        Robolectric.buildActivity(ReplicaActivity.class, reader[0]).setup();

        // Polls until the first list from the downloaded-issues stream contains the free issue;
        // then the progress dialog must be hidden.
        idleUntil(() -> PrenlyIssueManager.getInstance().downloadedIssuesStream().blockingFirst().stream()
                .anyMatch(issue -> issue.getIdentifier().equals(free)));
        assertFalse(progress.isShowing());
    }

    /**
     * Four issues of title 4 read while logged in, followed by a resume, must bring exactly one
     * rating prompt.
     */
    @Test
    public void fourIssuesOfATitleReadBringOneRatingPrompt() throws Exception {
        launch();
        ScreenTesting.answerConsentIntro();
        // Anna subscribes to Morning Post North (title 4, four issues) and reads them all.
        AuthorityFactory.getAuthority().login();
        // login() shows the LoginDialog fragment. Its inputs are filled and confirmed, and the
        // test waits until UserManager reports a login.
        idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag(LoginDialog.TAG) != null);
        View login = controller.get().getSupportFragmentManager().findFragmentByTag(LoginDialog.TAG).requireView();
        ((EditText) login.findViewById(R.id.username_input)).setText("anna");
        ((EditText) login.findViewById(R.id.password_input)).setText("anna-secret");
        login.findViewById(R.id.ok_button).performClick();
        idleUntil(UserManager.INSTANCE::isLoggedIn);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Opens the issues of today and the three days before. Waiting for the started activity
        // after each open also pops that intent, so the next pass waits for a new one.
        for (int day = 0; day < 4; day++) {
            IssueDownloadService.forIssue(new IssueIdentifier(4, "4" + today.minusDays(day).format(DateTimeFormatter.BASIC_ISO_DATE))).open();
            idleUntil(() -> shadowOf(controller.get()).getNextStartedActivity() != null);
        }
        // The pause and resume after the four reads is what the prompt is awaited after.
        controller.pause().resume();
        String rate = RuntimeEnvironment.getApplication().getString(R.string.rate_app_title);
        // Polls the latest dialog until its title_label reads the rate_app_title string.
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_label) != null
                && rate.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_label)).getText().toString()));
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.ok_button).performClick();
        // OK must open the store page for the app's own package, built from getPackageName().
        assertEquals("market://details?id=" + controller.get().getPackageName(),
                shadowOf(controller.get()).getNextStartedActivity().getData().toString());

        // A second pause and resume with two seconds of idling leaves the same dialog object as
        // the latest one, so no second prompt was made.
        controller.pause().resume();
        idleFor(2000);
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startPageKeepsItsCoversAfterAnotherTab() throws Exception {
        RecyclerView covers = carousel(launch(), "The last seven days");
        idleUntil(() -> covers.getChildCount() > 0);
        TabLayout tabs = controller.get().findViewById(R.id.tab_bar);
        // Tab 3 is My content and tab 0 is Start, in the tab order checked in the first test.
        tabs.getTabAt(3).select();
        idleFor(500);
        tabs.getTabAt(0).select();
        idleFor(1000);
        // A free Morning Post issue of the last seven days (every fourth day is free).
        LocalDate day = LocalDate.now(ZoneOffset.UTC);
        while (day.toEpochDay() % 4 != 0) day = day.minusDays(1);
        IssueIdentifier free = new IssueIdentifier(1, "1" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
        // The start page is found again from the content layout rather than reused, so the test
        // works on whichever StartPageView holds it now.
        RecyclerView again = carousel(startPage(), "The last seven days");
        idleUntil(() -> again.getChildCount() > 0);
        idleUntil(() -> cover(again, free) != null);
        cover(again, free).performClick();
        Intent[] reader = new Intent[1];
        idleUntil(() -> (reader[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        // A click on the free cover must start ReplicaActivity.
        assertEquals(ReplicaActivity.class.getName(), reader[0].getComponent().getClassName());
    }

    @Test
    public void pullToRefreshRebuildsThePageWhenItsChecksumChanged() throws Exception {
        // The stored config has checksum old and a single text part headed Old, so a page built
        // from it differs from the server's in both checksum and parts.
        AppConfig stored = DomainJson.mapper.readValue("{\"app_name\":\"News Reader\",\"start_page_checksum\":\"old\","
                + "\"title_page_overview_enabled\":true,"
                + "\"start_page\":{\"layout\":{\"parts\":[{\"name\":\"text\",\"params\":{\"header\":\"Old\"}}]}}}", AppConfig.class);
        StorageUtils.saveAppConfig(stored);
        RepositoryStorageUtilsProvider.INSTANCE.updateCacheDate();
        RepositoryStorageUtilsProvider.INSTANCE.updateCachedAppConfigVersionCode();
        // No request can reach the server while the page is first built.
        pointAppAt("http://127.0.0.1:1/api/");
        StartPageView page = launch();
        // The page is built from the stored config. A request that then fails on the unreachable
        // address shows the connection error view in its place, as offline. Such requests, and a
        // fetch that the page started on resuming while empty, end before the server is reachable.
        idleUntil(() -> "old".equals(page.getChecksum()));
        idleFor(500);

        pointAppAt(server.baseUrl());
        // onRefresh is called directly, as a swipe would call it, once the server is reachable
        // again.
        page.onRefresh();
        int parts = serverParts().size();
        idleUntil(() -> page.getEntries().size() == parts);
        // After the refresh, the page holds the server's parts with the latest issue header first.
        // The content layout has exactly one child per part, so the stored text part is gone, and
        // the refresh indicator has stopped.
        assertTrue(page.getEntries().get(0) instanceof LatestIssueHeaderStartPageComponent);
        assertEquals(parts, content(page).getChildCount());
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_to_refresh)).isRefreshing());
    }

    @Test
    public void offlineStartShowsTheConnectionErrorViewAndRetryLoadsThePageOnceOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved first so it can be restored for the last retry; with none,
        // the app is offline from launch.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartPageView page = launch();
        View error = page.findViewById(R.id.no_internet_holder);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        // Two more seconds show that the error view stays up.
        idleFor(2000);

        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_connection),
                ((TextView) error.findViewById(R.id.connection_error_message)).getText().toString());
        // No content children: nothing was built while offline.
        assertEquals(0, content(page).getChildCount());
        // Try again while still offline: the error view comes back, with its buttons.
        error.findViewById(R.id.retry_button).performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.findViewById(R.id.retry_button).isShown());

        // The saved network is put back before the last retry, which must then load every part and
        // hide the error view.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        error.findViewById(R.id.retry_button).performClick();
        int parts = serverParts().size();
        idleUntil(() -> page.getEntries().size() == parts);
        assertEquals(View.GONE, error.getVisibility());
    }

    /**
     * Checks first that the package's launch intent resolves to StartPageActivity, so the test
     * starts where the app's launcher entry does.
     */
    private StartPageView launch() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartPageActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(StartPageActivity.class, launch).setup();
        // The tabs are built anew, with a new start page, once the app config is there.
        TabLayout tabs = controller.get().findViewById(R.id.tab_bar);
        idleUntil(() -> tabs.getTabCount() == 5 && controller.get().findViewById(R.id.content_layout) != null);
        return startPage();
    }

    /**
     * Walks up from the content layout to the enclosing StartPageView. It is found afresh on each
     * call, since the tabs can build a new page.
     */
    private StartPageView startPage() {
        View view = controller.get().findViewById(R.id.content_layout);
        while (!(view instanceof StartPageView)) view = (View) view.getParent();
        return (StartPageView) view;
    }

    /** The issue of the "Your edition" carousel (title 4, daily, every other one free) of today or yesterday. */
    private static IssueIdentifier edition(boolean free) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Today is picked when (epoch day is even) equals free, and yesterday otherwise, so free
        // issues fall on even epoch days. With today at 20001, free gives 20000 and paid gives
        // 20001.
        LocalDate day = (today.toEpochDay() % 2 == 0) == free ? today : today.minusDays(1);
        return new IssueIdentifier(4, "4" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    private static RecyclerView carousel(StartPageView page, String header) throws InterruptedException {
        View[] found = new View[1];
        // Each pass scans every child of the content layout and keeps the last one whose
        // header_text_view starts with the header, so a header with more text after it still
        // matches.
        idleUntil(() -> {
            for (int i = 0; i < content(page).getChildCount(); i++) {
                TextView text = content(page).getChildAt(i).findViewById(R.id.header_text_view);
                if (text != null && text.getText().toString().startsWith(header)) found[0] = content(page).getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0].findViewById(R.id.carousel_view);
    }

    /** The issue's cover in the carousel, scrolled to when out of sight; null until it is laid out. */
    private static View cover(RecyclerView covers, IssueIdentifier id) {
        // Matching goes by issue identifier over the adapter's sorted list, not by position on
        // screen.
        SortedList<IssueViewData> issues = ((CarouselAdapter) covers.getAdapter()).getIssueList();
        for (int i = 0; i < issues.size(); i++) {
            RecyclerView.ViewHolder holder = covers.findViewHolderForAdapterPosition(i);
            if (issues.get(i).issueInfo.getIdentifier().equals(id)) {
                if (holder != null) return holder.itemView;
                // When the cover is not laid out, the carousel scrolls to it and null is returned,
                // so the caller's next poll can find its holder.
                covers.scrollToPosition(i);
            }
        }
        return null;
    }

    /**
     * Reads the configuration.json test resource, allowing the comments in it, and returns the
     * parts array at /start_page/data/layout/parts. Its size is the number of components a full
     * page has.
     */
    private static JsonNode serverParts() throws Exception {
        return new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS)
                .readTree(StartPageActivityTest.class.getResourceAsStream("/stubs/configuration.json"))
                .at("/start_page/data/layout/parts");
    }

    private static ViewGroup content(StartPageView page) {
        return page.findViewById(R.id.content_layout);
    }

    /**
     * Idles by wall-clock time through idleUntil, so the looper advances in 50 ms steps while real
     * time passes.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper (and its clock) while the app's threads work, until the condition holds. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 30 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass advances the main looper's clock by 50 ms and runs what falls due, then
            // sleeps 20 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
