/*
 * An event carrying a sharing link string, fixed once at construction.
 */
package se.synenia.media.reader.event;

public class SharingUrlEvent {
    public final String sharingLink;

    public SharingUrlEvent(String sharingLink) {
        this.sharingLink = sharingLink;
    }
}
