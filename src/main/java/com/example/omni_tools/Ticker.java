package com.example.omni_tools;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Server heartbeat. Timer tasks live on {@link Scheduler}; this class keeps a
 * per-second job list plus a list of fast jobs run every 100 ms.
 */
final class Ticker {

    /**
     * Never instantiated; every member is static.
     */
    private Ticker() {}

    private static final class Job {
        final String name;
        final int every;
        final Runnable task;

        Job(String name, int every, Runnable task) {
            this.name = name;
            // Clamped to at least 1 so that sec % every in tick never divides by zero. A period of
            // 0 or below therefore runs every second.
            this.every = Math.max(1, every);
            this.task = task;
        }
    }

    /**
     * Reads and writes of JOBS and FAST happen only while holding the Ticker.class monitor.
     * Callers iterate over copies.
     */
    private static final java.util.List<Job> JOBS = new java.util.ArrayList<>();
    /** Tasks run every 2 ticks for smooth movement snapshots. */
    private static final java.util.List<Runnable> FAST = new java.util.ArrayList<>();
    /**
     * Only tryLock is used, so if an earlier market sweep still holds the lock, the next one is
     * skipped rather than queued.
     */
    private static final java.util.concurrent.locks.ReentrantLock MARKET_LOCK =
            new java.util.concurrent.locks.ReentrantLock();

    /**
     * Volatile because the job and heartbeat threads read it without taking the class monitor.
     */
    private static volatile MinecraftServer server;
    /**
     * Seconds since the current server was bound. Job periods are tested against it.
     */
    private static int sec;
    private static java.util.Set<java.util.UUID> online = new java.util.HashSet<>();
    private static boolean started;

    /** The live server, or null when none is running. */
    static MinecraftServer server() {
        return server;
    }

    /** Runs every 2 ticks for fast sampling (ghosts, snapshots). */
    static synchronized void fastJob(Runnable task) {
        FAST.add(task);
    }

    /**
     * A Throwable from one fast job is logged, and the rest of that pass still runs.
     */
    private static void fastTick() {
        MinecraftServer s = server;
        if (s == null) {
            return;
        }
        java.util.List<Runnable> snap;
        synchronized (Ticker.class) {
            snap = new java.util.ArrayList<>(FAST);
        }
        for (Runnable job : snap) {
            try {
                job.run();
            } catch (Throwable t) {
                Mc.LOG.warn("Ticker fast job failed: {}", t.toString());
            }
        }
    }

    /** Registers a repeating job. Re-registering a name replaces it. */
    static synchronized void job(String name, int everySeconds, Runnable task) {
        // Names are unique, so re-registering drops the old job first instead of running both.
        JOBS.removeIf(j -> j.name.equals(name));
        JOBS.add(new Job(name, everySeconds, task));
    }

    /** Binds the given server; the first call for a server boots the loop. */
    static synchronized void touch(MinecraftServer s) {
        if (s == null) {
            return;
        }
        // Seeing a new server instance resets the join tracking and the second counter. It also
        // clears started, so fresh heartbeats get scheduled.
        if (server != s) {
            // A different server instance than the last one we saw:
            // new player lifecycle.
            server = s;
            online = new java.util.HashSet<>();
            sec = 0;
            started = false;
        }
        // Scheduler.bind runs on every call, even when the loop is already going.
        Scheduler.bind(s);
        // The heartbeats start only once per bound server, so repeated touches don't stack extra
        // timers.
        if (!started) {
            started = true;
            Scheduler.heartbeat(1000, Ticker::tick);
            Scheduler.heartbeat(100, Ticker::fastTick);
        }
    }

    /** Clears per-server scheduler state. */
    static synchronized void stop() {
        Scheduler.stop();
        // Clearing server means the next touch, even with the same instance, takes the reset path
        // and boots a new loop.
        started = false;
        server = null;
        online = new java.util.HashSet<>();
    }

    /** Wires the periodic work of every feature. */
    static void registerDefaults() {
        job("join-notices", 5, () -> {
            MinecraftServer s = server;
            if (s == null) return;
            // Any player missing from the previous pass counts as newly joined. Right after a
            // reset the set is empty, so everyone online gets Market.onJoin once.
            java.util.Set<java.util.UUID> now = new java.util.HashSet<>();
            for (class_3222 p : Mc.online(s)) {
                java.util.UUID id = Mc.uuid(p);
                now.add(id);
                if (!online.contains(id)) {
                    // Market: re-notify about unclaimed purchases on join.
                    Market.onJoin(s, p);
                }
            }
            online = now;
        });
        job("market-sweep", 30, () -> {
            MinecraftServer s = server;
            if (s == null || !MARKET_LOCK.tryLock()) return;
            try {
                Market.sweep(s);
            } finally {
                MARKET_LOCK.unlock();
            }
        });
        job("pending-reload", 1, OmniCommand::tickPendingReload);
        job("seq-housekeeping", 60, Seq::housekeeping);

        job("session", 1, Session::tickAll);
        job("board", 1, Board::tick);
        job("dims", 1, Dims::tick);
        job("ranks", 5, Ranks::tick);
        job("admin", 1, AdminCmd::tick);
        fastJob(AdminCmd::freezeTick);
        job("pvp-queue", 2, PvpCmd::queueTick);
        job("vault", 5, () -> {
            MinecraftServer s = server;
            if (s != null) {
                Session.vaultPoll(s);
            }
        });
        fastJob(Snapshot::tick);
        fastJob(GameExtras::fastTick);
        job("smp-warmup", 1, Tp::tick);
        job("smp-back", 1, Back::tick);
    }

    /** Called once per second by the scheduler heartbeat. */
    private static void tick() {
        MinecraftServer s = server;
        if (s == null) {
            return; // the server stopped between timer rings
        }
        // Incremented before the check, so a job with every=5 first runs at second 5, then at 10,
        // 15 and so on.
        sec++;
        // Snapshot the list so a job registering another job can't CME.
        java.util.List<Job> jobs;
        synchronized (Ticker.class) {
            jobs = new java.util.ArrayList<>(JOBS);
        }
        for (Job j : jobs) {
            if (sec % j.every != 0) {
                continue;
            }
            try {
                j.task.run();
            } catch (Throwable t) {
                // A broken job logs a warning instead of killing the loop.
                Mc.LOG.warn("Ticker job '{}' failed: {}", j.name, t.toString());
            }
        }
    }
}
