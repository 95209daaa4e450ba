/*
 * Handles push messaging against the Prenly backend through the Repository: token changes,
 * registration calls and incoming Firebase messages. Every network call runs off the caller's
 * thread through Dispatch.async.bg and reports failure only to the log, so callers get no result.
 * Incoming messages are split by their data map: a silent_push key starts an issue download, and
 * otherwise a non-blank title or body shows a notification. Token changes store the id in
 * Preferences before reporting it, and trigger registration only before the app has started once.
 */
package se.synenia.media.reader.pushmessages;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Set;

import com.google.firebase.messaging.RemoteMessage;

import org.jetbrains.annotations.NotNull;

import se.synenia.domain.model.Repository;
import se.synenia.domain.model.UserWithLoginStatus;
import se.synenia.domain.model.net.ApiEmptyResponse;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.service.NotificationUtils;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.StringUtils;

import timber.log.Timber;

public final class PrenlyPushMessagesProvider implements PushMessagesProvider {
    
    @NotNull
    private final Repository repository;
    
    public PrenlyPushMessagesProvider(@NotNull Repository repository) {
        this.repository = repository;
    }
    
    @Override
    public void onApplicationOnCreateInit(@NotNull Application applicationContext) {
    }
    
    @Override
    public void onFirebaseTokenChanged(@NotNull final String instanceId) {
        // Runs on a background thread so the network report does not block the token callback. The
        // id is saved before the report, so it is stored even if the report fails or throws.
        Dispatch.async.bg(new Runnable() {
            @Override
            public final void run() {
                try {
                    Preferences.setFirebaseInstanceId(instanceId);
                    ApiEmptyResponse response = PrenlyPushMessagesProvider.this.repository.sendReport(instanceId);
                    if (response.indicatesSuccess()) {
                        // Registration is triggered here only before the app has started once; on
                        // later starts a new token is only stored and reported.
                        if (!Preferences.hasAppStartedBefore()) {
                            PrenlyPushMessagesProvider.this.registerForPushMessages();
                        }
                    } else {
                        Timber.e(response.getError());
                    }
                } catch (Exception e) {
                    Timber
                            .e(e, "Could not send device.report");
                }
            }
        });
    }
    
    @Override
    public boolean onMessageReceived(@NotNull Context context, @NotNull RemoteMessage remoteMessage) {
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");
        // Only the key's presence marks a silent push; its value is not read.
        boolean silentPush = remoteMessage.getData().get("silent_push") != null;
        // Silent pushes take precedence: a message that has silent_push and also a title never
        // shows a notification.
        if (silentPush) {
            handleDownloadPush(context, remoteMessage);
        } else if (isNotificationMessage(title, body)) {
            handleNotification(context, title, body);
        }
        // Returns true even when neither branch ran, for example for a message with no silent_push
        // and a blank title and body, so the dispatcher always counts the message as handled.
        return true;
    }
    
    @Override
    public void onUserInfoUpdated(@NotNull UserWithLoginStatus userWithLoginStatus) {
    }
    
    @Override
    public void registerForPushMessages() {
        Dispatch.async.bg(new Runnable() {
            @Override
            public final void run() {
                ApiEmptyResponse response = PrenlyPushMessagesProvider.this.repository.registerPush();
                if (!response.indicatesSuccess()) {
                    Timber.e(response.getError(), "Failed to register for pushes in Prenly");
                } else {
                    Timber.d("Successfully registered for pushes in Prenly");
                }
            }
        });
    }
    
    @Override
    public void registerForSilentPushes(@NotNull final Set<Integer> titleIds) {
        Dispatch.async.bg(new Runnable() {
            @Override
            public final void run() {
                // Copies the set into a new list for the repository call; an empty set is passed
                // on as an empty list.
                ApiEmptyResponse response = PrenlyPushMessagesProvider.this.repository.registerSilentPush(new ArrayList<>(titleIds));
                if (!response.indicatesSuccess()) {
                    Timber.e(response.getError());
                }
            }
        });
    }
    
    @Override
    public void unRegisterForPushMessages() {
        Dispatch.async.bg(new Runnable() {
            @Override
            public final void run() {
                ApiEmptyResponse response = PrenlyPushMessagesProvider.this.repository.unregisterPush();
                if (!response.indicatesSuccess()) {
                    Timber.e(response.getError(), "Failed to unregister for pushes in Prenly");
                } else {
                    Timber.d("Successfully unregistered for pushes in Prenly");
                }
            }
        });
    }
    
    @Override
    public void unRegisterFromSilentPushes() {
        Dispatch.async.bg(new Runnable() {
            @Override
            public final void run() {
                ApiEmptyResponse response = PrenlyPushMessagesProvider.this.repository.unregisterSilentPush();
                if (!response.indicatesSuccess()) {
                    Timber.e(response.getError());
                }
            }
        });
    }
    
    
    private void handleDownloadPush(Context context, RemoteMessage remoteMessage) {
        String titleId = remoteMessage.getData().get("title_id");
        String issueId = remoteMessage.getData().get("issue_id");
        // Sent time of the message, 0 when missing or not a number
        long sentTime = remoteMessage.getSentTime();
    
        // Both ids are required; if either is missing, the silent push is dropped without any
        // logging.
        if (titleId != null && issueId != null) {
            PrenlyIssueManager.getInstance().startDownloadIssueJob(context, titleId, issueId, sentTime);
        }
    }
    
    private void handleNotification(Context context, String title, String body) {
        NotificationUtils.showPushNotification(context, title, body);
    }
    
    private boolean isNotificationMessage(String title, String body) {
        // True when either string passes StringUtils.isNotBlankOrEmpty, so a title with no body is
        // enough to show a notification.
        return StringUtils.isNotBlankOrEmpty(title) || StringUtils.isNotBlankOrEmpty(body);
    }
    
}
