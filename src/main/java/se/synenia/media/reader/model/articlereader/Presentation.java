package se.synenia.media.reader.model.articlereader;

/**
 * How a media container is placed in the article: inline, in the text column.
 */
public enum Presentation {
    INLINE
}
