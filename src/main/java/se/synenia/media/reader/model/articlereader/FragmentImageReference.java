/*
 * Shows one media item of the article as an image view. The view is built on the first getView and
 * cached after that. The media is found by matching each media id against the reference string,
 * and the view is given a list that returns that one item for any index. recycle cancels loading,
 * frees the bitmap and clears the drawable; restore repeats the same lookup and init on the cached
 * view so the image can load again.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Iterator;

import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.Media;
import se.synenia.media.reader.widget.ReaderPageLayoutImageView;

public class FragmentImageReference extends FragmentReference {
    private ReaderPageLayoutImageView imageView = null;

    public FragmentImageReference(Issue issue, Article article, String reference, int paragraphIndex) {
        super(issue, article, reference, paragraphIndex);
    }

    @Override
    public View getView(Context context) {
        if (this.imageView == null) {
            ReaderPageLayoutImageView readerPageLayoutImageView =
                new ReaderPageLayoutImageView(context);
            this.imageView = readerPageLayoutImageView;
            // Linear search where the first match wins. If no id matches, media stays null and the
            // list returns null.
            Iterator<Media> it = this.article.getMedia().iterator();
            Media media = null;
            while (it.hasNext()) {
                Media next = it.next();
                if (next.getId().equals(this.reference)) {
                    media = next;
                    break;
                }
            }
            final Media finalMedia = media;
            readerPageLayoutImageView.init(
                new ReaderPageLayoutImageView.MediaList() {
                    @Override
                    public Media getMediaByIndex(int i) {
                        return finalMedia;
                    }
                },
                null,
                this.issue.getIdentifier(),
                0);
        }
        return this.imageView;
    }

    @Override
    public void recycle() {
        ReaderPageLayoutImageView readerPageLayoutImageView = this.imageView;
        if (readerPageLayoutImageView == null) {
            return;
        }
        readerPageLayoutImageView.cancelLoading();
        Drawable drawable = this.imageView.getDrawable();
        // Only bitmap drawables are freed. The drawable is then detached, since drawing a recycled
        // bitmap throws.
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
        this.imageView.setImageDrawable(null);
    }

    @Override
    public void restore() {
        ReaderPageLayoutImageView readerPageLayoutImageView = this.imageView;
        if (readerPageLayoutImageView == null) {
            // There is nothing to restore if getView never built the view.
            return;
        }
        Article article = this.article;
        String mediaId = this.reference;
        Iterator<Media> it = article.getMedia().iterator();
        Media media = null;
        while (it.hasNext()) {
            Media next = it.next();
            if (next.getId().equals(mediaId)) {
                media = next;
                break;
            }
        }
        final Media finalMedia = media;
        readerPageLayoutImageView.init(index -> finalMedia, null, this.issue.getIdentifier(), 0);
    }
}
