/*
 * Feeds a pager at most one page: the article given to setArticle, shown by the fragment that
 * ReaderPagerAdapter.createFragment builds from the issue, the article wrapped as a Page and the
 * reader.
 */
package se.synenia.media.reader.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.Page;
import se.synenia.media.reader.adapter.ReaderPagerAdapter;
import se.synenia.media.reader.reader.Reader;

/**
 * One article alone (e.g. a fact box), over the article reader's pages; empty until it is set.
 */
public class SingleFragmentAdapter extends FragmentStatePagerAdapter {
    private Issue issue = null;
    private Article article = null;
    private Reader reader = null;

    public SingleFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setArticle(ReadingModeActivity.IssueContainer contextIssue, Issue issue, Article article, Reader reader,
                           ArticleReaderActivity activity) {
        this.issue = issue;
        this.article = article;
        this.reader = reader;
        // Makes the pager read getCount again, so the first call takes it from 0 pages to 1 and
        // getItem then runs.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Called only for position 0, since getCount is at most 1; the position is not read.
        return ReaderPagerAdapter.createFragment(issue, new Page(article, null, null), reader);
    }

    @Override
    public int getCount() {
        return article == null ? 0 : 1;
    }
}
