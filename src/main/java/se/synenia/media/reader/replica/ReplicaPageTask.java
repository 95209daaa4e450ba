package se.synenia.media.reader.replica;

public final class ReplicaPageTask implements Runnable {
    public final int kind;
    public final Object owner;

    public ReplicaPageTask(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Kind 0 expects a ReplicaPageView.RenderRequest owner. Any other kind expects a
        // ReplicaPageView. A mismatched owner throws ClassCastException.
        switch (this.kind) {
            case 0:
                ReplicaPageView.RenderRequest.runDeferred((ReplicaPageView.RenderRequest) this.owner);
                return;
            default:
                ((ReplicaPageView) this.owner).invalidate();
                return;
        }
    }
}
