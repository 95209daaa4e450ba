package se.synenia.media.reader.replica.renderer;

/**
 * A job that renders one tile, at low or full resolution.
 */
public abstract class SingleTileJob extends TileJob {
    public final boolean lowRes;

    public SingleTileJob(int pageNr, Tile tile, TileGrid tileGrid, boolean lowRes) {
        super(pageNr, tile.getIndex(), tile.getIndex(), tileGrid);
        this.lowRes = lowRes;
    }
}
