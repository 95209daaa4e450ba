package se.synenia.media.reader.thread;

import java.util.concurrent.CountDownLatch;

/**
 * A message of a MessageQueue. A sender of a doSync message can wait in synch() until the
 * processing thread calls signalDone().
 */
public class Message {
    public final int mType;
    private final boolean mDoSync;
    private final CountDownLatch mDone = new CountDownLatch(1);

    public Message(int type) {
        this(type, false);
    }

    public Message(int type, boolean doSync) {
        mType = type;
        mDoSync = doSync;
    }

    /**
     * Waits until the message is done; returns at once if it was not sent with doSync, or when the
     * waiting thread is interrupted (its interrupt flag stays set).
     */
    public void synch() {
        if (!mDoSync) {
            return;
        }
        try {
            mDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void signalDone() {
        mDone.countDown();
    }
}
