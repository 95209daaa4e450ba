/*
 * An event carrying a token string, set once at construction and final.
 */
package se.synenia.media.reader.event;

public class UserTokenUpdatedEvent {
    public final String token;

    public UserTokenUpdatedEvent(String token) {
        this.token = token;
    }
}
