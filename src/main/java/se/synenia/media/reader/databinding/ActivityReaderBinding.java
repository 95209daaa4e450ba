/*
 * Inflates the reader screen's layout and looks up each of its views once by id, so callers reach
 * them as fields instead of calling findViewById themselves. The layout's root must be a
 * LinearLayout, because inflate casts it to one. getRoot returns that root view.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.R;
import se.synenia.media.reader.widget.ArticleListView;
import se.synenia.media.reader.widget.DotIndicator;
import se.synenia.media.reader.widget.ReaderPager;
import se.synenia.media.reader.widget.TintedImageButton;

/**
 * View binding of layout/activity_reader.
 */
public final class ActivityReaderBinding {
    private final LinearLayout rootView;
    public final ReaderPager viewPager;
    public final ViewPager secondaryViewPager;
    public final SeekBar speedBar;
    public final TextView ttsSpeedIndicator;
    public final TextView sectionNameLabel;
    public final DotIndicator dotIndicator;
    public final LinearLayout topBar;
    public final LinearLayout navigationBar;
    public final LinearLayout sliderBar;
    public final View topBarDivider;
    public final TintedImageButton closeButton;
    public final TintedImageButton articleListOpenButton;
    public final TintedImageButton fontSettings;
    public final TintedImageButton shareButton;
    public final TintedImageButton rateImageMinimum;
    public final TintedImageButton rateImageMaximum;
    public final ImageButton playButton;
    public final ImageButton pauseButton;
    public final ImageButton forwardButton;
    public final ImageButton rewindButton;
    public final ArticleListView articleList;

    /**
     * Each lookup runs once, here. findViewById returns null for an id the layout does not hold.
     * Because its generic result is cast to the field's type, a view of another class throws
     * ClassCastException at this point rather than at first use.
     */
    private ActivityReaderBinding(LinearLayout rootView) {
        this.rootView = rootView;
        viewPager = rootView.findViewById(R.id.view_pager);
        secondaryViewPager = rootView.findViewById(R.id.secondary_view_pager);
        speedBar = rootView.findViewById(R.id.speed_bar);
        ttsSpeedIndicator = rootView.findViewById(R.id.tts_speed_indicator);
        sectionNameLabel = rootView.findViewById(R.id.section_name_label);
        dotIndicator = rootView.findViewById(R.id.dot_indicator);
        topBar = rootView.findViewById(R.id.top_bar);
        navigationBar = rootView.findViewById(R.id.navigation_bar);
        sliderBar = rootView.findViewById(R.id.slider_bar);
        topBarDivider = rootView.findViewById(R.id.top_bar_divider);
        closeButton = rootView.findViewById(R.id.close_button);
        articleListOpenButton = rootView.findViewById(R.id.article_list_open_button);
        fontSettings = rootView.findViewById(R.id.font_settings);
        shareButton = rootView.findViewById(R.id.share_button);
        rateImageMinimum = rootView.findViewById(R.id.rate_image_minimum);
        rateImageMaximum = rootView.findViewById(R.id.rate_image_maximum);
        playButton = rootView.findViewById(R.id.play_button);
        pauseButton = rootView.findViewById(R.id.pause_button);
        forwardButton = rootView.findViewById(R.id.forward_button);
        rewindButton = rootView.findViewById(R.id.rewind_button);
        articleList = rootView.findViewById(R.id.article_list);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and attachToRoot false, so the caller attaches the root to a window
     * or view itself. The cast throws ClassCastException if the layout's root is not a
     * LinearLayout.
     */
    public static ActivityReaderBinding inflate(LayoutInflater inflater) {
        return new ActivityReaderBinding((LinearLayout) inflater.inflate(R.layout.activity_reader, null, false));
    }
}
