package se.synenia.media.reader.replica.renderer.jpeg;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.replica.renderer.TileJob;

/**
 * Decodes a JPEG page row by row: runs the factory's row runnables (copied, as the factory starts
 * a new list on its next update) in order.
 */
public class JpegTileJob extends TileJob {
    private final List<Runnable> rows;

    public JpegTileJob(int pageNr, TileGrid tileGrid, List<Runnable> rows) {
        super(pageNr, -1, -1, tileGrid);
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public void doRun() {
        for (Runnable row : rows) {
            if (completed) {
                return;
            }
            row.run();
        }
    }
}
