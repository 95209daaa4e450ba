package se.synenia.media.reader.model.articlereader;

/**
 * Kinds of text paragraph, with the style each is drawn in.
 */
public enum ParagraphType {
    HEADLINE(DocumentFragment.Style.H1),
    SUBHEADING(DocumentFragment.Style.H3),
    BODY(DocumentFragment.Style.BODY);

    public final DocumentFragment.Style style;

    ParagraphType(DocumentFragment.Style style) {
        this.style = style;
    }
}
