package com.example.omni_tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * In-memory index of claims for point and overlap queries. Every lookup is a linear scan
 * over the claim list.
 */
final class ClaimIndex {
    static final class Claim {
        String id;
        UUID owner;
        String ownerName = "";
        String world = "minecraft:overworld";
        Region box;
        /** Trusted players: full build access. */
        final Set<UUID> trusted = new HashSet<>();
        /** PvP inside this claim, whoever is fighting. Off by default. */
        boolean pvp;

        boolean canBuild(UUID who) {
            // The owner always may build; trust only adds players. A null who gives false.
            return owner.equals(who) || trusted.contains(who);
        }
    }

    final List<Claim> claims = new ArrayList<>();

    /** The first claim containing this point, or null. */
    Claim at(String world, double x, double y, double z) {
        for (Claim c : claims) {
            // Returns the first match in list order, so where claims overlap, insertion order
            // decides which one wins.
            if (c.world.equals(world) && c.box.contains(x, y, z)) return c;
        }
        return null;
    }

    /** An existing claim other than {@code exceptId} that overlaps this region in the same world, or null. */
    Claim overlapping(String world, Region r, String exceptId) {
        for (Claim c : claims) {
            // exceptId lets a claim being changed skip itself. Passing null excludes nothing.
            if (c.world.equals(world) && !c.id.equals(exceptId) && c.box.overlaps(r)) return c;
        }
        return null;
    }

    /** Count of a player's claims. */
    int countOf(UUID owner) {
        int n = 0;
        for (Claim c : claims) if (c.owner.equals(owner)) n++;
        return n;
    }
}
