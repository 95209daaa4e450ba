/*
 * Firebase messaging entry point: each received message and each new token is handed to the shared
 * dispatcher. The dispatcher is fetched from PushDispatcherInstanceHolder on every callback, so
 * the service keeps no state of its own.
 */
package se.synenia.media.reader.pushmessages;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.jetbrains.annotations.NotNull;

import se.synenia.media.reader.utils.RepositoryFactory;

public final class ReaderFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NotNull RemoteMessage remoteMessage) {
        PushMessagesDispatcher dispatcher = PushDispatcherInstanceHolder.Companion.pushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo());
        // The dispatcher's boolean result is not used here.
        dispatcher.onMessageReceived(this, remoteMessage);
    }
    
    @Override
    public void onNewToken(@NotNull String instanceId) {
        super.onNewToken(instanceId);
        PushMessagesDispatcher dispatcher = PushDispatcherInstanceHolder.Companion.pushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo());
        dispatcher.onFirebaseTokenChanged(instanceId);
    }
}
