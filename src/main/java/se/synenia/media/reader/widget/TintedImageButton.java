package se.synenia.media.reader.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A bar button whose icon takes the colour of the reader's display mode.
 */
public class TintedImageButton extends AppCompatImageButton {
    public TintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        setColorFilter(color);
    }
}
