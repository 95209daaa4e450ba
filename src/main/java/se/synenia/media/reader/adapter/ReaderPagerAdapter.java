package se.synenia.media.reader.adapter;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import se.synenia.domain.model.Issue;
import se.synenia.domain.model.Page;
import se.synenia.domain.model.PageInfo;
import se.synenia.domain.model.ReadingMode;
import se.synenia.media.reader.activity.ReadingModeActivity;
import se.synenia.media.reader.fragment.BaseFragment;
import se.synenia.media.reader.fragment.HtmlViewPageFragment;
import se.synenia.media.reader.fragment.ReaderPageFragment;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.utils.IssueUtil;

/**
 * The article reader's pages (Issue.getPages of the reading mode): in the HTML reading mode each
 * drawn with its template, else the article as text that can be read aloud. Only the page on
 * screen is resumed.
 */
public class ReaderPagerAdapter extends FragmentStatePagerAdapter {
    private final Issue issue;
    private final Reader reader;
    private final List<PageInfo> pages;

    public ReaderPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager,
                              ReadingModeActivity.IssueContainer contextIssue, Issue issue, Reader reader) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.issue = issue;
        this.reader = reader;
        pages = issue.getPages(IssueUtil.INSTANCE.getReadingMode(issue) != ReadingMode.REPLICA);
    }

    /**
     * The fragment that shows a page of the issue.
     */
    public static BaseFragment createFragment(Issue issue, Page page, Reader reader) {
        if (IssueUtil.INSTANCE.getReadingMode(issue) == ReadingMode.HTML) {
            return HtmlViewPageFragment.newInstance(page);
        }
        return ReaderPageFragment.newInstance(page.getArticle().getId(), reader);
    }

    @Override
    public BaseFragment getItem(int position) {
        return createFragment(issue, pages.get(position).getPage(), reader);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * @return the position of the article's page, -1 when it has none
     */
    public int getItemPositionByArticleId(int articleId) {
        for (PageInfo page : pages) {
            if (page.getPage().getArticle() != null && page.getPage().getArticle().getId() == articleId) {
                return page.getPosition();
            }
        }
        return -1;
    }

    /**
     * @return the id of the article on the page, -1 when it shows none
     */
    public int getArticleIdByItemPosition(int position) {
        PageInfo page = getPage(position);
        return page == null || page.getPage().getArticle() == null ? -1 : page.getPage().getArticle().getId();
    }

    /**
     * @return null for a position out of range
     */
    public PageInfo getPage(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }
}
