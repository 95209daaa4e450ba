/*
 * Exercises the title page activity against the content server. It covers issue listing, free
 * downloads, the purchase, login and subscription dialogs, paging, the expandable description,
 * browser sign-in redirects, restore from the back stack, and how the view model drops old load
 * streams. Each test opens a page with open, which returns once the expected number of issue items
 * is listed. Helpers then scroll the list to an issue's card, read dialogs by fragment tag, and
 * poll with waitFor or idle, which turn the main looper and sleep 10 ms per round. The date
 * constants are computed from today's UTC epoch day, so the chosen issues are among those listed
 * on any day.
 */
package se.synenia.media.reader.screens.titlepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.subjects.PublishSubject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.net.DataResult;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.BigTitleItem;
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem;
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.archive.adapter.viewholder.CollapsibleTextViewHolder;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.billing.PlayBillingStandIn;
import se.synenia.media.reader.utils.billing.PurchaseQueryListener;
import se.synenia.stubs.ContentServer;

/**
 * Title pages of the stand-in's "Weekend Magazine" (title 3: an issue a week, every other one free,
 * the rest sold one by one as "weekendmagazine.issue"), "Evening Herald" (title 2: no product on
 * sale, nobody subscribes) and "Morning Post" (title 1: 43 issues, a description of five lines, sold
 * by the month as "morningpost.month").
 */
@RunWith(RobolectricTestRunner.class)
public class TitlePageTest {
    /**
     * Weekly issues sit at TODAY, TODAY minus 7 and so on, as listsTheTitlesIssues checks, so
     * every date below is derived from today.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);
    /**
     * Picks the latest day whose week index epochDay / 7 is even. For epoch day 15, 15 / 7 = 2 and
     * 2 % 2 = 0, so TODAY is used; for day 8, 8 / 7 = 1 is odd, so day 1 is used, with index 0.
     */
    private static final LocalDate FREE = TODAY.toEpochDay() / 7 % 2 == 0 ? TODAY : TODAY.minusDays(7);
    /**
     * The other of the two latest weekly dates, the one whose week index is odd.
     */
    private static final LocalDate PAID = FREE.equals(TODAY) ? TODAY.minusDays(7) : TODAY;
    /**
     * Keeps a day whose (epochDay / 2) % 3 is nonzero. For epoch day 6, 3 % 3 = 0, so day 4 is
     * used, where 2 % 3 = 2; stepping back two days from any such zero day always gives 2.
     */
    private static final LocalDate PAID_HERALD = TODAY.toEpochDay() / 2 % 3 != 0 ? TODAY : TODAY.minusDays(2);
    /**
     * Keeps a day whose epochDay % 4 is nonzero; for epoch day 8 it steps back to day 7, where 7 %
     * 4 = 3.
     */
    private static final LocalDate PAID_POST = TODAY.toEpochDay() % 4 != 0 ? TODAY : TODAY.minusDays(1);

    private ContentServer server;
    /**
     * Kept so a later intent can be delivered to the same activity through newIntent.
     */
    private ActivityController<TitlePageActivity> controller;
    private TitlePageActivity activity;
    /**
     * Holds the first activity intent taken from the shadow, because getNextStartedActivity
     * removes it from the queue and a later call would not see it again.
     */
    private Intent started;
    /**
     * Reassigned whenever the page's view is rebuilt, as after a back-stack pop.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        server = TestServer.start();
        // What the start page does first: fetch the app configuration (the app stores it).
        AppConfigurationManager.getInstance().requestAppConfiguration(true).blockingFirst();
    }

    /**
     * Makes the activity visible so the list lays out and view holders exist. It then waits until
     * exactly issues issue items are listed, for example 30 for title 1, whose 43 issues only all
     * appear after scrolling.
     */
    private void open(int titleId, int issues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TitlePageActivity.class)
                .putExtra(TitlePageActivity.ARG_TITLE_PAGE, titleId);
        controller = Robolectric.buildActivity(TitlePageActivity.class, intent).setup().visible();
        activity = controller.get();
        list = activity.findViewById(R.id.title_list);
        waitFor(() -> issues().size() == issues);
    }

    @Test
    public void listsTheTitlesIssues() {
        open(3, 7);
        List<?> items = adapter().getItems();
        assertEquals("Weekend Magazine", ((BigTitleItem) items.get(0)).getText());
        assertTrue(items.stream().anyMatch(i -> i instanceof HeaderArchiveItem
                && ((HeaderArchiveItem) i).getHeaderString().equals("7 issues")));
        // The identifier is the title digit followed by yyyyMMdd, so dropping the first character
        // leaves the date; the three newest issues are a week apart.
        assertEquals(List.of(TODAY, TODAY.minusDays(7), TODAY.minusDays(14)), issues().stream().limit(3)
                .map(i -> LocalDate.parse(i.getIssueId().substring(1), DateTimeFormatter.BASIC_ISO_DATE))
                .collect(Collectors.toList()));
    }

    @Test
    public void aFreeIssueDownloads() {
        open(3, 7);
        // Not the free issue that another test opens (the app's issue manager outlives a test).
        IssueIdentifier free = id(3, FREE.minusDays(14));
        // The free issue is downloaded from its card's download button, without any dialog.
        card(free).findViewById(R.id.download_button).performClick();

        // Done only when the item shows DOWNLOADED progress and the cache also marks the issue
        // offline.
        waitFor(() -> issue(free).getDownloadProgress() != null
                && issue(free).getDownloadProgress().downloadStatus == IssueManager.DownloadStatus.DOWNLOADED && offline(free));
    }

    @Test
    public void aPaidIssueAsksToBuyAndOpensOncePaid() throws Exception {
        open(3, 7);
        IssueIdentifier paid = id(3, PAID);
        // Tapping a paid issue's card brings up the purchase dialog with one buy button, for the
        // single-issue product.
        card(paid).findViewById(R.id.archive_issue_cell_inner_holder).performClick();
        waitFor(() -> dialog("PurchaseModalDialog") != null && buyButtons().getChildCount() == 1);
        buyButtons().getChildAt(0).performClick();
        // Two seconds of looper turns after the buy click; the issue must still be closed, since
        // no purchase was reported yet.
        idle(2000);
        assertFalse(offline(paid));

        // The server is told of the token first, then the billing class reports the completed
        // purchase; after that the issue is expected to become available offline.
        server.registerPurchase("token-1", "weekendmagazine.issue");
        PlayBillingStandIn.purchase("inapp", "token-1", "weekendmagazine.issue");

        waitFor(() -> offline(paid));
    }

    @Test
    @Config(qualifiers = "w400dp")
    public void thePurchaseDialogShowsItsTextsAndButtonsWhole() {
        open(3, 7);
        card(id(3, PAID)).findViewById(R.id.archive_issue_cell_inner_holder).performClick();
        waitFor(() -> dialog("PurchaseModalDialog") != null && buyButtons().getChildCount() == 1);
        // Lets the dialog finish layout so the measured widths are real.
        idle(500);
        // Each text shown (the title, the store's lead, the login prompt, the price button) has the width of its line.
        List<View> views = new ArrayList<>(List.of(dialog("PurchaseModalDialog")));
        int texts = 0;
        // Walks the view tree breadth first: each group's children are appended to views while the
        // index advances, so every view is visited once.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
            } else if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
                TextView text = (TextView) view;
                texts++;
                // The text's width on one unbroken line must fit inside the view minus its
                // padding, so nothing is wrapped away or clipped.
                assertTrue(text.getText() + " cut", Layout.getDesiredWidth(text.getText(), text.getPaint())
                        <= text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight());
            }
        }
        // Guards against passing when too few texts were found.
        assertTrue(texts >= 3);
    }

    @Test
    public void aFreeIssueOpensInItsReader() {
        open(3, 7);
        // The free issue's card opens the reader instead of a dialog.
        card(id(3, FREE)).findViewById(R.id.archive_issue_cell_inner_holder).performClick();

        // Polling stops once an intent is found, and the intent stays in started.
        waitFor(() -> started != null || (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ArticleReaderActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aPaidIssueNotOnSaleAsksToLogInThenForASubscription() {
        open(2, 10);
        IssueIdentifier paid = id(2, PAID_HERALD);
        // For this title, with no product on sale, the download button first leads to the login
        // dialog.
        card(paid).findViewById(R.id.download_button).performClick();
        waitFor(() -> dialog("login") != null);
        View login = dialog("login");
        ((EditText) login.findViewById(R.id.username_input)).setText("bob");
        ((EditText) login.findViewById(R.id.password_input)).setText("bob-secret");
        login.findViewById(R.id.ok_button).performClick();

        // After login the subscription dialog follows, and the issue stays closed.
        waitFor(() -> dialog("SubscriptionModalDialog") != null);
        assertFalse(offline(paid));
    }

    @Test
    public void aLoggedInUserWithoutAccessIsOfferedTheIssueAndTheSubscriptionAndNothingIsBought() {
        open(3, 7);
        IssueIdentifier paid = id(3, PAID);
        card(paid).findViewById(R.id.archive_issue_cell_inner_holder).performClick();
        waitFor(() -> dialog("PurchaseModalDialog") != null);
        // The purchase dialog's login button opens the login dialog.
        dialog("PurchaseModalDialog").findViewById(R.id.login_button).performClick();
        waitFor(() -> dialog("login") != null);
        ((EditText) dialog("login").findViewById(R.id.username_input)).setText("bob");
        ((EditText) dialog("login").findViewById(R.id.password_input)).setText("bob-secret");
        dialog("login").findViewById(R.id.ok_button).performClick();

        // Logged in, the issue is asked for again: still no access, so the purchase dialog again.
        waitFor(() -> dialog("PurchaseModalDialog") != null && buyButtons().getChildCount() == 1);
        assertTrue(UserManager.INSTANCE.isLoggedIn());
        // Once the user is logged in, the purchase dialog hides its login button.
        assertEquals(View.GONE, dialog("PurchaseModalDialog").findViewById(R.id.login_button).getVisibility());
        TextView buy = (TextView) buyButtons().getChildAt(0);
        assertEquals("Buy for €1.00", buy.getText().toString());
        buy.performClick();
        assertNothingBought(paid);

        // Title 1 is sold by the month, so its dialog offers one subscription button and no buy
        // button.
        open(1, 30);
        IssueIdentifier post = id(1, PAID_POST);
        card(post).findViewById(R.id.archive_issue_cell_inner_holder).performClick();
        waitFor(() -> dialog("PurchaseModalDialog") != null && subscribeButtons().getChildCount() == 1);
        assertEquals(0, buyButtons().getChildCount());
        TextView subscribe = (TextView) subscribeButtons().getChildAt(0);
        assertEquals("Subscribe 1 month for €1.00", subscribe.getText().toString());
        subscribe.performClick();
        assertNothingBought(post);
    }

    /** The purchase flow stays open, the store owns nothing for the user, and the issue stays closed. */
    private void assertNothingBought(IssueIdentifier issue) {
        // A second of looper turns lets any purchase result arrive before the checks.
        idle(1000);
        // Still in progress, because nothing reports the started purchase as done.
        assertTrue(activity.getBillingManager().isPurchaseInProgress());
        List<Purchase> owned = new ArrayList<>();
        // The listener receives the owned purchases; the short idle lets it run before the list is
        // compared.
        activity.getBillingManager().queryPurchases(owned::addAll);
        idle(100);
        assertEquals(List.of(), owned);
        assertFalse(offline(issue));
    }

    @Test
    public void theBigTitleLoadsItsNextIssuesAtTheEndAndItsDescriptionExpandsAndCollapses() {
        open(1, 30);
        // Scrolling to the last item makes the page load the remaining issues, from 30 to 43.
        list.scrollToPosition(adapter().getItemCount() - 1);
        waitFor(() -> issues().size() == 43);

        // The description starts collapsed at three lines; each tap toggles between unlimited and
        // three.
        assertEquals(3, description().getMaxLines());
        description().performClick();
        waitFor(() -> description().getMaxLines() == Integer.MAX_VALUE);
        description().performClick();
        waitFor(() -> description().getMaxLines() == 3);
    }

    private TextView description() {
        // Scrolls back to the top and lays out so the row at position 1, the description holder,
        // exists; the cast fails if that row is of another kind.
        list.scrollToPosition(0);
        idle(0);
        return ((CollapsibleTextViewHolder) list.findViewHolderForAdapterPosition(1)).getBinding().text;
    }

    @Test
    public void redirectsOfTheSignInPagesLogInOnTheTitlePageAndOut() throws Exception {
        // With the external login module, signing in goes through a web page opened in the
        // browser, which browse then acts out.
        server.setLoginModuleExternal(true);
        try {
            // Fetched again so the app picks up the changed login setting.
            AppConfigurationManager.getInstance().requestAppConfiguration(true).blockingFirst();
            open(3, 7);
            card(id(3, PAID)).findViewById(R.id.archive_issue_cell_inner_holder).performClick();
            waitFor(() -> dialog("PurchaseModalDialog") != null);
            dialog("PurchaseModalDialog").findViewById(R.id.login_button).performClick();

            // Posts the form to the sign-in page and delivers its redirect to the open activity,
            // which then logs the user in.
            controller.newIntent(browse("username=bob&password=bob-secret"));
            waitFor(UserManager.INSTANCE::isLoggedIn);
            assertEquals("Bob", UserManager.INSTANCE.getUser().getFirstname());

            // What Settings' logout does; no title page is open then, so the redirect starts one.
            AuthorityFactory.getAuthority().logout();
            // The logout page's redirect goes to a new title page activity, built here.
            Robolectric.buildActivity(TitlePageActivity.class, browse(null)).setup();
            waitFor(() -> !UserManager.INSTANCE.isLoggedIn());
        } finally {
            // Runs even on failure, so the server and the stored configuration return to the
            // normal login for later tests.
            server.setLoginModuleExternal(false);
            AppConfigurationManager.getInstance().requestAppConfiguration(true).blockingFirst();
        }
    }

    @Test
    public void thePageComesBackFromTheBackStackWithItsIssues() {
        open(3, 7);
        // Puts an empty fragment on the back stack and pops it at once, so the page's view is torn
        // down and rebuilt.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new Fragment()).addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The pop rebuilds the view, so the list is looked up again.
        list = activity.findViewById(R.id.title_list);
        waitFor(() -> issues().size() == 7);
    }

    @Test
    public void aRetryOrAnotherStartDropsTheStreamsOfTheLoadBefore() {
        // The first load returns this subject, so the test can see when the model subscribes to it
        // and when it drops it.
        PublishSubject<DataResult<List<Title>>> failedLoad = PublishSubject.create();
        TitlePageViewModel model = modelWhoseFirstLoadIs(failedLoad);
        model.postAction(TitlePageViewAction.ViewLoaded.INSTANCE);
        waitFor(failedLoad::hasObservers);
        // The load fails, then Retry is posted; the retry must unsubscribe from the failed stream.
        failedLoad.onNext(DataResult.failure(new IOException("offline")));
        model.postAction(TitlePageViewAction.RetryClickAction.INSTANCE);
        waitFor(() -> !failedLoad.hasObservers());

        PublishSubject<DataResult<List<Title>>> firstStart = PublishSubject.create();
        model = modelWhoseFirstLoadIs(firstStart);
        model.postAction(TitlePageViewAction.ViewLoaded.INSTANCE);
        waitFor(firstStart::hasObservers);
        // A second ViewLoaded on a fresh model must likewise drop the stream of the first load.
        model.postAction(TitlePageViewAction.ViewLoaded.INSTANCE);
        waitFor(() -> !firstStart.hasObservers());
    }

    private static TitlePageViewModel modelWhoseFirstLoadIs(PublishSubject<DataResult<List<Title>>> firstLoad) {
        // Counts loadTitles calls: only the first returns firstLoad, while other methods and later
        // loads go to the real title manager singleton.
        AtomicInteger loads = new AtomicInteger();
        TitleManager titles = (TitleManager) Proxy.newProxyInstance(TitleManager.class.getClassLoader(), new Class<?>[] {TitleManager.class},
                (proxy, method, args) -> method.getName().equals("loadTitles") && loads.getAndIncrement() == 0
                        ? firstLoad : method.invoke(TitleManagerImpl.getInstance(), args));
        // Built for title 3, with a billing delegate that never answers a purchase query and never
        // reports a purchase in progress.
        return new TitlePageViewModel(RuntimeEnvironment.getApplication(), 3, new TitlePageViewModel.BillingManagerDelegate() {
            public void queryPurchases(PurchaseQueryListener listener) { }
            public boolean isPurchaseInProgress() { return false; }
        }, titles, PrenlyIssueManager.getInstance(), AppConfigurationManager.getInstance());
    }

    /**
     * What the browser does with the page that the app opened last: it sends the form, if any, and
     * follows the page's redirect to the activity that the app's manifest routes it to.
     */
    private static Intent browse(String form) throws Exception {
        // The last page the app asked the system to open, taken from the application's
        // started-activity queue.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(page.getDataString()));
        if (form != null) {
            // A given form is posted url-encoded; without a form the page is fetched with GET.
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        // A real HTTP call to the content server, which must answer with a 302 redirect.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, response.statusCode());
        // orElseThrow fails the call if the redirect has no Location header.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(response.headers().firstValue("Location").orElseThrow()))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes the redirect to
        // the title page activity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0);
        assertEquals(TitlePageActivity.class.getName(), target.activityInfo.name);
        // Returned as an explicit intent for that activity.
        return redirect.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    private static IssueIdentifier id(int titleId, LocalDate date) {
        // For title 3 this gives "3" followed by the date's eight digits.
        return new IssueIdentifier(titleId, titleId + date.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    private PublicationPreviewAdapter adapter() {
        return (PublicationPreviewAdapter) list.getAdapter();
    }

    private List<IssueArchiveItem> issues() {
        return adapter().getItems().stream().filter(i -> i instanceof IssueArchiveItem)
                .map(i -> (IssueArchiveItem) i).collect(Collectors.toList());
    }

    private IssueArchiveItem issue(IssueIdentifier id) {
        // Throws NoSuchElementException when the issue is not among the listed items.
        return issues().stream().filter(i -> i.getIssueIdentifier().equals(id)).findFirst().orElseThrow();
    }

    private View card(IssueIdentifier id) {
        // Scrolls to the card and lays out so its holder exists; a null holder fails the
        // assertion.
        int position = adapter().getItems().indexOf(issue(id));
        list.scrollToPosition(position);
        idle(0);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private View dialog(String tag) {
        // Null while no fragment has that tag or its view is not yet created; callers check this
        // before reading the button holders.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getView();
    }

    private ViewGroup buyButtons() {
        // Needs the purchase dialog to be shown; callers test dialog first in their && conditions.
        return dialog("PurchaseModalDialog").findViewById(R.id.purchase_consumable_holder);
    }

    private ViewGroup subscribeButtons() {
        return dialog("PurchaseModalDialog").findViewById(R.id.purchase_subscription_holder);
    }

    private static boolean offline(IssueIdentifier id) {
        IssueInfo info = IssueInfoCache.get(id);
        // A missing cache entry counts as not offline.
        return info != null && info.isAvailableOffline();
    }

    private static void idle(long millis) {
        // Turns the looper at least once, even for zero millis, and keeps turning it until the
        // time is up.
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives the condition 30 seconds, turning the main looper and sleeping 10 ms between
        // checks.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            sleep();
        }
    }

    private static void sleep() {
        // Interruption is rethrown unchecked so the helpers and lambdas need not declare it.
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
