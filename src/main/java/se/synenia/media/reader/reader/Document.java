/*
 * Acts as the root of the pointer tree. It builds one FragmentLevel per DocumentFragment, a single
 * body paragraph from a plain string, or no fragments at all. Its static helpers walk a pointer's
 * parentPointer chain upward, either to reach the document or to sum each level's offset into an
 * absolute character position. Resolving a position goes the other way: find the fragment by
 * binary search, then the text view, sentence and character, each time subtracting the absolute
 * start of the node found so far. As the root it is its own level pointer, and next and prev
 * return itself.
 */
package se.synenia.media.reader.reader;

import android.content.Context;

import se.synenia.media.reader.model.articlereader.DocumentFragment;
import se.synenia.media.reader.model.articlereader.FragmentParagraph;
import se.synenia.media.reader.model.articlereader.ParagraphType;

/**
 * A document is the root node of a tree data structure of pointers to textual data.
 *
 * To be able to use pointer to identify locations in the original text, the following hierarchy of text components is used:
 *
 *  [CharacterPointer] character at index 'i' in sentence
 *         │
 *         └── [SentencePointer] sentence at index 'i' in text-view
 *                   │
 *                   └── [TextViewPointer] text-view at index 'i' in fragment
 *                           │
 *                           └── [FragmentPointer] fragment at index 'i' in document
 *                                       │
 *                                       └── [Document] fragment-level documents contents
 */
public class Document extends DocumentLevel<Document, FragmentLevel, Void> implements LevelPointer<Document> {
    public final Context context;

    public Document(Context context, DocumentFragment[] fragments) {
        super(FragmentLevel.class, generateFragmentLevels(fragments));
        this.context = context;
    }

    /**
     * The whole string becomes one BODY paragraph fragment.
     */
    public Document(Context context, String str) {
        super(FragmentLevel.class, generateFragmentLevel(context, str));
        this.context = context;
    }

    /**
     * Has no fragments, so its length is 0.
     */
    public Document(Context context) {
        super(FragmentLevel.class, new FragmentLevel[0]);
        this.context = context;
    }

    /**
     * Each overload climbs one level and casts the parent pointer to the expected type. A pointer
     * attached to the wrong kind of parent would fail with a ClassCastException.
     */
    public static Document documentOf(FragmentPointer pointer) {
        return pointer.parentPointer.getLevel();
    }

    public static Document documentOf(TextViewPointer pointer) {
        return documentOf((FragmentPointer) pointer.parentPointer);
    }

    public static Document documentOf(SentencePointer pointer) {
        return documentOf((TextViewPointer) pointer.parentPointer);
    }

    public static Document documentOf(CharacterPointer pointer) {
        return documentOf(pointer.sentencePointer);
    }

    public static FragmentPointer fragmentOf(TextViewPointer pointer) {
        return ((FragmentPointer) pointer.parentPointer);
    }

    public static FragmentPointer fragmentOf(SentencePointer pointer) {
        return fragmentOf((TextViewPointer) pointer.parentPointer);
    }

    public static FragmentPointer fragmentOf(CharacterPointer pointer) {
        return fragmentOf(pointer.sentencePointer);
    }

    private static FragmentLevel[] generateFragmentLevel(Context context, String text) {
        return new FragmentLevel[]{
                new FragmentLevel(new FragmentParagraph(ParagraphType.BODY, text, 0))
        };
    }

    private static FragmentLevel[] generateFragmentLevels(DocumentFragment[] fragments) {
        FragmentLevel[] fragmentLevels = new FragmentLevel[fragments.length];
        for (int i = 0; i < fragments.length; i++) {
            fragmentLevels[i] = new FragmentLevel(fragments[i]);
        }
        return fragmentLevels;
    }

    /**
     * Sums the offsets of every level. Example: a fragment starting at 120, a text view at 30
     * inside it, a sentence at 12 inside that, and a character index of 4 give 166.
     */
    public static int positionInDocument(FragmentPointer pointer) {
        return pointer.positionInDocument();
    }

    public static int positionInDocument(TextViewPointer pointer) {
        return positionInDocument((FragmentPointer) pointer.parentPointer) + pointer.positionInFragment();
    }

    public static int positionInDocument(SentencePointer pointer) {
        return positionInDocument((TextViewPointer) pointer.parentPointer) + pointer.positionInTextView();
    }

    public static int positionInDocument(CharacterPointer pointer) {
        return positionInDocument(pointer.sentencePointer) + pointer.positionInSentence();
    }

    public static SentencePointer sentenceOf(CharacterPointer pointer) {
        return pointer.sentencePointer;
    }

    public static TextViewPointer textViewOf(SentencePointer pointer) {
        return ((TextViewPointer) pointer.parentPointer);
    }

    public static TextViewPointer textViewOf(CharacterPointer pointer) {
        return textViewOf(pointer.sentencePointer);
    }

    public static CharacterPointer firstCharacterOf(SentencePointer pointer) {
        return new CharacterPointer(pointer, 0);
    }

    /**
     * Lands on character 0 of sentence 0 of text view 0 in the first fragment that is readable or
     * has no fragment.
     */
    public CharacterPointer beginningOfDocument() {
        FragmentPointer fragmentPointer = fragmentAtIndex(0);

        // Skip non-readable fragments
        FragmentPointer prevFragmentPointer = null;
        // The comparison with the previous pointer stops the loop at the last fragment, where
        // next() returns the same pointer. So a document whose fragments are all unreadable starts
        // at its last fragment.
        while (fragmentPointer.fragment() != null
                && !fragmentPointer.fragment().isReadable()
                && !fragmentPointer.equals(prevFragmentPointer)) {
            prevFragmentPointer = fragmentPointer;
            fragmentPointer = fragmentPointer.next();
        }

        return new CharacterPointer(new SentencePointer(new TextViewPointer(fragmentPointer, 0), 0), 0);
    }

    /**
     * Example: position 166 inside a sentence that starts at absolute 162 gives character index 4.
     */
    public CharacterPointer characterAtPositionInDocument(int position) {
        SentencePointer sentencePointer = sentenceAtPositionInDocument(position);
        return new CharacterPointer(sentencePointer, position - positionInDocument(sentencePointer));
    }

    @Override
    public Void content() {
        // The root level carries no content of its own, hence the Void type.
        return null;
    }

    public FragmentPointer fragmentAtIndex(int index) {
        return new FragmentPointer(this, index);
    }

    public FragmentPointer fragmentAtPositionInDocument(int position) {
        return fragmentAtIndex(nodeIndexAtPosition(position));
    }

    @Override
    public Document getLevel() {
        return this;
    }

    /**
     * Returning itself from next and prev lets Pointer detect that it cannot climb or move past
     * the root.
     */
    @Override
    public LevelPointer<Document> next() {
        return this;
    }

    @Override
    public LevelPointer<Document> prev() {
        return this;
    }

    public SentencePointer sentenceAtPositionInDocument(int position) {
        TextViewPointer textViewPointer = textViewAtPositionInDocument(position);
        return textViewPointer.sentenceAtPositionInTextView(position - positionInDocument(textViewPointer));
    }

    /**
     * Each step down passes only the position relative to the node just found.
     */
    public TextViewPointer textViewAtPositionInDocument(int position) {
        FragmentPointer fragmentPointer = fragmentAtPositionInDocument(position);
        return fragmentPointer.textViewAtPositionInFragment(position - positionInDocument(fragmentPointer));
    }
}
