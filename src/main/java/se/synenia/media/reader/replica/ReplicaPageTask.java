package se.synenia.media.reader.replica;

public final class ReplicaPageTask implements Runnable {
    public final int kind;
    public final Object owner;

    public ReplicaPageTask(Object obj, int i) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final void run() {
        // Kind 0 expects a ReplicaPageView$3 owner. Any other kind expects a ReplicaPageView. A
        // mismatched owner throws ClassCastException.
        switch (this.kind) {
            case 0:
                ReplicaPageView$3.runDeferred((ReplicaPageView$3) this.owner);
                return;
            default:
                ((ReplicaPageView) this.owner).invalidate();
                return;
        }
    }
}
