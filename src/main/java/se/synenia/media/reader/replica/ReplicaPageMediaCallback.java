package se.synenia.media.reader.replica;

/**
 * A ReplicaPageCallback that only takes the media.
 */
public abstract class ReplicaPageMediaCallback implements ReplicaPageCallback {
    @Override
    public void onNewSpread() {
    }

    @Override
    public void onEndSpread() {
    }
}
