/*
 * Holds the settings of one configurable arena game and the registry ALL of every configured game,
 * which is saved as one JSON object keyed by game name. create builds a new definition with
 * presets for its type, and problem reports the first reason the game cannot start. region, zone
 * and finish turn stored corner pairs into Regions. save writes every entry of ALL through toJson,
 * while load empties ALL and refills it through fromJson; both lock on the class. get looks a game
 * up by its Store.norm name and returns it only when its kind matches.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;

/** A configured game: arena layout, rules and rewards. */
final class GameDef {
    /**
     * Location of the games file inside the shared Store directory; load and save both use it.
     */
    static final Path FILE = Store.DIR.resolve("games.json");
    /** Known game types. */
    static final Set<String> TYPES = Set.of("duel", "ffa", "tdm", "koth", "lms",
            "practice", "spleef", "tnt_run", "parkour", "bedwars", "skywars");
    static final String[] COLORS = {"red", "blue", "green", "yellow"};

    /**
     * A TreeMap keeps the keys sorted, so save adds the games to the root object in key order.
     */
    static final Map<String, GameDef> ALL = new TreeMap<>();

    /**
     * name is never written by toJson; fromJson takes it from the game's key in the file.
     */
    String name;
    /**
     * kind is what get filters on, and a value of "mg" makes create turn sidebar on and elo off.
     */
    String kind = "pvp"; // pvp | mg
    String type = "ffa";
    String world = "minecraft:overworld";
    boolean worldLocked;
    SmpData.Pos lobby;
    SmpData.Pos spec;
    final java.util.List<SmpData.Pos> spawns = new java.util.ArrayList<>();
    final Map<String, SmpData.Pos> beds = new LinkedHashMap<>();
    /**
     * Three corner pairs, each three ints in x, y, z order: c1/c2 for region(), z1/z2 for zone(),
     * f1/f2 for finish(). A pair only forms a Region once both corners are set.
     */
    int[] c1, c2, z1, z2, f1, f2;
    int min = 2, max = 8;
    int countdown = 10, timeLimit = 600;
    /**
     * Zero by default; a type preset or teamGame() decides whether teams must later reach 2.
     */
    int teams;
    int resetDelay = 5;
    int lives = 1;
    int winScore = 20;
    boolean pvp = true, build, keepInv, friendlyFire, sidebar;
    boolean elo = true, killRewards = true;
    String loadout = "";
    long rewardWin, rewardLose;
    String rewardKit = "";

    // ---- map content ----
    static final class ChestSpot { int x, y, z; String tier = "island"; }
    /**
     * A generator spot with a kind and an owning team; an empty team string is the default.
     */
    static final class Gen { SmpData.Pos pos; String kind = "iron"; String team = ""; }
    final java.util.List<ChestSpot> chests = new java.util.ArrayList<>();
    final java.util.List<Gen> gens = new java.util.ArrayList<>();
    final java.util.List<SmpData.Pos> shops = new java.util.ArrayList<>();
    final java.util.List<SmpData.Pos> checkpoints = new java.util.ArrayList<>();
    String floor = "sand+gravel";
    int floorDelay = 8;
    int refill;
    String lootSet = "skywars";

    /**
     * Each of these returns null until both corners of its pair are set, so callers must check for
     * null.
     */
    Region region() { return box(c1, c2); }
    Region zone() { return box(z1, z2); }
    Region finish() { return box(f1, f2); }

    /**
     * Passes the corners to Region in the order they were stored and reads only indexes 0 to 2 of
     * each.
     */
    private static Region box(int[] a, int[] b) {
        return a == null || b == null ? null : new Region(a[0], a[1], a[2], b[0], b[1], b[2]);
    }

    /**
     * True for tdm and bedwars even when teams is 0, so for example a bedwars game with teams 0
     * counts as a team game, and problem() then asks for teams of at least 2.
     */
    boolean teamGame() { return teams > 1 || type.equals("tdm") || type.equals("bedwars"); }

    /** Why this game cannot start, or null when it can. */
    String problem() {
        // Checks run in a fixed order and only the first failure is reported, so a game with no
        // spawns shows only that message.
        if (spawns.isEmpty()) return "no spawn points (use spawn add)";
        if (type.equals("koth") && zone() == null) return "no koth zone";
        if (type.equals("parkour") && finish() == null) return "no finish region";
        // Needs two beds no matter how many teams are set; beds is keyed by team name.
        if (type.equals("bedwars") && beds.size() < 2) return "bedwars needs at least 2 beds";
        if (teamGame() && teams < 2) return "set teams to at least 2";
        return null;
    }

    /** problem() plus a check that the game's world is loaded. */
    String problem(MinecraftServer server) {
        // The world is looked up only after every layout check has passed, so layout messages take
        // precedence.
        String base = problem();
        if (base != null) return base;
        if (Mc.worldByName(server, world) == null) {
            String dim = DimSpec.nameOf(world);
            // A dimension name known to Dims gets a hint: a load command if it is a runtime
            // dimension, otherwise a note to restart. Any other world gets no hint.
            String hint = dim != null && Dims.DIMS.containsKey(dim)
                    ? (Dims.isRuntime(dim)
                            ? " (open it with /omni admin dim load " + dim + ")"
                            : " (restart the server to load the new dimension)")
                    : "";
            return "the world " + world + " is not loaded" + hint;
        }
        return null;
    }

    /** Spectator position: spec, else lobby, else spawn 0. */
    SmpData.Pos specPos() { return spec != null ? spec : lobby != null ? lobby : spawns.get(0); }

    // ---- persistence ----
    private static JsonArray arr(int[] v) {
        // Returns null for a missing corner, but toJson only calls it with corners that are set.
        if (v == null) return null;
        JsonArray a = new JsonArray();
        for (int x : v) a.add(x);
        return a;
    }

    /**
     * Reads exactly three entries: extra entries are ignored, and fewer than three throws.
     */
    private static int[] ints(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
    }

    /**
     * Optional positions and corners are left out when null, while every list and scalar is always
     * written, even when empty.
     */
    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("type", type);
        o.addProperty("world", world);
        o.addProperty("worldLocked", worldLocked);
        if (lobby != null) o.add("lobby", lobby.toJson());
        if (spec != null) o.add("spec", spec.toJson());
        JsonArray sp = new JsonArray();
        for (SmpData.Pos p : spawns) sp.add(p.toJson());
        o.add("spawns", sp);
        JsonObject bs = new JsonObject();
        for (var e : beds.entrySet()) bs.add(e.getKey(), e.getValue().toJson());
        o.add("beds", bs);
        if (c1 != null) o.add("c1", arr(c1));
        if (c2 != null) o.add("c2", arr(c2));
        if (z1 != null) o.add("z1", arr(z1));
        if (z2 != null) o.add("z2", arr(z2));
        if (f1 != null) o.add("f1", arr(f1));
        if (f2 != null) o.add("f2", arr(f2));
        o.addProperty("min", min);
        o.addProperty("max", max);
        o.addProperty("countdown", countdown);
        o.addProperty("timeLimit", timeLimit);
        o.addProperty("teams", teams);
        o.addProperty("resetDelay", resetDelay);
        o.addProperty("lives", lives);
        o.addProperty("winScore", winScore);
        o.addProperty("pvp", pvp);
        o.addProperty("build", build);
        o.addProperty("keepInv", keepInv);
        o.addProperty("friendlyFire", friendlyFire);
        o.addProperty("sidebar", sidebar);
        o.addProperty("elo", elo);
        o.addProperty("killRewards", killRewards);
        o.addProperty("loadout", loadout);
        o.addProperty("rewardWin", rewardWin);
        o.addProperty("rewardLose", rewardLose);
        o.addProperty("rewardKit", rewardKit);
        o.addProperty("floor", floor);
        o.addProperty("floorDelay", floorDelay);
        o.addProperty("refill", refill);
        o.addProperty("lootSet", lootSet);
        JsonArray ch = new JsonArray();
        for (ChestSpot c : chests) {
            JsonObject j = new JsonObject();
            j.addProperty("x", c.x); j.addProperty("y", c.y); j.addProperty("z", c.z);
            j.addProperty("tier", c.tier);
            ch.add(j);
        }
        o.add("chests", ch);
        JsonArray gs = new JsonArray();
        for (Gen g : gens) {
            JsonObject j = new JsonObject();
            j.add("pos", g.pos.toJson());
            j.addProperty("kind", g.kind);
            j.addProperty("team", g.team);
            gs.add(j);
        }
        o.add("gens", gs);
        JsonArray ss = new JsonArray();
        for (SmpData.Pos p : shops) ss.add(p.toJson());
        o.add("shops", ss);
        JsonArray cpa = new JsonArray();
        for (SmpData.Pos p : checkpoints) cpa.add(p.toJson());
        o.add("checkpoints", cpa);
        return o;
    }

    /**
     * Every key from kind through rewardKit, except lobby, spec, worldLocked and the corners, must
     * be present: Gson's get returns null for an absent key, so the call after it throws.
     * worldLocked, floor, floorDelay, refill, lootSet and the map-content lists fall back to their
     * defaults when absent.
     */
    static GameDef fromJson(String name, JsonObject o) {
        GameDef g = new GameDef();
        g.name = name;
        g.kind = o.get("kind").getAsString();
        g.type = o.get("type").getAsString();
        g.world = o.get("world").getAsString();
        g.worldLocked = o.has("worldLocked") && o.get("worldLocked").getAsBoolean();
        if (o.has("lobby")) g.lobby = SmpData.Pos.fromJson(o.getAsJsonObject("lobby"));
        if (o.has("spec")) g.spec = SmpData.Pos.fromJson(o.getAsJsonObject("spec"));
        for (JsonElement e : o.getAsJsonArray("spawns")) g.spawns.add(SmpData.Pos.fromJson(e.getAsJsonObject()));
        for (var e : o.getAsJsonObject("beds").entrySet())
            g.beds.put(e.getKey(), SmpData.Pos.fromJson(e.getValue().getAsJsonObject()));
        if (o.has("c1")) g.c1 = ints(o.get("c1"));
        if (o.has("c2")) g.c2 = ints(o.get("c2"));
        if (o.has("z1")) g.z1 = ints(o.get("z1"));
        if (o.has("z2")) g.z2 = ints(o.get("z2"));
        if (o.has("f1")) g.f1 = ints(o.get("f1"));
        if (o.has("f2")) g.f2 = ints(o.get("f2"));
        g.min = o.get("min").getAsInt();
        g.max = o.get("max").getAsInt();
        g.countdown = o.get("countdown").getAsInt();
        g.timeLimit = o.get("timeLimit").getAsInt();
        g.teams = o.get("teams").getAsInt();
        g.resetDelay = o.get("resetDelay").getAsInt();
        g.lives = o.get("lives").getAsInt();
        g.winScore = o.get("winScore").getAsInt();
        g.pvp = o.get("pvp").getAsBoolean();
        g.build = o.get("build").getAsBoolean();
        g.keepInv = o.get("keepInv").getAsBoolean();
        g.friendlyFire = o.get("friendlyFire").getAsBoolean();
        g.sidebar = o.get("sidebar").getAsBoolean();
        g.elo = o.get("elo").getAsBoolean();
        g.killRewards = o.get("killRewards").getAsBoolean();
        g.loadout = o.get("loadout").getAsString();
        g.rewardWin = o.get("rewardWin").getAsLong();
        g.rewardLose = o.get("rewardLose").getAsLong();
        g.rewardKit = o.get("rewardKit").getAsString();
        if (o.has("floor")) g.floor = o.get("floor").getAsString();
        if (o.has("floorDelay")) g.floorDelay = o.get("floorDelay").getAsInt();
        if (o.has("refill")) g.refill = o.get("refill").getAsInt();
        if (o.has("lootSet")) g.lootSet = o.get("lootSet").getAsString();
        if (o.has("chests")) for (JsonElement ce : o.getAsJsonArray("chests")) {
            JsonObject j = ce.getAsJsonObject();
            ChestSpot c = new ChestSpot();
            c.x = j.get("x").getAsInt(); c.y = j.get("y").getAsInt(); c.z = j.get("z").getAsInt();
            if (j.has("tier")) c.tier = j.get("tier").getAsString();
            g.chests.add(c);
        }
        if (o.has("gens")) for (JsonElement ge : o.getAsJsonArray("gens")) {
            JsonObject j = ge.getAsJsonObject();
            Gen gn = new Gen();
            gn.pos = SmpData.Pos.fromJson(j.getAsJsonObject("pos"));
            if (j.has("kind")) gn.kind = j.get("kind").getAsString();
            if (j.has("team")) gn.team = j.get("team").getAsString();
            g.gens.add(gn);
        }
        if (o.has("shops")) for (JsonElement se : o.getAsJsonArray("shops"))
            g.shops.add(SmpData.Pos.fromJson(se.getAsJsonObject()));
        if (o.has("checkpoints")) for (JsonElement pe : o.getAsJsonArray("checkpoints"))
            g.checkpoints.add(SmpData.Pos.fromJson(pe.getAsJsonObject()));
        return g;
    }

    /**
     * Starts from the field defaults and applies presets for the type. For example, kind "mg" with
     * type "duel" gives min 2, max 2, timeLimit 300, sidebar on and elo off. Unknown types keep
     * every default.
     */
    static GameDef create(String name, String kind, String type) {
        GameDef g = new GameDef();
        g.name = name;
        g.kind = kind;
        g.type = type;
        g.sidebar = kind.equals("mg");
        switch (type) {
            case "duel" -> { g.min = 2; g.max = 2; g.timeLimit = 300; }
            case "tdm" -> { g.teams = 2; g.max = 16; g.lives = 0; g.winScore = 20; }
            case "koth" -> { g.lives = 0; g.winScore = 100; g.max = 12; }
            case "practice" -> { g.lives = 0; g.timeLimit = 0; g.elo = false; g.killRewards = false; }
            case "spleef" -> { g.build = true; g.pvp = false; g.timeLimit = 300; }
            case "tnt_run" -> { g.pvp = false; g.timeLimit = 300; }
            case "parkour" -> { g.min = 1; g.lives = 0; g.pvp = false; g.timeLimit = 600; }
            case "bedwars" -> { g.teams = 2; g.max = 8; g.lives = 0; g.build = true; g.timeLimit = 1800; }
            case "skywars" -> { g.build = true; g.timeLimit = 900; }
            default -> {} // other types keep the defaults
        }
        // Runs after the switch, so elo is off for every "mg" game whatever its type preset set.
        if (kind.equals("mg")) g.elo = false;
        return g;
    }

    // ---- file io ----
    static synchronized void load() {
        // ALL is emptied first, so games no longer in the file do not survive a reload; ALL::clear
        // is also passed to loadFile as its second callback.
        ALL.clear();
        // Each top-level key becomes both the map key and the game's name.
        Store.loadFile(FILE, root -> {
            for (var e : root.entrySet())
                ALL.put(e.getKey(), fromJson(e.getKey(), e.getValue().getAsJsonObject()));
        }, ALL::clear);
    }

    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            // Each game is keyed by its own name field, so a name that differs from its key in ALL
            // is saved under the name.
            for (GameDef g : ALL.values()) root.add(g.name, g.toJson());
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("games.json could not be written", e);
        }
    }

    /** The game with this name if it is of the given kind, else null. */
    static GameDef get(String name, String kind) {
        // Returns null both when no game has the normalized name and when the game found is of the
        // other kind, so callers cannot tell the two cases apart.
        GameDef g = ALL.get(Store.norm(name));
        return g == null || !g.kind.equals(kind) ? null : g;
    }
}
