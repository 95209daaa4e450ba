/*
 * Holds references only: the list is stored as passed in, not copied. Later changes the caller
 * makes to that list show through getArticles, while the two indices stay fixed for this instance.
 */
package se.synenia.media.reader.screens.articlereader;

import java.util.List;

import se.synenia.domain.model.Article;

/**
 * The article list: the articles, and which one is selected now and was before (-1: none).
 */
public class ArticleListState {
    private final List<Article> articles;
    private final int previouslySelectedIndex;
    private final int newSelectedIndex;

    public ArticleListState(List<Article> articles, int previouslySelectedIndex, int newSelectedIndex) {
        this.articles = articles;
        this.previouslySelectedIndex = previouslySelectedIndex;
        this.newSelectedIndex = newSelectedIndex;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public int getPreviouslySelectedIndex() {
        return previouslySelectedIndex;
    }

    public int getNewSelectedIndex() {
        return newSelectedIndex;
    }
}
