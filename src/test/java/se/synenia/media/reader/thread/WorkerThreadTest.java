/*
 * Feeds named jobs to a WorkerThread and checks the order they finish in. The first job blocks on
 * a latch, so more jobs can be queued and prioritized while it runs. Each job records its name
 * when it finishes. toString returns the name, and the thread's equality test compares those
 * names.
 */
package se.synenia.media.reader.thread;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerThreadTest {
    private final List<String> ran = new CopyOnWriteArrayList<>();

    /**
     * started counts down when the job begins; release holds it until the test opens the latch.
     */
    private Runnable job(String name, CountDownLatch started, CountDownLatch release) {
        return new Runnable() {
            @Override
            public void run() {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                ran.add(name);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private Runnable job(String name) {
        // A latch with a count of 0 never blocks, so this job runs straight through.
        return job(name, new CountDownLatch(1), new CountDownLatch(0));
    }

    @Test
    public void runsJobsInOrderSkippingDuplicatesAndPrioritized() throws InterruptedException {
        // Jobs with the same name do the same work.
        WorkerThread thread = new WorkerThread("test", (a, b) -> a.toString().equals(b.toString())) {
            @Override
            public void init() {
            }

            @Override
            public void finit() {
            }
        };
        thread.startThread();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        thread.addLast(job("A", started, release));
        // Waits until A is running, so the next jobs are queued while the worker is busy.
        started.await();
        // The expected result shows that this A, queued while the equal A runs, and the second B
        // are both skipped.
        thread.addLast(Arrays.asList(job("A"), job("B"), job("C"), job("B")));
        // Moves C ahead of the B that is still queued, giving the order A, C, B.
        thread.prioritize(job -> job.toString().equals("C"));
        release.countDown();
        thread.addLast(job("end"), true);
        // Once a job is done, the same job runs again.
        thread.addLast(job("end"), true);
        thread.stopThread();

        // Both "end" jobs appear, so an equal job added after the first one has run is not
        // skipped.
        assertEquals(Arrays.asList("A", "C", "B", "end", "end"), ran);
    }
}
