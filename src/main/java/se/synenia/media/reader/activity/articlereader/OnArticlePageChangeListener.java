/*
 * Forwards each page selection to the article reader activity. It updates the current page along
 * with its section header, reports the displayed article change and moves the dot indicator.
 */
package se.synenia.media.reader.activity.articlereader;

import androidx.viewpager.widget.ViewPager;

import se.synenia.media.reader.activity.ArticleReaderActivity;

/**
 * Tells the article reader which page came on screen: its section, its article, its dot.
 */
public class OnArticlePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final ArticleReaderActivity activity;
    private final ViewPager viewPager;

    public OnArticlePageChangeListener(ArticleReaderActivity activity, ViewPager viewPager) {
        this.activity = activity;
        this.viewPager = viewPager;
    }

    @Override
    public void onPageSelected(int position) {
        // Reads the pager's current item rather than the position argument, while the other two
        // calls use the position.
        activity.setCurrentPage(viewPager.getCurrentItem(), true);
        activity.currentlyDisplayedArticleChanged(position);
        activity.dotIndicator().setCurrentDot(position, true);
    }
}
