/*
 * Shared executors for background work: a bounded thread pool sized from the processor count, and
 * a serial executor that runs submitted tasks one after another on that pool. SerialExecutor keeps
 * its own queue and hands the pool only one wrapped task at a time, and each wrapper schedules the
 * next one when it finishes.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutors {
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    public static final int corePoolSize = cpuCount + 1;
    /**
     * With 4 processors the pool keeps 5 core threads and can grow to 9.
     */
    public static final int maximumPoolSize = (cpuCount * 2) + 1;
    public static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue(128);
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        public final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ME AsyncTask #" + this.threadNumber.getAndIncrement());
        }
    };
    /**
     * Tasks beyond the core threads wait in the 128-slot queue. Extra threads up to the maximum
     * start only when that queue is full, and the executor's default policy rejects work once both
     * are used up. Idle extra threads stop after one second.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS, poolWorkQueue, threadFactory);
    public static final SerialExecutor serialExecutor = new SerialExecutor();

    public static class SerialExecutor implements Executor {
        /**
         * Null means nothing is running, so the next execute starts the chain.
         */
        public Runnable activeRunnable;
        public final ArrayDeque<Runnable> tasks = new ArrayDeque();

        public boolean hasQueuedTasks() {
            Logger2.debug("Tasks = " + tasks.size());
            return tasks.size() > 0;
        }

        public synchronized void scheduleNext() {
            Runnable rr = tasks.poll();
            this.activeRunnable = rr;
            if (rr != null) {
                AsyncTaskExecutors.threadPoolExecutor.execute(rr);
            }
        }

        @Override
        public synchronized void execute(final Runnable command) {
            hasQueuedTasks();
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        // In finally, so a task that throws still releases the next one.
                        SerialExecutor.this.scheduleNext();
                    }
                }
            });
            if (activeRunnable == null) {
                scheduleNext();
            }
        }
    }
}
