package se.synenia.media.reader.model.articlereader;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of a media container's slideshow.
 */
public class SlideshowViewPager extends ViewPager {
    public SlideshowViewPager(Context context) {
        super(context);
    }
}
