package se.synenia.media.reader.model.articlereader;

/**
 * A fragment that can let go of its heavy content (images) while off screen and take it back.
 */
public interface RecyclableFragment {
    void recycle();

    void restore();
}
