package se.synenia.media.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import se.synenia.media.reader.thread.JobFilter;
import se.synenia.media.reader.thread.WorkerThread;

/**
 * An activity with a worker thread of its own for jobs that end with it: the thread runs from
 * onCreate to onDestroy.
 */
public class BaseFragmentActivity extends AppCompatActivity {
    protected final WorkerThread activityThread = new WorkerThread(getClass().getSimpleName()) {
        @Override
        public void init() {
        }

        @Override
        public void finit() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityThread.startThread();
    }

    @Override
    protected void onDestroy() {
        activityThread.stopThread();
        super.onDestroy();
    }

    /**
     * Removes the queued jobs that the filter accepts; the listener gets each.
     */
    public void removeFromActivityThread(JobFilter filter, WorkerThread.OnJobRemovedListener listener) {
        activityThread.remove(filter, listener);
    }
}
