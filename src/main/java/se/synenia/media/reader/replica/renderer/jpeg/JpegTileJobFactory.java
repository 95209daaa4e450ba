/*
 * Prepares row-by-row reads of a tiled JPEG page into tile bitmaps. A pass starts with
 * onBeginGeneratingJobs(), then createTileJob() is called per tile, allocating target-sized
 * bitmaps into the open row's column slots and returning no per-tile job. Each time the row
 * advances, endTileRow() snapshots the row into a runnable that decodes it and assigns the bitmaps
 * to the grid's tiles under the grid lock. onDoneGeneratingJobs() closes the last row and wraps
 * all runnables in one JpegTileJob, while update() reopens the decoder and discards pending rows
 * and runnables.
 */
package se.synenia.media.reader.replica.renderer.jpeg;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.synenia.media.reader.libjpeg.TiledJpeg;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;
import se.synenia.media.reader.replica.renderer.TileJobFactory;
import se.synenia.media.reader.utils.ViewUtils;

public class JpegTileJobFactory extends TileJobFactory {
    private static final String TAG = "JpegTileJobFactory";

    /**
     * Canonical path, kept so update() can reopen the same file.
     */
    private final String mediaPath;
    /**
     * Opened with the grid's row count; replaced on each successful update() and closed by
     * close().
     */
    private TiledJpeg tiledJpeg;
    private final ViewUtils.Size pageSize = new ViewUtils.Size();

    /**
     * Bitmaps for the open row, one slot per column; a null slot means the tile in that column
     * gets no bitmap when the row is read.
     */
    private Bitmap[] rowTiles;
    /**
     * Per-column low-resolution flag passed to setBitmap(); it is read only for slots that hold a
     * bitmap.
     */
    private boolean[] lowRes;

    /**
     * One runnable per ended row, in the order rows were ended; the same list object goes to the
     * JpegTileJob and is emptied only by update().
     */
    private List<Runnable> runnables = new ArrayList<>();

    /**
     * Last row begun in the current pass, -1 before the first tile.
     */
    private int prevRow = -1;
    /**
     * Row that endTileRow() will snapshot, or -1 when no row is open.
     */
    private int currentRow = -1;

    public JpegTileJobFactory(int pageNr, TileGrid tileGrid, boolean pageIsVisibleToUser, double screenWidth,
                              double screenHeight, File mediaPath) throws IOException, TiledJpeg.OpenedFailedException {
        super(pageNr, tileGrid, pageIsVisibleToUser, screenWidth, screenHeight);

        this.mediaPath = mediaPath.getCanonicalPath();
        tiledJpeg = new TiledJpeg(this.mediaPath, tileGrid.getRowCount());

        rowTiles = new Bitmap[tileGrid.getColumnCount()];
        lowRes = new boolean[tileGrid.getColumnCount()];

        // Page size comes from the decoded JPEG's dimensions, not from the grid.
        pageSize.set(tiledJpeg.getWidth(), tiledJpeg.getHeight());
    }

    /**
     * Fresh arrays of the same lengths replace the old ones instead of clearing them in place.
     */
    private void clearBitmaps() {
        rowTiles = new Bitmap[rowTiles.length];
        lowRes = new boolean[lowRes.length];
    }

    /**
     * Column slots start empty, so any column that createTileJob() does not fill for this row
     * keeps no bitmap.
     */
    public void beginTileRow(int rowNr) {
        currentRow = rowNr;
        for (int column = 0; column < tileGrid.getColumnCount(); column++) {
            rowTiles[column] = null;
        }
    }

    @Override
    public void close() {
        tiledJpeg.close();
    }

    @Override
    public TileJob createTileJob(Tile tile, boolean lowRes) {
        int row = tile.getRow();
        // Rows advance one at a time until the tile's row is reached, ending each open row first.
        // Example: with row 0 open, a tile in row 2 ends row 0, begins and ends row 1 with all
        // slots empty, then begins row 2. The loop only moves forward, so a lower row leaves the
        // current row open.
        if (row != prevRow) {
            while (prevRow < row) {
                // No row is open before the first beginTileRow() of a pass, so nothing is ended
                // then.
                if (prevRow >= 0) {
                    endTileRow();
                }
                beginTileRow(++prevRow);
            }
        }

        int col = tile.getColumn();
        // An off-screen tile that already has a bitmap keeps it while the page is visible, so no
        // new bitmap is allocated for it.
        if (!tile.onScreen(screenWidth, screenHeight) && tile.hasBitmap() && pageIsVisibleToUser) {
            rowTiles[col] = null;
            this.lowRes[col] = true;
            return null;
        }

        int targetWidth =  getTargetBitmapWidth(tile);
        int targetHeight = getTargetBitmapHeight(tile);
        // A zero or negative size, e.g. from a rect whose edges round to the same pixel, cannot
        // back a bitmap, so the slot is left empty.
        if (targetWidth <= 0 || targetHeight <= 0) {
            Log.w(TAG, "Invalid bitmap size " + targetWidth + "x" + targetHeight);

            rowTiles[col] = null;
            this.lowRes[col] = true;
            return null;
        }

        // The tile already holds a bitmap of exactly the target size, so reading it again would
        // not change its resolution.
        if (tile.getBitmapWidth() == targetWidth &&
                tile.getBitmapHeight() == targetHeight) {
            rowTiles[col] = null;
            this.lowRes[col] = true;
            return null;
        }


        // The bitmap stays blank until the row's runnable decodes into it; a null result is logged
        // and the runnable skips that slot.
        rowTiles[col] = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        if (rowTiles[col] == null) {
            Log.e(TAG, "Failed to create bitmap");
        }

        this.lowRes[col] = lowRes;

        // Tiles are read row by row in the single job built by onDoneGeneratingJobs()
        return null;
    }

    /**
     * Turns the open row into a runnable: the decoder fills the bitmaps, then each non-null one is
     * set on the tile at firstTile + column. Example: row 2 of a 4-column grid maps columns 0..3
     * to tiles 8..11.
     */
    public void endTileRow() {
        if (currentRow < 0) {
            return;
        }

        int firstTile = currentRow * tileGrid.getColumnCount();

        // Copies are needed because beginTileRow() nulls rowTiles, and createTileJob() sets lowRes,
        // for the next row before this runnable runs.
        final Bitmap[] bitmaps = Arrays.copyOf(rowTiles, rowTiles.length);
        final boolean[] rowLowRes = Arrays.copyOf(lowRes, lowRes.length);
        // The decoder of this pass: it reads its rows in order, whatever update() opens meanwhile.
        final TiledJpeg rowJpeg = tiledJpeg;

        runnables.add(() -> {
            rowJpeg.readTiles(bitmaps);
            // Code that also synchronizes on the grid does not see the row half-assigned.
            synchronized (tileGrid) {
                for (int i = 0; i < bitmaps.length; i++) {
                    Bitmap bitmap = bitmaps[i];

                    if (bitmap != null) {
                        Tile tile = tileGrid.getTile(firstTile + i);
                        tile.setBitmap(bitmap, rowLowRes[i]);
                    }
                }
            }
        });

        // Closing the row makes a repeated call, such as the one in onDoneGeneratingJobs(), add
        // nothing.
        currentRow = -1;
    }

    @Override
    public int getPageHeight() {
        return pageSize.height;
    }

    @Override
    public int getPageWidth() {
        return pageSize.width;
    }

    /**
     * Takes the smaller of the rounded heights of tile rects 3 and 1. Each edge is rounded before
     * subtracting, so top 10.6 and bottom 20.4 give 20 - 11 = 9, not 10.
     */
    @Override
    public int getTargetBitmapHeight(Tile tile) {
        RectF sourceRect = tile.getRect(3);
        RectF predictedDestRect = tile.getRect(1);
        int sourceHeight = Math.round(sourceRect.bottom) - Math.round(sourceRect.top);
        int predictedDestHeight = Math.round(predictedDestRect.bottom) - Math.round(predictedDestRect.top);
        return Math.min(predictedDestHeight, sourceHeight);
    }

    /**
     * Same rule as getTargetBitmapHeight(), applied to the left and right edges.
     */
    @Override
    public int getTargetBitmapWidth(Tile tile) {
        RectF sourceRect = tile.getRect(3);
        RectF predictedDestRect = tile.getRect(1);
        int sourceWidth = Math.round(sourceRect.right) - Math.round(sourceRect.left);
        int predictedDestWidth = Math.round(predictedDestRect.right) - Math.round(predictedDestRect.left);
        return Math.min(predictedDestWidth, sourceWidth);
    }

    /**
     * Restarts the row walk; currentRow and the runnables already collected are left as they are.
     */
    @Override
    public void onBeginGeneratingJobs() {
        prevRow = -1;
    }

    /**
     * Ends the last open row, then hands every runnable collected so far to a single job for this
     * page.
     */
    @Override
    public TileJob onDoneGeneratingJobs() {
        endTileRow();
        return new JpegTileJob(pageNr, tileGrid, runnables);
    }

    /**
     * Left empty: createTileJob() always returns null, so there are no per-tile jobs to order.
     */
    @Override
    public void sortJobs(List<TileJob> jobs) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " @ page " + pageNr;
    }

    /**
     * After the base update, reopens the decoder, refreshes the page size and resets the row walk,
     * so the next pass starts with no open row and no pending reads.
     */
    @Override
    public void update(boolean pageIsVisibleToUser, double screenWidth, double screenHeight) {
        super.update(pageIsVisibleToUser, screenWidth, screenHeight);

        try {
            // The decoder is reopened on every update, and the previous one closed. If opening
            // fails, the previous tiledJpeg stays in place and supplies the page size below.
            TiledJpeg previous = tiledJpeg;
            tiledJpeg = new TiledJpeg(mediaPath, tileGrid.getRowCount());
            previous.close();
        } catch (TiledJpeg.OpenedFailedException e) {
            Log.e(TAG, "Update failed", e);
        }

        pageSize.set(tiledJpeg.getWidth(), tiledJpeg.getHeight());

        prevRow = -1;
        currentRow = -1;

        // Row reads built before the update are dropped.
        runnables.clear();

        clearBitmaps();
    }
}
