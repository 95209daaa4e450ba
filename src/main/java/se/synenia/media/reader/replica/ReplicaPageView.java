/*
 * Draws one replica page, fitted and centred in the view. Each trigger posts the same render
 * request, so render runs from the UI queue after layout: init, a size change, a visibility
 * change, or this page's media arriving on the EventBus. render measures the page, recomputes the
 * on-screen rect and queues tile jobs on the worker thread. Tiles that get a bitmap invalidate the
 * grid, which posts a kind 1 task; onDraw paints the tiles under the grid's lock and then the
 * search hits.
 */
package se.synenia.media.reader.replica;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.ReplicaPage;
import se.synenia.domain.model.archive.ReplicaPageBox;
import se.synenia.media.reader.event.MediaFetchedEvent;
import se.synenia.media.reader.libjpeg.TiledJpeg;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;
import se.synenia.media.reader.replica.renderer.jpeg.JpegTileJobFactory;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.thread.WorkerThread;
import se.synenia.media.reader.utils.StorageUtils;

import timber.log.Timber;

/**
 * A printed page, fitted into the view: its image (once on the device) is decoded into a grid of
 * tiles on the reader's worker thread, at full resolution while the page is on screen, else at low;
 * search hits on it are marked.
 */
public class ReplicaPageView extends View {
    /**
     * A ReplicaPageView's request to render its tiles, run deferred (posted as ReplicaPageTask of
     * kind 0) so that it runs once the view is laid out.
     */
    static final class RenderRequest {
        private final ReplicaPageView view;

        RenderRequest(ReplicaPageView view) {
            this.view = view;
        }

        /**
         * Entry point through which a posted kind 0 task reaches the view's render.
         */
        static void runDeferred(RenderRequest request) {
            request.view.render();
        }
    }

    /**
     * The page is cut into 4 by 4, so 16 tiles.
     */
    private static final int GRID_SIZE = 4;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint hitPaint = new Paint();
    /**
     * One request object is shared by every posted render task of this view.
     */
    private final RenderRequest renderRequest = new RenderRequest(this);
    private final RectF pageOnScreen = new RectF();
    /**
     * post puts the kind 1 task on the view's UI queue, so invalidations from the worker thread
     * are handled there.
     */
    private final TileGrid tileGrid = new TileGrid(GRID_SIZE, GRID_SIZE, () -> post(new ReplicaPageTask(this, 1)));
    private IssueIdentifier issueIdentifier = null;
    private ReplicaPage page = null;
    private WorkerThread thread = null;
    private JpegTileJobFactory factory = null;
    private boolean visibleToUser = false;
    private List<ReplicaPageBox> searchBoxes = new ArrayList<>();

    public ReplicaPageView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // An ARGB colour with alpha 0x60, so the page under a hit stays visible.
        hitPaint.setColor(0x604A90E2);
    }

    public void init(IssueIdentifier issueIdentifier, ReplicaPage page, WorkerThread thread) {
        this.issueIdentifier = issueIdentifier;
        this.page = page;
        this.thread = thread;
        // Rendering is posted rather than run now because the view may still have width 0. render
        // returns early in that case, and onSizeChanged posts again.
        post(new ReplicaPageTask(renderRequest, 0));
    }

    /**
     * @param searchBoxes where search hits are, as fractions of the page
     */
    public void setSearchBoxes(List<ReplicaPageBox> searchBoxes) {
        this.searchBoxes = searchBoxes;
        invalidate();
    }

    /**
     * @return whether each tile of the page has had a bitmap
     */
    public boolean isRendered() {
        // Compares the count of tiles that have had a bitmap with the tile count, so with 16 tiles
        // it is true from the 16th increment on.
        return tileGrid.getValidTiles() >= tileGrid.tiles.size();
    }

    public void setVisibleToUser(boolean visibleToUser) {
        // Only a real change re-renders, letting the factory switch between full and low
        // resolution.
        if (this.visibleToUser != visibleToUser) {
            this.visibleToUser = visibleToUser;
            post(new ReplicaPageTask(renderRequest, 0));
        }
    }

    void render() {
        // Nothing is done before layout, before init, or for a page without image media.
        if (getWidth() == 0 || page == null || page.getImageMedia() == null) {
            return;
        }
        File file = new File(StorageUtils.getMediaDir(issueIdentifier), page.getImageMedia().getId());
        // The image may not be on the device yet; onEventMainThread posts a render when it
        // arrives.
        if (!file.exists()) {
            return;
        }
        try {
            // The factory is built once, with the first size and visibility, and is only updated
            // afterwards.
            if (factory == null) {
                factory = new JpegTileJobFactory(page.getPageNumber(), tileGrid, visibleToUser, getWidth(), getHeight(), file);
            }
            factory.update(visibleToUser, getWidth(), getHeight());
            // The smaller ratio keeps the whole page in view. For example, a 1000 by 2000 view and
            // a 2000 by 3000 page give min(0.5, 0.667) = 0.5. The page is then drawn 1000 by 1500,
            // centred with 250 above and below.
            float scale = Math.min(getWidth() / (float) factory.getPageWidth(), getHeight() / (float) factory.getPageHeight());
            float width = factory.getPageWidth() * scale;
            float height = factory.getPageHeight() * scale;
            pageOnScreen.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
            // Each job created is queued at the back of the worker thread, after the jobs already
            // there.
            for (TileJob job : factory.createJobs(pageOnScreen, Math.round(width), Math.round(height))) {
                thread.addLast(job);
            }
        } catch (IOException | TiledJpeg.OpenedFailedException e) {
            // A page that cannot be opened is logged and left blank; the next posted request tries
            // again.
            Timber.w(e, "Page %d", page.getPageNumber());
        }
    }

    public void onEventMainThread(MediaFetchedEvent event) {
        // Only this page's image media triggers a new render; events for other media are ignored.
        if (page != null && page.getImageMedia() != null && event.media.getId().equals(page.getImageMedia().getId())) {
            post(new ReplicaPageTask(renderRequest, 0));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the fit and the tile resolution, so the page is rendered again.
        post(new ReplicaPageTask(renderRequest, 0));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, so fetched-media events reach only attached views.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Tiles are drawn relative to the page's top-left, so the canvas is moved there first and
        // restored before the hits, which use view coordinates.
        canvas.translate(pageOnScreen.left, pageOnScreen.top);
        // Drawing holds the grid's monitor, the same lock its synchronized counter methods take.
        synchronized (tileGrid) {
            for (Tile tile : tileGrid.tiles) {
                tile.draw(canvas, paint);
            }
        }
        canvas.restore();
        for (ReplicaPageBox box : searchBoxes) {
            // Boxes are fractions of the page. For example, x 0.25 and width 0.5 on a page 1000
            // wide starting at left 0 span 250 to 750.
            canvas.drawRect((float) (pageOnScreen.left + box.getX() * pageOnScreen.width()),
                    (float) (pageOnScreen.top + box.getY() * pageOnScreen.height()),
                    (float) (pageOnScreen.left + (box.getX() + box.getWidth()) * pageOnScreen.width()),
                    (float) (pageOnScreen.top + (box.getY() + box.getHeight()) * pageOnScreen.height()), hitPaint);
        }
    }
}
