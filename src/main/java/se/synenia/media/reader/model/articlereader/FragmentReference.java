package se.synenia.media.reader.model.articlereader;

import android.content.Context;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;

/**
 * A fragment that shows something of the article named by reference (a media id, a video hash);
 * it has no text to read.
 */
public abstract class FragmentReference extends DocumentFragment implements RecyclableFragment {
    public final Issue issue;
    public final Article article;
    public final String reference;

    public FragmentReference(Issue issue, Article article, String reference, int paragraphIndex) {
        super(paragraphIndex);
        this.readable = false;
        this.issue = issue;
        this.article = article;
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    @Override
    public void forEachMarginView(Context context, OnMarginViewCallback onMarginViewCallback) {
    }

    @Override
    public void forEachTextView(Context context, OnTextViewCallback onTextViewCallback) {
    }
}
