package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Places to send players back to after they were taken into the arena.
 *
 * The entries are stored in {@code returns.json}, so they survive a restart,
 * and are checked for all online players by {@link #poll}.
 */
final class Returns {
    /**
     * Kept next to the PvP stats files, in the same directory.
     */
    static final Path FILE = PvpStats.DIR.resolve("returns.json");
    /**
     * At most one destination per player, keyed by UUID.
     */
    private static final Map<UUID, SmpData.Pos> POINTS = new HashMap<>();

    private Returns() {}

    /** The first recorded place stands: a later call does not move the destination. */
    static void set(UUID id, SmpData.Pos pos) {
        // A player taken into the arena again keeps the place from before the first trip, so the
        // return never points inside the arena.
        if (POINTS.containsKey(id)) return;
        POINTS.put(id, pos);
        save();
    }

    static SmpData.Pos get(UUID id) {
        return POINTS.get(id);
    }

    static void clear(UUID id) {
        // Writes the file only when an entry was actually removed.
        if (POINTS.remove(id) != null) save();
    }

    /** Sends the player to the SMP spawn, or to a safe spot at the overworld origin if that world is missing. */
    static void fallback(MinecraftServer server, class_3222 player) {
        SmpData.Pos spawn = SmpData.spawn;
        class_3218 world =
                spawn == null ? null : Mc.worldByName(server, spawn.world);
        if (world != null) {
            Mc.tp(player, world, spawn.x, spawn.y, spawn.z, spawn.yaw, spawn.pitch);
        } else {
            class_3218 overworld = Mc.worldByName(server, "overworld");
            if (overworld == null) return;
            double[] safe = Mc.safeSpot(overworld, 0, 0);
            // safeSpot may find nothing; the player is then not moved.
            if (safe != null) Mc.tp(player, overworld, safe[0], safe[1], safe[2], 0f, 0f);
        }
        Mc.tell(player,
                OmniCommand.P + "\u00a7eYour previous world "
                        + "is not available, so you were sent to the spawn.");
    }

    static boolean sendTo(MinecraftServer server, class_3222 player,
                          SmpData.Pos destination) {
        class_3218 world =
                destination == null ? null : Mc.worldByName(server, destination.world);
        // Falls back both when the world is gone and when the teleport itself reports failure.
        // Returns true only if the recorded place was reached.
        if (world != null && Mc.tp(player, world,
                destination.x, destination.y, destination.z,
                destination.yaw, destination.pitch)) {
            return true;
        }
        fallback(server, player);
        return false;
    }

    /**
     * Returns every online player who has a recorded place and is no longer
     * in a session or a duel, and switches them back to survival.
     */
    static void poll(MinecraftServer server) {
        // Skips the player scan on every poll while nobody is waiting.
        if (POINTS.isEmpty()) return;
        for (class_3222 player : Mc.online(server)) {
            UUID id = Mc.uuid(player);
            SmpData.Pos destination = POINTS.get(id);
            if (destination == null) continue;
            // A session, or a live duel, legitimately owns the player right now.
            if (Session.of(id) != null || DuelCmd.inDuel(id)) continue;
            Mc.gamemode(server, player, "survival");
            sendTo(server, player, destination);
            // The entry is dropped even when sendTo used the fallback, so the player is not sent
            // again on the next poll.
            clear(id);
            Mc.tell(player,
                    OmniCommand.P + "\u00a7aYou were returned from the arena.");
        }
    }

    static synchronized void load() {
        // Entries that are no longer in the file do not survive a reload.
        POINTS.clear();
        Store.loadFile(FILE, root -> {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // A key that is not a UUID makes UUID.fromString throw IllegalArgumentException.
                POINTS.put(UUID.fromString(entry.getKey()),
                        SmpData.Pos.fromJson(entry.getValue().getAsJsonObject()));
            }
        }, POINTS::clear);
    }

    private static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<UUID, SmpData.Pos> entry : POINTS.entrySet()) {
                root.add(entry.getKey().toString(), entry.getValue().toJson());
            }
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("returns.json could not be written", e);
        }
    }
}
