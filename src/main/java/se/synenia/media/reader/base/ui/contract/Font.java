package se.synenia.media.reader.base.ui.contract;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's fonts, from assets/fonts/&lt;name&gt;.ttf; bold is drawn from the regular face.
 */
public enum Font {
    LATO("Lato-Regular");

    private final String fileName;
    private Typeface typeface;

    Font(String fileName) {
        this.fileName = fileName;
    }

    public synchronized Typeface getTypeface(Context context, FontWeight weight) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName + ".ttf");
        }
        return weight == FontWeight.BOLD ? Typeface.create(typeface, Typeface.BOLD) : typeface;
    }
}
