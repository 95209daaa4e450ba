/*
 * A ViewPager with only the XML-inflation constructor; it adds no behaviour of its own.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The article reader's page pager.
 */
public class ReaderPager extends ViewPager {
    public ReaderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
