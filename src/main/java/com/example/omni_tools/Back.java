package com.example.omni_tools;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Return to where you last were. Tracks two kinds of "previous location":
 *   - the origin of the last teleport
 *   - your death point
 * and resolves to whichever of the two is more recent.
 *
 * Death is detected by polling: Back watches each player's dead/alive transition from
 * the Ticker, independent of how the death happened.
 */
final class Back {
    private Back() {}

    private static final class State {
        SmpData.Pos alive;      // position most recently seen while alive
        boolean wasDead;        // was the player dead as of the last tick
        SmpData.Pos death;
        long deathTime;
        SmpData.Pos origin;     // where you were before your last teleport
        long originTime;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private static State st(UUID u) {
        return STATES.computeIfAbsent(u, k -> new State());
    }

    /** Call when a player is about to teleport away — their current spot becomes the back target. */
    static void recordTeleport(class_3222 p) {
        State s = st(Mc.uuid(p));
        s.origin = SmpData.Pos.of(p);
        s.originTime = System.currentTimeMillis();
    }

    /** Resolve a player's back target: the most recent of origin|death.  null if they have neither. */
    static SmpData.Pos target(UUID u) {
        State s = STATES.get(u);
        if (s == null) return null;
        if (s.death == null) return s.origin;
        if (s.origin == null) return s.death;
        // When both times are equal, the death point wins.
        return s.deathTime >= s.originTime ? s.death : s.origin;
    }

    /** Polled once per tick by {@link Ticker}. */
    static void tick() {
        MinecraftServer server = Ticker.server();
        if (server == null) return;
        HashMap<UUID, Boolean> seen = new HashMap<>();
        for (class_3222 p : Mc.online(server)) {
            UUID u = Mc.uuid(p);
            seen.put(u, true);
            State s = st(u);
            // Updated every tick while alive, so the death point is the spot from the last tick
            // before death, not the exact place of death.
            if (!Mc.dead(p)) {
                s.alive = SmpData.Pos.of(p);
                s.wasDead = false;
            } else if (!s.wasDead) {
                // Just died — the last position seen alive becomes the death point.
                s.wasDead = true;
                // A player already dead when first seen has no alive position, so no death point
                // is recorded for that death.
                if (s.alive != null) {
                    s.death = s.alive;
                    s.deathTime = System.currentTimeMillis();
                }
            }
        }
        // Drop offline players' state unless it still holds a death point or teleport origin.
        STATES.keySet().removeIf(u -> !seen.containsKey(u) && STATES.get(u).death == null && STATES.get(u).origin == null);
    }
}
