package se.synenia.media.reader.screens.articlereader;

import androidx.lifecycle.ViewModel;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.PageInfo;
import se.synenia.domain.model.ReadingMode;

/**
 * The article reader's article list: the issue's articles in page order with the one on screen
 * selected, and the article the user picks from it.
 */
public class ArticleReaderViewModel extends ViewModel {
    private final BehaviorSubject<ArticleListState> articleListState = BehaviorSubject.create();
    private final PublishSubject<Integer> selectedArticleId = PublishSubject.create();
    private final List<Article> articles = new ArrayList<>();
    private List<PageInfo> pages = new ArrayList<>();

    public void setInitialData(Issue issue, int articleId) {
        pages = issue.getPages(issue.getReadingMode() != ReadingMode.REPLICA);
        articles.clear();
        for (PageInfo page : pages) {
            if (page.getPage().isArticle()) {
                articles.add(page.getPage().getArticle());
            }
        }
        int index = -1;
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).getId() == articleId) {
                index = i;
            }
        }
        articleListState.onNext(new ArticleListState(articles, -1, index));
    }

    /**
     * @param position the pager position now shown; a page that is no article selects none
     */
    public void articleDisplayed(int position) {
        Article article = position < pages.size() ? pages.get(position).getPage().getArticle() : null;
        ArticleListState state = articleListState.getValue();
        articleListState.onNext(new ArticleListState(articles, state == null ? -1 : state.getNewSelectedIndex(),
                articles.indexOf(article)));
    }

    /**
     * The user picked the article from the list.
     */
    public void articleSelected(int articleId) {
        selectedArticleId.onNext(articleId);
    }

    public Observable<ArticleListState> getArticleListState() {
        return articleListState.hide();
    }

    public Observable<Integer> getCurrentlySelectedArticleId() {
        return selectedArticleId.hide();
    }
}
