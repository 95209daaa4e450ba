/*
 * Forms one tree level per DocumentFragment. Its children are one TextViewLevel for each text view
 * the fragment reports through forEachTextView, in callback order, built with the application
 * context.
 */
package se.synenia.media.reader.reader;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.model.articlereader.DocumentFragment;

/**
 * Fragment-level that content equals a DocumentFragment
 */
class FragmentLevel extends DocumentLevel<Document, TextViewLevel, DocumentFragment> {
    private final DocumentFragment fragment;

    public FragmentLevel(final DocumentFragment fragment) {
        super(TextViewLevel.class, generateTextViewLevels(fragment));
        this.fragment = fragment;
    }

    @Override
    public DocumentFragment content() {
        return fragment;
    }

    /**
     * The callback's index argument is ignored, so child order follows the order of the callbacks.
     */
    private static TextViewLevel[] generateTextViewLevels(final DocumentFragment fragment) {
        final List<TextViewLevel> textViewLevels = new ArrayList<>();

        fragment.forEachTextView(
                SyneniaReaderApplication.getContext(),
                (index, spanned, tv) -> textViewLevels.add(new TextViewLevel(tv, spanned))
        );

        return textViewLevels.toArray(new TextViewLevel[0]);
    }
}
