package se.synenia.media.reader.service;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import se.synenia.media.reader.R;

/**
 * The app's notifications: the channel that push messages are shown in, and showing one.
 */
public final class NotificationUtils {
    private static final String PUSH_CHANNEL_ID = "push_messages";

    private NotificationUtils() {
    }

    /**
     * Creates the push message channel (Android 8 and later); an existing channel is kept.
     */
    public static void createNotificationsChannelIfNecessary(Application application) {
        NotificationManagerCompat.from(application).createNotificationChannel(
                new NotificationChannelCompat.Builder(PUSH_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(application.getString(R.string.notification_channel_push))
                        .build());
    }

    /**
     * Shows a push message as a notification of its own; tapping it opens the app.
     */
    public static void showPushNotification(Context context, String title, String body) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManagerCompat.from(context).notify((int) System.currentTimeMillis(), builder.build());
    }
}
