package com.example.omni_tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Block snapshots for the arena reset. A snapshot walks the region over
 *  several ticks (at most {@code PER_RUN} blocks per tick) and
 *  remembers every block as a blockstate id. The restore only writes the cells
 *  that differ from the snapshot, again throttled across ticks. One job runs at
 *  a time, the jobs queue up.*/
final class Snapshot {

    private Snapshot() {}

    /**
     * Caps the blocks handled per tick, so a large region is spread over many ticks instead of
     * stalling one.
     */
    private static final int PER_RUN = 3000;
    private static final Path DIR = Store.DIR.resolve("snapshots");

    /** Where the snapshot of a game lives on disk. */
    static Path file(GameDef def) {
        return DIR.resolve(def.name + ".snap");
    }

    /** Whether a snapshot of a game is on disk. */
    static boolean has(GameDef def) {
        return Files.exists(file(def));
    }

    /** One snapshot or restore in progress. */
    private static final class Job {
        boolean capture;
        GameDef def;
        class_3218 level;
        Region region;
        long index;          // where we are in the scan
        long total;          // volume of the region
        int ySize;
        int zSize;
        List<String> states = new ArrayList<>();
        Runnable done;
        /** Server, kept so the job can issue console commands. */
        MinecraftServer server;
        String error;
    }

    private static final List<Job> JOBS = new ArrayList<>();

    /** Whether a snapshot of this game is still being taken or applied. */
    static boolean busy(GameDef def) {
        for (Job job : JOBS) if (job.def == def) return true;
        return false;
    }

    /** Whether any snapshot work is still in progress at all. */
    static boolean busyAny() {
        return !JOBS.isEmpty();
    }

    /** Prepares a job around a game's region. {@code level} is null when the
     *  world is not loaded, the caller handles that case. */
    private static Job make(MinecraftServer server, GameDef def, boolean capture, Runnable done) {
        Job job = new Job();
        job.server = server;
        job.def = def;
        job.capture = capture;
        job.done = done;
        job.region = def.region();
        job.level = Mc.worldByName(server, def.world);
        if (job.region != null) {
            job.total = job.region.volume();
            job.ySize = job.region.maxY - job.region.minY + 1;
            // Both sizes count the corner layers themselves, e.g. minY 60 and maxY 63 give four
            // layers.
            job.zSize = job.region.maxZ - job.region.minZ + 1;
        }
        return job;
    }

    /** Captures the region of {@code def}. Returns an error message, or null when the job started. */
    static String capture(MinecraftServer server, GameDef def, Runnable done) {
        Region region = def.region();
        if (region == null) return "Set both region corners first.";
        if (region.volume() > Settings.snapshotMaxBlocks) {
            return "The region has " + region.volume() + " blocks, the limit is "
                    + Settings.snapshotMaxBlocks + ".";
        }
        // Jobs are matched by GameDef identity, not by name.
        if (busy(def)) return "A snapshot job is already running for this arena.";
        Job job = make(server, def, true, done);
        // A job for an unloaded world is never queued, so done does not run on this path.
        if (job.level == null) return "World not loaded: " + def.world;
        JOBS.add(job);
        return null;
    }

    /** Puts a snapshot back, queued and throttled like {@link #capture}. Calls
     *  {@code done} once the restore is finished. Without a snapshot the
     *  callback runs immediately and nothing changes.*/
    static void restore(MinecraftServer server, GameDef def, Runnable done) {
        // Every early exit still runs done, so a caller waiting on the reset always continues.
        if (def.region() == null || !has(def) || busy(def)) {
            done.run();
            return;
        }
        Job job = make(server, def, false, done);
        if (job.level == null) {
            done.run();
            return;
        }
        // The file is read up front, then applied in increments. A broken
        // snapshot aborts the reset before anything changes.
        try {
            List<String> lines = Files.readAllLines(file(def), StandardCharsets.UTF_8);
            // The first line is the header written by finishCapture and is skipped.
            job.states = SnapCodec.decode(lines.subList(1, lines.size()));
            // A region resized since the capture would map indices to the wrong cells, so the
            // counts must match exactly.
            if (job.states.size() != job.total) {
                throw new IOException("snapshot size " + job.states.size()
                        + " does not match region " + job.total);
            }
        } catch (Exception e) {
            Mc.LOG.warn("[OmniTools] snapshot of {} could not be read, no reset: {}",
                    def.name, e.toString());
            done.run();
            return;
        }
        JOBS.add(job);
    }

    /** Drives the running jobs one step, called once per server tick. */
    static void tick() {
        if (JOBS.isEmpty()) return;
        // Only the head job advances; the others wait in the order they were queued.
        Job job = JOBS.get(0);
        try {
            step(job);
        } catch (Throwable e) {
            Mc.LOG.warn("[OmniTools] snapshot job for {} failed: {}", job.def.name, e.toString());
            job.error = e.toString();
            // Jumping to the end makes the check below remove the job. A failed capture writes
            // nothing and reports nothing, so the snapshot on disk stays; a restore still runs its
            // callback.
            job.index = job.total; // give up on the rest
        }
        if (job.index >= job.total) {
            // Removed before the callbacks run, so busy() already reports false and done may queue
            // a new job for the same game.
            JOBS.remove(job);
            boolean failedCapture = job.capture && job.error != null;
            if (job.capture && !failedCapture) finishCapture(job);
            if (job.done != null && !failedCapture) job.done.run();
        }
    }

    /**
     * Handles up to {@code PER_RUN} blocks of the current job. A capture saves
     * what is found, a restore plays the saved states in through console
     * commands.
     */
    private static void step(Job job) {
        // The last batch stops at total, so index never runs past the region.
        int end = (int) Math.min(job.total, job.index + PER_RUN);
        while (job.index < end) {
            long i = job.index;
            // Scan order is x, then y, then z.
            int x = job.region.minX + (int) (i / ((long) job.ySize * job.zSize));
            int y = job.region.minY + (int) ((i / job.zSize) % job.ySize);
            int z = job.region.minZ + (int) (i % job.zSize);
            String state = Mc.stateAt(job.level, x, y, z);
            if (job.capture) {
                // Unreadable cells are stored as air so the list keeps one entry per index and
                // restore can look each cell up by i.
                job.states.add(state == null ? "minecraft:air" : state);
            } else {
                String want = job.states.get((int) i);
                // Only cells that differ are written; a cell whose current state cannot be read is
                // left alone.
                if (state != null && !state.equals(want)) {
                    Mc.consoleExec(job.server, "execute in " + job.def.world
                            + " run setblock " + x + " " + y + " " + z + " " + want + " replace");
                }
            }
            job.index++;
        }
    }

    /** Writes the finished capture to disk. */
    private static void finishCapture(Job job) {
        try {
            Files.createDirectories(DIR);
            List<String> lines = new ArrayList<>();
            // Header line with world and region; restore skips it.
            lines.add("H " + job.def.world + " " + job.region);
            lines.addAll(SnapCodec.encode(job.states));
            Files.write(file(job.def), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Mc.LOG.warn("[OmniTools] snapshot of {} could not be saved: {}", job.def.name, e.toString());
        }
    }

}
