/*
 * Draws a rounded box in three layers. The whole bounds are filled in the shadow color. An inner
 * box, inset by the shadow size on each edge that has a shadow, is filled with the background
 * color. Straight selection bars are drawn along the enabled edges of that inner box. The edge
 * flags are read from the adapter on every draw, so changing its arrays takes effect at the next
 * redraw.
 */
package se.synenia.media.reader.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A box with a shadow and a selection border on some of its edges (left, top, right, bottom),
 * which the adapter is asked for at each draw.
 */
public class BoxShadowDrawable extends Drawable {
    /**
     * Which edges have a shadow and a border: all shadows, no borders, unless overridden.
     */
    public static class StandardAdapter {
        /**
         * Both arrays index edges as 0 left, 1 top, 2 right, 3 bottom, the order draw reads them
         * in. The arrays are final, but their elements can be changed, and the query methods
         * return these same arrays.
         */
        public final boolean[] selectionEdges = new boolean[4];
        public final boolean[] shadowEdges = {true, true, true, true};
        final int cornerRadius;
        final int shadowSize;
        final int selectionWidth;

        public StandardAdapter(int cornerRadius, int shadowSize, int selectionWidth) {
            this.cornerRadius = cornerRadius;
            this.shadowSize = shadowSize;
            this.selectionWidth = selectionWidth;
        }

        public boolean[] queryEnabledSelectionEdges() {
            return selectionEdges;
        }

        public boolean[] queryEnabledShadowEdges() {
            return shadowEdges;
        }
    }

    private final int backgroundColor;
    private final int shadowColor;
    private final int selectionColor;
    private final StandardAdapter adapter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BoxShadowDrawable(int backgroundColor, int shadowColor, int selectionColor, StandardAdapter adapter) {
        this.backgroundColor = backgroundColor;
        this.shadowColor = shadowColor;
        this.selectionColor = selectionColor;
        this.adapter = adapter;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        boolean[] shadows = adapter.queryEnabledShadowEdges();
        boolean[] selections = adapter.queryEnabledSelectionEdges();
        int size = adapter.shadowSize;
        // Example: bounds 0,0,100,50 with shadow size 4 on all edges give the box 4,4,96,46. With
        // no bottom shadow, the box becomes 4,4,96,50.
        Rect box = new Rect(bounds.left + (shadows[0] ? size : 0), bounds.top + (shadows[1] ? size : 0),
                bounds.right - (shadows[2] ? size : 0), bounds.bottom - (shadows[3] ? size : 0));
        paint.setColor(shadowColor);
        // The shadow is a solid fill of the whole bounds, and the background drawn over it leaves
        // only the inset margin visible. The shadow is therefore a flat band, not a blur.
        canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, adapter.cornerRadius, adapter.cornerRadius, paint);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(box.left, box.top, box.right, box.bottom, adapter.cornerRadius, adapter.cornerRadius, paint);
        paint.setColor(selectionColor);
        int width = adapter.selectionWidth;
        // The bars lie inside the inner box and are not rounded. A selection width of 0 draws
        // nothing visible.
        if (selections[0]) canvas.drawRect(box.left, box.top, box.left + width, box.bottom, paint);
        if (selections[1]) canvas.drawRect(box.left, box.top, box.right, box.top + width, paint);
        if (selections[2]) canvas.drawRect(box.right - width, box.top, box.right, box.bottom, paint);
        if (selections[3]) canvas.drawRect(box.left, box.bottom - width, box.right, box.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter are set on the one shared paint, so they affect all three
        // layers.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reports translucent, because the rounded corners of the outer fill leave pixels
        // of the bounds uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
