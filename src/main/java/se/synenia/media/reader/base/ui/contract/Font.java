package se.synenia.media.reader.base.ui.contract;

import android.content.Context;
import android.graphics.Typeface;

import se.synenia.media.reader.activity.SyneniaReaderApplication;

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
            // The application's assets: a context may be asked before it is set up (an activity's field).
            typeface = Typeface.createFromAsset(SyneniaReaderApplication.getContext().getAssets(), "fonts/" + fileName + ".ttf");
        }
        return weight == FontWeight.BOLD ? Typeface.create(typeface, Typeface.BOLD) : typeface;
    }
}
