package se.synenia.media.reader.model.articlereader;

/**
 * Asks the media container holding the fragment to open its slideshow.
 */
public class OpenSlideshowEvent {
    private final DocumentFragment documentFragment;

    public OpenSlideshowEvent(DocumentFragment documentFragment) {
        this.documentFragment = documentFragment;
    }

    public DocumentFragment getDocumentFragment() {
        return documentFragment;
    }
}
