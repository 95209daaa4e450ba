/*
 * Groups child fragments under one issue and article. Its own text-view and margin-view walks
 * visit nothing, so the base class's per-text-view operations do nothing for the container itself.
 * It marks itself not readable, searches its children recursively for a given fragment, and
 * forwards recycle and restore to the children that implement RecyclableFragment.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;

public abstract class FragmentContainer extends DocumentFragment implements RecyclableFragment {
    public final Article article;
    /**
     * Null until a subclass sets it; FragmentMediaContainer sets it in getView.
     */
    public Context context = null;
    public final List<DocumentFragment> fragments = new ArrayList();
    public final Issue issue;

    public FragmentContainer(Issue issue, Article article, int i) {
        super(i);
        this.readable = false;
        this.article = article;
        this.issue = issue;
    }

    /**
     * Takes only direct children, as a new list. Nested containers are recyclable themselves, so
     * the call reaches deeper levels through their own recycle and restore.
     */
    private List<DocumentFragment> getRecyclableFragments() {
        ArrayList arrayList = new ArrayList();
        for (DocumentFragment documentFragment : this.fragments) {
            if (documentFragment instanceof RecyclableFragment) {
                arrayList.add(documentFragment);
            }
        }
        return arrayList;
    }

    public boolean addFragment(DocumentFragment documentFragment) {
        return this.fragments.add(documentFragment);
    }

    /**
     * Depth-first search using equals. A child container is checked itself before its children are
     * searched. Returns false for an empty container.
     */
    public boolean containsFragment(DocumentFragment documentFragment) {
        Iterator<DocumentFragment> it = this.fragments.iterator();
        while (it.hasNext()) {
            DocumentFragment next = it.next();
            if (next.equals(documentFragment)) {
                return true;
            }
            if ((next instanceof FragmentContainer) &&
                ((FragmentContainer) next).containsFragment(documentFragment)) {
                return true;
            }
        }
        return false;
    }

    public void forEachMarginView(Context context, OnMarginViewCallback onMarginViewCallback) {}

    public void forEachTextView(Context context, OnTextViewCallback onTextViewCallback) {}

    @Override
    public void recycle() {
        Iterator<DocumentFragment> it = getRecyclableFragments().iterator();
        while (it.hasNext()) {
            ((RecyclableFragment) it.next()).recycle();
        }
    }

    @Override
    public void restore() {
        Iterator<DocumentFragment> it = getRecyclableFragments().iterator();
        while (it.hasNext()) {
            ((RecyclableFragment) it.next()).restore();
        }
    }
}
