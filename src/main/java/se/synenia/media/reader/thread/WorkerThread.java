package se.synenia.media.reader.thread;

import android.util.Log;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 *
 * A thread used for processing async tasks
 *
 */
public abstract class WorkerThread implements Runnable {
    private static final String TAG = "WorkerThread";

    private static final int MSG_STOP_THREAD = 0;
    /* Different jobs can be run in different ways depending on the type of job:
     * MSG_RUNNABLE: The job will be run by the message queue thread.
     * MSG_RUNNABLE_INTERRUPT: The job will also be run by the message queue thread.
     */
    public static final int MSG_RUNNABLE = 1;
    public static final int MSG_RUNNABLE_INTERRUPT = 2;

    private final Thread mThread;
    private String mName;
    private boolean mStopped = false;
    private final Semaphore mStartSemaphore = new Semaphore(0);
    private final Semaphore mRunSemaphore = new Semaphore(0);
    private Message mCurrentMessage = null;
    private final MessageQueue mMessageQueue;
    private boolean mIdle = false;

    public static class ThreadMessage extends Message {
        public final Runnable mRunnable;

        public ThreadMessage(Runnable runnable, boolean doSync) {
            super(MSG_RUNNABLE, doSync);
            this.mRunnable = runnable;
        }
    }

    public static class MessageInterrupt extends Message {
        public final Runnable mRunnable;

        public MessageInterrupt(Runnable runnable, boolean doSync) {
            super(MSG_RUNNABLE_INTERRUPT, doSync);
            this.mRunnable = runnable;
        }
    }

    /**
     * Remove notification interface
     */
    public interface OnJobRemovedListener {
        void onJobRemoved(Runnable job);
    }

    /**
     * The default comparator treats two jobs as the same only if they are the identical object.
     */
    private static boolean isSameJob(final Runnable job1, final Runnable job2) {
        return (job1 == job2);
    }

    /**
     * ThreadMessages are compared through the job comparator. Every other type, including stop and
     * interrupt messages, matches only itself.
     */
    private static boolean isSameMessage(final WorkerThread workerThread, final Message msg1, final Message msg2) {
        if ((msg1 instanceof ThreadMessage) && (msg2 instanceof ThreadMessage)) {
            final ThreadMessage m_1 = (ThreadMessage) msg1;
            final ThreadMessage m_2 = (ThreadMessage) msg2;
            return workerThread.mJobComparator.equals(m_1.mRunnable, m_2.mRunnable);
        } else {
            return msg1 == msg2;
        }
    }

    public static class JobMessageFilter implements MessageQueue.MessageFilter {
        private final JobFilter mJobFilter;

        public JobMessageFilter(final JobFilter jobFilter) {
            mJobFilter = jobFilter;
        }

        @Override
        public boolean accept(final Message object) {
            // Only ThreadMessages can match. MessageInterrupt, stop messages and null (no current
            // message) are ignored by containsJob, remove and prioritize.
            if( !(object instanceof ThreadMessage) ) {
                return false;
            }
            final Runnable job = ((ThreadMessage)object).mRunnable;
            return mJobFilter.accept(job);
        }
        
    }

    private JobComparator mJobComparator;

    public WorkerThread(String name)
    {
        mName = name;
        // The thread name prefix shows state: "||" while waiting for a message, ">>" while
        // processing one.
        mThread = new Thread(this, "||" + mName);
        mMessageQueue = new MessageQueue(mName);
        mJobComparator = WorkerThread::isSameJob;
    }

    /**
     * Only this constructor gives the queue a message comparator. The other constructor creates
     * the queue without one.
     */
    public WorkerThread(String name, final JobComparator jobComparator)
    {
        mName = name;
        mThread = new Thread(this, "||" + mName);
        mJobComparator = jobComparator;
        mMessageQueue = new MessageQueue(mName, (msg1, msg2) -> isSameMessage(WorkerThread.this, msg1, msg2));
    }

    public abstract void init();
    public abstract void finit();

    public void startThread()
    {
        mStopped = false;
        mThread.setName(">>" + mName);
        mThread.start();
        //Wait for the thread to spawn.
        mStartSemaphore.acquireUninterruptibly();
    }

    /**
     * Exceptions are caught here so a failing job does not stop the loop. Message types other than
     * the two runnable kinds are ignored.
     */
    public void onMsg(Message msg) {
        try {
            switch (msg.mType) {
                case MSG_RUNNABLE: {
                    ((ThreadMessage) msg).mRunnable.run();
                }
                break;

                case MSG_RUNNABLE_INTERRUPT: {
                    ((MessageInterrupt) msg).mRunnable.run();
                }
                break;
            }
        } catch (Exception e1) {
            Log.e("MagazineApp", "WorkerThread(" + mName + ").onMsg(" + msg.mType + ") exception: ");
            Log.e("MagazineApp", Log.getStackTraceString(e1));
        }
    }
    
    public boolean containsJob(final JobFilter jobFilter)
    {
        try {
            mMessageQueue.lock();
            final JobMessageFilter messageFilter = new JobMessageFilter(jobFilter);
            if( messageFilter.accept(mCurrentMessage) ) {
                return true;
            }
            return mMessageQueue.contains(messageFilter);
        }
        finally {
            mMessageQueue.unlock();
        }
    }

    public void addLast(Runnable runnable) {
        //Default to not waiting for the job to finish
        addLast(runnable, false);
    }

    /**
     * Better not use doSync when addLast()'ing with mutex locks
     * Fire a runnable in the worker thread
     * @param runnable
     * @param doSync True: Wait for message to complete.
     */
    public void addLast(Runnable runnable, boolean doSync) {

        //TODO Hvad vil vi med 2 samtidig kørende tasks?
        try {
            // Duplicates are checked only against the message now running, under the queue lock.
            // The duplicate check for pending messages is left to the queue.
            mMessageQueue.lock();
            //Abort if this task is already happening
            if ((mCurrentMessage instanceof ThreadMessage)
                            && mJobComparator.equals(runnable, ((ThreadMessage)mCurrentMessage).mRunnable)) {
                return;
            }
        }
        finally {
            mMessageQueue.unlock();
        }

        final Message msg = new ThreadMessage(runnable, doSync);
        //Store it in a list
        mMessageQueue.addLast(msg);
        // The wait is skipped when the caller is the worker thread itself. That thread is the only
        // one that processes the queue, so waiting there for a doSync message to finish would
        // never return.
        if (Thread.currentThread() != mThread) {
            msg.synch();
        }
    }

    /**
     * Fire several runnables in the worker thread
     * @param lst
     */
    public void addLast(final List<Runnable> lst) {
        // The lock is held across all the adds, and each nested addLast locks again, so this
        // relies on the queue lock being re-entrant. The jobs are added without doSync, so nothing
        // waits while the lock is held.
        try {
            mMessageQueue.lock();
            for (final Runnable r : lst) {
                addLast(r);
            }
        }
        finally {
            mMessageQueue.unlock();
        }
    }

    /**
     * Called from the worker thread to process next message.
     * Remember to call this from a loop
     */
    public boolean processNextMessage() {
        // The return value means keep looping. Only the stop message returns false. An exception
        // still returns true, so one failure does not end the thread.
        boolean finished = false;
        try {
            // Set status message, then wait for next msg
            mThread.setName("||" + mName);
            // mIdle is true only while blocked in getNext waiting for a message.
            mIdle = true;
            mCurrentMessage = mMessageQueue.getNext();
            mIdle = false;
            finished = true;

            // Set new status message, then process the msg
            mThread.setName(">>" + mName);

            if (mCurrentMessage != null) {
                if (mCurrentMessage.mType == MSG_STOP_THREAD) {
                    finished = false;
                    mStopped = true;
                    Log.i(TAG, "WorkerThread " + mThread.getName() + ": STOPPING THREAD!");
                } else {
                    onMsg(mCurrentMessage);
                }
            }
        } catch (Exception e1) {
            finished = true;
            String msg = "";
            if (e1.getMessage() == null) {
                msg = "";
            } else {
                msg = e1.getMessage();
            }
            Log.e(TAG, "WorkerThread " + mThread.getName() + ": " + (msg.isEmpty() ? "<No message>" : msg));
            Log.e(TAG, Log.getStackTraceString(e1));
        } finally {
            // signalDone runs in finally, so a caller waiting on this message is released even
            // when processing threw. The stop message is signalled too.
            if (mCurrentMessage != null) {
                final Message done = mCurrentMessage;
                mCurrentMessage = null;
                done.signalDone();
            }
        }

        return finished;
    }

    @Override
    public void run() {
        try {
            init();
            // Released only after init() returns, so startThread() cannot return before init has
            // finished.
            mStartSemaphore.release();
            while (!mStopped && processNextMessage()) {
                //Just loop
            }
        } catch (final Exception e1) {
            Log.e("MagazineApp", "WorkerThread " + mThread.getName() + ": " + e1.getMessage());
        } finally {
            // This runs before mRunSemaphore is released, so stopThread() returns only after the
            // queue is switched. finit() runs after that release, so it may still be running when
            // stopThread() returns.
            mMessageQueue.enteryDummyMode();
            mRunSemaphore.release();
            finit();
        }
    }

    public void stopThread() {
        // Pending jobs are cleared first so the stop message does not wait behind them. The
        // interrupt wakes a thread blocked in a job or in getNext, and the semaphore wait blocks
        // until run() has left its loop.
        clearMessageQueue();
        final Message msg = new Message(MSG_STOP_THREAD);
        mMessageQueue.addLast(msg);
        mThread.interrupt();
        mRunSemaphore.acquireUninterruptibly();
    }
    
    public void stopThread(final OnJobRemovedListener listener) {
        clearMessageQueue(listener);
        final Message msg = new Message(MSG_STOP_THREAD);
        mMessageQueue.addLast(msg);
        mThread.interrupt();
        //We must wait for the thread to finish running
        mRunSemaphore.acquireUninterruptibly();
    }

    public void remove(final JobFilter filter, final OnJobRemovedListener onJobRemoved) {
        mMessageQueue.remove(new JobMessageFilter(filter), m -> {
            if (m instanceof ThreadMessage) {
                onJobRemoved.onJobRemoved(((ThreadMessage) m).mRunnable);
            }
        });
    }

    /**
     * Remove all tasks in queue, but current task is not affected
     */
    public void clearMessageQueue() {
        MessageQueue.MessageCallback messageCallback = m -> {};
        if (Thread.currentThread() == mThread) {
            mMessageQueue.clear(false, messageCallback);
        }
        else {
            //Signal messages other thread
            mMessageQueue.clear(true, messageCallback);
        }
    }

    /**
     * Remove all Runnables, calling {@code onJobRemoved}
     * @param onJobRemoved Triggered when a runnable is removed
     */
    public void clearMessageQueue(final OnJobRemovedListener onJobRemoved) {
        MessageQueue.MessageCallback messageCallback = m -> {
            if (m instanceof ThreadMessage) {
                onJobRemoved.onJobRemoved(((ThreadMessage) m).mRunnable);
            }
        };

        if (Thread.currentThread() == mThread) {
            mMessageQueue.clear(false, messageCallback);
        }
        else {
            //Signal messages other thread
            mMessageQueue.clear(true, messageCallback);
        }
    }

    public boolean isCurrent() {
        return (Thread.currentThread() == mThread);
    }

    /**
     * Returns null when no message is running or the current one is not a ThreadMessage.
     */
    public Runnable getCurrentJob() {

        try {
            mMessageQueue.lock();
            if (mCurrentMessage instanceof ThreadMessage) {
                return ((ThreadMessage) mCurrentMessage).mRunnable;
            }
            return null;
        }
        finally {
            mMessageQueue.unlock();
        }
    }

    public void lowPriority() {
        mThread.setPriority(Thread.MIN_PRIORITY);
    }

    public void interrupt() {
        mThread.interrupt();
    }

    public void debugIterateMessageQueue(final MessageQueue.MessageFilter callback) {
        mMessageQueue.debugIterate(callback);
    }

    /**
     * Make a job prioritized by bringing it to the front of the message queue
     * @param jobFilter The job we want to prioritize
     */
    public void prioritize(final JobFilter jobFilter) {
        final JobMessageFilter messageFilter = new JobMessageFilter(jobFilter);
        mMessageQueue.prioritize(messageFilter);
    }

    public int getQueueSize() {
        return mMessageQueue.size();
    }

    /**
     * idle=Not processing a message and waiting for the queue to fill.
     * @return True if the worker thread is idle
     */
    public boolean isIdle() {
        return mIdle;
    }

    public String getThreadName() {
        return mThread.getName();
    }

    public boolean isStopped() {
        return mStopped;
    }
}
