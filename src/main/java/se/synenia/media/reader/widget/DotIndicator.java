/*
 * Draws numberOfDots dots 10 dp apart in a row centred in the view, then one more dot in the
 * selected colour at markPosition, a fractional dot index. setCurrentDot either jumps the mark or
 * drives an AnimatedValue from the current position to the new one, redrawing on each update.
 * Every setter invalidates, so changes show on the next draw.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import se.synenia.media.reader.utils.AnimatedValue;
import se.synenia.media.reader.utils.ViewUtils;

/**
 * A row of dots, one per page, the current one in the selected colour; moving to another dot may
 * slide the mark over.
 */
public class DotIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int defaultColor = 0xFF888888;
    private int selectedColor = 0xFF000000;
    private int numberOfDots = 0;
    /**
     * Float so the mark can stand between dots while animating; for example, 1.5 is halfway
     * between the second and third dot.
     */
    private float markPosition = 0;

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultColor(int color) {
        defaultColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setNumberOfDots(int numberOfDots) {
        this.numberOfDots = numberOfDots;
        invalidate();
    }

    public void setCurrentDot(int dot, boolean animate) {
        if (animate) {
            new AnimatedValue() {
                @Override
                public void onValueUpdated(float value) {
                    markPosition = value;
                    invalidate();
                }
            }.from(markPosition).to(dot, 0.2).animate();
        } else {
            markPosition = dot;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = ViewUtils.dpToPx(10);
        float radius = ViewUtils.dpToPx(3);
        // Left offset that centres the row: with 5 dots, width 200 px and step 20 px, the dots
        // span 80 px and x is 60. With no dots, the mark is still drawn half a step right of
        // centre.
        float x = (getWidth() - step * (numberOfDots - 1)) / 2f;
        float y = getHeight() / 2f;
        paint.setColor(defaultColor);
        for (int i = 0; i < numberOfDots; i++) {
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
        paint.setColor(selectedColor);
        canvas.drawCircle(x + markPosition * step, y, radius, paint);
    }
}
