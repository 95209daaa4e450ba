/*
 * Receives each text view of a fragment, with its index and the styled text it shows.
 */
package se.synenia.media.reader.model.articlereader;

import android.text.Spanned;

import se.synenia.media.reader.widget.ReaderTextView;

public interface OnTextViewCallback {
    void onTextView(int index, Spanned text, ReaderTextView view);
}
