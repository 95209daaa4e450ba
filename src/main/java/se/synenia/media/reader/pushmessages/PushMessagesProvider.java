/*
 * Contract that each push backend implements. PushMessagesDispatcher calls every method on the
 * Prenly provider and, when present, on the custom one, so an implementation receives lifecycle,
 * token, user info and registration events alike.
 */
package se.synenia.media.reader.pushmessages;

import android.app.Application;
import android.content.Context;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import com.google.firebase.messaging.RemoteMessage;

import se.synenia.domain.model.UserWithLoginStatus;

public interface PushMessagesProvider {
    
    public void onApplicationOnCreateInit(@NotNull Application applicationContext);
    
    public void onFirebaseTokenChanged(@NotNull String instanceId);
    
    /**
     * For the custom provider, returning true stops the dispatcher from also passing the message
     * to the Prenly provider.
     */
    public boolean onMessageReceived(@NotNull Context context, @NotNull RemoteMessage remoteMessage);
    
    public void onUserInfoUpdated(@NotNull UserWithLoginStatus userWithLoginStatus);
    
    public void registerForPushMessages();
    
    public void registerForSilentPushes(@NotNull Set<Integer> titleIds);
    
    public void unRegisterForPushMessages();
    
    public void unRegisterFromSilentPushes();
}
