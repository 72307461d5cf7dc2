/*
 * Runs the per-game extras of the mini-game modes on the server: floors that drop away under
 * runners, parkour checkpoints and fall recovery, item generators and shop villagers, and chest
 * loot with timed refills, plus the admin commands that place these on an arena. onStart creates a
 * Run keyed by game name and onFinish removes it and queues the cleanup. fastTick is the
 * heartbeat: it first drains the command queue, then expires stale chest picks, then advances each
 * running session whose Run belongs to it and dispatches on the game type. World changes mostly go
 * into the shared CMDS queue rather than running at once. RUNS, CMDS and SELECT are static maps
 * shared by all of these paths.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Server-side extras of the game modes: tnt run floors, parkour
 *  checkpoints, bed wars generators and shops, skywars chests. The rules
 *  live in {@link GameXLogic}.
 *  <p>
 *  World changes go through console commands, at most 40 per tick. */
final class GameExtras {
    private GameExtras() {}

    /**
     * One generator shared by every loot roll, slot pick and stack size in this class.
     */
    private static final Random RNG = new Random();
    /**
     * Cap on queued console commands run per fastTick; 100 queued commands run as 40, 40 and then
     * 20 over three ticks.
     */
    private static final int CMDS_PER_TICK = 40;

    /* ----- console command throttle ----- */

    private static final ArrayDeque<String> CMDS = new ArrayDeque<>();

    /**
     * Only appends; nothing runs until the next drain, so the queue keeps the order in which
     * commands were queued.
     */
    private static void queue(String cmd) {
        CMDS.add(cmd);
    }

    /**
     * Runs up to CMDS_PER_TICK commands from the head of the queue, stopping early when it
     * empties, and leaves the rest for later ticks.
     */
    private static void drain(MinecraftServer server) {
        for (int i = 0; i < CMDS_PER_TICK && !CMDS.isEmpty(); i++) {
            Mc.consoleExec(server, CMDS.poll());
        }
    }

    /**
     * Prefix that makes a queued command run in the arena's own world, whatever world the console
     * is in.
     */
    private static String in(GameDef d) {
        return "execute in " + d.world + " run ";
    }

    /**
     * Locale.ROOT keeps the decimal point a dot on any server locale, so coordinates parse in
     * commands; 1.5 becomes "1.50".
     */
    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    /* ----- per-run state ----- */

    /** State of one running game on top of its {@link GameDef}. */
    static final class Run {
        Session session;
        /**
         * Counts fastTick calls made while this run's session was RUNNING; parkour times and
         * generator timing are read from it.
         */
        long ticks;
        long startedMs;
        /**
         * Last elapsed value at which skywars chests were refilled; -1 matches no real elapsed
         * value, so the first due refill goes ahead.
         */
        int lastRefill = -1;
        /** TnT Run: the set, parsed once. */
        Set<String> floorSet;
        /** TnT Run: "x,y,z" -> deadline (ms) when that block gives way. */
        final Map<String, Long> floor = new HashMap<>();
    }

    /**
     * Keyed by game name, so a new onStart for the same game replaces the old Run.
     */
    private static final Map<String, Run> RUNS = new HashMap<>();

    /** Sets up the extras when a game starts. */
    static void onStart(Session s) {
        GameDef d = s.d;
        Run r = new Run();
        r.session = s;
        r.startedMs = System.currentTimeMillis();
        // The Run is stored before the type setup, so fastTick can see it even if that setup
        // queues nothing.
        RUNS.put(d.name, r);
        switch (d.type) {
            case "bedwars" -> spawnShops(d);
            case "skywars" -> fillChests(d);
            case "tnt_run" -> {
                Set<String> set = GameXLogic.parseBlockSet(d.floor);
                // A floor spec that parses to null falls back to sand and gravel, so floorSet is
                // never null for a tnt_run game that started here.
                r.floorSet = set != null ? set : GameXLogic.parseBlockSet("sand+gravel");
            }
            default -> {}
        }
    }

    /** Cleans up when a game ends. */
    static void onFinish(Session s) {
        GameDef d = s.d;
        Run r = RUNS.remove(d.name);
        // Without a Run the game never passed onStart here, so no cleanup is queued.
        if (r == null) {
            return;
        }
        // The tag is also put on the shop villagers in spawnShops, so this kill removes only this
        // arena's villagers.
        String tag = tag(d);
        if (d.type.equals("bedwars")) {
            queue(in(d) + "kill @e[type=minecraft:villager,tag=" + tag + "]");
        }
        if (d.type.equals("bedwars") || d.type.equals("skywars")) {
            /* Generated items and dropped gear must not survive the reset. */
            Region region = d.region();
            if (region != null) {
                // The box size is the inclusive span of the region: minX 10 and maxX 19 give dx =
                // 19 - 10 + 1 = 10.
                queue(in(d) + "kill @e[type=minecraft:item,x=" + region.minX + ",y=" + region.minY + ",z=" + region.minZ
                        + ",dx=" + (region.maxX - region.minX + 1) + ",dy=" + (region.maxY - region.minY + 1) + ",dz="
                        + (region.maxZ - region.minZ + 1) + "]");
            }
        }
        if (d.type.equals("skywars")) {
            for (GameDef.ChestSpot c : d.chests) {
                // Empties every registered chest, including those a fillChests test roll filled.
                queue(in(d) + "data modify block " + c.x + " " + c.y + " " + c.z + " Items set value []");
            }
        }
    }

    private static String tag(GameDef d) {
        // Hyphens become underscores: game "sky-1" gets the tag "omni_gs_sky_1".
        return "omni_gs_" + d.name.replace('-', '_');
    }

    /* ----- loot ----- */

    /** Empty every chest and fill it with a fresh roll. Used at game start,
     *  for skywars refills and for the fill test command. */
    static int fillChests(GameDef d) {
        // Counts only chests that had a loot table; chests without one are emptied but not
        // counted.
        int filled = 0;
        for (GameDef.ChestSpot c : d.chests) {
            GameX.LootTable t = GameX.table(d.lootSet + "_" + c.tier);
            // The empty is queued before the table check, so a chest whose tier has no table still
            // ends up empty.
            queue(in(d) + "data modify block " + c.x + " " + c.y + " " + c.z + " Items set value []");
            // Table names are built as lootSet_tier, e.g. lootSet "classic" and tier "mid" look up
            // "classic_mid".
            if (t == null) {
                continue;
            }
            // The roll count comes from the table's range and is passed to pickSlots to choose
            // slots out of the 27 container slots.
            int rolls = GameXLogic.between(RNG, t.rollsMin, t.rollsMax);
            int[] weights = new int[t.entries.size()];
            for (int i = 0; i < weights.length; i++) {
                weights[i] = t.entries.get(i).weight;
            }
            // Each chosen slot gets one weighted pick of an entry and an amount from that entry's
            // min to max range.
            for (int slot : GameXLogic.pickSlots(RNG, rolls, 27)) {
                GameX.LootEntry e = t.entries.get(GameXLogic.weightedIndex(RNG, weights));
                int n = GameXLogic.between(RNG, e.min, e.max);
                queue(in(d) + "item replace block " + c.x + " " + c.y + " " + c.z + " container." + slot
                        + " with " + e.item + " " + n);
            }
            // Returned to chestFill, which reports this number to the admin.
            filled++;
        }
        return filled;
    }

    /* ----- bed wars ----- */

    private static void spawnShops(GameDef d) {
        // Kills this arena's earlier villagers first, so starting a game twice does not leave two
        // villagers at a spot.
        queue(in(d) + "kill @e[type=minecraft:villager,tag=" + tag(d) + "]");
        for (SmpData.Pos spot : d.shops) {
            // Quotes and backslashes are stripped from the title so it cannot end the quoted name
            // early; NoAI, Invulnerable and PersistenceRequired keep the villager fixed in place
            // and alive.
            queue(in(d) + "summon minecraft:villager " + fmt(spot.x) + " " + fmt(spot.y) + " " + fmt(spot.z)
                    + " {NoAI:1b,Invulnerable:1b,Silent:1b,PersistenceRequired:1b,CustomName:{text:\""
                    + GameX.shopTitle.replace("\"", "").replace("\\", "") + "\"},CustomNameVisible:1b"
                    + ",Rotation:[" + fmt(spot.yaw) + "f,0.0f],Tags:[\"omni_shop\",\"" + tag(d) + "\"]}");
        }
    }

    /** The session owning a shop villager at these coordinates, or null. */
    static Session shopAt(String world, double x, double y, double z) {
        // Scans live sessions of bedwars games in the given world and returns the first whose shop
        // spot lies within 1.6 blocks on x and z and 2.5 on y; a villager at 100.5, 65, 200.5
        // matches a spot at 100, 64, 200.
        for (Session s : Session.BY_GAME.values()) {
            if (!s.d.world.equals(world) || !s.d.type.equals("bedwars")) {
                continue;
            }
            for (SmpData.Pos spot : s.d.shops) {
                if (Math.abs(spot.x - x) <= 1.6 && Math.abs(spot.y - y) <= 2.5 && Math.abs(spot.z - z) <= 1.6) {
                    return s;
                }
            }
        }
        return null;
    }

    private static void genTick(MinecraftServer server, Session s, Run r) {
        GameDef d = s.d;
        for (GameDef.Gen g : d.gens) {
            GameX.GenType type = GameX.gen(g.kind);
            // A generator whose kind has no GenType is skipped rather than failing the tick.
            if (type == null || !GameXLogic.due(r.ticks, GameXLogic.intervalTicks(type.every))) {
                continue;
            }
            if (!g.team.isEmpty() && !teamAlive(s, g.team)) {
                continue; // a team with nobody alive gets nothing
            }
            // The item is summoned 0.3 above the stored position with no motion and PickupDelay 0,
            // so it stays where it lands and can be picked up at once.
            queue(in(d) + "summon minecraft:item " + fmt(g.pos.x) + " " + fmt(g.pos.y + 0.3) + " " + fmt(g.pos.z)
                    + " {Item:{id:\"" + GameXLogic.idOf(type.item) + "\",count:" + type.amount
                    + "},PickupDelay:0,Motion:[0.0d,0.0d,0.0d]}");
        }
    }

    private static boolean teamAlive(Session s, String team) {
        for (Session.P p : s.ps.values()) {
            // Only alive players count, so a team whose players are all out gets no more items
            // from its generators, while shared generators with an empty team keep dropping.
            if (p.alive && team.equals(p.team)) {
                return true;
            }
        }
        return false;
    }

    /* ----- tnt run ----- */

    private static boolean isAir(String id) {
        // An empty id is treated as air too, so an unreadable block never marks or stops the
        // search.
        return id.isEmpty() || id.equals("air") || id.equals("cave_air") || id.equals("void_air");
    }

    private static void floorTick(MinecraftServer server, Session s, Run r) {
        class_3218 world = Mc.worldByName(server, s.d.world);
        if (world == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // floorDelay is taken in tenths of a second with a floor of one: 5 gives 500 ms, while 0
        // or a negative value gives 100 ms.
        long delayMs = Math.max(1, s.d.floorDelay) * 100L;

        /* Mark the block under each runner: feet tile plus the four
         * corners around it, so a runner on a block edge still marks
         * the blocks they stand on. */
        double[][] offs = {{0, 0}, {0.3, 0.3}, {-0.3, 0.3}, {0.3, -0.3}, {-0.3, -0.3}};
        // Once 4000 blocks are waiting, no new blocks are marked until removals bring the map
        // below that size.
        if (r.floor.size() < 4000) {
            for (Session.P p : s.ps.values()) {
                if (!p.alive || p.spec) {
                    continue;
                }
                class_3222 pl = Mc.playerByUuid(server, p.id);
                if (pl == null) {
                    continue;
                }
                Mc.Loc at = Mc.loc(pl);
                for (double[] o : offs) {
                    int bx = (int) Math.floor(at.x + o[0]);
                    int bz = (int) Math.floor(at.z + o[1]);
                    // Looks at the block under the feet and the one below it; standing at y 64.0
                    // gives floor(63.999) = 63, so blocks 63 and 62 are checked.
                    for (int y = (int) Math.floor(at.y - 0.001); y >= (int) Math.floor(at.y - 0.001) - 1; y--) {
                        String id = GameXLogic.blockId(Mc.stateAt(world, bx, y, bz));
                        if (isAir(id)) {
                            continue;
                        }
                        // Only floor blocks are marked, but the break that follows runs for any
                        // solid block, so a non-floor block shields what lies under it.
                        if (r.floorSet.contains(id)) {
                            // putIfAbsent keeps the first deadline, so standing still on a block
                            // does not push its removal later.
                            r.floor.putIfAbsent(bx + "," + y + "," + bz, now + delayMs);
                        }
                        break;
                    }
                }
            }
        }

        /* Remove the marked blocks whose time is up, at most 30 per call. */
        int budget = 30;
        // The budget falls only on actual removals; expired entries that are no longer floor
        // blocks are dropped without using it.
        for (var it = r.floor.entrySet().iterator(); it.hasNext() && budget > 0; ) {
            Map.Entry<String, Long> e = it.next();
            // Entries whose deadline has not passed are left for a later tick.
            if (e.getValue() > now) {
                continue;
            }
            it.remove();
            String[] xyz = e.getKey().split(",");
            int x = Integer.parseInt(xyz[0]);
            int y = Integer.parseInt(xyz[1]);
            int z = Integer.parseInt(xyz[2]);
            String cur = GameXLogic.blockId(Mc.stateAt(world, x, y, z));
            // The block is read again, because it may have been changed since it was marked.
            if (!r.floorSet.contains(cur)) {
                continue; // no longer a floor block
            }
            // These setblock calls run at once instead of going through the CMDS queue, so the
            // floor drops on time even when the queue is long.
            Mc.consoleExec(server, in(s.d) + "setblock " + x + " " + y + " " + z + " minecraft:air");
            /* TnT under the floor block goes as well. */
            if (GameXLogic.blockId(Mc.stateAt(world, x, y - 1, z)).equals("tnt")) {
                Mc.consoleExec(server, in(s.d) + "setblock " + x + " " + (y - 1) + " " + z + " minecraft:air");
            }
            // Removals past 30 wait for the next tick, so a large batch of due blocks goes over
            // several ticks.
            budget--;
        }
    }

    /* ----- parkour ----- */

    /** Track checkpoints and send anyone who fell back to their last one. */
    private static void parkourTick(MinecraftServer server, Session s, Run r) {
        GameDef d = s.d;
        Region region = d.region();
        for (Session.P p : s.ps.values()) {
            if (!p.alive || p.spec || p.respawnIn > 0) {
                continue;
            }
            class_3222 pl = Mc.playerByUuid(server, p.id);
            if (pl == null) {
                continue;
            }
            Mc.Loc at = Mc.loc(pl);
            // Only checkpoints after the current one are tested, so touching an earlier one never
            // moves a player back.
            for (int i = p.cp + 1; i < d.checkpoints.size(); i++) {
                SmpData.Pos c = d.checkpoints.get(i);
                if (GameXLogic.near(at.x, at.y, at.z, c.x, c.y, c.z, 1.6, 2.5)) {
                    // The new value comes from GameXLogic.advance with the current index and the
                    // index touched; both messages then show it 1-based.
                    p.cp = GameXLogic.advance(p.cp, i);
                    Mc.actionBar(pl, "\u00a7aCheckpoint " + (p.cp + 1) + "/" + d.checkpoints.size());
                    Mc.tell(pl, OmniCommand.P + "\u00a7aCheckpoint " + (p.cp + 1) + "/" + d.checkpoints.size()
                            + " \u00a77at " + GameXLogic.timeText(r.ticks) + ". \u00a78/mg checkpoint to come back here.");
                }
            }
            SmpData.Pos checkpoint = checkpointFor(d, p);
            // With a region the fall line is region.minY; without one it is the checkpoint or
            // first spawn height minus 40, e.g. a checkpoint at y 70 gives a line at 30.
            double fall = region != null ? region.minY : (checkpoint != null ? checkpoint.y : d.spawns.get(0).y) - 40;
            if (at.y < fall) {
                // With no checkpoint reached the player goes to the first spawn, so spawns needs
                // an entry for this path.
                SmpData.Pos back = checkpoint != null ? checkpoint : d.spawns.get(0);
                Mc.tp(pl, Mc.worldByName(server, back.world), back.x, back.y, back.z, back.yaw, back.pitch);
            }
        }
    }

    static SmpData.Pos checkpointFor(GameDef d, Session.P p) {
        // A cp of -1 means none reached, and an index past the current list gives null too, so
        // callers fall back to the spawn.
        return p.cp >= 0 && p.cp < d.checkpoints.size() ? d.checkpoints.get(p.cp) : null;
    }

    /** Finish time for the victory message, or empty. */
    static String finishTime(Session s) {
        Run r = RUNS.get(s.d.name);
        // The time is shown only for parkour games that still have a Run; every other case gives
        // an empty string, so callers can append it unconditionally.
        return r != null && s.d.type.equals("parkour") ? " (" + GameXLogic.timeText(r.ticks) + ")" : "";
    }

    /** Names of the games that currently have a run. */
    static Set<String> running() {
        // Returns a copy, so callers can iterate it while games start and end.
        return new java.util.HashSet<>(RUNS.keySet());
    }

    /** Sends a parkour player back to their last checkpoint, or to the start
     *  when {@code start} is set. Returns an error message, or null. */
    static String comeBack(MinecraftServer server, class_3222 p, boolean start) {
        Session s = Session.of(Mc.uuid(p));
        if (s == null || !s.d.type.equals("parkour")) {
            return "You are not in a parkour game.";
        }
        if (s.phase != Session.Phase.RUNNING) {
            return "The game has not started yet.";
        }
        Session.P sp = s.ps.get(Mc.uuid(p));
        if (sp == null || !sp.alive) {
            return "You are not playing.";
        }
        if (start) {
            // Resetting to -1 makes checkpointFor return null, which sends the player to the first
            // spawn; the player's progress is lost.
            sp.cp = -1;
        }
        SmpData.Pos to = checkpointFor(s.d, sp);
        if (to == null) {
            // The first spawn is the fallback both when no checkpoint has been reached and when
            // start was requested.
            to = s.d.spawns.get(0);
        }
        class_3218 world = Mc.worldByName(server, to.world);
        if (world == null) {
            return "The arena world is not loaded.";
        }
        Mc.tp(p, world, to.x, to.y, to.z, to.yaw, to.pitch);
        return null;
    }

    /* ----- timers ----- */

    static void fastTick() {
        MinecraftServer server = Ticker.server();
        if (server == null) {
            return;
        }
        drain(server);
        // Pending chest picks older than their until time are dropped here, once per tick.
        if (SELECT.size() > 0) {
            long now = System.currentTimeMillis();
            SELECT.values().removeIf(p -> p.until < now);
        }
        // Iterates a copy of the sessions, so sessions added or removed during a tick do not
        // disturb the loop.
        for (Session s : new ArrayList<>(Session.BY_GAME.values())) {
            if (s.phase != Session.Phase.RUNNING) {
                continue;
            }
            Run r = RUNS.get(s.d.name);
            // A Run left by an older session of the same game name is skipped, because its session
            // no longer matches.
            if (r == null || r.session != s) {
                continue;
            }
            // Ticks advance before the type work, so the first tick of a run is tick 1.
            r.ticks += 1L;
            try {
                switch (s.d.type) {
                    case "bedwars" -> genTick(server, s, r);
                    case "tnt_run" -> floorTick(server, s, r);
                    case "parkour" -> parkourTick(server, s, r);
                    case "skywars" -> {
                        // The lastRefill check stops a second refill on later ticks while elapsed
                        // still shows the same value; with refill 60, refills happen at elapsed
                        // 60, 120 and so on.
                        if (s.d.refill > 0 && s.elapsed > 0 && s.elapsed != r.lastRefill
                                && s.elapsed % s.d.refill == 0) {
                            r.lastRefill = s.elapsed;
                            fillChests(s.d);
                            s.msg("\u00a7eThe chests were refilled!");
                        }
                    }
                    default -> {}
                }
            } catch (Throwable t) {
                /* One failing game must not stop the others. */
                Mc.LOG.warn("[OmniTools] extras of game {} failed: {}", s.d.name, t.toString());
            }
        }
    }

    /* ----- awaiting clicks (chests) ----- */

    private static final class Pending {
        String kind;     // "chest", "chest-remove"
        String game;
        String tier;
        /**
         * Expiry time in ms; it is set two minutes ahead on pick and moved forward again on each
         * click.
         */
        long until;
    }

    /**
     * At most one pick per player; a new chest add or remove replaces the old one.
     */
    private static final Map<UUID, Pending> SELECT = new HashMap<>();

    /** Handles a block click while the player is picking chests. True if
     *  the click was used for that. */
    static boolean onSelect(MinecraftServer server, class_3222 p, class_3218 world, int x, int y, int z) {
        // Without a pending pick the click is not used, and the caller gets false.
        Pending pend = SELECT.get(Mc.uuid(p));
        if (pend == null) {
            return false;
        }
        GameDef d = GameDef.ALL.get(pend.game);
        // If the arena was deleted, the pick is dropped and the click passes through.
        if (d == null) {
            SELECT.remove(Mc.uuid(p));
            return false;
        }
        // Each click resets the two-minute window, so a player who keeps clicking is never cut
        // off.
        pend.until = System.currentTimeMillis() + 120_000;
        // A click in the wrong world is still used, returning true, but changes nothing.
        if (!Mc.worldId(world).equals(d.world)) {
            Mc.tell(p, OmniCommand.P + "\u00a7cThat block is not in " + d.world + ".");
            return true;
        }
        String id = GameXLogic.blockId(Mc.stateAt(world, x, y, z));
        /* An existing chest of this game here? */
        GameDef.ChestSpot hit = null;
        // If several entries share the coordinates, the last one is taken.
        for (GameDef.ChestSpot c : d.chests) {
            if (c.x == x && c.y == y && c.z == z) {
                hit = c;
            }
        }
        // Removal checks only the registered list, not the block's type, so an entry whose block
        // was broken can still be removed.
        if (pend.kind.equals("chest-remove")) {
            if (hit == null) {
                Mc.tell(p, OmniCommand.P + "\u00a7cThat block is not a registered chest.");
            } else {
                d.chests.remove(hit);
                GameDef.save();
                Mc.tell(p, OmniCommand.P + "\u00a7eChest removed (" + d.chests.size() + " left).");
            }
            return true;
        }
        // Any block id containing "chest" or "barrel" is accepted, e.g. a trapped chest.
        if (!id.contains("chest") && !id.contains("barrel")) {
            Mc.tell(p, OmniCommand.P + "\u00a7cThat is not a chest or barrel (" + (id.isEmpty() ? "?" : id) + ").");
            return true;
        }
        // Clicking a registered chest again changes its tier in place instead of adding a
        // duplicate.
        if (hit != null) {
            hit.tier = pend.tier;
            Mc.tell(p, OmniCommand.P + "\u00a7eChest updated to tier " + pend.tier + ".");
        } else {
            GameDef.ChestSpot c = new GameDef.ChestSpot();
            c.x = x;
            c.y = y;
            c.z = z;
            c.tier = pend.tier;
            d.chests.add(c);
            Mc.tell(p, OmniCommand.P + "\u00a7aChest " + d.chests.size() + " added (" + pend.tier
                    + "). Keep clicking chests, then /omni " + GameAdmin.kindPath(d.kind) + " chest " + d.name + " done");
        }
        // Saves both after a tier change and after an add.
        GameDef.save();
        return true;
    }

    /* ----- commands ----- */

    /** Command nodes for chests, generators, shops and checkpoints of the
     *  arenas of one mode. */
    static List<LiteralArgumentBuilder<class_2168>> nodes(String mode) {
        // Tree per mode: chest name add [tier] | remove | done | list | clear | fill; gen name add
        // kind [team] | list | clear; shop name add | list | clear; checkpoint name add | list |
        // clear | remove n.
        List<LiteralArgumentBuilder<class_2168>> out = new ArrayList<>();
        // Add without a tier uses "island"; remove passes "island" only as a filler, since removal
        // ignores the tier.
        out.add(OmniCommand.lit("chest").then(name(mode)
                .then(OmniCommand.lit("add").executes(c -> chestAdd(c, mode, "island"))
                        .then(OmniCommand.arg("tier", StringArgumentType.word()).suggests((c, b) -> {
                            b.suggest("island");
                            b.suggest("mid");
                            return b.buildFuture();
                        }).executes(c -> chestAdd(c, mode, Store.norm(OmniCommand.str(c, "tier"))))))
                .then(OmniCommand.lit("remove").executes(c -> chestPick(c, mode, "chest-remove", "island")))
                .then(OmniCommand.lit("done").executes(GameExtras::chestDone))
                .then(OmniCommand.lit("list").executes(c -> chestList(c, mode)))
                .then(OmniCommand.lit("clear").executes(c -> chestClear(c, mode)))
                .then(OmniCommand.lit("fill").executes(c -> chestFill(c, mode)))));
        out.add(OmniCommand.lit("gen").then(name(mode)
                .then(OmniCommand.lit("add").then(OmniCommand.arg("kind", StringArgumentType.word()).suggests((c, b) -> {
                    for (String k : GameX.GENS.keySet()) {
                        // Suggests the generator kinds that start with what has been typed so far,
                        // in lowercase.
                        if (k.startsWith(b.getRemainingLowerCase())) {
                            b.suggest(k);
                        }
                    }
                    return b.buildFuture();
                }).executes(c -> genAdd(c, mode, "")).then(OmniCommand.arg("team", StringArgumentType.word()).executes(c -> {
                    return genAdd(c, mode, Store.norm(OmniCommand.str(c, "team")));
                }))))
                .then(OmniCommand.lit("list").executes(c -> genList(c, mode)))
                .then(OmniCommand.lit("clear").executes(c -> genClear(c, mode)))));
        out.add(OmniCommand.lit("shop").then(name(mode)
                .then(OmniCommand.lit("add").executes(c -> shopAdd(c, mode)))
                .then(OmniCommand.lit("list").executes(c -> shopList(c, mode)))
                .then(OmniCommand.lit("clear").executes(c -> shopClear(c, mode)))));
        // The range 1 to 64 matches the 64-checkpoint cap in cpAdd.
        out.add(OmniCommand.lit("checkpoint").then(name(mode)
                .then(OmniCommand.lit("add").executes(c -> cpAdd(c, mode)))
                .then(OmniCommand.lit("list").executes(c -> cpList(c, mode)))
                .then(OmniCommand.lit("clear").executes(c -> cpClear(c, mode)))
                .then(OmniCommand.lit("remove").then(OmniCommand.arg("n", IntegerArgumentType.integer(1, 64)).executes(c -> cpRemove(c, mode))))));
        return out;
    }

    private static RequiredArgumentBuilder<class_2168, String> name(String mode) {
        // Arena names for the mode are suggested through GameAdmin.names.
        return OmniCommand.arg("name", StringArgumentType.word()).suggests(GameAdmin.names(mode));
    }

    private static GameDef def(CommandContext<class_2168> c, String mode) {
        // Looks up the arena from the name argument within this mode; callers answer a null with
        // "No such arena.".
        return GameDef.get(OmniCommand.str(c, "name"), mode);
    }

    /* ----- chest editing ----- */

    private static int chestAdd(CommandContext<class_2168> ctx, String mode, String tier) {
        /* Besides island and mid, any tier that has a loot table named
         * <lootset>_<tier> is accepted. */
        if (!(tier.equals("island") || tier.equals("mid"))) {
            // A custom tier is known when any loot table key ends in "_" plus the tier, e.g.
            // "classic_center" accepts "center".
            boolean known = false;
            for (String t : GameX.LOOT.keySet()) {
                if (t.endsWith("_" + tier)) {
                    known = true;
                }
            }
            if (!known) {
                return OmniCommand.fail(ctx.getSource(), "Tiers: island, mid (or add a table named <lootset>_<tier> to gamex.json).");
            }
        }
        return chestPick(ctx, mode, "chest", tier);
    }

    private static int chestPick(CommandContext<class_2168> ctx, String mode, String kind, String tier) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        class_3222 p;
        try {
            // If this call throws, the source is not a player and the command fails without
            // storing a pick.
            p = ctx.getSource().method_9207();
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            return OmniCommand.fail(ctx.getSource(), "Only players can do this.");
        }
        /* Remember what the player's next clicks are for. */
        Pending pend = new Pending();
        pend.kind = kind;
        pend.game = d.name;
        pend.tier = tier;
        // The pick lasts two minutes unless clicks renew it in onSelect.
        pend.until = System.currentTimeMillis() + 120_000;
        SELECT.put(Mc.uuid(p), pend);
        OmniCommand.ok(ctx.getSource(), (kind.equals("chest") ? "Right-click the chests (tier " + tier + ")." : "Right-click the chests to remove.")
                + " Finish with /omni " + GameAdmin.kindPath(mode) + " chest " + d.name + " done");
        return 1;
    }

    private static int chestDone(CommandContext<class_2168> ctx) {
        try {
            // Drops the player's pick whatever arena or mode it was for.
            SELECT.remove(Mc.uuid(ctx.getSource().method_9207()));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            return OmniCommand.fail(ctx.getSource(), "Only players can do this.");
        }
        OmniCommand.ok(ctx.getSource(), "Picking finished.");
        return 1;
    }

    private static int chestList(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        OmniCommand.ok(ctx.getSource(), d.chests.size() + " chest(s), loot set \u00a7e" + d.lootSet + "\u00a77, refill "
                + (d.refill == 0 ? "off" : d.refill + "s"));
        int n = 0;
        for (GameDef.ChestSpot c : d.chests) {
            OmniCommand.line(ctx.getSource(), "\u00a77" + (++n) + ": " + c.x + " " + c.y + " " + c.z + " (" + c.tier + ")");
        }
        // Returns the chest count as the command result.
        return d.chests.size();
    }

    private static int chestClear(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        d.chests.clear();
        GameDef.save();
        OmniCommand.ok(ctx.getSource(), "All chests removed from the list.");
        return 1;
    }

    /** Empty all chests and give them a fresh roll as a test, only while
     *  the arena is not in use. */
    private static int chestFill(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        // Refused while a session holds this game, so a test roll cannot change chests during a
        // game.
        if (Session.BY_GAME.containsKey(d.name)) {
            return OmniCommand.fail(ctx.getSource(), "Not while it is in use.");
        }
        // Only the queue is filled here; the chests change as drain runs the commands on later
        // ticks.
        int n = fillChests(d);
        OmniCommand.ok(ctx.getSource(), "Filling " + n + " chest(s) as a test (they are emptied again when a game ends).");
        return 1;
    }

    /* ----- generators ----- */

    private static int genAdd(CommandContext<class_2168> ctx, String mode, String team) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        // The kind is normalized before lookup, and the failure lists every known kind.
        String kind = Store.norm(OmniCommand.str(ctx, "kind"));
        if (GameX.gen(kind) == null) {
            return OmniCommand.fail(ctx.getSource(), "Generator types: " + String.join(", ", GameX.GENS.keySet()));
        }
        // An empty team means a shared generator; any other value must be one of GameDef.COLORS.
        if (!team.isEmpty() && Arrays.stream(GameDef.COLORS).noneMatch(team::equals)) {
            return OmniCommand.fail(ctx.getSource(), "Teams: " + String.join(", ", GameDef.COLORS));
        }
        SmpData.Pos where = SmpData.Pos.of(ctx.getSource().method_9207());
        // The world check is skipped only for an arena with no locked world and no spawns; any
        // other arena needs the player to stand in its world.
        if (!d.worldLocked && d.spawns.isEmpty()) {
            /* An arena without a locked world or spawns accepts any world. */
        } else if (!d.world.equals(where.world)) {
            return OmniCommand.fail(ctx.getSource(), "This arena belongs to " + d.world + ".");
        }
        GameDef.Gen g = new GameDef.Gen();
        // The generator is placed at the player's own position, so items drop at their feet.
        g.pos = where;
        g.kind = kind;
        g.team = team;
        d.gens.add(g);
        GameDef.save();
        OmniCommand.ok(ctx.getSource(), "Generator " + d.gens.size() + " (" + kind + (team.isEmpty() ? ", shared" : ", team " + team) + ") placed here. Items drop at your feet.");
        return 1;
    }

    private static int genList(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        OmniCommand.ok(ctx.getSource(), d.gens.size() + " generator(s)");
        int n = 0;
        for (GameDef.Gen g : d.gens) {
            OmniCommand.line(ctx.getSource(), "\u00a77" + (++n) + ": " + g.kind + (g.team.isEmpty() ? "" : " (" + g.team + ")")
                    + " at " + (int) g.pos.x + " " + (int) g.pos.y + " " + (int) g.pos.z);
        }
        return d.gens.size();
    }

    private static int genClear(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        d.gens.clear();
        GameDef.save();
        OmniCommand.ok(ctx.getSource(), "Generators removed.");
        return 1;
    }

    /* ----- shops, parkour checkpoints ----- */

    private static int shopAdd(CommandContext<class_2168> ctx, String mode) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        // Non-players fail here by the exception thrown from the method, which Brigadier reports.
        SmpData.Pos where = SmpData.Pos.of(ctx.getSource().method_9207());
        if (!d.worldLocked && d.spawns.isEmpty()) {
            /* any world */
        } else if (!d.world.equals(where.world)) {
            return OmniCommand.fail(ctx.getSource(), "This arena belongs to " + d.world + ".");
        }
        // The villager is summoned here only at the next game start, through spawnShops.
        d.shops.add(where);
        GameDef.save();
        OmniCommand.ok(ctx.getSource(), "Shop villager " + d.shops.size() + " will stand here when a game starts.");
        return 1;
    }

    private static int shopList(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        OmniCommand.ok(ctx.getSource(), d.shops.size() + " shop(s)");
        int n = 0;
        for (SmpData.Pos s : d.shops) {
            OmniCommand.line(ctx.getSource(), "\u00a77" + (++n) + ": " + (int) s.x + " " + (int) s.y + " " + (int) s.z);
        }
        return d.shops.size();
    }

    private static int shopClear(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        d.shops.clear();
        GameDef.save();
        OmniCommand.ok(ctx.getSource(), "Shops removed.");
        return 1;
    }

    private static int cpAdd(CommandContext<class_2168> ctx, String mode) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        SmpData.Pos where = SmpData.Pos.of(ctx.getSource().method_9207());
        if (!d.worldLocked && d.spawns.isEmpty()) {
            // any world
        } else if (!d.world.equals(where.world)) {
            return OmniCommand.fail(ctx.getSource(), "This arena belongs to " + d.world + ".");
        }
        // Checkpoints are capped at 64, so cpRemove's range covers every index.
        if (d.checkpoints.size() >= 64) {
            return OmniCommand.fail(ctx.getSource(), "At most 64 checkpoints.");
        }
        d.checkpoints.add(where);
        GameDef.save();
        OmniCommand.ok(ctx.getSource(), "Checkpoint " + d.checkpoints.size() + " set here (players touch it within about 1.5 blocks). Add them in the order of the course.");
        return 1;
    }

    private static int cpList(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        OmniCommand.ok(ctx.getSource(), d.checkpoints.size() + " checkpoint(s)");
        int n = 0;
        for (SmpData.Pos c : d.checkpoints) {
            OmniCommand.line(ctx.getSource(), "\u00a77" + (++n) + ": " + (int) c.x + " " + (int) c.y + " " + (int) c.z);
        }
        return d.checkpoints.size();
    }

    private static int cpClear(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        d.checkpoints.clear();
        GameDef.save();
        OmniCommand.ok(ctx.getSource(), "Checkpoints removed.");
        return 1;
    }

    private static int cpRemove(CommandContext<class_2168> ctx, String mode) {
        GameDef d = def(ctx, mode);
        if (d == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        // n is 1-based as shown by cpList; above the current count the command fails without
        // change.
        int n = IntegerArgumentType.getInteger(ctx, "n");
        if (n > d.checkpoints.size()) {
            return OmniCommand.fail(ctx.getSource(), "There are only " + d.checkpoints.size() + " checkpoints.");
        }
        // Removing by index shifts every later checkpoint down by one.
        d.checkpoints.remove(n - 1);
        GameDef.save();
        OmniCommand.ok(ctx.getSource(), "Checkpoint " + n + " removed.");
        return 1;
    }

    /** Number of console commands still waiting. */
    static int queued() {
        // Size of CMDS, counting commands that drain has not yet run.
        return CMDS.size();
    }

    /** Drops a player's pending chest pick. */
    static void forget(UUID id) {
        SELECT.remove(id);
    }
}
