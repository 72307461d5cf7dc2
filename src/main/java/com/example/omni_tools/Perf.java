/*
 * Collects server health figures for display: tick timings read from the server, with -1 meaning
 * unknown when a call throws or gives an out-of-range value; a TPS figure derived from the current
 * MSPT; JVM heap and uptime numbers; and per-type entity counts for one world. The methods are
 * independent static helpers. tps builds on mspt, and total sums a map produced by entities.
 */
package com.example.omni_tools;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Server performance numbers: MSPT, TPS, memory, uptime, loaded entities. */
final class Perf {
    private Perf() {}

    /** Current MSPT, or -1 when unknown. */
    static double mspt(MinecraftServer server) {
        // Any Throwable is caught and reported as -1, and a value outside the open range 0 to
        // 100000 also counts as unknown.
        try {
            float value = server.method_54832();
            return value > 0 && value < 100000 ? value : -1;
        } catch (Throwable missing) {
            return -1;
        }
    }

    /** Worst MSPT over the sample window, in milliseconds, or -1 when unknown. */
    static double maxMspt(MinecraftServer server) {
        try {
            long worst = 0;
            // The entries are nanoseconds. For example, a worst entry of 62,500,000 ns returns
            // 62.5 ms, while an empty or all-zero array returns -1.
            for (long ns : server.method_54835()) {
                worst = Math.max(worst, ns);
            }
            return worst > 0 ? worst / 1_000_000.0 : -1;
        } catch (Throwable missing) {
            return -1;
        }
    }

    /** TPS estimate, capped at 20. */
    static double tps(MinecraftServer server) {
        double mspt = mspt(server);
        if (mspt < 0) {
            return 20;
        }
        // An unknown MSPT reports a full 20. At or below 50 ms per tick the result is 20; above
        // that it is 1000/mspt rounded to one decimal, so 80 ms gives 12.5.
        return mspt <= 50 ? 20 : Math.round(1000.0 / mspt * 10) / 10.0;
    }

    static String tpsColor(double tps) {
        // The colour is green from 19 up, yellow from 15 up to 19, and red below 15.
        return tps >= 19 ? "§a" : tps >= 15 ? "§e" : "§c";
    }

    static long usedMb() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated memory minus free memory, in whole MiB, because integer division
        // truncates.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    static long maxMb() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    static long uptimeSeconds() {
        return ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
    }

    static String uptime() {
        long seconds = uptimeSeconds();
        // For example, 93,784 seconds gives "1d 2h 3m", and leftover seconds are dropped.
        return seconds / 86400 + "d " + seconds % 86400 / 3600 + "h " + seconds % 3600 / 60 + "m";
    }

    /** Chunks currently loaded in the given world, or -1 when unavailable. */
    static int loadedChunks(class_3218 world) {
        try {
            return world.method_14178().method_14151();
        } catch (Throwable missing) {
            return -1;
        }
    }

    /** Loaded entities by type, entity.minecraft. prefix stripped, sorted by name. */
    static Map<String, Integer> entities(class_3218 world) {
        Map<String, Integer> counts = new TreeMap<>();
        for (class_1297 entity : world.method_27909()) {
            // String.valueOf turns a null into the text "null", so every entity gets a key; the
            // prefix is stripped only when it is present.
            String id = String.valueOf(entity.method_5864());
            if (id.startsWith("entity.minecraft.")) {
                id = id.substring("entity.minecraft.".length());
            }
            // merge starts a new key at 1 and adds 1 to an existing count, while the TreeMap keeps
            // the keys in name order.
            counts.merge(id, 1, Integer::sum);
        }
        return counts;
    }

    static int total(Map<String, Integer> counts) {
        int sum = 0;
        for (int value : counts.values()) {
            sum += value;
        }
        return sum;
    }
}
