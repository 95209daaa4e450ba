package se.synenia.media.reader.replica.renderer;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A page cut into rows x columns tiles (row-major). Each of its rects (0 the page on screen, 1 the
 * page's size at the origin, 2 the bitmap size, 3 the source page size) is split over the tiles
 * in the same way. Tiles that get a bitmap call invalidate, which tells the listener.
 */
public class TileGrid {
    private static final int RECT_COUNT = 4;

    public final List<Tile> tiles = new ArrayList<>();
    private final int rows;
    private final int columns;
    private final Runnable onInvalidate;
    private int validTiles = 0;

    public TileGrid(int rows, int columns, Runnable onInvalidate) {
        this.rows = rows;
        this.columns = columns;
        this.onInvalidate = onInvalidate;
        for (int i = 0; i < rows * columns; i++) {
            tiles.add(new Tile(this, i));
        }
    }

    public int getRectCount() {
        return RECT_COUNT;
    }

    public int getRowCount() {
        return rows;
    }

    public int getColumnCount() {
        return columns;
    }

    public Tile getTile(int index) {
        return tiles.get(index);
    }

    /**
     * @return how many tiles have had a bitmap
     */
    public synchronized int getValidTiles() {
        return validTiles;
    }

    public synchronized void incValidTiles() {
        validTiles++;
    }

    public void invalidate() {
        onInvalidate.run();
    }

    public void setRect(int rectId, RectF rect) {
        setRect(rectId, rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setRect(int rectId, double left, double top, double right, double bottom) {
        double width = (right - left) / columns;
        double height = (bottom - top) / rows;
        for (Tile tile : tiles) {
            tile.setRect(rectId, (float) (left + tile.getColumn() * width), (float) (top + tile.getRow() * height),
                    (float) (left + (tile.getColumn() + 1) * width), (float) (top + (tile.getRow() + 1) * height));
        }
    }
}
