/*
 * Receives each margin view of a fragment, together with its index.
 */
package se.synenia.media.reader.model.articlereader;

import android.view.View;

public interface OnMarginViewCallback {
    void onView(int index, View view);
}
