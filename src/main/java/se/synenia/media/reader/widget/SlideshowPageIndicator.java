/*
 * Text view showing "current / total", rewritten by update whenever either value changes; it reads
 * "1 / 0" until a total is set.
 */
package se.synenia.media.reader.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import se.synenia.media.reader.model.DisplayMode;

/**
 * "current / total" over a slideshow, in the colours of the display mode.
 */
public class SlideshowPageIndicator extends AppCompatTextView {
    private int total = 0;
    private int current = 1;

    public SlideshowPageIndicator(Context context) {
        super(context);
        update();
    }

    public void setTotalItemCount(int total) {
        this.total = total;
        update();
    }

    /**
     * @param current 1 for the first item
     */
    public void setCurrentItem(int current) {
        this.current = current;
        update();
    }

    /**
     * Takes the context as a parameter to resolve the display mode's colours instead of using the
     * view's own.
     */
    public void setDisplayMode(Context context, DisplayMode displayMode) {
        setTextColor(displayMode.getColor(DisplayMode.ColorType.foregroundColor, context));
        setBackgroundColor(displayMode.getColor(DisplayMode.ColorType.backgroundColor, context));
    }

    private void update() {
        setText(current + " / " + total);
    }
}
