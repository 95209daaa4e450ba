package se.synenia.media.reader.replica;

/**
 * A ReplicaPageView's request to render its tiles, run deferred (posted as ReplicaPageTask of
 * kind 0) so that it runs once the view is laid out.
 */
final class ReplicaPageView$3 {
    private final ReplicaPageView view;

    ReplicaPageView$3(ReplicaPageView view) {
        this.view = view;
    }

    static void runDeferred(ReplicaPageView$3 request) {
        request.view.render();
    }
}
