package com.example.omni_tools;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delayed work for the server thread.
 *
 * A scheduled task never runs inline on the scheduler thread: it is queued back
 * onto the server thread when its delay has passed.
 *
 * The pending queue is bounded. Tasks beyond the bound are refused, and the
 * caller is told through the return value of {@link #later}.
 */
final class Scheduler {
    /** Maximum outstanding delayed tasks. */
    static final int MAX_QUEUED = 5000;

    /**
     * A single worker thread only counts down delays and hands tasks to the server executor. It
     * never runs them.
     */
    private static ScheduledThreadPoolExecutor pool;
    private static volatile Executor serverExec;
    /** The server thread, as last recorded by {@link #markServerThread}; null while unknown. */
    private static volatile Thread serverThread;
    private static final AtomicInteger QUEUED = new AtomicInteger();

    private Scheduler() {}

    /** Binds the server executor and creates the worker pool if there is none.
     *  A different executor resets the known server thread and the queue count. */
    static synchronized void bind(Executor serverExecutor) {
        if (serverExec != serverExecutor) {
            serverExec = serverExecutor;
            serverThread = null; // recorded again by the next heartbeat
            // The count starts fresh for the new executor.
            QUEUED.set(0);
        }
        if (pool == null) {
            ScheduledThreadPoolExecutor created = new ScheduledThreadPoolExecutor(1,
                    runnable -> {
                        Thread thread = new Thread(runnable, "omnitools-scheduler");
                        // Daemon thread, so a missing stop() does not keep the JVM alive.
                        thread.setDaemon(true);
                        return thread;
                    });
            // Cancelled tasks leave the work queue at once instead of waiting out their delay.
            created.setRemoveOnCancelPolicy(true);
            pool = created;
        }
    }

    /** Records the current thread as the server thread. */
    static void markServerThread() {
        serverThread = Thread.currentThread();
    }

    /** Is the current thread the server thread? True before it is known, so the
     *  guards never crash startup paths that run before the server starts. */
    static boolean onServerThread() {
        Thread serverThread = Scheduler.serverThread;
        return serverThread == null || serverThread == Thread.currentThread();
    }

    static void assertServerThread(String what) {
        if (!onServerThread())
            throw new IllegalStateException(what + " must run on the server thread,"
                    + " but ran on " + Thread.currentThread().getName());
    }

    /** Tasks currently waiting to fire. */
    static int queued() {
        return QUEUED.get();
    }

    /**
     * Queues a task for the server thread after {@code delayMs}. Returns false if
     * the task could not be queued (scheduler stopped or queue full); the caller
     * decides how to handle that.
     */
    static boolean later(long delayMs, Runnable task) {
        ScheduledThreadPoolExecutor scheduler = pool;
        Executor server = serverExec;
        if (scheduler == null || server == null) return false;
        // Increment-then-check reserves a slot atomically. With 5000 queued, the next call reaches
        // 5001, gives the slot back and returns false.
        if (QUEUED.incrementAndGet() > MAX_QUEUED) {
            QUEUED.decrementAndGet();
            return false;
        }
        try {
            scheduler.schedule(() -> {
                try {
                    server.execute(() -> {
                        // The slot is freed before the task runs, so a task that queues itself
                        // again does not count twice.
                        QUEUED.decrementAndGet(); // on the server thread
                        task.run();
                    });
                } catch (Throwable ignored) {
                    // execute threw, so the task will never run; its slot is released.
                    QUEUED.decrementAndGet(); // the server stopped underneath
                }
            }, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
            return true;
        } catch (Throwable e) {
            // schedule throws RejectedExecutionException once the pool is shut down.
            QUEUED.decrementAndGet(); // the scheduler was stopped concurrently
            return false;
        }
    }

    /**
     * Runs {@code task} on the server thread every {@code periodMs}. Only one run
     * is outstanding at a time: if the previous one has not executed yet, a tick
     * is skipped instead of interleaving.
     */
    static void heartbeat(long periodMs, Runnable task) {
        ScheduledThreadPoolExecutor scheduler = pool;
        Executor server = serverExec;
        if (scheduler == null || server == null) return;
        AtomicBoolean inFlight = new AtomicBoolean();
        scheduler.scheduleAtFixedRate(() -> {
            // A tick is skipped while the previous run is still waiting for the server thread.
            // This stops a backlog from building up when the server lags.
            if (!inFlight.compareAndSet(false, true)) return;
            try {
                server.execute(() -> {
                    // Cleared before the task runs, so a task that throws does not block every
                    // later tick.
                    inFlight.set(false);
                    // Each beat records the server thread again after bind() or stop() cleared it.
                    markServerThread();
                    task.run();
                });
            } catch (Throwable ignored) {
                inFlight.set(false);
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    /** Shuts the pool down: pending tasks must not touch a stopped server. */
    static synchronized void stop() {
        if (pool != null) {
            // shutdownNow drops delayed tasks that have not fired, so they never reach the server
            // executor.
            pool.shutdownNow();
            pool = null;
        }
        serverExec = null;
        serverThread = null;
        QUEUED.set(0);
    }
}
