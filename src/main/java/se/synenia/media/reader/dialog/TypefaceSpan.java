package se.synenia.media.reader.dialog;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Marks article text that is set in the reader's typeface (the reader puts an ArticleTypefaceSpan
 * of the chosen typeface over it); by itself it changes nothing.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    @Override
    public void updateMeasureState(TextPaint paint) {
    }

    @Override
    public void updateDrawState(TextPaint paint) {
    }
}
