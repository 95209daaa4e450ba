/*
 * Builds one styled paragraph from HTML or plain text and shows it in a single ReaderTextView made
 * on first use. The constructor parses the HTML in compact mode and trims whitespace at both ends.
 * It then spans the whole text with its type's relative size, and with bold where the style asks
 * for it. forEachTextView reports that same cached view, so reading and display share one
 * instance.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.core.text.HtmlCompat;

import se.synenia.media.reader.widget.ReaderTextView;

/**
 * A paragraph of text (HTML or plain) in one text view, sized and set bold as its type's style.
 */
public class FragmentParagraph extends DocumentFragment {
    private final Spanned text;
    /**
     * Created on the first getView and tied to the context of that call; later calls return it
     * whatever context they pass.
     */
    private ReaderTextView view = null;

    public FragmentParagraph(ParagraphType type, String text, int paragraphIndex) {
        super(paragraphIndex);
        // Headlines and subheadings both count as headings; only body paragraphs do not.
        this.heading = type != ParagraphType.BODY;
        SpannableStringBuilder spanned = new SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Deleting from the builder keeps spans from the HTML on the remaining text; the trailing
        // end is trimmed first, then the leading end.
        while (spanned.length() > 0 && Character.isWhitespace(spanned.charAt(spanned.length() - 1))) {
            spanned.delete(spanned.length() - 1, spanned.length());
        }
        while (spanned.length() > 0 && Character.isWhitespace(spanned.charAt(0))) {
            spanned.delete(0, 1);
        }
        // Spans cover the whole trimmed text; with inclusive ends they also grow over text later
        // inserted at either edge.
        spanned.setSpan(new RelativeSizeSpan(type.style.getRelativeSize()), 0, spanned.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (type.style.isBold()) {
            spanned.setSpan(new StyleSpan(Typeface.BOLD), 0, spanned.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        this.text = spanned;
    }

    @Override
    public View getView(Context context) {
        if (view == null) {
            view = new ReaderTextView(context);
            view.setSpanned(text);
        }
        return view;
    }

    @Override
    public void forEachTextView(Context context, OnTextViewCallback onTextViewCallback) {
        // A paragraph has exactly one text view, so it is reported as index 0.
        onTextViewCallback.onTextView(0, text, (ReaderTextView) getView(context));
    }

    @Override
    public void forEachMarginView(Context context, OnMarginViewCallback onMarginViewCallback) {
    }
}
