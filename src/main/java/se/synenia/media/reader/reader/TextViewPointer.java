/*
 * Typed pointer to one text view within a fragment. From a character position in the view it
 * builds a sentence pointer, and the reader highlights and clears selections on the view it points
 * to.
 */
package se.synenia.media.reader.reader;

import se.synenia.media.reader.widget.ReaderTextView;

/**
 * Text view at index i of a fragment.
 */
public class TextViewPointer extends Pointer<FragmentLevel, TextViewLevel, ReaderTextView> implements LevelPointer<TextViewLevel> {
    public TextViewPointer(LevelPointer<FragmentLevel> fragment, int i) {
        super(fragment, i);
    }

    public int positionInFragment() {
        return positionInParent();
    }

    public SentencePointer sentenceAtPositionInTextView(int position) {
        TextViewLevel level = getLevel();
        // With no level to ask, the pointer points at sentence 0. Otherwise the level turns the
        // position into a sentence index.
        return new SentencePointer(this, level == null ? 0 : level.nodeIndexAtPosition(position));
    }

    @Override
    public TextViewPointer create(LevelPointer<FragmentLevel> pointer, int index) {
        return new TextViewPointer(pointer, index);
    }

    @Override
    public TextViewLevel getLevel() {
        return node();
    }

    @Override
    public TextViewPointer next() {
        return (TextViewPointer) super.next();
    }

    @Override
    public TextViewPointer prev() {
        return (TextViewPointer) super.prev();
    }
}
