package se.synenia.media.reader.reader;

/**
 * A node of the document tree: its text, its length in characters and what it stands for.
 */
abstract class DocumentNode<ParentType, NodeContentType> {
    public ParentType parent;

    public abstract int length();

    public abstract String text();

    public abstract NodeContentType content();
}
