package se.synenia.media.reader.thread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The message FIFO of a WorkerThread, guarded by one re-entrant lock. With a comparator, a message
 * equal to one still waiting is dropped. In dummy mode (the thread has ended) nothing is queued.
 * Every message that leaves the queue without being processed is signalled done, except by
 * clear(false, ...), so no doSync sender waits forever.
 */
public class MessageQueue {
    public interface MessageFilter {
        boolean accept(Message message);
    }

    public interface MessageCallback {
        void onMessage(Message message);
    }

    public interface MessageComparator {
        boolean equals(Message msg1, Message msg2);
    }

    private final String mName;
    private final MessageComparator mComparator;
    private final LinkedList<Message> mMessages = new LinkedList<>();
    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mNotEmpty = mLock.newCondition();
    private boolean mDummyMode = false;

    public MessageQueue(String name) {
        this(name, null);
    }

    public MessageQueue(String name, MessageComparator comparator) {
        mName = name;
        mComparator = comparator;
    }

    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        mLock.unlock();
    }

    public boolean contains(MessageFilter filter) {
        lock();
        try {
            for (Message message : mMessages) {
                if (filter.accept(message)) {
                    return true;
                }
            }
            return false;
        } finally {
            unlock();
        }
    }

    public void addLast(Message message) {
        lock();
        try {
            if (mDummyMode || (mComparator != null && contains(m -> mComparator.equals(m, message)))) {
                message.signalDone();
                return;
            }
            mMessages.addLast(message);
            mNotEmpty.signal();
        } finally {
            unlock();
        }
    }

    /**
     * Takes the first message, waiting while the queue is empty.
     */
    public Message getNext() throws InterruptedException {
        lock();
        try {
            while (mMessages.isEmpty()) {
                mNotEmpty.await();
            }
            return mMessages.removeFirst();
        } finally {
            unlock();
        }
    }

    /**
     * Called when the thread has ended: pending and later messages are dropped.
     */
    public void enteryDummyMode() {
        lock();
        try {
            mDummyMode = true;
            clear(true, m -> { });
        } finally {
            unlock();
        }
    }

    public void remove(MessageFilter filter, MessageCallback callback) {
        take(filter, callback, true);
    }

    /**
     * Empties the queue, handing each message to the callback; signal releases their senders.
     */
    public void clear(boolean signal, MessageCallback callback) {
        take(m -> true, callback, signal);
    }

    private void take(MessageFilter filter, MessageCallback callback, boolean signal) {
        lock();
        try {
            for (Iterator<Message> it = mMessages.iterator(); it.hasNext(); ) {
                Message message = it.next();
                if (filter.accept(message)) {
                    it.remove();
                    callback.onMessage(message);
                    if (signal) {
                        message.signalDone();
                    }
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * Hands every pending message to the filter, in queue order.
     */
    public void debugIterate(MessageFilter filter) {
        lock();
        try {
            for (Message message : mMessages) {
                filter.accept(message);
            }
        } finally {
            unlock();
        }
    }

    /**
     * Moves the matching messages to the front, keeping their order.
     */
    public void prioritize(MessageFilter filter) {
        lock();
        try {
            List<Message> matching = new ArrayList<>();
            take(filter, matching::add, false);
            mMessages.addAll(0, matching);
        } finally {
            unlock();
        }
    }

    public int size() {
        lock();
        try {
            return mMessages.size();
        } finally {
            unlock();
        }
    }

    @Override
    public String toString() {
        return "MessageQueue(" + mName + ", " + size() + ")";
    }
}
