package se.synenia.media.reader.event;

/**
 * Push notifications (or, when silent, the silent pushes that download issues) were turned on or off.
 */
public class NotificationStatusChangedEvent {
    private final boolean silent;
    private final boolean activated;

    public NotificationStatusChangedEvent(boolean silent, boolean activated) {
        this.silent = silent;
        this.activated = activated;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isActivated() {
        return activated;
    }
}
