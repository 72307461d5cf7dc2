package com.example.omni_tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** Homes stored in SmpData. */
final class Homes {
    private Homes() {}

    /** Default home name. */
    static final String DEFAULT = "home";

    static Map<String, SmpData.Pos> of(UUID who) {
        // Even a lookup stores an empty map for the player. The TreeMap keeps names sorted, so
        // names() is alphabetical.
        return SmpData.homes.computeIfAbsent(who, k -> new TreeMap<>());
    }

    /** Set a home using the config cap. Returns null on success or a reason. */
    static String set(UUID who, String name, SmpData.Pos pos) {
        return set(who, name, pos, Settings.smpMaxHomes);
    }

    /** Set a home with an explicit cap. Returns null on success or a reason. */
    static String set(UUID who, String name, SmpData.Pos pos, int max) {
        if (!SmpData.validName(name)) {
            return "Home names may only use a-z 0-9 _ - (max 16).";
        }
        Map<String, SmpData.Pos> m = of(who);
        // Overwriting an existing name is allowed at the cap. With max 0, every new name is
        // refused.
        if (!m.containsKey(name) && m.size() >= max) {
            return "You can only have " + max + " home(s). Delete one first.";
        }
        m.put(name, pos);
        SmpData.save();
        Audit.log("home_set", who, null, null);
        return null;
    }

    static SmpData.Pos get(UUID who, String name) {
        return of(who).get(name);
    }

    static boolean delete(UUID who, String name) {
        // The data is saved only when a home was actually removed.
        boolean removed = of(who).remove(name) != null;
        if (removed) {
            SmpData.save();
        }
        return removed;
    }

    static List<String> names(UUID who) {
        return new ArrayList<>(of(who).keySet());
    }
}
