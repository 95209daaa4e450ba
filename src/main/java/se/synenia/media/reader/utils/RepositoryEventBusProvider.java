/*
 * Turns repository callbacks into app events. Each post method builds one event object and posts
 * it on the default EventBus, so subscribers receive user info, token, sharing link, connectivity
 * and notification status changes. The two connectivity methods differ only in the factory used:
 * one marks the server as unreachable, the other leaves the cause to be worked out. The
 * silent-push unregister error posts no event at all and shows a snackbar with the localized
 * generic error text instead.
 */
package se.synenia.media.reader.utils;

import org.jetbrains.annotations.NotNull;

import se.synenia.domain.model.User;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.event.NotificationStatusChangedEvent;
import se.synenia.media.reader.event.SharingUrlEvent;
import se.synenia.media.reader.event.UserInfoUpdatedEvent;
import se.synenia.media.reader.event.UserTokenUpdatedEvent;
import se.synenia.media.reader.event.net.NoInternetConnectionEvent;
import se.synenia.media.reader.thread.EventBus;

import unnamed.EventBusProvider;

public final class RepositoryEventBusProvider implements EventBusProvider {

    @NotNull
    public static final RepositoryEventBusProvider INSTANCE;


    private RepositoryEventBusProvider() {
    }


    @Override
    public void postUserInfoUpdated(@NotNull User user) {
        EventBus eventBus = EventBus.getDefault();
        UserInfoUpdatedEvent event = new UserInfoUpdatedEvent(user);
        eventBus.post(event);
    }

    @Override
    public void postUserTokenUpdatedEvent(@NotNull String token) {
        EventBus eventBus = EventBus.getDefault();
        UserTokenUpdatedEvent event = new UserTokenUpdatedEvent(token);
        eventBus.post(event);
    }

    @Override
    public void postSharingUrl(@NotNull String sharingLink) {
        EventBus eventBus = EventBus.getDefault();
        SharingUrlEvent event = new SharingUrlEvent(sharingLink);
        eventBus.post(event);
    }

    @Override
    public void postNoInternetConnection() {
        EventBus eventBus = EventBus.getDefault();
        NoInternetConnectionEvent event = NoInternetConnectionEvent.unreachableServer();
        eventBus.post(event);
    }

    @Override
    public void postNoInternetConnectionAutoDetermine() {

        EventBus eventBus = EventBus.getDefault();
        NoInternetConnectionEvent event = NoInternetConnectionEvent.autoDetermineCause();
        eventBus.post(event);
    }

    @Override
    public void postNotificationStatusChanged(boolean isSharingEnabled, boolean isNotificationActivated) {
        EventBus eventBus = EventBus.getDefault();
        NotificationStatusChangedEvent event = new NotificationStatusChangedEvent(isSharingEnabled, isNotificationActivated);
        eventBus.post(event);
    }

    @Override
    public void postUnregisterSilentPushError() {
        String text = SyneniaReaderApplication.getInstance().getString(R.string.an_error_occurred);
        SnackBarHelper.showSnackBar(text);
    }


    static {
        INSTANCE = new RepositoryEventBusProvider();
    }

}
