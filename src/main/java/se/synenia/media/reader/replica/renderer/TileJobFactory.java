/*
 * Turns a page's current position on screen into a sorted list of render jobs for that page's
 * TileGrid. createJobs records the page, bitmap and page-size rectangles on the grid, then decides
 * for each tile whether to request a full-resolution job, a low-resolution job or nothing.
 * Subclasses supply the jobs, the page size and the target bitmap sizes. update changes the
 * visibility and screen size used by the next createJobs call.
 */
package se.synenia.media.reader.replica.renderer;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public abstract class TileJobFactory {
    private static final String TAG = "TileJobFactory";
    public final int pageNr;
    public final TileGrid tileGrid;
    public boolean pageIsVisibleToUser;
    public double screenWidth;
    public double screenHeight;

    public TileJobFactory(int pageNr, TileGrid tileGrid, boolean pageIsVisibleToUser,
                             double screenWidth, double screenHeight) {
        this.pageNr = pageNr;
        this.tileGrid = tileGrid;
        this.pageIsVisibleToUser = pageIsVisibleToUser;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * If exactly one of two SingleTileJobs is low-res, it sorts first. Otherwise jobs sort by
     * ascending firstTileIndex.
     */
    private static int compareTileJobs(TileJob tileJob1, TileJob tileJob2) {
        if (tileJob1 instanceof SingleTileJob && tileJob2 instanceof SingleTileJob) {
            SingleTileJob singleTileJob1 = (SingleTileJob) tileJob1;
            SingleTileJob singleTileJob2 = (SingleTileJob) tileJob2;
            if (singleTileJob1.lowRes != singleTileJob2.lowRes) {
                return singleTileJob1.lowRes ? -1 : 1;
            }
        }
        return tileJob1.firstTileIndex - tileJob2.firstTileIndex;
    }

    public abstract void close();

    public List<TileJob> createJobs(RectF pageOnScreen, int bmWidth, int bmHeight) {
        List jobList = new ArrayList();

        // The whole pass holds the grid's monitor, so other code synchronizing on the grid cannot
        // change it between setting the rects and reading the tiles.
        synchronized (tileGrid) {
            // Rect ids: 0 is the page on screen, 1 is the same size at the origin, 2 is the bitmap
            // size and 3 is the page's own size.
            tileGrid.setRect(0, pageOnScreen);
            tileGrid.setRect(1, 0.0, 0.0, pageOnScreen.width(), pageOnScreen.height());
            tileGrid.setRect(2, 0.0, 0.0, bmWidth, bmHeight);
            tileGrid.setRect(3, 0.0, 0.0, getPageWidth(), getPageHeight());
            onBeginGeneratingJobs();

            for (Tile tile : tileGrid.tiles) {
                boolean onScreen = tile.onScreen(screenWidth, screenHeight);
                // Off-screen tiles of a visible page that already have a bitmap are skipped and
                // keep what they have.
                if (onScreen || !tile.hasBitmap() || !pageIsVisibleToUser) {
                    try {
                        TileJob tileJob = null;
                        // On-screen tiles of a visible page get a full-resolution job only when
                        // needsUpdate finds the bitmap missing or the wrong size.
                        if (onScreen && pageIsVisibleToUser) {
                            if (needsUpdate(tile)) {
                                tileJob = createTileJob(tile, false);
                            }
                        } else if (!(tile.hasBitmap() && tile.isLowRes())) {
                            tileJob = createTileJob(tile, true);
                        }
                        if (tileJob != null) {
                            jobList.add(tileJob);
                        }
                    } catch (IOException e) {
                        Timber.e(e);
                    }
                }
            }

            TileJob onDoneGeneratingJobs = onDoneGeneratingJobs();
            if (onDoneGeneratingJobs != null) {
                jobList.add(onDoneGeneratingJobs);
            }

            // The extra job is sorted with the rest, so its place depends on its firstTileIndex,
            // not on being appended last.
            sortJobs(jobList);
            return jobList;
        }
    }

    public abstract TileJob createTileJob(Tile tile, boolean lowRes) throws IOException;

    public abstract int getPageHeight();

    public abstract int getPageWidth();

    public abstract int getTargetBitmapHeight(Tile tile);

    public abstract int getTargetBitmapWidth(Tile tile);

    public boolean needsUpdate(Tile tile) {
        Bitmap bitmap = tile.getBitmap();
        if (bitmap == null) {
            return true;
        }

        int targetWidth = getTargetBitmapWidth(tile);
        int targetHeight = getTargetBitmapHeight(tile);
        // The 10-pixel tolerance avoids re-rendering for small size changes: a 500-wide bitmap
        // against a 508 target is kept, but against 512 it is redone.
        return Math.abs(tile.getBitmapWidth() - targetWidth) > 10 ||
                Math.abs(tile.getBitmapHeight() - targetHeight) > 10;
    }

    public void onBeginGeneratingJobs() {
    }

    public TileJob onDoneGeneratingJobs() {
        return null;
    }

    public void sortJobs(List<TileJob> jobList) {
        Collections.sort(jobList, TileJobFactory::compareTileJobs);
    }

    public void update(boolean pageIsVisibleToUser, double screenWidth, double screenHeight) {
        this.pageIsVisibleToUser = pageIsVisibleToUser;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }
}
