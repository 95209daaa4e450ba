/*
 * Shows its child fragments as a swipeable image pager with a page indicator, both inside a
 * RelativeLayout. A full slideshow activity opens when the pager is tapped or when an
 * OpenSlideshowEvent names one of its fragments. The container registers on the event bus when
 * constructed and unregisters in recycle. getView rebuilds the layout whenever it gets a different
 * context. applyValues, setParagraphSpacing and onPageSelected use the pager and indicator fields,
 * so getView must run before them. Before opening, it collects the video providers of nested video
 * references and shows a blocking dialog instead if consent for any of them is missing.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import se.synenia.domain.consentmanagement.Cmp;
import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.Video;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.activity.SlideshowActivity;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.DeviceUtils;
import se.synenia.media.reader.utils.PrenlyDialogBuilder;
import se.synenia.media.reader.utils.ViewUtils;
import se.synenia.media.reader.widget.SlideshowPageIndicator;

import unnamed.CommonSupport;

public class FragmentMediaContainer extends FragmentContainer {
    /**
     * Set in initializeIndicator and replaced along with the pager whenever the layout is rebuilt.
     */
    private SlideshowPageIndicator indicator = null;
    private ViewPager articleImagePager = null;
    private final Presentation presentation;
    private RelativeLayout view = null;

    public final class ImageTouchListener implements View.OnTouchListener {
        /**
         * Measured in pixels as 5 dp times the screen density, for example 15 px at density 3.
         */
        private final double MOVEMENT_THRESHOLD;
        private ViewUtils.Point touchPosition = null;

        public ImageTouchListener(Context context) {
            this.MOVEMENT_THRESHOLD =
                context.getResources().getDisplayMetrics().density *
                5; // Movement beyond this distance no longer counts as a tap
        }

        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A tap is a down followed by an up with no move past the threshold on either axis.
            int action = motionEvent.getAction();
            if (action != MotionEvent.ACTION_DOWN) {
                if (MotionEvent.ACTION_UP != action) {
                    // A move past the threshold on either axis cancels the pending tap. A move
                    // with no recorded down is ignored.
                    if (MotionEvent.ACTION_MOVE == action && this.touchPosition != null) {
                        double dx = Math.abs(motionEvent.getX() - this.touchPosition.x);
                        double dy = Math.abs(motionEvent.getY() - this.touchPosition.y);
                        if (dx > this.MOVEMENT_THRESHOLD || dy > this.MOVEMENT_THRESHOLD) {
                            this.touchPosition = null;
                        }
                    }
                } else if (this.touchPosition != null) {
                    // Uses the container's stored context, not the context of the touched view.
                    FragmentMediaContainer.this.openSlideshow(
                        FragmentMediaContainer.this.context,
                        FragmentMediaContainer.this.issue,
                        FragmentMediaContainer.this.article);
                }
            } else {
                // A down records the start point, which arms a tap.
                this.touchPosition = new ViewUtils.Point(motionEvent.getX(), motionEvent.getY());
            }
            // Returning false lets the pager still handle the same events, so swiping keeps
            // working.
            return false;
        }
    }

    public FragmentMediaContainer(
        Issue issue, Article article, int paragraphIndex, Presentation presentation
    ) {
        super(issue, article, paragraphIndex);
        // Paired with the guarded unregister in recycle.
        EventBus.getDefault().register(this);
        this.presentation = presentation;
    }

    private Set<Cmp.Feature> collectVideoProviders() {
        EnumSet providers = EnumSet.noneOf(Cmp.Feature.class);
        collectVideoProviders(this.fragments, providers);
        return providers;
    }

    /**
     * Recurses into nested containers before checking the fragment itself. A video is looked up by
     * the reference as a hash. Its provider counts when it equals a listed feature's id ignoring
     * case, so a provider spelled in different case still matches.
     */
    private void collectVideoProviders(
        List<DocumentFragment> list, Set<Cmp.Feature> set
    ) {
        for (DocumentFragment documentFragment : list) {
            if (documentFragment instanceof FragmentContainer) {
                collectVideoProviders(((FragmentContainer) documentFragment).fragments, set);
            }
            if (documentFragment instanceof FragmentVideoReference) {
                FragmentReference fragmentReference = (FragmentReference) documentFragment;
                Video video = this.article.getVideoByHash(fragmentReference.getReference());
                if (video != null && video.getProvider() != null) {
                    for (Cmp.Feature feature : EnumSet.of(Cmp.Feature.YOUTUBE, Cmp.Feature.VIMEO)) {
                        if (feature.getId().equalsIgnoreCase(video.getProvider())) {
                            set.add(feature);
                        }
                    }
                }
            }
        }
    }

    private int generateId() {
        return ViewCompat.generateViewId();
    }

    private void initializeIndicator(Context context) {
        SlideshowPageIndicator slideshowPageIndicator = new SlideshowPageIndicator(context);
        int size = this.fragments.size();
        slideshowPageIndicator.setTotalItemCount(size);
        // Hidden only when there is exactly one fragment; shown for zero fragments or for more
        // than one.
        slideshowPageIndicator.setVisibility(size == 1 ? View.GONE : View.VISIBLE);
        this.view.addView(slideshowPageIndicator);
        RelativeLayout.LayoutParams layoutParams =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed at the top right with 10 dp margins on every side.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.setMargins(
            ViewUtils.dpToPx(10),
            ViewUtils.dpToPx(10),
            ViewUtils.dpToPx(10),
            ViewUtils.dpToPx(10));
        slideshowPageIndicator.setLayoutParams(layoutParams);
        this.indicator = slideshowPageIndicator;
    }

    private void initializeViewPager(Context context) {
        SlideshowViewPager slideshowViewPager = new SlideshowViewPager(context);
        // A fresh view id is made for each pager created, including on every rebuild.
        slideshowViewPager.setId(generateId());
        // Keeps up to five pages on each side of the current one attached.
        slideshowViewPager.setOffscreenPageLimit(5);
        slideshowViewPager.setAdapter(
            new ContainerSlideShowAdapter(context, this.fragments));
        slideshowViewPager.setOnTouchListener(new ImageTouchListener(context));
        slideshowViewPager.addOnPageChangeListener(
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {}

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {
                    // Pager positions start at 0 and the indicator's at 1, so page 0 shows as item
                    // 1. The field is read when the page changes, so it is the indicator built
                    // right after this pager.
                    FragmentMediaContainer.this.indicator.setCurrentItem(position + 1);
                }
            });
        this.view.addView(slideshowViewPager);
        // The 50 dp bottom margin is set only here; setParagraphSpacing changes just the top.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            context.getResources().getDimensionPixelSize(R.dimen.reader_article_image_height)
        );
        layoutParams.setMargins(0, 0, 0, ViewUtils.dpToPx(50));
        slideshowViewPager.setLayoutParams(layoutParams);
        this.articleImagePager = slideshowViewPager;
    }

    /**
     * The context must be an ArticleReaderActivity, or the cast throws. The first feature without
     * consent shows the dialog and ends the call. Otherwise the slideshow starts at the pager's
     * current page with the activity's reading state, and the activity's playback is stopped.
     */
    private void openSlideshow(Context context, Issue issue, Article article) {
        ArticleReaderActivity articleReaderActivity = (ArticleReaderActivity) context;
        for (Cmp.Feature feature : collectVideoProviders()) {
            if (!ConsentManagementModuleHolder.hasConsentForFeature(feature)) {
                PrenlyDialogBuilder prenlyDialogBuilder = new PrenlyDialogBuilder(
                    articleReaderActivity,
                    context.getResources()
                        .getString(se.synenia.media.reader.base.R.string.cmp_video_feature_blocked_title),
                    context.getResources()
                        .getString(se.synenia.media.reader.base.R.string.cmp_video_feature_blocked_description),
                    CommonSupport.defaultDialogAction,
                    null);
                prenlyDialogBuilder.show();
                return;
            }
        }
        SlideshowActivity.startActivity(
            context,
            issue,
            article,
            this.fragments,
            articleReaderActivity.isReading(),
            this.articleImagePager.getCurrentItem());
        articleReaderActivity.stopPlayback();
    }

    @Override // se.synenia.media.reader.model.articlereader.DocumentFragment
    public void applyValues(Context context, ReaderSettingsValues readerSettingsValues) {
        super.applyValues(context, readerSettingsValues);
        // The pager background is the foreground color with an alpha computed from the foreground
        // and background colors.
        int color = readerSettingsValues.getDisplayMode().getColor(
            DisplayMode.ColorType.backgroundColor, context);
        int foregroundColor = readerSettingsValues.getDisplayMode().getColor(
            DisplayMode.ColorType.foregroundColor, context);
        this.articleImagePager.setBackgroundColor(
            ColorUtils.setAlpha(
                foregroundColor, ColorUtils.calculateGammaCorrectAlpha(foregroundColor, color, 0.06d, 1.4d)));
        this.indicator.setDisplayMode(context, readerSettingsValues.getDisplayMode());
    }

    @Override // se.synenia.media.reader.model.articlereader.FragmentContainer
    public void forEachMarginView(Context context, OnMarginViewCallback onMarginViewCallback) {
        super.forEachMarginView(context, onMarginViewCallback);
        // Offers the whole layout as a margin view only for INLINE presentation on screens not
        // counted as small; in every other case the callback is never called.
        if (this.presentation != Presentation.INLINE || DeviceUtils.deviceHasSmallScreen(context)) {
            return;
        }
        onMarginViewCallback.onView(0, this.view);
    }

    public Presentation getPresentation() {
        return this.presentation;
    }

    @Override // se.synenia.media.reader.model.articlereader.DocumentFragment
    public View getView(Context context) {
        Context previousContext = this.context;
        // The field is updated before the check, so openSlideshow and events use the latest
        // context even when the cached layout is reused.
        this.context = context;
        // A new context drops the old pager and indicator and builds both again; with the same
        // context the cached layout is returned.
        if (this.view == null || previousContext != context) {
            this.view = new RelativeLayout(context);
            initializeViewPager(context);
            initializeIndicator(context);
        }
        return this.view;
    }

    /**
     * Acts only once getView has set a context. containsFragment also searches nested containers,
     * so an event for a deep child still opens the slideshow.
     */
    public synchronized void onEventMainThread(OpenSlideshowEvent openSlideshowEvent) {
        if (this.context != null &&
            containsFragment(openSlideshowEvent.getDocumentFragment())) {
            openSlideshow(this.context, this.issue, this.article);
        }
    }

    @Override // se.synenia.media.reader.model.articlereader.FragmentContainer
    public void recycle() {
        super.recycle();
        // The isRegistered check makes a second recycle call harmless.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override // se.synenia.media.reader.model.articlereader.DocumentFragment
    public void setParagraphSpacing(Context context, int topSpacing, int bottomSpacing) {
        super.setParagraphSpacing(context, topSpacing, bottomSpacing);
        // The cast holds because initializeViewPager gives the pager RelativeLayout.LayoutParams,
        // which are MarginLayoutParams.
        ViewGroup.MarginLayoutParams marginLayoutParams =
            (ViewGroup.MarginLayoutParams) this.articleImagePager.getLayoutParams();
        marginLayoutParams.topMargin = topSpacing;
        this.articleImagePager.setLayoutParams(marginLayoutParams);
    }
}
