/*
 * Moves players through a fixed set of teleport checks and then either teleports them at once or
 * queues a warmup. start() refuses dead players, players already waiting, players in combat, and
 * players still on cooldown. Operators skip the combat, cooldown and warmup checks. A queued
 * warmup lives in PENDING until tick() counts it down; Ticker runs tick() as the once-per-second
 * "smp-warmup" job. tick() cancels the warmup if the player leaves, dies, moves or is hurt. Both
 * paths end in go(), which is the only place that writes COOLDOWN.
 */
package com.example.omni_tools;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Teleport engine. Every teleport runs the same gauntlet: not while dead,
 * not in combat, the teleporter's own cooldown, then the warmup pays out
 * over seconds.
 */
final class Tp {

    private Tp() {}

    /**
     * Records the player's spot and health when the warmup starts; left is the number of whole
     * seconds remaining.
     */
    private static final class Pending {
        UUID id;
        SmpData.Pos target;
        String label;
        int left;
        String world;
        double x, y, z;
        float hp;
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Stores the epoch-millisecond time at which each player may teleport again.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    /**
     * Starts (or performs instantly, when warmup is 0) a teleport. Returns an
     * error to show the teleporter, or null once it is in progress.
     */
    static String start(MinecraftServer server, class_3222 p,
                        SmpData.Pos target, String label) {
        UUID id = Mc.uuid(p);
        boolean op = OmniCommand.op(p.method_64396());
        if (Mc.dead(p)) {
            return "You cannot teleport while dead.";
        }
        if (PENDING.containsKey(id)) {
            return "You are already waiting for a teleport.";
        }
        if (!op && PvpCore.inCombat(id)
                && Ranks.attr(id, "bypasscombat", 0) <= 0) {
            return "You are in combat for " + PvpCore.combatSeconds(id)
                    + "s. You cannot teleport.";
        }
        if (!op) {
            Long cd = COOLDOWN.get(id);
            long now = System.currentTimeMillis();
            if (cd != null && now < cd) {
                // Rounds the wait up, so 1500 ms left is shown as (1500 + 999) / 1000 = 2s.
                return "Wait " + ((cd - now + 999) / 1000) + "s before teleporting again.";
            }
        }
        // A rank's tpwarmup value overrides the default, and the cast drops any fraction.
        int warmup = op ? 0 : (int) Ranks.attr(id, "tpwarmup", Settings.smpWarmup);
        if (warmup <= 0) {
            return go(server, p, target, label);
        }
        Pending pen = new Pending();
        Mc.Loc at = Mc.loc(p);
        pen.id = id;
        pen.target = target;
        pen.label = label;
        pen.left = warmup;
        pen.world = Mc.worldId(at.world);
        pen.x = at.x;
        pen.y = at.y;
        pen.z = at.z;
        pen.hp = Mc.health(p);
        PENDING.put(id, pen);
        Mc.tell(p, OmniCommand.P + "Teleporting to §e" + label + "§7 in §f" + warmup
                        + "s§7. Do not move or take damage.");
        return null;
    }

    private static String go(MinecraftServer server, class_3222 p,
                             SmpData.Pos pos, String label) {
        class_3218 w = Mc.worldByName(server, pos.world);
        if (w == null) {
            return "That place is in a world that is not loaded: " + pos.world;
        }
        // Back is recorded before Mc.tp is tried, so it is recorded even when the teleport then
        // fails.
        Back.recordTeleport(p);
        if (!Mc.tp(p, w, pos.x, pos.y, pos.z, pos.yaw, pos.pitch)) {
            return "The teleport failed.";
        }
        // The cooldown is set only after a successful teleport; a tpcooldown of 10 gives now +
        // 10000 ms.
        COOLDOWN.put(Mc.uuid(p), System.currentTimeMillis() + 1000L
                * (long) Ranks.attr(Mc.uuid(p), "tpcooldown", Settings.smpCooldown));
        Mc.tell(p, OmniCommand.P + "§aTeleported to §e" + label + "§a.");
        return null;
    }

    /** Called once per second: counts warmups down, breaks them on move/hurt. */
    static void tick() {
        MinecraftServer server = Ticker.server();
        if (server == null || PENDING.isEmpty()) {
            return;
        }
        // Loops over a copy because entries are removed from PENDING inside the loop.
        for (Pending pen : new java.util.ArrayList<>(PENDING.values())) {
            class_3222 p = Mc.playerByUuid(server, pen.id);
            if (p == null || Mc.dead(p)) {
                PENDING.remove(pen.id); // left or died mid-warmup
                continue;
            }
            Mc.Loc at = Mc.loc(p);
            double moved = Math.sqrt(
                    (at.x - pen.x) * (at.x - pen.x)
                            + (at.y - pen.y) * (at.y - pen.y)
                            + (at.z - pen.z) * (at.z - pen.z));
            // Cancels on straight-line movement of more than 1.5 blocks, or on any change of
            // world.
            if (!Mc.worldId(at.world).equals(pen.world) || moved > 1.5) {
                PENDING.remove(pen.id);
                Mc.tell(p, OmniCommand.P + "§cTeleport cancelled: you moved.");
                continue;
            }
            float hp = Mc.health(p);
            // The 0.01 margin keeps float noise from counting as damage.
            if (hp < pen.hp - 0.01f) {
                PENDING.remove(pen.id);
                Mc.tell(p, OmniCommand.P + "§cTeleport cancelled: you took damage.");
                continue;
            }
            // Healing raises the baseline, so later damage is measured from the highest health
            // seen.
            pen.hp = Math.max(pen.hp, hp);
            // With a warmup of 3, the first two ticks show 2s and 1s, and the third tick
            // teleports.
            pen.left--;
            if (pen.left > 0) {
                Mc.actionBar(p, "§eTeleporting in " + pen.left + "s");
                continue;
            }
            PENDING.remove(pen.id);
            // No caller is waiting for this result, so any error is sent straight to the player.
            String err = go(server, p, pen.target, pen.label);
            if (err != null) {
                Mc.tell(p, OmniCommand.P + "§c" + err);
            }
        }
    }
}
