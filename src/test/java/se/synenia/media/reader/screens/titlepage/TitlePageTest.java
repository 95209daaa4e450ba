package se.synenia.media.reader.screens.titlepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.PersistentData;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.BigTitleItem;
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem;
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.ActivityLifecycleIndependentDataCache;
import se.synenia.media.reader.utils.billing.PlayBillingStandIn;
import se.synenia.stubs.ContentServer;

/**
 * Title pages of the stand-in's "Weekend Magazine" (title 3: an issue a week, every other one free,
 * the rest sold one by one as "weekendmagazine.issue") and "Evening Herald" (title 2: no product on
 * sale, nobody subscribes).
 */
@RunWith(RobolectricTestRunner.class)
public class TitlePageTest {
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);
    private static final LocalDate FREE = TODAY.toEpochDay() / 7 % 2 == 0 ? TODAY : TODAY.minusDays(7);
    private static final LocalDate PAID = FREE.equals(TODAY) ? TODAY.minusDays(7) : TODAY;
    private static final LocalDate PAID_HERALD = TODAY.toEpochDay() / 2 % 3 != 0 ? TODAY : TODAY.minusDays(2);

    private ContentServer server;
    private TitlePageActivity activity;
    private Intent started;
    private RecyclerView list;

    @Before
    public void setUp() {
        server = TestServer.start();
        // What the start page does first: fetch the app configuration, and keep it for its activity
        // (nothing does that for the title page's activity yet).
        AppConfigurationManager.getInstance().requestAppConfiguration(true).blockingFirst();
        ActivityLifecycleIndependentDataCache.ensure(null, TitlePageActivity.class, PersistentData.class)
                .setAppConfig(SyneniaReaderApplication.getAppConfig());
    }

    private void open(int titleId, int issues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TitlePageActivity.class)
                .putExtra(TitlePageActivity.ARG_TITLE_PAGE, titleId);
        activity = Robolectric.buildActivity(TitlePageActivity.class, intent).setup().visible().get();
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
        assertEquals(List.of(TODAY, TODAY.minusDays(7), TODAY.minusDays(14)), issues().stream().limit(3)
                .map(i -> LocalDate.parse(i.getIssueId().substring(1), DateTimeFormatter.BASIC_ISO_DATE))
                .collect(Collectors.toList()));
    }

    @Test
    public void aFreeIssueDownloads() {
        open(3, 7);
        IssueIdentifier free = id(3, FREE);
        card(free).findViewById(R.id.download_button).performClick();

        waitFor(() -> issue(free).getDownloadProgress() != null
                && issue(free).getDownloadProgress().downloadStatus == IssueManager.DownloadStatus.DOWNLOADED);
        assertTrue(IssueInfoCache.get(free).isAvailableOffline());
    }

    @Test
    public void aPaidIssueAsksToBuyAndOpensOncePaid() throws Exception {
        open(3, 7);
        IssueIdentifier paid = id(3, PAID);
        card(paid).findViewById(R.id.archive_issue_cell_inner_holder).performClick();
        waitFor(() -> dialog("PurchaseModalDialog") != null && buyButtons().getChildCount() == 1);
        buyButtons().getChildAt(0).performClick();
        idle(2000);
        assertFalse(offline(paid));

        server.registerPurchase("token-1", "weekendmagazine.issue");
        PlayBillingStandIn.purchase("inapp", "token-1", "weekendmagazine.issue");

        waitFor(() -> offline(paid));
    }

    @Test
    public void aFreeIssueOpensInItsReader() {
        open(3, 7);
        card(id(3, FREE)).findViewById(R.id.archive_issue_cell_inner_holder).performClick();

        waitFor(() -> started != null || (started = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ArticleReaderActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aPaidIssueNotOnSaleAsksToLogInThenForASubscription() {
        open(2, 10);
        IssueIdentifier paid = id(2, PAID_HERALD);
        card(paid).findViewById(R.id.download_button).performClick();
        waitFor(() -> dialog("login") != null);
        View login = dialog("login");
        ((EditText) login.findViewById(R.id.username_input)).setText("bob");
        ((EditText) login.findViewById(R.id.password_input)).setText("bob-secret");
        login.findViewById(R.id.ok_button).performClick();

        waitFor(() -> dialog("SubscriptionModalDialog") != null);
        assertFalse(offline(paid));
    }

    private static IssueIdentifier id(int titleId, LocalDate date) {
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
        return issues().stream().filter(i -> i.getIssueIdentifier().equals(id)).findFirst().orElseThrow();
    }

    private View card(IssueIdentifier id) {
        int position = adapter().getItems().indexOf(issue(id));
        list.scrollToPosition(position);
        idle(0);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private View dialog(String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getView();
    }

    private ViewGroup buyButtons() {
        return dialog("PurchaseModalDialog").findViewById(R.id.purchase_consumable_holder);
    }

    private static boolean offline(IssueIdentifier id) {
        IssueInfo info = IssueInfoCache.get(id);
        return info != null && info.isAvailableOffline();
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    private static void waitFor(BooleanSupplier condition) {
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
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
