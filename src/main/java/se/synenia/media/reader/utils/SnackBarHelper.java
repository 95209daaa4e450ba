package se.synenia.media.reader.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.thread.Dispatch;

/**
 * Short messages to the user, from any thread: a snackbar on the current activity, else a toast.
 */
public final class SnackBarHelper {
    private SnackBarHelper() {
    }

    public static void showSnackBar(String text) {
        showSnackBar(text, Snackbar.LENGTH_LONG);
    }

    /**
     * @param duration in ms (or a Snackbar.LENGTH_ constant)
     */
    public static void showSnackBar(String text, int duration) {
        showSnackBarWithAction(text, duration, null, null);
    }

    /**
     * @param action the snackbar's button text, null for none; the toast has no button
     */
    public static void showSnackBarWithAction(String text, String action, View.OnClickListener listener) {
        showSnackBarWithAction(text, Snackbar.LENGTH_LONG, action, listener);
    }

    private static void showSnackBarWithAction(String text, int duration, String action, View.OnClickListener listener) {
        Dispatch.async.main(() -> {
            Activity activity = SyneniaReaderApplication.getCurrentActivity();
            if (activity != null && !activity.isFinishing()) {
                Snackbar.make(activity.findViewById(android.R.id.content), text, duration)
                        .setAction(action, listener).show();
            } else {
                Toast.makeText(SyneniaReaderApplication.getContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
