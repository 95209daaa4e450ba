package se.synenia.media.reader.event;

import se.synenia.media.reader.model.ReaderSettingsValues;

/**
 * The user changed the text reader's settings.
 */
public class ReaderTextSettingsChangedEvent {
    public final ReaderSettingsValues values;

    public ReaderTextSettingsChangedEvent(ReaderSettingsValues values) {
        this.values = values;
    }
}
