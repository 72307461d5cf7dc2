package com.example.omni_tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Groups the ranked queue by Elo. Pure and server-agnostic. */
final class Matchmaker {
    private Matchmaker() {}

    /** One queued player. */
    static final class Entry {
        UUID id;
        String mode;
        /** Wanted arena, or null for any free arena. */
        String arena;
        /** Copied at join. */
        int elo;
        /** Epoch ms of joining. */
        long since;
    }

    /**
     * The Elo window starts at WINDOW_START, widens by WINDOW_STEP for every full WINDOW_STEP_MS
     * of waiting and stops at WINDOW_MAX (reached after 70 s).
     */
    static final int WINDOW_START = 50;
    static final int WINDOW_STEP = 25;
    static final long WINDOW_STEP_MS = 5_000;
    static final int WINDOW_MAX = 400;

    /** Half-width of the Elo range a player accepts after waiting waitedMs: 0-4 s 50, 5-9 s 75, ... */
    static int window(long waitedMs) {
        long steps = Math.max(0, waitedMs) / WINDOW_STEP_MS;
        return (int) Math.min(WINDOW_MAX, WINDOW_START + steps * WINDOW_STEP);
    }

    /**
     * Disjoint groups of exactly size entries of one mode, in which every member's window at now
     * covers every other member's Elo. The longest waiting are matched first; each group is built
     * around the longest-waiting entry still free, adding the next longest-waiting that fit.
     * Returns the same Entry objects; the input list is left as it is.
     */
    static List<List<Entry>> match(List<Entry> waiting, int size, long now) {
        List<Entry> order = new ArrayList<>(waiting);
        // Stable sort: equal join times keep the caller's order.
        order.sort(Comparator.comparingLong(e -> e.since));
        List<List<Entry>> groups = new ArrayList<>();
        List<Entry> used = new ArrayList<>();
        for (Entry first : order) {
            if (used.contains(first)) continue;
            List<Entry> group = new ArrayList<>();
            group.add(first);
            for (Entry e : order) {
                if (group.size() >= size) break;
                if (used.contains(e) || group.contains(e) || !Objects.equals(e.mode, first.mode)) continue;
                group.add(e);
                if (!fits(group, now)) group.remove(group.size() - 1);
            }
            if (group.size() == size) {
                groups.add(group);
                used.addAll(group);
            }
        }
        return groups;
    }

    /** Every member's window covers the Elo of every other member. */
    private static boolean fits(List<Entry> group, long now) {
        for (Entry a : group) {
            int w = window(now - a.since);
            for (Entry b : group)
                if (Math.abs(a.elo - b.elo) > w) return false;
        }
        return true;
    }
}
