/*
 * Covers push registration and incoming message handling through PushMessagesDispatcher and
 * ReaderFcmListenerService against the test server. The registration tests poll because
 * registration finishes on other threads: one waits for the Preferences flag, the other for the
 * server's record of this device. The message tests call onMessageReceived on a newly created
 * service, then check WorkManager's unique work or the notifications recorded by Robolectric's
 * NotificationManager shadow.
 */
package se.synenia.media.reader.pushmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.testing.TestServer;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.stubs.ContentServer;

/** Push messages: registering this device, and what a received message does. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void registeringRegistersThisDeviceOnTheServer() throws Exception {
        ContentServer server = TestServer.start();
        // The app-wide dispatcher keeps the repository of the first app start, made before this server ran.
        new PushMessagesDispatcher(RepositoryFactory.INSTANCE.obtainRepo()).registerForPushMessages();

        // Waits up to about five seconds for the notifications flag, then checks the server's
        // record whether or not the flag was set.
        for (int i = 0; i < 100 && !Preferences.notificationsActivated(); i++) {
            Thread.sleep(50);
        }
        // The server keys each registration by this device's UUID.
        assertEquals(true, server.pushRegistration(SyneniaReaderApplication.getDeviceUuidString()).get("push"));
    }

    @Test
    public void newTokenAtAFirstStartReportsThisDeviceAndRegistersItForPush() throws Exception {
        ContentServer server = TestServer.start();
        // A new process: no dispatcher yet (the app-wide one keeps the device id of the first test's app).
        ReflectionHelpers.setStaticField(PushDispatcherInstanceHolder.class, "INSTANCE", null);
        Robolectric.buildService(ReaderFcmListenerService.class).create().get().onNewToken("fcm-token-1");

        String device = SyneniaReaderApplication.getDeviceUuidString();
        // Polls up to about five seconds until the server has a push entry for this device.
        for (int i = 0; i < 100 && server.pushRegistration(device).get("push") == null; i++) {
            Thread.sleep(50);
        }
        Map<String, Object> registration = server.pushRegistration(device);
        assertEquals(true, registration.get("push"));
        // The report carries the new token, the OS name, the OS release taken from
        // Build.VERSION.RELEASE and the app version.
        assertEquals(Map.of("firebase_instance_id", "fcm-token-1", "os", "android", "os_version", Build.VERSION.RELEASE,
                "app_version", "11.3.1"), registration.get("report"));
    }

    @Test
    public void silentPushSchedulesTheIssueDownloadAndShowsNoNotification() throws Exception {
        // Installs a test WorkManager whose executors run tasks inline on the calling thread, so
        // the enqueued work is already recorded when the assertion runs. setDelegate makes
        // WorkManager.getInstance return this instance.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(app,
                new Configuration.Builder().setExecutor(Runnable::run).build(), new WorkManagerTaskExecutor(Runnable::run)));

        // The silent_push key marks the message as silent, so no notification may appear even
        // though the data includes a title.
        receive(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("silent_push", "1").addData("title_id", "4")
                .addData("issue_id", "420261201").addData("title", "New issue").build());

        // The unique work is named by the message's issue_id.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("420261201").get().size());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void plainPushShowsANotification() {
        // Without silent_push, the title and body data become the notification's title and text.
        receive(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("title", "Breaking")
                .addData("body", "The town hall opens").build());

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Breaking", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The town hall opens", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel the notification names must be registered with the NotificationManager.
        assertNotNull(notifications.getNotificationChannel(shown.get(0).getChannelId()));
    }

    private static void receive(RemoteMessage message) {
        // Each message goes to a new service instance, and create() runs its onCreate before the
        // message is handled.
        Robolectric.buildService(ReaderFcmListenerService.class).create().get().onMessageReceived(message);
    }
}
