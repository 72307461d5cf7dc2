/*
 * Keeps each player's per-mode rating and record in memory, along with last known names and a list
 * of matchmaking entries, and writes them to two JSON files in the pvp directory. Lookups through
 * get create a default record when none exists, so any read of an unseen player or mode adds an
 * entry that save will later persist. load empties all three collections before refilling them
 * from disk. save writes stats first and then the queue inside one try block, so an exception
 * while writing stats also skips the queue file.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/** PvP persistence: per-player per-mode ELO ratings, stats and the match queue. */
final class PvpStats {
    static final Path DIR = Store.DIR.resolve("pvp");
    static final Path STATS = DIR.resolve("stats.json");
    static final Path QUEUE = DIR.resolve("queue.json");

    /** Queue entries older than this are dropped on load. */
    static final long QUEUE_EXPIRE_MS = 30 * 60_000;

    /** Rating and record of one player for one mode. */
    static final class S {
        /**
         * New records start at Elo.START, which is the same value the season reset pulls ratings
         * towards.
         */
        int elo = Elo.START;
        int wins, losses, draws, kills, deaths;
        /**
         * result advances streak only on a win and sets it to zero on a loss; a draw leaves both
         * fields unchanged.
         */
        int streak, best; // current and best win streak
    }

    /**
     * The outer key is the player and the inner key is the mode name. get and load build the inner
     * maps as TreeMaps, so modes are saved in name order.
     */
    static final Map<UUID, Map<String, S>> STAT = new HashMap<>();
    static final Map<UUID, String> NAMES = new HashMap<>(); // last known player names
    final static List<Matchmaker.Entry> Q = new ArrayList<>();

    private PvpStats() {
    }

    static S get(UUID id, String mode) {
        // Both levels are created on demand. Reading the tier of a player who has never fought
        // therefore stores a fresh record with zero matches, which top then leaves out.
        return STAT.computeIfAbsent(id, k -> new TreeMap<>()).computeIfAbsent(mode, k -> new S());
    }

    static void name(UUID id, String name) {
        // A null or empty name is ignored, so an earlier known name is never overwritten with a
        // blank one.
        if (name != null && !name.isEmpty())
            NAMES.put(id, name);
    }

    /** Top players by ELO in the mode (players with at least one match). */
    static List<Map.Entry<UUID, S>> top(String mode, int max) {
        List<Map.Entry<UUID, S>> list = new ArrayList<>();
        for (Map.Entry<UUID, Map<String, S>> e : STAT.entrySet()) {
            S s = e.getValue().get(mode);
            // Only wins, losses and draws count as matches here; a record that has kills or deaths
            // but no finished match is not listed.
            if (s != null && s.wins + s.losses + s.draws > 0)
                list.add(Map.entry(e.getKey(), s));
        }
        // Sorts by descending ELO. Players with equal ratings keep the order in which the HashMap
        // iterated them.
        list.sort((a, b) -> Integer.compare(b.getValue().elo, a.getValue().elo));
        // Copies the sublist so the caller gets an independent list rather than a view into the
        // full one.
        return list.size() > max ? new ArrayList<>(list.subList(0, max)) : list;
    }

    static void result(UUID id, String mode, boolean win, boolean draw) {
        S s = get(id, mode);
        // Draw is checked first, so a call with both win and draw set counts only as a draw.
        if (draw)
            s.draws++;
        else if (win) {
            s.wins++;
            s.streak++;
            // Example: with streak 2 and best 2, a win makes streak 3, and best becomes 3.
            s.best = Math.max(s.best, s.streak);
        } else {
            s.losses++;
            s.streak = 0;
        }
    }

    static Matchmaker.Entry queued(UUID id) {
        for (Matchmaker.Entry e : Q)
            if (e.id.equals(id))
                return e;
        return null;
    }

    // --- persistence ---------------------------------------------------------

    static synchronized void load() {
        // Clearing first makes a reload replace the data instead of merging it with what is
        // already in memory.
        STAT.clear();
        NAMES.clear();
        Q.clear();
        Store.loadFile(STATS, root -> {
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                UUID id = UUID.fromString(e.getKey());
                JsonObject o = e.getValue().getAsJsonObject();
                NAMES.put(id, o.get("name").getAsString());
                // Uses a TreeMap, matching the map type that get creates.
                Map<String, S> modes = new TreeMap<>();
                JsonObject modesJson = o.getAsJsonObject("modes");
                for (Map.Entry<String, JsonElement> me : modesJson.entrySet()) {
                    JsonObject m = me.getValue().getAsJsonObject();
                    S s = new S();
                    s.elo = m.get("elo").getAsInt();
                    s.wins = m.get("wins").getAsInt();
                    s.losses = m.get("losses").getAsInt();
                    s.draws = m.get("draws").getAsInt();
                    s.kills = m.get("kills").getAsInt();
                    s.deaths = m.get("deaths").getAsInt();
                    s.streak = m.get("streak").getAsInt();
                    s.best = m.get("best").getAsInt();
                    modes.put(me.getKey(), s);
                }
                STAT.put(id, modes);
            }
        }, STAT::clear);
        Store.loadFile(QUEUE, root -> {
            long now = System.currentTimeMillis();
            for (JsonElement el : root.getAsJsonArray("queue")) {
                JsonObject o = el.getAsJsonObject();
                Matchmaker.Entry e = new Matchmaker.Entry();
                e.id = UUID.fromString(o.get("id").getAsString());
                e.mode = o.get("mode").getAsString();
                // The arena is optional in the file; when it is absent it becomes null.
                e.arena = o.has("arena") ? o.get("arena").getAsString() : null;
                e.elo = o.get("elo").getAsInt();
                e.since = o.get("since").getAsLong();
                // Example: an entry queued 31 minutes ago is 1,860,000 ms old. That is not below
                // the 1,800,000 ms limit, so the entry is dropped.
                if (now - e.since < QUEUE_EXPIRE_MS)
                    Q.add(e);
            }
        }, Q::clear);
    }

    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<UUID, Map<String, S>> e : STAT.entrySet()) {
                JsonObject o = new JsonObject();
                // A player with no recorded name is written with an empty string. load reads that
                // back as an empty name.
                o.addProperty("name", NAMES.getOrDefault(e.getKey(), ""));
                JsonObject m = new JsonObject();
                for (Map.Entry<String, S> me : e.getValue().entrySet()) {
                    S s = me.getValue();
                    JsonObject m2 = new JsonObject();
                    m2.addProperty("elo", s.elo);
                    m2.addProperty("wins", s.wins);
                    m2.addProperty("losses", s.losses);
                    m2.addProperty("draws", s.draws);
                    m2.addProperty("kills", s.kills);
                    m2.addProperty("deaths", s.deaths);
                    m2.addProperty("streak", s.streak);
                    m2.addProperty("best", s.best);
                    m.add(me.getKey(), m2);
                }
                o.add("modes", m);
                root.add(e.getKey().toString(), o);
            }
            Store.write(STATS, Store.GSON.toJson(root));
            JsonObject q = new JsonObject();
            JsonArray arr = new JsonArray();
            for (Matchmaker.Entry e : Q) {
                JsonObject o = new JsonObject();
                o.addProperty("id", e.id.toString());
                o.addProperty("mode", e.mode);
                // The arena key is written only when it is set, which matches the has check in
                // load.
                if (e.arena != null)
                    o.addProperty("arena", e.arena);
                o.addProperty("elo", e.elo);
                o.addProperty("since", e.since);
                arr.add(o);
            }
            q.add("queue", arr);
            Store.write(QUEUE, Store.GSON.toJson(q));
        } catch (Exception e) {
            Mc.LOG.error("pvp data could not be written", e);
        }
    }
}
