/*
 * Drives both pagers' opacity from one animated value: the main pager fades out as the secondary
 * fades in, and the secondary leaves layout when fully hidden.
 */
package se.synenia.media.reader.activity.articlereader;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.utils.AnimatedValue;
import se.synenia.media.reader.widget.ReaderPager;

/**
 * Cross-fades between the page pager (0) and the single-article pager (1); at 0 the single-article
 * pager is gone.
 */
public class AnimateBetweenPagers extends AnimatedValue {
    private final ReaderPager main;
    private final ViewPager secondary;

    public AnimateBetweenPagers(ReaderPager main, ViewPager secondary) {
        this.main = main;
        this.secondary = secondary;
    }

    @Override
    public void onValueUpdated(float value) {
        main.setAlpha(1 - value);
        secondary.setAlpha(value);
        // Only exactly 0 hides it; 0.01 keeps it visible at alpha 0.01 while main sits at 0.99.
        secondary.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
    }
}
