package se.synenia.media.reader.widget.startpage;

import se.synenia.media.reader.thread.EventBus;

/**
 * A component that tells when its content is done: becoming finished posts a
 * ComponentProgressEvent.
 */
public abstract class StartPageProgressComponent extends StartPageComponent {
    private volatile boolean finished;

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        boolean changed = finished && !this.finished;
        this.finished = finished;
        if (changed) {
            EventBus.getDefault().post(new ComponentProgressEvent(this));
        }
    }
}
