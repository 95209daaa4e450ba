/*
 * Holds one cell of a TileGrid: its index, one rectangle per grid rect id, and the bitmap rendered
 * for it, with flags for low resolution and for whether the tile may recycle that bitmap. Render
 * jobs fill the rects and hand bitmaps in through setBitmap, which updates the grid's valid-tile
 * count and invalidates the grid. draw then scales the bitmap into rect 2. draw and the
 * three-argument setBitmap share the tile's lock, so a bitmap is not recycled while it is being
 * drawn.
 */
package se.synenia.media.reader.replica.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class Tile {
    private Bitmap bitmap = null;
    private boolean lowRes = true;
    private boolean recycle = true;
    private final Rect bitmapRect = new Rect();
    private final Rect canvasRect = new Rect();
    private final int index;
    private final RectF[] rects;
    private final TileGrid tileGrid;

    public Tile(TileGrid tileGrid, int tileIndex) {
        this.tileGrid = tileGrid;
        this.index = tileIndex;
        this.rects = new RectF[tileGrid.getRectCount()];

        for (int i = 0; i < this.rects.length; i++) {
            this.rects[i] = new RectF();
        }
    }

    public synchronized void draw(Canvas canvas, Paint paint) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvasRect.set(
                    Math.round(rects[2].left),
                    Math.round(rects[2].top),
                    Math.round(rects[2].right),
                    Math.round(rects[2].bottom));
            canvas.drawBitmap(bitmap, bitmapRect, canvasRect, paint);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getBitmapHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public int getBitmapWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    /**
     * The index is row-major: with 4 columns, index 9 is column 1, row 2.
     */
    public int getColumn() {
        return index % tileGrid.getColumnCount();
    }

    public int getIndex() {
        return index;
    }

    public RectF getRect(int rectId) {
        return rects[rectId];
    }

    public int getRow() {
        return index / tileGrid.getColumnCount();
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public boolean isLowRes() {
        return lowRes;
    }

    /**
     * Uses rect 0. A tile is on screen if it overlaps 0..screenWidth by 0..screenHeight; for
     * example, right = 0 still qualifies but left = screenWidth does not.
     */
    public boolean onScreen(double screenWidth, double screenHeight) {
        RectF rect = rects[0];
        return rect.right >= 0.0f && rect.left < screenWidth && rect.bottom >= 0.0f && rect.top < screenHeight;
    }

    public void setBitmap(Bitmap bitmap, boolean lowRes) {
        setBitmap(bitmap, lowRes, true);
    }

    public synchronized void setBitmap(Bitmap bitmap, boolean lowRes, boolean recycle) {
        // The recycle flag checked here belongs to the outgoing bitmap, so passing recycle = false
        // keeps a shared bitmap alive when it is later replaced.
        if (this.bitmap != null) {
            if (this.recycle && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
            }

            this.bitmap = null;
        } else {
            // The valid-tile count rises only when a tile gets its first bitmap, so replacing a
            // bitmap leaves the count unchanged.
            tileGrid.incValidTiles();
        }

        this.bitmap = bitmap;
        this.lowRes = lowRes;
        this.recycle = recycle;
        tileGrid.invalidate();
    }

    public void setRect(int tileGridRectId, float left, float top, float right, float bottom) {
        rects[tileGridRectId].set(left, top, right, bottom);
    }

    @Override
    public String toString() {
        return "Tile[" + index + "] (" + getColumn() + ", " + getRow() + ") bitmap " +
                (bitmap == null ? "NULL" : (bitmap.getWidth() + "x" + bitmap.getHeight()));
    }
}
