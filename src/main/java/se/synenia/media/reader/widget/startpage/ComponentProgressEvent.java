package se.synenia.media.reader.widget.startpage;

/**
 * A component finished, or (null) the start page was built.
 */
public class ComponentProgressEvent {
    public final StartPageProgressComponent component;

    public ComponentProgressEvent(StartPageProgressComponent component) {
        this.component = component;
    }
}
