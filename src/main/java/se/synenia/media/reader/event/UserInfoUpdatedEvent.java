/*
 * An event carrying a User object, set once at construction and final.
 */
package se.synenia.media.reader.event;

import se.synenia.domain.model.User;

public class UserInfoUpdatedEvent {
    public final User user;

    public UserInfoUpdatedEvent(User user) {
        this.user = user;
    }
}
