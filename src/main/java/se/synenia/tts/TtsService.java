package se.synenia.tts;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import io.reactivex.rxjava3.core.Observable;

import java.util.Locale;

import se.synenia.media.reader.R;
import se.synenia.media.reader.event.MediaButtonEvent;
import se.synenia.media.reader.thread.EventBus;

import unnamed.TtsManager;

/**
 * Speech for the reader, and the service that takes the media button presses that
 * androidx.media's MediaButtonReceiver hands on: each press of a key is posted as a sticky
 * MediaButtonEvent.
 */
public class TtsService extends Service {
    private static final String CHANNEL_ID = "tts";

    /**
     * @param localeTag e.g. "en-GB"; null leaves the language as it is
     */
    public static void setLanguage(String localeTag) {
        if (localeTag != null) {
            TtsManager.getInstance().setLanguage(Locale.forLanguageTag(localeTag));
        }
    }

    /**
     * @param rate 1 is normal speed
     */
    public static void setSpeechRate(float rate) {
        TtsManager.getInstance().setSpeechRate(rate);
    }

    /**
     * Speaks the text in place of what is being spoken; onDone runs on the main thread once it is
     * spoken to the end (not when stopped).
     */
    public static void speak(String text, Runnable onDone) {
        TtsManager.getInstance().speak(text, onDone);
    }

    public static void stopPlayback() {
        TtsManager.getInstance().stop();
    }

    /**
     * Tells, on the main thread, each time speech is asked for that the device's engine can't give:
     * it failed to start, or it lacks the language.
     */
    public static Observable<Boolean> speechUnavailable() {
        return TtsManager.getInstance().speechUnavailable;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.tts_channel)).build());
        ServiceCompat.startForeground(this, 1, new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(R.string.tts_channel)).build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        KeyEvent key = intent == null ? null : intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (key != null && key.getAction() == KeyEvent.ACTION_DOWN) {
            EventBus.getDefault().postSticky(new MediaButtonEvent());
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
