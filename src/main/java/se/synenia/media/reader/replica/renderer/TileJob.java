/*
 * Base for a background task that renders a range of tiles of one page. Subclasses supply doRun,
 * and run makes sure the job is then marked completed, firing an optional onCompleted callback
 * once. cancel reaches the same completed state without rendering, so completed means finished or
 * cancelled, not rendered.
 */
package se.synenia.media.reader.replica.renderer;

import se.synenia.media.reader.thread.Task;

public abstract class TileJob implements Task {
    public boolean completed = false;
    public final int firstTileIndex;
    public final int lastTileIndex;
    public final int pageNr;
    public Runnable onCompleted = null;
    public final TileGrid tileGrid;

    public TileJob(int pageNr, int firstTile, int lastTile, TileGrid tileGrid) {
        this.pageNr = pageNr;
        firstTileIndex = firstTile;
        lastTileIndex = lastTile;
        this.tileGrid = tileGrid;
    }

    public synchronized void cancel() {
        setCompleted();
    }

    @Override
    public boolean completedSuccessfully() {
        // Also true after cancel, since both paths set the same flag.
        return completed;
    }

    public abstract void doRun();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TileJob tileJob = (TileJob) obj;
        // A first index of -1 never matches another instance, so such jobs are never treated as
        // duplicates.
        if (firstTileIndex == -1 || tileJob.firstTileIndex == -1) {
            return false;
        }
        return firstTileIndex == tileJob.firstTileIndex && lastTileIndex == tileJob.lastTileIndex &&
                pageNr == tileJob.pageNr;
    }

    public int getPageNr() {
        return pageNr;
    }

    @Override
    public void run() {
        try {
            doRun();
        } finally {
            // Placed in finally so the callback still runs if doRun throws.
            setCompleted();
        }
    }

    public synchronized void setCompleted() {
        if (!completed) {
            // The flag check turns later calls into no-ops, and the callback runs while holding
            // this job's lock.
            completed = true;
            if (onCompleted != null) {
                onCompleted.run();
            }
        }
    }

    public synchronized void setOnCompleted(Runnable runnable) {
        onCompleted = runnable;
    }

    @Override
    public void stop() {
    }

    @Override
    public String toString() {
        if (firstTileIndex == lastTileIndex) {
            return "Pg " + pageNr + ", tile " + firstTileIndex + ", completed: " + (completed ? "true" : "false");
        } else {
            return "Pg " + pageNr + ", tiles [" + firstTileIndex + " - " +
                    lastTileIndex + "], completed: " + (completed ? "true" : "false");
        }
    }
}
