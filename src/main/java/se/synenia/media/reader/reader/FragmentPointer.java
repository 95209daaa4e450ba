/*
 * Typed pointer to one fragment of a document. It reads the fragment's content, its position in
 * the document and its level, and from a character position in the fragment it builds a pointer to
 * a text view.
 */
package se.synenia.media.reader.reader;

import se.synenia.media.reader.model.articlereader.DocumentFragment;

/**
 * Fragment at index i of a document.
 */
public class FragmentPointer extends Pointer<Document, FragmentLevel, DocumentFragment> implements LevelPointer<FragmentLevel> {
    public FragmentPointer(LevelPointer<Document> document, int i) {
        super(document, i);
    }

    public DocumentFragment fragment() {
        return content();
    }

    public int positionInDocument() {
        return positionInParent();
    }

    public TextViewPointer textViewAtPositionInFragment(int position) {
        FragmentLevel level = getLevel();
        // With no level to ask, the pointer falls back to text view 0. Otherwise the level turns
        // the character position into the index of a text view.
        return new TextViewPointer(this, level == null ? 0 : level.nodeIndexAtPosition(position));
    }

    @Override
    public FragmentPointer create(LevelPointer<Document> pointer, int index) {
        return new FragmentPointer(pointer, index);
    }

    @Override
    public FragmentLevel getLevel() {
        return node();
    }

    @Override
    public FragmentPointer next() {
        // The cast narrows the base pointer's result to this type, so callers can keep stepping
        // through fragments without casting.
        return (FragmentPointer) super.next();
    }

    @Override
    public FragmentPointer prev() {
        return (FragmentPointer) super.prev();
    }
}
