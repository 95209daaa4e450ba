/*
 * Runs the archive search screen: a search field, a horizontal row of filter chips and a staggered
 * grid of publication previews that loads further pages as the user scrolls. User input goes to
 * ArchiveViewModel, which is fetched from the host activity in onCreate. The view model's streams
 * feed back into the screen through subscriptions made in onStart and tied to the inherited scope,
 * and some of them open title and date picker dialogs. The lifecycle order matters: onAttach
 * stores the StartPageActivity host, onCreate then gets both view models and the preview adapter,
 * onViewCreated builds the views that onStart subscribes to. The scroll listener and updateItems
 * share the hasDataLoaded, isFinished and isOccupied flags, which decide when the next page is
 * requested.
 */
package se.synenia.media.reader.screens.archive;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.archivefiltermanager.DisplayDate;
import se.synenia.media.reader.databinding.FragmentArchiveBinding;
import se.synenia.media.reader.event.net.InternetRestoredEvent;
import se.synenia.media.reader.event.net.NoInternetCause;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.screens.ConnectionErrorViewUtil;
import se.synenia.media.reader.screens.adapter.GridItemWithPadding;
import se.synenia.media.reader.screens.adapter.PreviewItemAnimator;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.RemovableItem;
import se.synenia.media.reader.screens.archive.datepickerdialog.DatePickerBottomDialog;
import se.synenia.media.reader.screens.archive.filteradapter.FilterAdapter;
import se.synenia.media.reader.screens.archive.models.ArchiveItemData;
import se.synenia.media.reader.screens.archive.models.Filters;
import se.synenia.media.reader.screens.archive.titleselectordialog.ArchiveTitleFilterFragment;
import se.synenia.media.reader.screens.startpage.StartPageViewModel;
import se.synenia.media.reader.talkbackmanager.TalkbackManager;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.PrenlyDialogBuilder;
import se.synenia.media.reader.utils.SnackBarHelper;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import autodispose2.AutoDispose;
import com.jakewharton.rxbinding4.internal.AlwaysTrue;
import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.jakewharton.rxbinding4.widget.TextViewEditorActionEvent;
import io.reactivex.rxjava3.core.Observable;
import kotlin.Unit;

public class ArchiveFragment extends BaseFragment {
    private static final String TAG = ArchiveFragment.class.getSimpleName();

    /**
     * The next page is requested once the last fully visible position comes within this many items
     * of the item count. For example, with 40 items loaded and position 30 visible, 40 <= 30 + 10
     * holds, so a load starts.
     */
    private static final int VISIBLE_THRESHOLD = 10;

    /**
     * Each tag is used both to show its dialog and to find that dialog again after the fragment is
     * recreated, so the right listeners can be attached.
     */
    private static final String DIALOG_TAG_TITLES = "archive_titles";
    private static final String DIALOG_TAG_FROM_DATE = "archive_from_date";
    private static final String DIALOG_TAG_TO_DATE = "archive_to_date";

    /**
     * These ids are given to the FilterAdapter items in updateFilters and matched again in
     * filterItemClicked when a chip is tapped.
     */
    private static final int FILTER_ID_TITLES = 1;
    private static final int FILTER_ID_FROM_DATE = 2;
    private static final int FILTER_ID_TO_DATE = 3;
    private static final int FILTER_ID_CLEAR = 4;

    private StaggeredGridLayoutManager layoutManager;

    private RecyclerView archiveList;
    private RecyclerView filterList;
    private EditText searchView;
    private View topBar;
    private View searchHolder;
    private AppBarLayout appBar;
    private View clearSearchTextButton;

    private ArchiveViewModel viewModel;

    private PublicationPreviewAdapter archiveAdapter = null;
    private FilterAdapter filterAdapter = null;

    /**
     * hasDataLoaded stops the connection error view from covering results that are already shown.
     * isFinished and isOccupied stop the scroll listener from asking for more pages.
     */
    private boolean hasDataLoaded = false;
    private boolean isFinished = false;
    private boolean isOccupied = false;
    /**
     * Request id of the last result set whose hit count was announced. It keeps the same count
     * from being spoken again on later emissions.
     */
    private long currentRequestId = 0;

    private StartPageViewModel startPageViewModel;
    private StartPageActivity activity;
    private FragmentArchiveBinding fragmentArchiveBinding;

    private final TalkbackManager talkbackManager = TalkbackManager.INSTANCE;

    public static ArchiveFragment newInstance() {
        return new ArchiveFragment();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // The binding is kept because filterList and noInternetHolder are later reached through it
        // rather than through findViewById.
        fragmentArchiveBinding = FragmentArchiveBinding.inflate(inflater, container, false);
        return fragmentArchiveBinding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = view.findViewById(R.id.searchView);
        // Wraps the search icon with DrawableCompat and tints it with the theme's searchTextColor,
        // then sets it as the left drawable of the search field.
        Drawable search = DrawableCompat.wrap(ResourcesCompat.getDrawable(
            getResources(),
            R.drawable.ic_search,
            getContext().getTheme()
        ));
        DrawableCompat.setTint(
            search,
            ColorUtils.getThemeColor(getContext(), se.synenia.media.reader.base.R.attr.searchTextColor)
        );
        DrawableCompat.setTintMode(search, PorterDuff.Mode.SRC_ATOP);
        searchView.setCompoundDrawablesWithIntrinsicBounds(search, null, null, null);


        searchHolder = view.findViewById(R.id.searchHolder);
        clearSearchTextButton = view.findViewById(R.id.clear_search_text_button);

        topBar = view.findViewById(R.id.top_bar);
        appBar = view.findViewById(R.id.app_bar);
        setupTopBar();

        filterList = fragmentArchiveBinding.filterList;
        filterAdapter = new FilterAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(),
                                                                     RecyclerView.HORIZONTAL,
                                                                     false);
        filterList.setLayoutManager(mLayoutManager);
        filterList.setAdapter(filterAdapter);

        archiveList = view.findViewById(R.id.archive_items_list);
        archiveList.addItemDecoration(new GridItemWithPadding());
        // The span count comes from the screen width in dp, and onConfigurationChanged updates it
        // when the width changes.
        layoutManager = new StaggeredGridLayoutManager(getSpancount(), StaggeredGridLayoutManager.VERTICAL);
        archiveList.setLayoutManager(layoutManager);
        archiveList.setItemAnimator(new PreviewItemAnimator());
        // archiveAdapter was created in onCreate, which runs before onViewCreated.
        archiveList.setAdapter(archiveAdapter);

        // Re-attach listeners to dialogs in case they were already open before a configuration event
        if (savedInstanceState != null) {
            // The casts depend on each tag only ever being shown with its matching dialog type, as
            // openTitlesPicker, showFromDatePicker and showToDatePicker do.
            Fragment returnedTitlesFragment = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_TITLES);
            if (returnedTitlesFragment != null) {
                setupTitlesPickerListener((ArchiveTitleFilterFragment) returnedTitlesFragment);
            }

            Fragment returnedToDateFragment = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_TO_DATE);
            if (returnedToDateFragment != null) {
                setupToDatePickerListeners((DatePickerBottomDialog) returnedToDateFragment);
            }

            Fragment returnedFromDateFragment = getChildFragmentManager().findFragmentByTag(DIALOG_TAG_FROM_DATE);
            if (returnedFromDateFragment != null) {
                setupFromDatePickerListeners((DatePickerBottomDialog) returnedFromDateFragment);
            }
        }

        setUpLoadMoreListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The reference is stored only for a StartPageActivity host. With any other host it stays
        // null, and onCreate then skips the view model and adapter setup.
        if (context instanceof StartPageActivity) {
            this.activity = (StartPageActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment does not keep a reference to a finished activity.
        this.activity = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes the columns after rotation or a resize. The check skips this when the view
        // has not been created yet.
        if (archiveList != null && layoutManager != null) {
            layoutManager.setSpanCount(getSpancount());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach always runs before onCreate, so activity is already set here whenever the host
        // is a StartPageActivity.
        if (this.activity == null) {
            return;
        }
        // Both view models are scoped to the activity, so recreating this fragment gets the same
        // instances back, and their filter and result state survives.
        startPageViewModel = new ViewModelProvider(this.activity)
            .get(StartPageViewModel.class);
        viewModel = new ViewModelProvider(this.activity)
            .get(ArchiveViewModel.class);
        int tabBarTintColor = this.activity != null ? this.activity.getTabBarTintColor() : 0;
        viewModel.setRetryTextColor(tabBarTintColor);
        archiveAdapter = new PublicationPreviewAdapter();
        archiveAdapter.setHasStableIds(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each subscription is bound to the inherited AutoDispose scope, so the fragment itself
        // never disposes them.
        viewModel.showSearchStream.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::showSearchView);
        // The clear button shows when the view model asks for it or when the field holds text. For
        // example, false with "ab" gives true. combineLatest emits only after both sources have
        // emitted, and textChanges starts with the current text.
        Observable.combineLatest(viewModel.showClearButtonStream, RxTextView.textChanges(searchView),
                                  ArchiveFragment::computeSearchEnabled)
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::updateClearButtonVisibility);
        RxView.clicks(clearSearchTextButton).to(AutoDispose.autoDisposable(scope))
                .subscribe(this::clearSearchAndSearch);
        // Passing AlwaysTrue marks every editor action as handled. The filter then keeps only the
        // ones that should start a search.
        RxTextView.editorActionEvents(searchView, AlwaysTrue.INSTANCE)
                .filter(ArchiveFragment::isSearchKeyPressed)
                .to(AutoDispose.autoDisposable(scope))
                .subscribe(this::searchFromEvent);
        viewModel.filters.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::updateFilters);
        viewModel.openTitleSelectorStream.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::openTitlesPicker);
        viewModel.showLoginMessageEventStream.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::showLoginMessage);
        viewModel.openFromDateStream.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::showFromDatePickerFromEvent);
        viewModel.openToDateStream.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::showToDatePickerFromEvent);
        filterAdapter.itemClickStream.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::filterItemClicked);
        archiveAdapter.getActionStream().to(AutoDispose.autoDisposable(scope))
                .subscribe(this::handlePreviewAction);
        archiveAdapter.retryClickStream.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::retryLoadNextPage);
        archiveAdapter.myContentStream.to(AutoDispose.autoDisposable(scope))
                .subscribe((action) -> openMyContent());
        viewModel.searchResultStream.to(AutoDispose.autoDisposable(scope))
                .subscribe(this::updateItems);
        // Any start page update only repaints the top bar with the current preference color.
        startPageViewModel.updateStartPageFlow.to(AutoDispose.autoDisposable(scope))
                .subscribe((o) -> refreshStartPage());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the view model on every resume, and expands the app bar so that the search and
        // filters are visible again.
        viewModel.pageLoaded();
        appBar.setExpanded(true);
    }

    public void updateStartPage() {
        // Hands setupTopBar to Dispatch.async.main instead of calling it directly. setupTopBar
        // does nothing before topBar has been found.
        Dispatch.async.main(this::setupTopBar);
    }

    private void refreshStartPage() {
        updateStartPage();
    }


    private static Boolean computeSearchEnabled(Boolean showSearch, CharSequence searchText) {
        // The search counts as enabled unless showSearch is false and the text is empty.
        return showSearch || !searchText.toString().isEmpty();
    }

    /**
     * Returns how many card columns fit, with 180dp per card and at least 2. For example, 1080px
     * at density 2.625 is about 411dp, and 411 / 180 truncates to 2. An 800dp tablet gets 4. A
     * width under 180dp or a missing context gives 2 rather than 0 or 1.
     */
    private int getSpancount() {
        Context context = getContext();
        if (context == null) {
            return 2;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;
        final float DP_CARD_WIDTH = 180.0f;
        if (dpWidth < DP_CARD_WIDTH) {
            return 2;
        } else {
            return (int) (dpWidth / DP_CARD_WIDTH);
        }
    }

    private static boolean isSearchKeyPressed(TextViewEditorActionEvent event) {
        int actionId = event.getActionId();
        KeyEvent keyEvent = event.getKeyEvent();
        // A hardware Enter counts only on ACTION_DOWN, so the matching key-up does not start a
        // second search. Otherwise only the IME Done and Search actions count.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            return true;
        } else if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
        } else {
            return false;
        }
    }

    private void searchFromEvent(TextViewEditorActionEvent event) {
        performSearch(event.getView());
    }

    private void updateClearButtonVisibility(Boolean show) {
        clearSearchTextButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void clearSearchAndSearch(Unit event) {
        // Clearing the text and then searching sends an empty query, so the search is reset rather
        // than just the field being emptied.
        searchView.setText("");
        performSearch(searchView);
    }

    private void performSearch(TextView textView) {
        Context currentContext = getContext();
        // A null context means the fragment is detached, so no search is started.
        if (currentContext == null) {
            return;
        }
        // Drops focus and hides the keyboard before handing the text to the view model, so the
        // results are not covered.
        textView.clearFocus();
        InputMethodManager in = (InputMethodManager) currentContext
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (in != null) {
            in.hideSoftInputFromWindow(textView.getWindowToken(), 0);
        }

        viewModel.searchQuery(textView.getText().toString());
    }

    private void showLoginMessage(ArchiveViewModel.ShowLoginMessageEvent e) {
        showPromptLoginMessage();
    }

    private void showFromDatePickerFromEvent(ArchiveViewModel.OpenDatePickerEvent e) {
        showFromDatePicker(e.from, e.to, e.selected);
    }

    private void showToDatePickerFromEvent(ArchiveViewModel.OpenDatePickerEvent e) {
        showToDatePicker(e.from, e.to, e.selected);
    }

    private void handlePreviewAction(PublicationPreviewAdapter.PublicationPreviewActions action) {
        // A delete asks for confirmation through a dialog first. Every other preview action goes
        // straight to the view model.
        if (action instanceof PublicationPreviewAdapter.PublicationPreviewActions.DeleteClickAction) {
            RemovableItem item = ((PublicationPreviewAdapter.PublicationPreviewActions.DeleteClickAction) action).getItem();
            openRemoveIssueDialog(item);
        } else {
            viewModel.handleAction(action);
        }
    }

    private void retryLoadNextPage(PublicationPreviewAdapter.PublicationPreviewActions.RetryClickAction action) {
        viewModel.loadNextPage();
    }

    //Listeners
    private void filterItemClicked(int filterId) {
        // Ids that match no case are ignored.
        switch (filterId) {
            case FILTER_ID_TITLES:
                viewModel.titlesClicked();
                break;
            case FILTER_ID_FROM_DATE:
                viewModel.fromDateClicked();
                break;
            case FILTER_ID_TO_DATE:
                viewModel.toDateClicked();
                break;
            case FILTER_ID_CLEAR:
                viewModel.clearFilterClicked();
                break;
        }
    }

    private void deleteItemAndDismiss(RemovableItem item, Dialog dialog) {
        viewModel.deleteItemClicked(item);
        // The delete is sent before the dialog is closed, and it is sent only from the OK button.
        dialog.dismiss();
    }

    private void setFromDateFromPicker(LocalDate date) {
        viewModel.setFromDate(date);
    }

    private void clearFromDateFromPicker() {
        viewModel.clearFromDate();
    }

    private void notifyTitlesPickerUpdated() {
        viewModel.notifyTitlesUpdated();
    }

    private void setToDateFromPicker(LocalDate date) {
        viewModel.setToDate(date);
    }

    private void clearToDateFromPicker() {
        viewModel.clearToDate();
    }

    private void openMyContentFromError(View view) {
        openMyContent();
    }

    private void retryFromConnectionError(View view) {
        // Hides the error first so that showConnectionErrorView can show it again if the retry
        // fails too.
        this.hideConnectionErrorView();
        viewModel.loadNextPage();
    }

    private void openLoginPage(View view) {
        FragmentActivity currentActivity = getActivity();
        // Login is delegated to the host activity. A host that does not implement
        // ArchiveFragmentListener makes this a no-op.
        if (currentActivity instanceof ArchiveFragmentListener) {
            ((ArchiveFragmentListener) currentActivity).onOpenLoginPageButtonClicked();
        }
    }

    private void openMyContent() {
        if (this.activity != null) {
            this.activity.openMyContentTab();
        }
    }

    private void openTitlesPicker(ArchiveViewModel.OpenTitleSelectorAction event) {
        ArchiveTitleFilterFragment titlesFragment = new ArchiveTitleFilterFragment();
        Bundle arguments = new Bundle();
        // Sends filtermode 2 when the event asks for searchable items only, and 1 otherwise. The
        // dialog reads this value through its arguments.
        arguments.putInt("filtermode", event.showOnlySearchableItems ? 2 : 1);
        arguments.putBoolean("singleTitleSelection", event.isSingleTitleSelection);
        titlesFragment.setArguments(arguments);
        titlesFragment.show(this.getChildFragmentManager(), DIALOG_TAG_TITLES);

        // The listener is attached after show. After recreation, onViewCreated attaches it again
        // through the same tag.
        setupTitlesPickerListener(titlesFragment);
    }

    // Visibility functions

    private void showConnectionErrorView(NoInternetCause cause) {
        // An error view that is already visible is left as it is rather than drawn again.
        if (fragmentArchiveBinding.noInternetHolder.getRoot().getVisibility() == View.VISIBLE) {
            return;
        }

        // The error is shown only while nothing has loaded, so results already on screen are not
        // hidden while offline.
        if (!hasDataLoaded) {
            int tintColor = this.activity != null ? this.activity.getTabBarTintColor() : 0;
            ConnectionErrorViewUtil.INSTANCE.displayConnectionErrorView(cause,
                                                                        fragmentArchiveBinding.noInternetHolder,
                                                                        this::openMyContentFromError,
                                                                        this::retryFromConnectionError,
                                                                        tintColor);
        }
    }

    private void hideConnectionErrorView() {
        fragmentArchiveBinding.noInternetHolder.getRoot().setVisibility(View.GONE);
    }

    private void showPromptLoginMessage() {
        SnackBarHelper.showSnackBarWithAction(getString(se.synenia.media.reader.base.R.string.login_or_register_to_search_archive),
                                                                getString(se.synenia.media.reader.base.R.string.login),
                                                                this::openLoginPage);
    }

    private void showSearchView(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;

        // Visibility is changed only when it differs, so a repeated emission does not trigger a
        // new layout.
        if (searchHolder.getVisibility() != visibility)
            searchHolder.setVisibility(visibility);
    }

    private void setupTopBar() {
        if (topBar != null)
            topBar.setBackgroundColor(Preferences.getTopbarColor());
    }

    // Screen updates

    private void updateFilters(ArchiveViewModel.DisplayFilters displayFilters) {
        // A null context means the fragment is detached. Building the chips needs resources, so
        // the update is skipped.
        final Context context = getContext();
        if (context == null) {
            return;
        }
        Filters filters = displayFilters.filters;

        ArrayList<FilterAdapter.FilterItem> filterItems = new ArrayList<>();

        // Chips are added in this order: titles (when shown), from date, to date, then clear. For
        // example, with 3 of several titles enabled, the titles chip uses the x_selected plural
        // with the count 3.
        if (displayFilters.showTitleSelector) {
            boolean allTitlesSelected = filters.titles.isAllSelected;
            String filterTitle =
                allTitlesSelected ? getString(se.synenia.media.reader.base.R.string.all_titles)
                                  : context.getResources().getQuantityString(se.synenia.media.reader.base.R.plurals.x_selected_plural,
                                                                             filters.titles.getEnabledTitles().size(),
                                                                             filters.titles.getEnabledTitles().size());
            filterItems.add(new FilterAdapter.FilterItem.Builder(this.getContext(), FILTER_ID_TITLES)
                                  .setLabel(getString(se.synenia.media.reader.base.R.string.action_titles))
                                  .setValue(filterTitle)
                                  .build());
        }
        filterItems.add(new FilterAdapter.FilterItem.Builder(this.getContext(), FILTER_ID_FROM_DATE)
                              .setLabel(getString(se.synenia.media.reader.base.R.string.from))
                              .setValue(createDisplayString(filters.fromDate))
                              .setPlaceholder(getString(se.synenia.media.reader.base.R.string.medium_date_format))
                              .build());
        filterItems.add(new FilterAdapter.FilterItem.Builder(this.getContext(), FILTER_ID_TO_DATE)
                              .setLabel(getString(se.synenia.media.reader.base.R.string.to))
                              .setValue(createDisplayString(filters.toDate))
                              .setPlaceholder(getString(se.synenia.media.reader.base.R.string.medium_date_format))
                              .build());

        // Clear is active and red only when a filter other than the query is set. Otherwise it is
        // added disabled and grey, so the row keeps the same length.
        if (filters.isNonQueryFilterSet()) {
            filterItems.add(new FilterAdapter.FilterItem.Builder(this.getContext(), FILTER_ID_CLEAR)
                                  .setLabel(getString(se.synenia.media.reader.base.R.string.button_clear))
                                  .setTextColor(ContextCompat.getColor(context,
                                                               R.color.delete_red))
                                  .build());
        } else {
            filterItems.add(new FilterAdapter.FilterItem.Builder(this.getContext(), FILTER_ID_CLEAR)
                                  .setLabel(getString(se.synenia.media.reader.base.R.string.button_clear))
                                  .setEnabled(false)
                                  .setTextColor(ContextCompat.getColor(context,
                                                               R.color.disabled_color))
                                  .build());
        }

        // The whole list is replaced and rebound with notifyDataSetChanged instead of a diff.
        filterAdapter.setItems(filterItems);
        filterAdapter.notifyDataSetChanged();
    }

    private void updateItems(ArchiveItemData items) {
        this.hasDataLoaded = items.getHasDataLoaded();
        this.isFinished = items.isFinished();
        // A loading or failed page marks the list as occupied, so scrolling does not request more
        // pages. After an error, only a retry click or the error view's retry requests the next
        // page.
        this.isOccupied = items.isLoading() || items.isError();

        // The filter row is forced visible on every result update.
        toggleFiltersVisibility(true);

        final long lastRequestId = this.currentRequestId;
        // The hit count is announced once per new request id, and only while the fragment is
        // visible and resumed. For example, request 5 with 12 hits speaks the plural for 12. A
        // later emission that still carries id 5 stays silent.
        if (items.getHasDataLoaded() && lastRequestId != items.getRequest().getId() && isFragmentVisible()) {
            this.currentRequestId = items.getRequest().getId();
            int totalFound = items.getRequest().getTotalEntries();
            talkbackManager.talkback(getResources().getQuantityString(se.synenia.media.reader.base.R.plurals.x_hits_plural,
                                                                      totalFound,
                                                                      totalFound));
        }

        // The adapter gets the full list from every emission, including pages added to earlier
        // ones.
        archiveAdapter.setItems(items.getItems());
    }

    private void toggleFiltersVisibility(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;

        if (fragmentArchiveBinding.filterList.getVisibility() != visibility)
            fragmentArchiveBinding.filterList.setVisibility(visibility);
    }

    private void setupTitlesPickerListener(ArchiveTitleFilterFragment titlesFragment) {
        titlesFragment.setTitlesSelectListener(this::notifyTitlesPickerUpdated);
    }

    private void setupFromDatePickerListeners(DatePickerBottomDialog fromDateFragment) {
        // The picked date is set as the from date. Clearing the picker clears only the from date
        // and leaves the to date unchanged.
        fromDateFragment.setDatePickListener(this::setFromDateFromPicker);
        fromDateFragment.setClearListener(this::clearFromDateFromPicker);
    }

    private void setupToDatePickerListeners(DatePickerBottomDialog toDateFragment) {
        toDateFragment.setDatePickListener(this::setToDateFromPicker);
        toDateFragment.setClearListener(this::clearToDateFromPicker);
    }

    private void showFromDatePicker(DisplayDate start, DisplayDate end, DisplayDate selected) {
        DatePickerBottomDialog.Builder builder = new DatePickerBottomDialog.Builder();
        // The selected date and the start date are set only when the event carries them. A missing
        // end date falls back to today, so future dates cannot be picked.
        if (selected.date != null) {
            builder.setSelectedDate(selected.date);
        }
        if (start.date != null) {
            builder.setStart(start.date);
        }
        builder.setEnd(end.date != null ? end.date : LocalDate.now())
            .setTitleText(se.synenia.media.reader.base.R.string.from_date);
        DatePickerBottomDialog dialog = builder.build();
        dialog.show(this.getChildFragmentManager(), DIALOG_TAG_FROM_DATE);
        // The listeners are attached right after show, through the same method used when the
        // dialog is found again after recreation.
        setupFromDatePickerListeners(dialog);
    }

    private void showToDatePicker(DisplayDate start, DisplayDate end, DisplayDate selected) {
        DatePickerBottomDialog.Builder builder = new DatePickerBottomDialog.Builder();
        if (selected.date != null) {
            builder.setSelectedDate(selected.date);
        }
        if (start.date != null) {
            builder.setStart(start.date);
        }
        // The bounds work as in showFromDatePicker. Only the title, the tag and the listeners
        // differ.
        builder.setEnd(end.date != null ? end.date : LocalDate.now())
            .setTitleText(se.synenia.media.reader.base.R.string.to_date);
        final DatePickerBottomDialog dialog = builder.build();
        dialog.show(this.getChildFragmentManager(), DIALOG_TAG_TO_DATE);
        setupToDatePickerListeners(dialog);
    }

    private String createDisplayString(DisplayDate date) {
        // A missing DisplayDate, or one without a date, gives an empty value. A set date is
        // formatted as a medium date stamp.
        if (date != null && date.date != null) {
            return DateUtils.toMediumDateStamp(date.date);
        }
        return "";
    }

    // Other

    private void openRemoveIssueDialog(RemovableItem item) {
        // OK deletes the item and then closes the dialog. Cancel only closes it.
        new PrenlyDialogBuilder(requireActivity(),
                                getString(se.synenia.media.reader.base.R.string.archive_delete_issue),
                                getString(se.synenia.media.reader.base.R.string.archive_delete_issue_sub),
                                (dialog) -> deleteItemAndDismiss(item, dialog),
                                Dialog::dismiss).
            setOkButtonContentDescription(getString(se.synenia.media.reader.base.R.string.ok_delete_download))
            .show();

    }

    private void setUpLoadMoreListener() {
        // Runs on every scroll callback, including those fired by layout, so the check must stay
        // cheap and guarded by the flags.
        archiveList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = layoutManager.getItemCount();

                int lastVisibleItem = getLastVisibleItemPosition();

                if (!isOccupied && !isFinished
                    && (totalItemCount <= (lastVisibleItem + VISIBLE_THRESHOLD))) {

                    viewModel.loadNextPage();
                    // isOccupied is set at once so that the next scroll callbacks do not ask
                    // again. The next updateItems replaces it with the real loading and error
                    // state.
                    isOccupied = true;
                }
            }
        });
    }

    /**
     * Takes, for each span, the position of its last completely visible item and keeps the
     * largest. maxSize starts at 0, so the result is never below 0, even when every span yields a
     * negative value.
     */
    private int getLastVisibleItemPosition() {
        // Passing null gets a new array with one entry per span. A span with no fully visible item
        // reports RecyclerView.NO_POSITION.
        int[] lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPositions(null);
        int offset = lastVisibleItem.length;

        //get max value
        int maxSize = 0;
        for (int i = 0; i < offset; i++) {
            if (lastVisibleItem[i] > maxSize) {
                maxSize = lastVisibleItem[i];
            }
        }
        return maxSize;
    }

    private boolean isFragmentVisible() {
        // The hit count is announced only when the fragment is added, shown and resumed.
        return this.isAdded() && this.isVisible() && this.isResumed();
    }

    /**
     * Implemented by the host activity to open its login page when the snackbar's login button is
     * tapped.
     */
    public interface ArchiveFragmentListener {
        void onOpenLoginPageButtonClicked();
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // The view models come from the activity's provider, so this fragment offers no creation
        // extras of its own.
        return CreationExtras.Empty.INSTANCE;
    }

    /** @noinspection UnusedDeclaration*/
    public void onEventMainThread(NoInternetConnectionEvent event) {
        // Has no caller in this class. It is invoked for each NoInternetConnectionEvent and passes
        // the event's cause on to the error view.
        showConnectionErrorView(event.cause);
    }

    /** @noinspection UnusedDeclaration*/
    public void onEventMainThread(InternetRestoredEvent event) {
        // On reconnection, resets the stored archive status filter to ALL.
        Preferences.setArchiveFilterSelected(Preferences.StatusFilter.ALL);
    }
}
