/*
 * Fetches a result from a service client asynchronously: run prepares the client and waits until
 * it is ready. It then builds app metadata and hands a ResultFetchTask to the service, together
 * with the shared AtomicReference the caller reads.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SyncRunnable implements Runnable {
    public final ServiceOwner owner;
    public final AtomicReference resultRef;
    public final boolean retainResult;

    public SyncRunnable(ServiceOwner owner, AtomicReference resultRef) {
        this.owner = owner;
        this.resultRef = resultRef;
        // Only this constructor exists, so the result is retained on every run.
        this.retainResult = true;
    }

    @Override
    public final void run() {
        ServiceClient client = owner.host.getServiceClient();
        AtomicReference atomicReference = resultRef;
        boolean retain = retainResult;
        client.prepare();
        client.ensureReady();
        AppMetadata metadata = client.buildMetadata(false);
        client.runOnService(new ResultFetchTask(client, atomicReference, metadata, retain));
    }
}
