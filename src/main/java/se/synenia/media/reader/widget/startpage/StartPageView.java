/*
 * Hosts a scrolling start page inside a swipe-to-refresh layout. onFinishInflate looks up the
 * child views and hooks the scroll listener, and init then rebuilds one StartPageComponent per
 * layout part, unless the same checksums, title selection and built content are already shown.
 * Each component gets a key prefix from its 1-based position, which is used both when it is
 * created from the saved Bundle and in onSaveInstanceState, so saved state matches up only while
 * the part order stays the same. The background and logo bitmaps are decoded from the start page
 * directory named by the checksum, and the top bar fades in with scrolling when the first entry is
 * a latest-issue header. onFinishInflate must have run before init, destroy or showRefresh are
 * called, because they use the looked-up views without null checks.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.synenia.domain.model.StartPageData;
import se.synenia.domain.model.StartPageLayout;
import se.synenia.domain.model.startpage.StartPagePart;
import se.synenia.domain.model.startpage.StartPageTopBar;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.StartPageActivity;
import se.synenia.media.reader.drawable.CustomBitmapDrawable;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.utils.BitmapUtils;
import se.synenia.media.reader.utils.ColorMapperKt;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StorageUtils;

public class StartPageView extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeToRefresh = null;
    private LinearLayout startPageComponentsContainer = null;
    private ViewGroup topBarLayout = null;
    private ImageView topBarLogoView = null;
    private ImageView backgroundImageView = null;
    private ImageView userTitlePickerButton = null;
    /**
     * When true, the scroll listener derives the top bar alpha from the scroll offset; when false,
     * a header-first page gets a ratio of 1.
     */
    private boolean backgroundRevealOnScroll = true;
    /**
     * Set by setupTopBar and read by the scroll listener, which passes it to ColorUtils.setAlpha
     * together with the scroll ratio.
     */
    private int topBarBackgroundColor = 0;
    private UserTitleSelection userPreferredTitle = new UserTitleSelection.NotSelected();

    private StartPageData startPageData = null;

    /**
     * Compared in init to skip rebuilding, and also names the directory that loadBitmap reads
     * images from.
     */
    private String startPageChecksum = null;
    private String startPageWithTitlesChecksum = null;

    /**
     * Kept in the same order as the container's child views, so entries.get(0) and getChildAt(0)
     * refer to the same component.
     */
    private List<StartPageComponent> entries = new ArrayList<>();

    // region Public Functions

    public StartPageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public StartPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Empties the list only; the container's views stay, and no component callbacks are called.
     */
    public void clearEntries() {
        entries.clear();
    }

    /**
     * Because this removes all child views, the childCount check in init fails afterwards, so the
     * next init rebuilds even if the checksums match.
     */
    public void destroy() {
        startPageComponentsContainer.removeAllViews();
        backgroundImageView.setImageBitmap(null);
        topBarLogoView.setImageBitmap(null);
        for (StartPageComponent entry : entries) {
            entry.onDestroyView();
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Moving focus down from the top bar goes to the no-internet holder while it is visible;
        // every other case uses the normal focus search.
        if (focused != null && focused.getId() == R.id.top_bar && direction == View.FOCUS_DOWN) {
            ViewGroup noInternetHolder = findViewById(R.id.no_internet_holder);

            if (noInternetHolder != null && noInternetHolder.getVisibility() == VISIBLE) {
                noInternetHolder.requestFocus();
                return noInternetHolder;
            } else {
                return super.focusSearch(focused, direction);
            }
        } else {
            return super.focusSearch(focused, direction);
        }
    }

    public String getChecksum() {
        return startPageChecksum;
    }

    public List<StartPageComponent> getEntries() {
        return entries;
    }

    /**
     * Builds the start page components, unless the same start page is already shown.
     *
     * @param startPageData  the start page data to show
     * @param savedInstanceState the saved state used to restore the components
     */
    public void init(String startPageChecksum, String startPageWithTitlesChecksum, StartPageData startPageData, Bundle savedInstanceState) {
        UserTitleSelection preferredTitle = TitleManagerImpl.getInstance().getUserTitle();

        // All four must hold to skip the rebuild: both checksums equal, the same title selection,
        // and at least one built view, so a page left empty by destroy or by a layout with no
        // parts is always built again.
        if (Objects.equals(this.startPageChecksum, startPageChecksum) &&
            Objects.equals(this.startPageWithTitlesChecksum, startPageWithTitlesChecksum) &&
            startPageComponentsContainer.getChildCount() > 0 &&
            Objects.equals(userPreferredTitle, preferredTitle)) {
            return;
        }

        // The fields are set before setDownloadedstartpageMedia so that it reads the new data and
        // loads from the new checksum's directory.
        userPreferredTitle = preferredTitle;
        this.startPageChecksum = startPageChecksum;
        this.startPageWithTitlesChecksum = startPageWithTitlesChecksum;
        this.startPageData = startPageData;

        setDownloadedstartpageMedia();
        setupTopBar();
        // The view's background color comes from the start page data and shows behind the
        // background image.
        backgroundImageView.setBackgroundColor(ColorMapperKt.parsedBackgroundColor(this.startPageData));
        StartPageLayout startPageLayout = this.startPageData.getLayout();
        // The old entries are destroyed and cleared, so entry numbers, which come from
        // entries.size(), start at 1 again.
        for (StartPageComponent entry : entries) {
            // onDestroyEntry runs while the old entries are still listed, before the list and
            // container are cleared.
            entry.onDestroyEntry();
        }
        entries.clear();
        startPageComponentsContainer.removeAllViews();
        for (StartPagePart startPagePart : startPageLayout.getParts()) {
            addEntryForPart(savedInstanceState, startPageLayout, startPagePart);
        }
        // Posted once after all parts are added, with a null argument.
        EventBus.getDefault().post(new ComponentProgressEvent(null));
    }

    @Override
    public void invalidate() {
        // Forwards the call to each entry instead of asking the FrameLayout to redraw itself.
        for (StartPageComponent entry : entries) {
            entry.invalidate();
        }
    }

    public void onDetach() {
        // Unlike destroy, this leaves the views and bitmaps in place and only tells each entry its
        // view is going.
        for (StartPageComponent entry : entries) {
            entry.onDestroyView();
        }
    }

    /**
     * The tab pager may take the page away in a layout pass. The swipe layout's reset then asks for a
     * layout, which the window drops, clearing the flags from the swipe layout upward while a view
     * below it still waits for a layout (and stops every later request at itself). Asked again here,
     * the page is laid out whole when it shows.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        swipeToRefresh.requestLayout();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        userTitlePickerButton = findViewById(R.id.user_title_picker_button);

        swipeToRefresh = findViewById(R.id.swipe_to_refresh);
        startPageComponentsContainer = findViewById(R.id.content_layout);
        swipeToRefresh.setOnRefreshListener(this);

        topBarLayout = findViewById(R.id.top_bar);
        topBarLayout.setOnClickListener(view -> {
            // Consumes clicks on the top bar
        });

        topBarLogoView = findViewById(R.id.logotype);
        backgroundImageView = findViewById(R.id.background_image);
        // The layout must contain a ScrollView with the id scrollView, or this cast fails.
        addOnScrollChangedListener((ScrollView) findViewById(R.id.scrollView));
        // startPageData is still null at inflate time unless set earlier, so this normally returns
        // at once.
        setDownloadedstartpageMedia();
    }

    /**
     * Refetches the app config when swiped down to refresh.
     */
    @Override
    public void onRefresh() {
        // Refreshes only when the view's context is a StartPageActivity; in any other context the
        // swipe does nothing here.
        if (getContext() instanceof StartPageActivity) {
            ((StartPageActivity) getContext()).fetchAppConfig(true);
        }
    }

    public void onSaveInstanceState(Bundle savedState) {
        // Numbering starts at 1 to match entries.size() after each add in addEntryForPart, so the
        // second entry writes keys starting with "entry_2_".
        int entryNumber = 1;
        for (StartPageComponent entry : entries) {
            entry.onSaveInstanceState(savedState, getEntryPrefix(entryNumber));
            entryNumber++;
        }
    }

    /**
     * Only carousel components are asked to reload their thumbnails; other component types are
     * skipped.
     */
    public void reloadThumbnailsIfNeeded() {
        for (StartPageComponent startPageComponent : entries) {
            if (startPageComponent instanceof CarouselStartPageComponent) {
                ((CarouselStartPageComponent) startPageComponent).reloadThumbnailsIfNeeded();
            }
        }
    }

    /**
     * Called both from onFinishInflate and from init, and does nothing until startPageData is set.
     */
    public void setDownloadedstartpageMedia() {
        if (startPageData == null) {
            return;
        }
        Bitmap backgroundBitmap = loadBitmap(startPageData.getBackgroundImage());
        backgroundImageView.setImageDrawable(CustomBitmapDrawable.create(backgroundBitmap));

        Bitmap topbarBitmap = loadBitmap(startPageData.getTopBar().getImage());
        topBarLogoView.setImageDrawable(CustomBitmapDrawable.create(topbarBitmap));
    }

    /**
     * The null check lets this be called before inflation has finished.
     */
    public void setSwipeToRefreshEnabled(boolean enabled) {
        if (swipeToRefresh != null) {
            swipeToRefresh.setEnabled(enabled);
        }
    }

    public void showRefresh() {
        swipeToRefresh.setRefreshing(true);
    }

    public void viewRefreshed() {
        if (swipeToRefresh != null) {
            swipeToRefresh.setRefreshing(false);
        }
    }
    // endregion

    // region Private Functions
    private View addComponentView(StartPageComponent entry, Bundle savedInstanceState, int entryNumber) {
        // The component gets the same prefix that onSaveInstanceState later uses, so its saved
        // state can be found again on create.
        View view = entry.create(getContext(), startPageComponentsContainer, this, savedInstanceState, getEntryPrefix(entryNumber));
        startPageComponentsContainer.addView(view);
        return view;
    }

    private void addEntryForPart(Bundle savedInstanceState, StartPageLayout startPageLayout, StartPagePart entryResponse) {
        StartPageProgressComponent entry = StartPageComponentFactory.INSTANCE.createComponentFromPart(entryResponse);
        entries.add(entry);
        View componentContainer = addComponentView(entry, savedInstanceState, entries.size());
        // Identity check against the last element of the parts list: with three parts, only the
        // third container loses its bottom padding.
        boolean isLast = entryResponse == startPageLayout.getParts().get(startPageLayout.getParts().size() - 1);
        if (isLast) {
            componentContainer.setPadding(componentContainer.getPaddingLeft(), componentContainer.getPaddingTop(), componentContainer.getPaddingRight(), 0);
        }
    }

    private void addOnScrollChangedListener(final ScrollView scrollView) {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // An empty list is skipped because updateTopBarTransparency reads entries.get(0).
                if (entries.size() > 0) {
                    updateTopBarTransparency();
                }
            }

            private void updateTopBarTransparency() {
                float ratio = 1;

                // Scrolling changes the bar color only when the first component is a latest-issue
                // header.
                if (entries.get(0) instanceof LatestIssueHeaderStartPageComponent) {
                    if (backgroundRevealOnScroll) {
                        // Returns without changing the color if the first child or its
                        // header_container is not found, for example before layout.
                        View horizontalScrollBlockerView = startPageComponentsContainer.getChildAt(0);
                        if (horizontalScrollBlockerView == null) return;
                        View headerContainer = horizontalScrollBlockerView.findViewById(R.id.header_container);
                        if (headerContainer == null) return;

                        // Example: scrollY 150 over a header 300 high gives 0.5, so the bar is
                        // half opaque; scrollY 600 gives 2, which is clamped to 1 below.
                        ratio = (float) scrollView.getScrollY() / headerContainer.getHeight();
                    }

                    if (ratio < 0) {
                        ratio = 0;
                    } else if (ratio > 1) {
                        ratio = 1;
                    }
                    topBarLayout.setBackgroundColor(ColorUtils.setAlpha(topBarBackgroundColor, ratio));
                }
            }
        });
    }

    private String getEntryPrefix(int entryNumber) {
        // Entry 3 gets the prefix "entry_3_".
        return "entry_" + entryNumber + "_";
    }

    private Bitmap loadBitmap(final String imageName) {
        if (startPageData == null || imageName == null) {
            return null;
        }
        // The path is the current checksum's start page directory plus the image name; the options
        // come from BitmapUtils for that file, and BitmapFactory.decodeFile returns null if the
        // file cannot be decoded.
        String imagePath = StorageUtils.getStartpageDir(startPageChecksum) + imageName;
        BitmapFactory.Options options = BitmapUtils.createGLMaxSizedOptions(imagePath);
        return BitmapFactory.decodeFile(imagePath, options);
    }

    private void setupTopBar() {
        StartPageTopBar topBar = startPageData.getTopBar();
        // With no top bar in the data, the color, reveal flag and visibility keep their earlier
        // values.
        if (topBar != null) {
            if (!topBar.isHidden()) {
                // Title picker button
                userTitlePickerButton.setColorFilter(ColorMapperKt.parsedTextColor(topBar, Color.WHITE), PorterDuff.Mode.MULTIPLY);

                // Background color
                topBarBackgroundColor = ColorMapperKt.parsedBackgroundColor(topBar, Preferences.getTopbarColor());
                backgroundRevealOnScroll = topBar.isBackgroundRevealOnScroll();
                if (backgroundRevealOnScroll) {
                    // With reveal on, the stored color starts fully transparent, and removing the
                    // BELOW rule lets the swipe layout extend under the bar; this cast requires
                    // the swipe layout's parent to be a RelativeLayout.
                    topBarBackgroundColor = ColorUtils.setAlpha(topBarBackgroundColor, 0);
                    ((RelativeLayout.LayoutParams) swipeToRefresh.getLayoutParams())
                            .removeRule(RelativeLayout.BELOW);
                }
                topBarLayout.setBackgroundColor(topBarBackgroundColor);
            } else {
                topBarLayout.setVisibility(View.GONE);
            }
        }
    }
    // endregion
}
