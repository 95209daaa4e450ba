/*
 * Base for the parts of an article shown in the reader. Subclasses supply a view and walk their
 * text views through forEachTextView, and most methods here are built on that walk: applying
 * reader settings, paragraph spacing, clearing selection, init with a reader, and joining the
 * text. Each fragment carries byline, heading, vignette and readable flags and two paragraph
 * indexes that start equal. applyValues also records each URL span's range in a map kept across
 * calls, and hands each view a trimmed copy of its text.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import se.synenia.media.reader.dialog.ArticleTypefaceSpan;
import se.synenia.media.reader.dialog.TypefaceSpan;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.widget.ReaderTextView;

import unnamed.CommonSupport;

public abstract class DocumentFragment {
    public boolean byline;
    public boolean heading;
    public boolean vignette;
    public boolean readable = true;
    private int originalParagraphIndex;
    private int paragraphIndex;
    /**
     * Filled only by applyValues and keyed by span object, with the start and end offsets as the
     * value. Nothing here removes entries, so repeated calls add new keys or overwrite old ones.
     */
    private Map<URLSpan, int[]> urlSpans = new HashMap();

    /**
     * BODY and the headings are whole-paragraph styles; BOLD, ITALIC and UNDERLINE are not.
     * UNDERLINE sets no flag here at all.
     */
    public enum Style {
        BOLD(false, true, false, 1.0f),
        ITALIC(false, false, true, 1.0f),
        UNDERLINE(false, false, false, 1.0f),
        BODY(true, false, false, 1.0f),
        /**
         * Heading size factors fall from 2.29 for H1 to 1.14 for H6. H2 is the only heading that
         * is not bold.
         */
        H1(true, true, false, 2.29f),
        H2(true, false, false, 1.57f),
        H3(true, true, false, 1.43f),
        H4(true, true, false, 1.36f),
        H5(true, true, false, 1.21f),
        H6(true, true, false, 1.14f);
        private boolean bold;
        private boolean italic;
        private boolean paragraph;
        private float relativeSize;

        private Style(boolean paragraph, boolean bold, boolean italic, float relativeSize) {
            this.paragraph = paragraph;
            this.bold = bold;
            this.italic = italic;
            this.relativeSize = relativeSize;
        }

        public float getRelativeSize() {
            return this.relativeSize;
        }

        public boolean isBold() {
            return this.bold;
        }

        public boolean isItalic() {
            return this.italic;
        }

        public boolean isParagraph() {
            return this.paragraph;
        }
    }

    /**
     * Same as the three-argument form, with no extra per-view callback.
     */
    public void applyValues(Context context, final ReaderSettingsValues readerSettingsValues) {
        applyValues(context, readerSettingsValues, null);
    }

    public abstract void forEachMarginView(Context context, OnMarginViewCallback onMarginViewCallback);

    public abstract void forEachTextView(Context context, OnTextViewCallback onTextViewCallback);

    /**
     * Joins the texts in walk order, and TextUtils.concat keeps their spans. The result is empty
     * when the walk visits no text views, as with FragmentContainer, whose walk is empty.
     */
    public SpannableStringBuilder getConcatenatedText(Context context) {
        ArrayList<Spanned> texts = new ArrayList<>();
        // Collects the text of every text view in order
        forEachTextView(context, (i, spanned, readerTextView) -> texts.add(spanned));
        return new SpannableStringBuilder(
            TextUtils.concat(texts.toArray(new Spanned[texts.size()])));
    }

    public int getOriginalParagraphIndex() {
        return this.originalParagraphIndex;
    }

    public int getParagraphIndex() {
        return this.paragraphIndex;
    }

    public Map<URLSpan, int[]> getUrlSpans() {
        return this.urlSpans;
    }

    public abstract View getView(Context context);

    public void initTextViews(Context context, Reader reader) {
        forEachTextView(context, new OnTextViewCallback() {
            @Override
            public void onTextView(int i, Spanned spanned, ReaderTextView readerTextView) {
                readerTextView.init(reader);
            }
        });
    }

    public boolean isByline() {
        return this.byline;
    }

    public boolean isHeading() {
        return this.heading;
    }

    public boolean isReadable() {
        return this.readable;
    }

    public boolean isVignette() {
        return this.vignette;
    }

    public void setParagraphIndex(int paragraphIndex) {
        this.paragraphIndex = paragraphIndex;
    }

    /**
     * Changes only the top and bottom margins, and only for text views whose layout params are
     * MarginLayoutParams; left and right margins are kept. Setting the params back lets the view
     * lay out again with the new margins.
     */
    public void setParagraphSpacing(Context context, final int topSpacing, final int bottomSpacing) {
        forEachTextView(context, new OnTextViewCallback() {
            @Override
            public void onTextView(int i, Spanned spanned, ReaderTextView readerTextView) {
                ViewGroup.LayoutParams layoutParams = readerTextView.getLayoutParams();
                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams =
                        (ViewGroup.MarginLayoutParams) layoutParams;
                    marginLayoutParams.setMargins(
                        marginLayoutParams.leftMargin, topSpacing, marginLayoutParams.rightMargin, bottomSpacing
                    );
                    readerTextView.setLayoutParams(marginLayoutParams);
                }
            }
        });
    }

    /**
     * Trims the builder in place and returns the same object. Example: for "  ab " start is 2 and
     * end is 3; the first delete leaves "ab ", kept is 2, and the second delete cuts from 2 to 3,
     * leaving "ab". For "   " start is 3, end is -1 and kept is -3, so the first delete has
     * already emptied it.
     */
    private SpannableStringBuilder trimSpannable(SpannableStringBuilder spannableStringBuilder) {
        String string = spannableStringBuilder.toString();
        int start = 0;
        while (true) {
            if (start >= string.length()) {
                break;
            } else if (!Character.isWhitespace(string.charAt(start))) {
                break;
            } else {
                start += 1;
            }
        }
        int end = string.length() - 1;
        for (; end >= 0; end--) {
            if (!Character.isWhitespace(string.charAt(end))) {
                break;
            }
        }
        SpannableStringBuilder trimmed = spannableStringBuilder.delete(0, start);
        int kept = end - start + 1;
        // kept counts the characters kept. When it is negative, everything was already removed by
        // the first delete, so no second delete runs.
        return kept < 0 ? trimmed : trimmed.delete(kept, spannableStringBuilder.length());
    }

    /**
     * For each text view, sets text size, line spacing, typeface and foreground color from the
     * settings, then works on a copy of the text. Over the same range and flags of each
     * TypefaceSpan it adds an ArticleTypefaceSpan with the chosen typeface. It records each
     * URLSpan's range, then shows the trimmed copy.
     */
    public void applyValues(
        Context context,
        final ReaderSettingsValues readerSettingsValues,
        final OnTextViewCallback onTextViewCallback
    ) {
        forEachTextView(context, new OnTextViewCallback() {
            @Override
            public void onTextView(int i, Spanned spanned, ReaderTextView readerTextView) {
                readerTextView.setTextSize(readerSettingsValues.getTextSizeSp());
                readerTextView.setLineSpacing(0.0f, readerSettingsValues.getLineSpacing());
                // Style 0 is Typeface.NORMAL, so the settings typeface is used without extra bold
                // or italic.
                readerTextView.setTypeface(readerSettingsValues.getTypeface(), 0);
                readerTextView.setTextColor(readerSettingsValues.getDisplayMode().getColor(
                    DisplayMode.ColorType.foregroundColor, readerTextView.getContext()
                ));
                SpannableStringBuilder spannableStringBuilder =
                    new SpannableStringBuilder(spanned);
                // getSpans returns an array fixed before the loop, so the ArticleTypefaceSpans
                // added inside it are not visited again.
                for (Object span :
                     spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), Object.class
                     )) {
                    int spanStart = spannableStringBuilder.getSpanStart(span);
                    int spanEnd = spannableStringBuilder.getSpanEnd(span);
                    int spanFlags = spannableStringBuilder.getSpanFlags(span);
                    if (span instanceof TypefaceSpan) {
                        spannableStringBuilder.setSpan(
                            new ArticleTypefaceSpan(readerSettingsValues.getTypeface()),
                            spanStart,
                            spanEnd,
                            spanFlags
                        );
                    } else if (span instanceof URLSpan) {
                        // The offsets are read before trimming, so they count any leading
                        // whitespace that trimSpannable removes afterwards.
                        DocumentFragment.this.urlSpans.put(
                            (URLSpan) span, new int[] {spanStart, spanEnd})
                        ;
                    }
                }
                readerTextView.setSpanned(DocumentFragment.this.trimSpannable(spannableStringBuilder)
                );
                if (onTextViewCallback != null) {
                    // trimSpannable changed this builder in place, so the callback gets the same
                    // trimmed text the view shows.
                    onTextViewCallback.onTextView(i, spannableStringBuilder, readerTextView);
                }
            }
        });
    }

    public void clearSelection(Context context) {
        forEachTextView(context, new OnTextViewCallback() {
            @Override
            public void onTextView(int i, Spanned spanned, ReaderTextView readerTextView) {
                readerTextView.clearSelection();
            }
        });
    }

    /**
     * With no argument, both paragraph indexes start at 0.
     */
    public DocumentFragment() {
        this(0);
    }

    /**
     * When enabled, builds "<", the tag name, ">", the content and "</" here, then passes the tag
     * name and ">" to CommonSupport.appendAndBuild to finish it. When disabled, the content comes
     * back unchanged.
     */
    public String tag(String tagName, String content, boolean enabled) {
        if (!enabled) {
            return content;
        }
        return CommonSupport.appendAndBuild(
            new StringBuilder().append("<").append(tagName).append(">").append(content).append("</"),
            tagName, ">");
    }

    /**
     * Both indexes start at the given value; later only paragraphIndex can change, through
     * setParagraphIndex.
     */
    public DocumentFragment(int originalParagraphIndex) {
        this.originalParagraphIndex = originalParagraphIndex;
        this.paragraphIndex = originalParagraphIndex;
    }

    public String tag(String tagName, String content) {
        return tag(tagName, content, true);
    }
}
