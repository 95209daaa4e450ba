package se.synenia.media.reader.activity;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import se.synenia.domain.model.Issue;
import se.synenia.domain.model.PageInfo;
import se.synenia.domain.model.ReadingMode;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.IssueUtil;

/**
 * Reads an issue's articles page by page in a pager (viewPager, set by the subclass): the pages
 * are the articles in order, in the HTML reading mode with each section's page before its
 * articles. It gets its onEvent... events from init to destruction.
 */
public abstract class TemplateReadingModeActivity extends ReadingModeActivity {
    protected ViewPager viewPager = null;
    private int currentPage = -1;

    /**
     * Call once the issue is set (setState).
     */
    public void init() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public abstract void setCurrentArticleId(int articleId);

    public abstract int getCurrentArticleId();

    public abstract void updateSectionInfo(int position);

    /**
     * The page at the position is on screen: an article on a new page is reported opened.
     */
    public void setCurrentPage(int position, boolean updateSectionHeader) {
        if (updateSectionHeader) {
            updateSectionInfo(position);
        }
        Issue issue = getIssue();
        List<PageInfo> pages = issue.getPages(IssueUtil.INSTANCE.getReadingMode(issue) != ReadingMode.REPLICA);
        if (position != currentPage && position < pages.size() && pages.get(position).getPage().isArticle()) {
            Analytics.sendArticleOpen(this, issue, pages.get(position).getPage().getArticle());
        }
        currentPage = position;
    }
}
