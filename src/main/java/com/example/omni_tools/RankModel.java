package com.example.omni_tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** A rank = inheritance + permissions + attributes. Pure data logic. */
final class RankModel {
    /** Highest vanilla op level (4 = all vanilla commands). */
    static final int MAX_POWER = 4;

    String name = "";
    String prefix = "";
    String suffix = "";
    /** Chat color name. */
    String color = "white";
    String parent = "";
    int power; // vanilla op level, 0..MAX_POWER
    int weight;
    boolean vanillaOp;
    final TreeSet<String> perms = new TreeSet<>();
    /** Numeric attributes; absent key = use the attribute's default. */
    final Map<String, Double> attrs = new TreeMap<>();

    /**
     * The inheritance chain from the given rank upwards (rank itself first).
     * Cycle-safe: an already visited or missing rank ends the chain.
     */
    static List<RankModel> chain(Map<String, RankModel> ranks, String name) {
        List<RankModel> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String cur = name;
        // seen.add fails on the first revisited name, which ends a cyclic chain.
        while (cur != null && !cur.isEmpty() && seen.add(cur)) {
            RankModel r = ranks.get(cur);
            if (r == null)
                break;
            out.add(r);
            cur = r.parent;
        }
        return out;
    }

    static List<String> perms(Map<String, RankModel> ranks, String name) {
        List<String> all = new ArrayList<>();
        // The rank's own permissions come first, then each parent's; has() lets a deny from any
        // rank in the chain win.
        for (RankModel r : chain(ranks, name))
            all.addAll(r.perms);
        return all;
    }

    static int power(Map<String, RankModel> ranks, String name) {
        int best = 0;
        // The highest power in the chain wins, so a child can raise its parent's level but never
        // lower it.
        for (RankModel r : chain(ranks, name))
            best = Math.max(best, r.power);
        return best;
    }

    /** The attribute from the nearest rank in the chain that sets it. */
    static double attr(Map<String, RankModel> ranks, String rank, String key, double def) {
        // The nearest rank wins, so a child's value overrides its parents'.
        for (RankModel r : chain(ranks, rank)) {
            Double v = r.attrs.get(key);
            if (v != null)
                return v;
        }
        return def;
    }

    /** Does this parent assignment create a cycle reaching back to {@code name}? */
    static boolean loops(Map<String, RankModel> ranks, String name, String parent) {
        Set<String> seen = new HashSet<>();
        String cur = parent;
        while (cur != null && !cur.isEmpty()) {
            if (cur.equals(name))
                return true;
            // A cycle among the ancestors also counts as a loop, even when it does not pass
            // through name.
            if (!seen.add(cur))
                return true;
            RankModel r = ranks.get(cur);
            // A parent that does not exist ends the chain without a loop.
            if (r == null)
                return false;
            cur = r.parent;
        }
        return false;
    }

    /** The attribute keys ranks can carry. */
    static final String[] ATTR_KEYS = {"homes", "claims", "claimarea", "tpwarmup", "tpcooldown",
            "kitcooldown", "chatcolor", "nick", "bypasscombat"};
}
