/*
 * Shows an article video as a plain TextView holding its URL, turned into a link by Linkify. The
 * video is looked up by hash on the first getView, and the view is then reused.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.Video;

/**
 * A video of the article (by hash), shown as a link to it.
 */
public class FragmentVideoReference extends FragmentReference {
    private TextView view = null;

    public FragmentVideoReference(Issue issue, Article article, String hash, int paragraphIndex) {
        super(issue, article, hash, paragraphIndex);
    }

    @Override
    public View getView(Context context) {
        if (view == null) {
            // If the article has no video with this hash, the text is set to null and the view is
            // empty.
            Video video = article.getVideoByHash(reference);
            view = new TextView(context);
            view.setText(video == null ? null : video.getUrl());
            Linkify.addLinks(view, Linkify.WEB_URLS);
        }
        return view;
    }

    /**
     * The view holds only text, so recycle and restore have nothing to release or reload.
     */
    @Override
    public void recycle() {
    }

    @Override
    public void restore() {
    }
}
