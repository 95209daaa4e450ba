package se.synenia.media.reader.event;

/**
 * The issue lists were fetched anew: the start page's components reload their issues.
 */
public class UpdateComponentsEvent {
}
