/*
 * A span that replaces the paint's typeface with a given one both when text is measured and when
 * it is drawn. Line breaking therefore matches what is shown.
 */
package se.synenia.media.reader.dialog;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets text in a typeface, keeping its bold and italic style.
 */
public class ArticleTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public ArticleTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        // Reads the style already on the paint, such as bold from an earlier span, and reapplies
        // it to the new family. When the paint has no typeface set, NORMAL is used.
        int style = paint.getTypeface() == null ? Typeface.NORMAL : paint.getTypeface().getStyle();
        paint.setTypeface(Typeface.create(typeface, style));
    }
}
