/*
 * Typed pointer to one sentence of a text view. The reader compares next() with the pointer itself
 * to detect the end of the document, and uses positionInTextView as the start of the highlight.
 */
package se.synenia.media.reader.reader;

/**
 * Sentence at index i of a text view.
 */
public class SentencePointer extends Pointer<TextViewLevel, SentenceLevel, String> {
    public SentencePointer(LevelPointer<TextViewLevel> textView, int i) {
        super(textView, i);
    }

    public int positionInTextView() {
        return positionInParent();
    }

    @Override
    public SentencePointer create(LevelPointer<TextViewLevel> pointer, int index) {
        return new SentencePointer(pointer, index);
    }

    @Override
    public SentencePointer next() {
        return (SentencePointer) super.next();
    }
}
