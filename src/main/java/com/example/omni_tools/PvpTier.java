package com.example.omni_tools;

import java.util.ArrayList;
import java.util.List;

/** ELO tiers: named bands mapped onto an ELO ladder. Pure and server-agnostic. */
final class PvpTier {
    /** One band; the tier covers ELOs from {@link #from} up to just below the next band. */
    static final class T {
        final String name;
        final int from;

        T(String name, int from) {
            this.name = name;
            this.from = from;
        }
    }

    private PvpTier() {
    }

    /** The shipped default ladder. */
    static final String DEFAULT = "Bronze:0,Silver:1000,Gold:1200,Platinum:1400,Diamond:1600,Master:1800,Grandmaster:2000";

    /** Parses "Name:elo,Name:elo,..."; null when invalid. */
    static List<T> parse(String spec) {
        List<T> tiers = new ArrayList<>();
        if (spec == null || spec.trim().isEmpty())
            return null;
        for (String part : spec.split(",")) {
            String[] kv = part.trim().split(":");
            // One bad part rejects the whole spec. Names are 1 to 16 letters, digits, spaces,
            // underscores or hyphens.
            if (kv.length != 2 || !kv[0].trim().matches("[A-Za-z0-9 _-]{1,16}"))
                return null;
            try {
                tiers.add(new T(kv[0].trim(), Integer.parseInt(kv[1].trim())));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Ascending order lets of() keep the last band reached and lets next() return the first
        // band above.
        tiers.sort((a, b) -> Integer.compare(a.from, b.from));
        return tiers;
    }

    /** The tier an ELO falls into (the lowest tier when the ELO is below the ladder). */
    static T of(List<T> tiers, int elo) {
        // Needs a non-empty list sorted ascending. With the default ladder, 1250 gives Gold and
        // -50 gives Bronze.
        T current = tiers.get(0);
        for (T t : tiers)
            if (elo >= t.from)
                current = t;
        return current;
    }

    /** The next tier above the ELO, or null at the top of the ladder. */
    static T next(List<T> tiers, int elo) {
        // With the default ladder, 1250 gives Platinum and 2000 gives null.
        for (T t : tiers)
            if (t.from > elo)
                return t;
        return null;
    }
}
