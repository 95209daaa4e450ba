/*
 * Shows a horizontally scrolling row of issue cards on the start page, with a header, an optional
 * description and a placeholder image sized to the card layout until the first card is built.
 * Title ids come from favourites, the user's selected title or the params. The params then pick
 * one of three loading modes: a slice of an IssueComponentDataSource, issues per day from a
 * background request, or historic issues at yearly offsets for the first title. Every mode ends in
 * updateAdapterIssues, which swaps the issue and identifier lists under the object lock and posts
 * the adapter update to the main thread. Event-bus handlers reload the list, refresh changed cards
 * or rebuild the header, and onDestroyEntry unregisters both the component and its data source.
 */
package se.synenia.media.reader.widget.startpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.synenia.domain.model.Duration;
import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.Title;
import se.synenia.domain.model.net.DataResult;
import se.synenia.domain.model.startpage.CarouselStartPageComponentParams;
import se.synenia.domain.model.startpage.IssueFilter;
import se.synenia.media.reader.R;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.database.IssueComponentDataSource;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.database.TitleListUpdatedEvent;
import se.synenia.media.reader.event.IssueManagerDeletedEvent;
import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.event.IssuesUpdatedEvent;
import se.synenia.media.reader.event.UpdateComponentsEvent;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.ColorMapperKt;

import androidx.core.view.ViewCompat;

import timber.log.Timber;

/**
 * Construction registers on the event bus and starts the first load; create builds the views that
 * later updates and handlers write to.
 */
public class CarouselStartPageComponent extends StartPageIssueComponent implements StartPageComponentWithHeader {

    private TitleManager titleManager;
    /**
     * Resolved once in the constructor; order matters, since historic mode uses only the first id
     * and the header joins names in this order.
     */
    private List<Integer> titles;
    private CarouselStartPageComponentParams params;
    private IssueComponentDataSource dataSource;

    private CarouselAdapter listAdapter;
    private Context context = null;
    private View.OnLayoutChangeListener viewChangeListener = null;
    private ViewGroup layout = null;
    private RecyclerView recyclerView = null;
    /**
     * Replaced together with issueIdentifiers in updateAdapterIssues, so IssueUpdatedEvent can
     * test membership by identifier before scanning the issues.
     */
    private List<IssueInfo> issues = new ArrayList<>();
    private List<IssueIdentifier> issueIdentifiers = new ArrayList<>();

    public CarouselStartPageComponent(CarouselStartPageComponentParams params) {
        this.params = params;
        registerOnEventBus();

        // The adapter reports each view holder it creates, which removes the placeholder image
        // once real cards exist.
        listAdapter = new CarouselAdapter(params, this::onHolderCreated);

        listAdapter.setIssueFilters(params.issues);

        titleManager = TitleManagerImpl.getInstance();
        titles = getTitles(params);
        // setDataSource also calls updateIssueList, so the first load starts during construction.
        setDataSource(new IssueComponentDataSource(titles));
    }

    @Override
    public View create(Context context, ViewGroup parent_view, StartPageView startpage, Bundle savedInstanceState,
                       String fragmentTag) {
        this.context = context;
        listAdapter.setContext(context);




        layout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.widget_carousel_component, parent_view, false);
        layout.setBackgroundColor(ColorMapperKt.getParsedBackgroundColor(params));

        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        placeholder.setImageDrawable(getPlaceholder());

        recyclerView = layout.findViewById(R.id.carousel_view);
        // With nested scrolling off, the carousel's scrolls are not passed on to a
        // nested-scrolling parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        setupDisableSwipeRefreshListener(startpage);

        recyclerView.setAdapter(listAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL,
                false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each card gets a gap on its right; item offsets are in raw pixels, so this is 10
                // px, not 10 dp.
                outRect.right = 10;
            }
        });


        // Must run after the inflation above, because setupContent reads views from layout and
        // fonts from context.
        setupContent();

        return layout;
    }

    /**
     * Finds the first adapter row whose issue id equals the deleted issue's id and redraws only
     * that row; the loop stops at the first match.
     */
    public void onEventMainThread(IssueManagerDeletedEvent event) {
        final SortedList<IssueViewData> list = this.listAdapter.getIssueList();
        for (int i = 0; i < list.size(); i++) {
            IssueViewData issueViewData = list.get(i);
            if (Objects.equals(issueViewData.getIssueId(), event.issueIdentifier.getIssueId())) {
                this.listAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Used as a map step over the issue list: the entry with the event's identifier is replaced by
     * its IssueInfoCache copy, and every other entry passes through unchanged.
     */
    public static IssueInfo applyUpdatedIssue(IssueUpdatedEvent event, IssueInfo issue) {
        if (issue.getIdentifier().equals(event.mIssueIdentifier)) {
            return IssueInfoCache.get(event.mIssueIdentifier);
        } else {
            return issue;
        }
    }

    /**
     * Called for every created holder; after the first call the placeholder has been removed, so
     * hidePlaceholder finds nothing.
     */
    private void onHolderCreated(IssueViewHolder issueViewHolder) {
        hidePlaceholder();
    }

    /**
     * This and updateIssueDays run through ApiRequestHandler, so their network work stays off the
     * main thread; a null load result removes the component.
     */
    private void updateHistoricIssues() {
        updateAdapterIssues(loadHistoricIssues());
    }

    private void updateIssueDays() {
        updateAdapterIssues(loadIssueDays(titles));
    }

    /**
     * The header is built only while its text is empty, so text already set is kept; a
     * TitleListUpdatedEvent calls this again, which fills the header once the titles are cached.
     */
    private void fetchHeaderText() {
        CustomStringBuilder customStringBuilder = new CustomStringBuilder();
        TextView headerTextView = layout.findViewById(R.id.header_text_view);
        if (headerTextView.getText() == null || headerTextView.getText().toString().isEmpty()) {
            customStringBuilder
                    .addFetcher("title", this::fetchTitleText)
                    .make(params.header, false, headerTextView::setText);
        }
    }

    /**
     * Joins the cached title names with ", ". If any title is missing from TitleCache, the method
     * returns without calling the callback, so the header stays empty until a later retry.
     */
    private void fetchTitleText(CustomStringBuilder.FetchCallback fetchCallback) {
        List<Integer> userTitles = titles;
        StringBuilder builder = new StringBuilder();
        for (int userTitle : userTitles) {
            Title title = TitleCache.getTitle(userTitle);
            if (title == null) return;
            builder.append(title.getName());
            if (userTitles.indexOf(userTitle) != userTitles.size() - 1) builder.append(", ");
        }

        fetchCallback.onFetched(builder.toString());
    }

    private Drawable getPlaceholder() {
        Resources res = context.getResources();
        boolean isTablet = res.getBoolean(se.synenia.media.reader.base.R.bool.isTablet);
        int isLandscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;

        int sizeOffset = 0;
        // Any size other than medium or large keeps offset 0, which selects the small drawables.
        switch (params.getSize()) {
            case medium: sizeOffset += 4; break;
            case large: sizeOffset += 8; break;
        }

        // Table is grouped by size, then phone/tablet, then portrait/landscape
        int index = sizeOffset + (isTablet ? 2 : 0) + isLandscape;
        // Example: medium size on a tablet in landscape gives 4 + 2 + 1 = 7, the medium tablet
        // landscape drawable; a small phone in portrait gives 0.
        return res.getDrawable(new int[]{
                R.drawable.small_carousel_component_phone_portrait,
                R.drawable.small_carousel_component_phone_landscape,
                R.drawable.small_carousel_component_tablet_portrait,
                R.drawable.small_carousel_component_tablet_landscape,
                R.drawable.medium_carousel_component_phone_portrait,
                R.drawable.medium_carousel_component_phone_landscape,
                R.drawable.medium_carousel_component_tablet_portrait,
                R.drawable.medium_carousel_component_tablet_landscape,
                R.drawable.large_carousel_component_phone_portrait,
                R.drawable.large_carousel_component_phone_landscape,
                R.drawable.large_carousel_component_tablet_portrait,
                R.drawable.large_carousel_component_tablet_landscape
        }[index]);
    }

    /**
     * Favourites win when useFavoriteTitles is set. Otherwise the selected title is used if
     * allowed and one is selected, else params.titles. A null params.titles gives an empty list,
     * which makes both network loads return null.
     */
    private List<Integer> getTitles(CarouselStartPageComponentParams params) {
        UserTitleSelection userTitleSelection = titleManager.getUserTitle();
        List<Integer> titles = new ArrayList<>();

        if (params.useFavoriteTitles) {
            titles.addAll(titleManager.favoriteTitles().getFavoriteTitleIds());
        } else if (params.useUserPreferredTitle && userTitleSelection instanceof UserTitleSelection.SelectedTitle) {
            titles.add(((UserTitleSelection.SelectedTitle) userTitleSelection).titleId);
        } else {
            if (params.titles == null) return titles;
            titles.addAll(params.titles);
        }

        return titles;
    }

    /**
     * One duration per filter, each being the filter's amount in years; for example, amount 2
     * gives Duration.year(2).
     */
    public static Duration historicDuration(IssueFilter filter) {
        return Duration.year(filter.getAmount());
    }

    private List<IssueInfo> loadHistoricIssues() {
        // Only the first title is used for historic issues. No titles means nothing to request,
        // and null removes the component.
        if (titles.isEmpty()) return null;
        int titleId = titles.get(0);
        List<IssueInfo> issueInfos = new ArrayList<>();
        // Null filters give an empty, non-null list, which hides the component instead of removing
        // it.
        if (params.issues == null) return issueInfos;

        try {
            List<Duration> durations =
                    ArrayUtils.convert(params.issues, CarouselStartPageComponent::historicDuration);

            PrenlyIssueManager issueManager = PrenlyIssueManager.getInstance();
            // Falls back to the latest issues when no durations were made; either way the
            // requested count is the number of filters.
            List<IssueInfo> sources = (!durations.isEmpty() ?
                    issueManager.requestHistoricalIssues(titleId, params.issues.size(), durations) :
                    issueManager.requestLatestIssues(titleId, params.issues.size(), null)
            ).getData();

            issueInfos.addAll(sources);
            // Caches the fetched issues under the first title's id, the only title asked for.
            IssueInfoCache.update(titleId, sources);
        } catch (Exception ex) {
            // Failures are only logged; with nothing added, the method returns null and the
            // component is removed.
            Timber.e(ex);
        }

        return issueInfos.size() == 0 ? null : issueInfos;
    }

    private List<IssueInfo> loadIssueDays(List<Integer> titles) {
        List<IssueInfo> issueInfos = new ArrayList<>();
        if (titles.isEmpty()) return null;
        try {
            PrenlyIssueManager issueManager = PrenlyIssueManager.getInstance();
            DataResult<List<IssueInfo>> dataResult = issueManager.requestCarouselIssues(
                    titles, params.numberOfDays, params.startDay, params.isCountIssuesPerTitle());

            // The result's error is thrown so the catch below logs it, and the still-empty list
            // then turns into null.
            if (dataResult.error != null) throw dataResult.error;

            List<IssueInfo> sources = dataResult.getData();
            issueInfos.addAll(sources);

            // The cache is updated per title, so the mixed result is grouped by title id first;
            // for example, issues of titles 3, 5, 3 give 3 with two issues and 5 with one.
            SparseArray<List<IssueInfo>> organizedIssues = new SparseArray<>();
            for (IssueInfo issueInfo : sources) {
                int currentTitle = issueInfo.getTitleId();
                if (organizedIssues.get(currentTitle) == null) {
                    organizedIssues.put(currentTitle, new ArrayList<>());
                }
                organizedIssues.get(currentTitle).add(issueInfo);
            }

            for (int i = 0; i < organizedIssues.size(); i++) {
                int titleId = organizedIssues.keyAt(i);
                IssueInfoCache.update(titleId, organizedIssues.get(titleId));
            }
        } catch (Throwable throwable) {
            Timber.e(throwable);
        }

        return issueInfos.size() == 0 ? null : issueInfos;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDisableSwipeRefreshListener(StartPageView startPageView) {
        // Turns off the start page's swipe-to-refresh while a finger drags the carousel and turns
        // it back on at release or cancel. Returning false leaves every touch to the
        // RecyclerView's own scrolling.
        recyclerView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: startPageView.setSwipeToRefreshEnabled(true);
                    return false;
                case MotionEvent.ACTION_MOVE: startPageView.setSwipeToRefreshEnabled(false);
                    return false;
                default:
                    return false;
            }
        });
    }

    /**
     * Loads animate the change; only IssueUpdatedEvent calls the two-argument form with false.
     */
    private void updateAdapterIssues(List<IssueInfo> issues) {
        updateAdapterIssues(issues, true);
    }

    /**
     * Fields are set on the calling thread, which may be a request thread, under the component's
     * lock that the event handlers hold, and view changes are posted to the main thread. Null
     * removes the component; an empty list only hides it.
     */
    private synchronized void updateAdapterIssues(List<IssueInfo> issues, boolean animated) {
        List<IssueIdentifier> identifiers;

        if (issues != null) {
            this.issues = issues;
            identifiers = ArrayUtils.convert(issues, IssueInfo::getIdentifier);
        } else {
            this.issues = new ArrayList<>();
            identifiers = new ArrayList<>();
        }

        this.issueIdentifiers = identifiers;

        // Views may only be changed on the main thread, and this method can be reached from a
        // request thread.
        Dispatch.async.main(() -> {
            if (issues == null) invalidate();
            else {
                listAdapter.updateList(issues, animated);
                // Visibility follows each list, so a non-empty list after an empty one shows the
                // layout again.
                layout.setVisibility(issues.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * With no filters and numberOfDays 0, issues are read from the data source on the calling
     * thread. With no filters and a day count, issues per day are loaded. With filters, historic
     * issues are loaded. The last two are posted through ApiRequestHandler.
     */
    private void updateIssueList() {
        if (params == null) return;
        Runnable runnable;

        if (params.issues == null) {
            if (params.numberOfDays == 0) {
                // A limit of 0 means 30; for example, issueLimit 0 loads 30 issues from
                // startIndex, and 12 loads 12.
                int issueLimit = params.issueLimit == 0 ? 30 : params.issueLimit;
                updateAdapterIssues(dataSource.getIssues(params.startIndex, issueLimit));
                return;
            } else runnable = this::updateIssueDays;
        } else runnable = this::updateHistoricIssues;

        ApiRequestHandler.postRequest(runnable);
    }

    @Override
    public View getContentView() {
        return layout;
    }

    public CarouselStartPageComponentParams getParams() {
        return params;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, String tag) {

    }

    /**
     * The placeholder is removed from its parent, so findViewById returns null on later calls and
     * they do nothing.
     */
    @Override
    public void hidePlaceholder() {
        ImageView placeholder = layout.findViewById(R.id.placeholder_imageview);
        if (placeholder != null) {
            placeholder.setImageDrawable(null);
            placeholder.removeOnLayoutChangeListener(viewChangeListener);
            ((ViewGroup) placeholder.getParent()).removeView(placeholder);
        }
    }

    /**
     * Used when a load returns null: the layout is hidden and detached from its parent.
     */
    @Override
    public void invalidate() {
        layout.setVisibility(View.GONE);
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
    }

    @Override
    public void onDestroyView() {
        onDestroyEntry();
    }

    /**
     * Both the data source and this component stop receiving events; onDestroyView takes the same
     * path.
     */
    @Override
    public void onDestroyEntry() {
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
    }

    @Override
    public boolean shouldAddToScrollView() {
        return true;
    }

    @Override
    public void setHeaderText(String text) {
        ((TextView) layout.findViewById(R.id.header_text_view)).setText(text);
    }

    public void onEventMainThread(TitleListUpdatedEvent event) {
        fetchHeaderText();
    }

    /**
     * Synchronized so issues and issueIdentifiers are read as one pair while a request thread may
     * be replacing them. Only the first issue with the event's identifier is checked, and the list
     * is rebuilt, without animation, only when that issue's cached copy differs in offline
     * availability; other changes do not redraw the carousel.
     */
    public synchronized void onEventMainThread(IssueUpdatedEvent event) {
        if (issueIdentifiers.contains(event.mIssueIdentifier)) {
            boolean shouldUpdate = false;
            for (IssueInfo issue : issues) {
                if (issue.getIdentifier().equals(event.mIssueIdentifier)) {
                    IssueInfo updatedIssue = IssueInfoCache.get(event.mIssueIdentifier);
                    shouldUpdate = updatedIssue.isAvailableOffline() != issue.isAvailableOffline();
                    break;
                }
            }

            if (!shouldUpdate) return;

            updateAdapterIssues(ArrayUtils.convert(issues, issue -> applyUpdatedIssue(event, issue)), false);
        }
    }

    /**
     * Visits only attached children and calls reloadThumbnailIfEmpty on each; before create the
     * recycler is null and nothing happens. Each child is cast to IssueViewHolder.
     */
    public void reloadThumbnailsIfNeeded() {
        if (recyclerView == null) return;
        IssueViewHolder viewHolder;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            viewHolder = (IssueViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            viewHolder.reloadThumbnailIfEmpty();
        }
    }

    public synchronized void onEventMainThread(IssuesUpdatedEvent event) {
        // Events from other data sources are ignored. Only the mode that reads the data source
        // reloads, since the other modes do not use it.
        if (event.dataSource != dataSource) return;

        if (params.issues == null && params.numberOfDays == 0) {
            updateIssueList();
        }
    }

    /**
     * Reloads in whichever mode the params select.
     */
    public void onEventMainThread(UpdateComponentsEvent event) {
        updateIssueList();
    }

    /**
     * Unregisters the replaced source, stores the new one and reloads from it.
     */
    @Override
    public void setDataSource(IssueComponentDataSource dataSource) {
        // A replaced data source stops receiving events.
        if (this.dataSource != null) this.dataSource.unregisterOnEventBus();
        this.dataSource = dataSource;
        updateIssueList();
    }

    /**
     * Styles the header and description; a null or empty description hides its view. The header
     * text is built last.
     */
    @Override
    public void setupContent() {
        TextView header = layout.findViewById(R.id.header_text_view);
        header.setTypeface(Font.LATO.getTypeface(context, FontWeight.BOLD));
        header.setTextColor(ColorMapperKt.getParsedTextColorHeader(params));

        TextView description = layout.findViewById(R.id.description_text_view);
        String descriptionText = params.description;

        if (descriptionText != null && !descriptionText.isEmpty()) {
            description.setText(params.description);
            description.setTypeface(Font.LATO.getTypeface(context, FontWeight.REGULAR));
            description.setTextColor(ColorMapperKt.getParsedTextColorDescription(params));
        } else {
            description.setVisibility(View.GONE);
        }

        fetchHeaderText();
    }
}
