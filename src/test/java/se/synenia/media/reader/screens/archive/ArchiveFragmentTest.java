package se.synenia.media.reader.screens.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.synenia.media.reader.screens.ScreenTesting.await;
import static se.synenia.media.reader.screens.ScreenTesting.close;
import static se.synenia.media.reader.screens.ScreenTesting.host;
import static se.synenia.media.reader.screens.ScreenTesting.idle;
import static se.synenia.media.reader.screens.ScreenTesting.startServer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl;
import se.synenia.media.reader.dialog.LoginDialog;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterTitles;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem;
import se.synenia.media.reader.screens.adapter.items.IssueArchiveItem;
import se.synenia.media.reader.screens.adapter.items.LoadingArchiveItem;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem;
import se.synenia.media.reader.screens.adapter.items.SearchArticleItem;

/** The archive tab in the start activity, against the content server stand-in (68 issues of 5 titles). */
@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {
    /**
     * Taken in UTC, like the dates inside issue identifiers. The even and odd day choices below
     * depend on it.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);
    /**
     * Set by open(). The view, card and dialog helpers read through it, so they work only after
     * open().
     */
    private ArchiveFragment fragment;

    @After
    public void tearDown() {
        // Ending the activity keeps its view models from reacting to the app-wide singletons in
        // the next test.
        close();
    }

    @Before
    public void setUp() {
        startServer();
    }

    /** Opens the archive with only the given title selected (0: all). */
    private void open(int titleId) {
        // With a title id, the filter is saved with exactly that title ticked; for example,
        // open(2) ticks "2" and leaves the other four unticked. It is saved before hosting, so the
        // first list the fragment loads is already filtered. With 0 the saved filter is not
        // touched.
        if (titleId != 0) {
            new ArchiveFilterManagerImpl().setArchiveFilterTitles(new ArchiveFilterTitles(Map.of(
                    "1", titleId == 1, "2", titleId == 2, "3", titleId == 3, "4", titleId == 4, "5", titleId == 5)));
        }
        fragment = host(ArchiveFragment.newInstance());
        // The first page has settled once the list holds items and its last item is no longer the
        // loading item.
        await(() -> !items().isEmpty() && !(last() instanceof LoadingArchiveItem));
    }

    @Test
    public void searchListsHitsAndPagesOn() {
        open(2);
        EditText search = view(R.id.searchView);
        await(() -> view(R.id.searchHolder).getVisibility() == View.VISIBLE);
        search.setText("the");
        // The search runs on the editor's search action; setting the text alone does not start it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // 31 items are the header plus a first page of 30 hits. A SearchArticleItem at index 1
        // shows that the hits have replaced the issue list.
        await(() -> items().size() == 31 && items().get(1) instanceof SearchArticleItem);
        assertEquals("120 hits", header());

        ((RecyclerView) view(R.id.archive_items_list)).scrollToPosition(30);
        // Scrolling to the last loaded position makes the list load the next page, which gives the
        // header plus 60 hits.
        await(() -> items().size() == 61);
    }

    @Test
    public void titleAndDateFiltersNarrowTheList() {
        open(0);
        assertEquals("68 hits", header());
        // Filter 0 opens the title dialog and filter 1 opens the from-date dialog.
        clickFilter(0);
        AlertDialog titles = (AlertDialog) dialog("archive_titles").getDialog();
        // Each click toggles one entry's tick. Entries 1 to 4 are toggled and entry 0 is left as
        // it was.
        for (int i = 1; i < 5; i++) {
            shadowOf(titles.getListView()).performItemClick(i);
        }
        titles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "10 hits".equals(header()));

        clickFilter(1);
        View picker = dialog("archive_from_date").requireView();
        // The date is five days before today. The month is passed minus one at the next line
        // because DatePicker counts months from 0.
        LocalDate from = TODAY.minusDays(5);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.findViewById(R.id.date_picker_ok).performClick();
        await(() -> "3 hits".equals(header()));
        // Index 0 is the header, so indexes 1 to 3 are the three hits.
        for (PublicationPreviewAdapterItem item : items().subList(1, 4)) {
            assertEquals(2, ((IssueArchiveItem) item).getTitleId());
        }
    }

    @Test
    public void noTitleTickedFindsNothing() {
        open(0);
        clickFilter(0);
        AlertDialog titles = (AlertDialog) dialog("archive_titles").getDialog();
        // Only ticked entries are clicked, because clicking an unticked one would tick it.
        for (int i = 0; i < titles.getListView().getCount(); i++) {
            if (titles.getListView().isItemChecked(i)) shadowOf(titles.getListView()).performItemClick(i);
        }
        titles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> "0 hits".equals(header()));
        // Only the header item is left when nothing matches.
        assertEquals(1, items().size());
    }

    @Test
    public void issueIsDownloadedFromTheListAndRemovedAgain() {
        open(4);
        // Takes the latest even epoch day on or before today. The odd day is the locked one in the
        // next test.
        LocalDate day = TODAY.toEpochDay() % 2 == 0 ? TODAY : TODAY.minusDays(1);
        IssueIdentifier id = new IssueIdentifier(4, "4" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
        downloadButton(id).performClick();
        // Waits for both the manager's status and the button's content description, because the
        // two are updated separately.
        await(() -> status(id) == IssueManager.DownloadStatus.DOWNLOADED && downloadButton(id).getContentDescription().toString().startsWith("Remove"));

        // A second click on a downloaded issue asks for confirmation in a dialog whose OK button
        // is then checked and clicked.
        downloadButton(id).performClick();
        TextView ok = ShadowDialog.getLatestDialog().findViewById(R.id.ok_button);
        // A contrast ratio above 3 against white means the OK text is readable on the dialog.
        assertTrue(ColorUtils.calculateContrast(ok.getCurrentTextColor(), Color.WHITE) > 3);
        ok.performClick();
        // A null status means the manager no longer has an entry for the issue.
        await(() -> status(id) == null && downloadButton(id).getContentDescription().toString().startsWith("Download"));
    }

    @Test
    public void lockedIssueTellsTheUser() {
        open(4);
        // Chooses the odd epoch day, the opposite of the download test.
        LocalDate day = TODAY.toEpochDay() % 2 == 0 ? TODAY.minusDays(1) : TODAY;
        card(new IssueIdentifier(4, "4" + day.format(DateTimeFormatter.BASIC_ISO_DATE))).performClick();
        // The subscription dialog is in the activity's fragment manager, not in the archive
        // fragment's child manager.
        await(() -> fragment.requireActivity().getSupportFragmentManager().findFragmentByTag("SubscriptionModalDialog") != null);
    }

    @Test
    public void searchOfTitlesThatArentSearchableOffersTheLogin() {
        open(5);
        // Waits for the app config as well as the search field, so the search is submitted only
        // once the config is loaded.
        await(() -> SyneniaReaderApplication.getAppConfig() != null && view(R.id.searchHolder).getVisibility() == View.VISIBLE);
        EditText search = view(R.id.searchView);
        search.setText("the");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search is answered with a snackbar whose action opens the login dialog.
        await(() -> fragment.requireActivity().findViewById(com.google.android.material.R.id.snackbar_action) != null);
        fragment.requireActivity().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        await(() -> fragment.requireActivity().getSupportFragmentManager().findFragmentByTag(LoginDialog.TAG) != null);
    }

    private static IssueManager.DownloadStatus status(IssueIdentifier id) {
        // blockingFirst takes the first value the flow emits, which this helper treats as the
        // current map. An issue with no entry gives null.
        PrenlyIssueManager.DownloadProgress progress = PrenlyIssueManager.getInstance().getIssueDownloadStatusFlow().blockingFirst().get(id);
        return progress == null ? null : progress.downloadStatus;
    }

    private View downloadButton(IssueIdentifier id) {
        return card(id).findViewById(R.id.download_button);
    }

    /**
     * Finds the adapter position of the item whose identifier matches, then returns its laid-out
     * view. For a position that is not laid out, findViewHolderForAdapterPosition returns null.
     */
    private View card(IssueIdentifier id) {
        RecyclerView list = view(R.id.archive_items_list);
        for (int i = 0; i < items().size(); i++) {
            if (items().get(i) instanceof IssueArchiveItem && ((IssueArchiveItem) items().get(i)).getIssueIdentifier().equals(id)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("No card of " + id);
    }

    private void clickFilter(int position) {
        RecyclerView filters = view(R.id.filter_list);
        filters.findViewHolderForAdapterPosition(position).itemView.performClick();
        // One idle runs the click's work. dialog() then waits until the dialog fragment is added.
        idle();
    }

    private DialogFragment dialog(String tag) {
        // The filter dialogs are added to the archive fragment's child manager.
        await(() -> fragment.getChildFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    private String header() {
        // Returns null when the list is empty or starts with something other than a header. The
        // waits compare with "x".equals(header()), so null simply does not match.
        return items().isEmpty() || !(items().get(0) instanceof HeaderArchiveItem) ? null : ((HeaderArchiveItem) items().get(0)).getHeaderString();
    }

    private PublicationPreviewAdapterItem last() {
        // Throws on an empty list, which is why open() checks isEmpty first.
        return items().get(items().size() - 1);
    }

    private List<PublicationPreviewAdapterItem> items() {
        RecyclerView list = view(R.id.archive_items_list);
        return ((PublicationPreviewAdapter) list.getAdapter()).getItems();
    }

    private <T extends View> T view(int id) {
        // requireView throws if the fragment has no view yet.
        return fragment.requireView().findViewById(id);
    }
}
