/*
 * One text view's level of the document tree. Its sentences come from the plain characters of the
 * text, with spans dropped, and content returns the view itself so it can be highlighted.
 */
package se.synenia.media.reader.reader;

import android.text.Spanned;

import se.synenia.media.reader.widget.ReaderTextView;

/**
 * The text of one text view, split into sentences.
 */
class TextViewLevel extends DocumentLevel<FragmentLevel, SentenceLevel, ReaderTextView> {
    private final ReaderTextView textView;

    public TextViewLevel(ReaderTextView textView, Spanned text) {
        super(SentenceLevel.class, SentenceLevel.split(text.toString()));
        this.textView = textView;
    }

    @Override
    public ReaderTextView content() {
        return textView;
    }
}
