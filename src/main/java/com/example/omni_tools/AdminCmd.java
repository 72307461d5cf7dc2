/*
 * Builds the "admin" command subtree and runs the operator tools behind it: server health reports,
 * entity clearing, freezing players, audit-log viewing, live settings edits, zip backups, rotating
 * announcements, maintenance mode and season resets. Each command handler reads its arguments from
 * the Brigadier context, works on the server from `method_9211()`, and replies through
 * `OmniCommand.ok`, `line` or `fail`. Maintenance, announcement and backup state lives in static
 * fields that `load` fills from admin.json, and most handlers that change these fields call
 * `saveState` afterwards. `tick` must be called repeatedly to drive the auto-clear timer, rotating
 * announcements and scheduled backups. `freezeTick` must also be called repeatedly to hold frozen
 * players in place.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Operator tooling: performance, chunk and entity cleanup, auto-clear,
 * freeze, broadcast, backups, announcements, maintenance, the live settings
 * browser, and the audit viewer.
 */
final class AdminCmd {

    /**
     * `FILE` stores the state that `saveState` writes and `load` reads. `BACKUPS` sits inside
     * `Store.DIR`, so `backup()` must skip it while walking that directory, or older zips would be
     * packed into new ones.
     */
    static final Path FILE = Store.DIR.resolve("admin.json");
    static final Path BACKUPS = Store.DIR.resolve("backups");

    /**
     * `maintenance`, `maintenanceMsg`, `announce`, `announceMinutes`, `MESSAGES` and `lastBackup`
     * are written to admin.json by `saveState`. The initial values here apply until `load`
     * replaces them.
     */
    private static boolean maintenance;
    private static String maintenanceMsg = "The server is in maintenance. Please come back later.";
    private static boolean announce;
    private static int announceMinutes = 10;
    private static final List<String> MESSAGES = new ArrayList<>();
    private static long lastBackup;

    /**
     * These three fields are never persisted. After a restart `nextAnnounce` and `nextClear` are
     * 0, which `tick` treats as "not scheduled" and replaces with one full interval from now.
     * `announceIndex` restarts the rotation at the first message.
     */
    private static long nextAnnounce;
    private static long nextClear;
    private static int announceIndex;

    private AdminCmd() {}

    /**
     * Wraps `Ranks.atLeast` as a `requires` predicate, so nodes the source may not use are hidden
     * and refused by Brigadier before any handler runs.
     */
    private static Predicate<class_2168> lvl(int level) {
        return src -> Ranks.atLeast(src, level);
    }

    /**
     * The root node needs level 1, and each child adds its own stricter requirement (mostly 2 or
     * 3, or `OmniCommand::admin` for reload and hooks). A source therefore sees only the tools its
     * rank allows. Sub-trees from `Dims`, `SignShops`, `MarketCmd`, `SmpCmd` and `Social` are
     * attached under the same root.
     */
    static LiteralArgumentBuilder<class_2168> tree() {
        LiteralArgumentBuilder<class_2168> admin = OmniCommand.<class_2168>lit("admin")
            .requires(lvl(1))
            .executes(ctx -> {
                OmniCommand.ok(ctx.getSource(), "§6Admin tools. /omni help admin lists everything.");
                return 1;
            })
            // Performance
            .then(OmniCommand.<class_2168>lit("perf").requires(lvl(2)).executes(AdminCmd::perf))
            .then(OmniCommand.<class_2168>lit("chunks").requires(lvl(2)).executes(AdminCmd::chunks))
            .then(OmniCommand.<class_2168>lit("entities").requires(lvl(2))
                .executes(ctx -> entities(ctx, null))
                .then(OmniCommand.arg("world", StringArgumentType.word()).suggests(worlds())
                    .executes(ctx -> entities(ctx, OmniCommand.str(ctx, "world")))))
            .then(OmniCommand.<class_2168>lit("clear").requires(lvl(2))
                .then(OmniCommand.arg("what", StringArgumentType.word())
                    .suggests((ctx, b) -> {
                        // These suggestions match the four cases that `clear()` accepts. Any other
                        // word still parses as a word argument and is rejected inside `clear()`
                        // with a usage message.
                        for (String s : new String[] {"items", "xp", "arrows", "all"}) {
                            b.suggest(s);
                        }
                        return b.buildFuture();
                    })
                    .executes(ctx -> clear(ctx, null))
                    .then(OmniCommand.arg("world", StringArgumentType.word()).suggests(worlds())
                        .executes(ctx -> clear(ctx, OmniCommand.str(ctx, "world"))))))
            .then(OmniCommand.<class_2168>lit("autoclear").requires(lvl(3))
                .then(OmniCommand.lit("on").executes(ctx -> autoClear(ctx, true, 0)))
                .then(OmniCommand.lit("off").executes(ctx -> autoClear(ctx, false, 0)))
                .then(OmniCommand.arg("minutes", IntegerArgumentType.integer(1, 1440))
                    .executes(ctx -> autoClear(ctx, true, IntegerArgumentType.getInteger(ctx, "minutes")))))
            .then(OmniCommand.<class_2168>lit("gc").requires(lvl(3)).executes(AdminCmd::gc))
            // Moderation helpers
            .then(OmniCommand.<class_2168>lit("inspect").requires(lvl(2))
                .then(OmniCommand.arg("player", StringArgumentType.word()).executes(AdminCmd::inspect)))
            .then(OmniCommand.<class_2168>lit("freeze").requires(lvl(2))
                .then(OmniCommand.arg("player", StringArgumentType.word()).executes(c -> freeze(c, true))))
            .then(OmniCommand.<class_2168>lit("unfreeze").requires(lvl(2))
                .then(OmniCommand.arg("player", StringArgumentType.word()).executes(c -> freeze(c, false))))
            .then(OmniCommand.<class_2168>lit("broadcast").requires(lvl(2))
                .then(OmniCommand.arg("text", StringArgumentType.greedyString()).executes(AdminCmd::broadcast)))
            .then(OmniCommand.<class_2168>lit("audit").requires(lvl(2))
                .then(OmniCommand.<class_2168>lit("tail").executes(c -> audit(c, null, 10))
                    .then(OmniCommand.arg("n", IntegerArgumentType.integer(1, 30))
                        .executes(c -> audit(c, null, IntegerArgumentType.getInteger(c, "n")))))
                .then(OmniCommand.lit("search")
                    .then(OmniCommand.arg("word", StringArgumentType.word())
                        .executes(c -> audit(c, OmniCommand.str(c, "word"), 10)))))
            // Settings
            .then(OmniCommand.<class_2168>lit("settings").requires(lvl(3))
                .then(OmniCommand.lit("list").executes(AdminCmd::settingsList))
                .then(OmniCommand.lit("get")
                    .then(OmniCommand.arg("key", StringArgumentType.word()).suggests(settingKeys())
                        .executes(AdminCmd::settingsGet)))
                .then(OmniCommand.lit("set")
                    .then(OmniCommand.arg("key", StringArgumentType.word()).suggests(settingKeys())
                        .then(OmniCommand.arg("value", StringArgumentType.greedyString())
                            .executes(AdminCmd::settingsSet)))))
            .then(OmniCommand.<class_2168>lit("backup").requires(lvl(3))
                .then(OmniCommand.lit("now").executes(AdminCmd::backupNow))
                .then(OmniCommand.lit("list").executes(AdminCmd::backupList)))
            .then(OmniCommand.<class_2168>lit("announce").requires(lvl(3))
                .then(OmniCommand.lit("on").executes(c -> announceOn(c, true)))
                .then(OmniCommand.lit("off").executes(c -> announceOn(c, false)))
                .then(OmniCommand.lit("list").executes(AdminCmd::announceList))
                .then(OmniCommand.lit("now").executes(c -> {
                    // Sends the next message in the rotation right away, whether `announce` is on
                    // or off. `nextAnnounce` is not touched, so the timed schedule keeps its
                    // current slot.
                    sendAnnouncement(c.getSource().method_9211());
                    return 1;
                }))
                .then(OmniCommand.lit("interval")
                    .then(OmniCommand.arg("minutes", IntegerArgumentType.integer(1, 1440))
                        .executes(AdminCmd::announceInterval)))
                .then(OmniCommand.lit("add")
                    .then(OmniCommand.arg("text", StringArgumentType.greedyString())
                        .executes(AdminCmd::announceAdd)))
                .then(OmniCommand.lit("remove")
                    .then(OmniCommand.arg("n", IntegerArgumentType.integer(1, 100))
                        .executes(AdminCmd::announceRemove))))
            .then(OmniCommand.<class_2168>lit("maintenance").requires(lvl(3))
                .then(OmniCommand.lit("on").executes(c -> maintenanceOn(c, true, null))
                    .then(OmniCommand.arg("message", StringArgumentType.greedyString())
                        .executes(c -> maintenanceOn(c, true, OmniCommand.str(c, "message")))))
                .then(OmniCommand.lit("off").executes(c -> maintenanceOn(c, false, null)))
                .then(OmniCommand.lit("status")
                    .executes(c -> {
                        OmniCommand.ok(c.getSource(), "Maintenance: "
                            + (maintenance ? "ON - " + maintenanceMsg : "off"));
                        return 1;
                    })))
            .then(OmniCommand.<class_2168>lit("season").requires(lvl(3))
                .then(OmniCommand.lit("new").executes(c -> season(c, 50))
                    .then(OmniCommand.arg("keep", IntegerArgumentType.integer(0, 100))
                        .executes(c -> season(c, IntegerArgumentType.getInteger(c, "keep"))))))
            .then(OmniCommand.<class_2168>lit("reload").requires(OmniCommand::admin).executes(OmniCommand::reload))
            .then(OmniCommand.<class_2168>lit("hooks").requires(OmniCommand::admin).executes(OmniCommand::hooks))
            .then(Dims.tree())
            .then(SignShops.tree())
            .then(MarketCmd.ecoTree("eco", false, true))
            .then(MarketCmd.marketTree("market", false, true));

        // `SmpCmd` and `Social` supply whole admin nodes, which are appended after the fixed
        // children. Their own `requires` checks apply in addition to the root's level-1 check.
        for (LiteralArgumentBuilder<class_2168> node : SmpCmd.adminNodes()) {
            admin.then(node);
        }
        for (LiteralArgumentBuilder<class_2168> node : Social.adminNodes()) {
            admin.then(node);
        }
        return admin;
    }

    private static SuggestionProvider<class_2168> worlds() {
        return (ctx, b) -> {
            for (class_3218 w : ctx.getSource().method_9211().method_3738()) {
                String id = Mc.worldId(w);
                // The namespace is dropped, as a word argument takes no ':'. The suggestions are
                // then the short form that pick() accepts.
                String shortId = id.substring(id.indexOf(':') + 1);
                // The prefix test uses the lowercased remaining input, so typing "NETH" still
                // suggests "the_nether".
                if (shortId.startsWith(b.getRemainingLowerCase())) {
                    b.suggest(shortId);
                }
            }
            return b.buildFuture();
        };
    }

    private static SuggestionProvider<class_2168> settingKeys() {
        return (ctx, b) -> {
            for (String key : SettingsReg.ALL.keySet()) {
                if (key.toLowerCase().startsWith(b.getRemainingLowerCase())) {
                    b.suggest(key);
                }
            }
            return b.buildFuture();
        };
    }

    /**
     * Returns every world whose id matches the argument in one of three ways: exactly, with
     * "minecraft:" prepended, or as the path after any namespace. A null argument returns all
     * worlds. An unknown name returns an empty list, and callers then report nothing found or
     * remove nothing.
     */
    private static List<class_3218> pick(MinecraftServer server, String worldArg) {
        List<class_3218> out = new ArrayList<>();
        for (class_3218 w : server.method_3738()) {
            String id = Mc.worldId(w);
            // Example: the argument "the_nether" matches "minecraft:the_nether" through the second
            // test. A custom "mymod:the_nether" would also match through the suffix test, so both
            // worlds would be included.
            if (worldArg == null || id.equals(worldArg)
                || id.equals("minecraft:" + worldArg) || id.endsWith(":" + worldArg)) {
                out.add(w);
            }
        }
        return out;
    }

    private static int perf(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        // `Perf` reports negative values for figures it cannot measure. The output below prints
        // "?" for such mspt values instead of a negative number.
        double tps = Perf.tps(server);
        double mspt = Perf.mspt(server);
        double worst = Perf.maxMspt(server);
        OmniCommand.ok(ctx.getSource(), "§6Server health");
        OmniCommand.line(ctx.getSource(), "§7TPS " + Perf.tpsColor(tps) + tps + "§7, tick "
            + (mspt < 0 ? "?" : String.format("%.1f", mspt)) + " ms avg, "
            + (worst < 0 ? "?" : String.format("%.1f", worst)) + " ms worst of the last 100");
        OmniCommand.line(ctx.getSource(), "§7Memory §f" + Perf.usedMb() + "§7/§f" + Perf.maxMb()
            + " MB§7, uptime §f" + Perf.uptime() + "§7, players §f" + Mc.online(server).size()
            + "/" + server.method_3760().method_14592());
        for (class_3218 w : server.method_3738()) {
            OmniCommand.line(ctx.getSource(), "§7" + Mc.worldId(w)
                + ": chunks §f" + Perf.loadedChunks(w)
                + "§7, entities §f" + Perf.total(Perf.entities(w)));
        }
        // Lists counters from other subsystems: live game sessions, whether any snapshot job is
        // busy, and how many delayed steps the scheduler holds.
        OmniCommand.line(ctx.getSource(), "§8Sessions " + Session.BY_GAME.size()
            + ", snapshot jobs running: " + (Snapshot.busyAny() ? "yes" : "no")
            + ", delayed steps " + Scheduler.queued());
        return 1;
    }

    private static int chunks(CommandContext<class_2168> ctx) {
        int total = 0;
        for (class_3218 w : ctx.getSource().method_9211().method_3738()) {
            int loaded = Perf.loadedChunks(w);
            // A negative per-world count is still printed as is, but it adds nothing to the total.
            // Only real counts are summed.
            total += Math.max(0, loaded);
            OmniCommand.line(ctx.getSource(), "§7" + Mc.worldId(w) + ": §f" + loaded + "§7 loaded chunks");
        }
        OmniCommand.ok(ctx.getSource(), "Total loaded chunks: §f" + total
            + "§7. Lower view-distance and simulation-distance in server.properties if this is high.");
        // The command result is the summed chunk count, so callers such as `/execute store`
        // receive the total.
        return total;
    }

    private static int entities(CommandContext<class_2168> ctx, String worldArg) {
        MinecraftServer server = ctx.getSource().method_9211();
        // Counts are merged by entity type across the selected worlds. Example: 40 "item" in one
        // world and 15 in another become one entry "item" = 55.
        Map<String, Integer> total = new HashMap<>();
        for (class_3218 w : pick(server, worldArg)) {
            for (Map.Entry<String, Integer> e : Perf.entities(w).entrySet()) {
                total.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }
        if (total.isEmpty()) {
            return OmniCommand.fail(ctx.getSource(), "No entities (or no such world).");
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(total.entrySet());
        // The comparator takes b before a, which sorts descending: the most common types come
        // first and the top 12 are printed.
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        OmniCommand.ok(ctx.getSource(), "Entities: §f" + Perf.total(total) + "§7 (top 12)");
        for (int i = 0; i < Math.min(12, sorted.size()); i++) {
            OmniCommand.line(ctx.getSource(), "§f" + sorted.get(i).getValue()
                + " §7" + sorted.get(i).getKey());
        }
        // Returns the number of distinct entity types, not the number of entities.
        return sorted.size();
    }

    private static int clear(CommandContext<class_2168> ctx, String worldArg) {
        MinecraftServer server = ctx.getSource().method_9211();
        // `Store.norm` is applied before the switch, so the case labels below only need to list
        // the normalised forms.
        String what = Store.norm(OmniCommand.str(ctx, "what"));
        List<String> types = new ArrayList<>();
        // Each keyword maps to entity type paths without a namespace, as `clearTypes` expects.
        // "all" is the union of the other three cases.
        switch (what) {
            case "items" -> types.add("item");
            case "xp" -> types.add("experience_orb");
            case "arrows" -> { types.add("arrow"); types.add("spectral_arrow"); }
            case "all" -> {
                types.add("item");
                types.add("experience_orb");
                types.add("arrow");
                types.add("spectral_arrow");
            }
            default -> {
                return OmniCommand.fail(ctx.getSource(), "Use: items, xp, arrows, all.");
            }
        }
        // `removed` comes from the counts that `Perf.entities` reported just before the kill
        // commands ran. It is not a count reported by the kill itself.
        int removed = clearTypes(server, pick(server, worldArg), types);
        OmniCommand.ok(ctx.getSource(), "Removed §f" + removed + "§7 entities (" + what
            + "). Named or dropped-by-players items are removed too.");
        // The log entry records who ran the command, but not what or where, because the target and
        // data arguments are null.
        Audit.log("admin_clear", OmniCommand.auditActor(ctx.getSource()), null, null);
        return removed;
    }

    /**
     * Shared by the manual clear command and the timed clear in `tick`. Each type is killed with
     * one console command per world, and a type with zero entities in a world sends no command
     * there.
     */
    private static int clearTypes(MinecraftServer server, List<class_3218> worlds, List<String> types) {
        int removed = 0;
        for (class_3218 w : worlds) {
            Map<String, Integer> counts = Perf.entities(w);
            for (String type : types) {
                int n = counts.getOrDefault(type, 0);
                if (n == 0) {
                    continue;
                }
                removed += n;
                // Type names are stored without a namespace, so minecraft: is added for the
                // selector. The kill runs as a console command in this world; distance=0.. keeps the
                // selector to that world.
                Mc.consoleExec(server, "execute in " + Mc.worldId(w)
                    + " run kill @e[type=minecraft:" + type + ",distance=0..]");
            }
        }
        return removed;
    }

    private static int autoClear(CommandContext<class_2168> ctx, boolean on, int minutes) {
        // Even "off" saves to `Settings`, so the state survives a restart. A minutes value of 0
        // keeps the stored interval unchanged, which is why the on and off literals pass 0.
        Settings.autoClear = on;
        if (minutes > 0) {
            Settings.autoClearMinutes = minutes;
        }
        Settings.save();
        // Restarts the countdown from now. A new interval takes effect at once instead of after
        // the old deadline.
        nextClear = System.currentTimeMillis() + Settings.autoClearMinutes * 60_000L;
        OmniCommand.ok(ctx.getSource(), "Auto clear: " + (on
            ? "every " + Settings.autoClearMinutes + " min (items, xp orbs, arrows), with warnings." : "off"));
        return 1;
    }

    private static int gc(CommandContext<class_2168> ctx) {
        long before = Perf.usedMb();
        // The value shown after the arrow is sampled right after `System.gc()` returns. How much
        // memory was actually freed depends on the JVM.
        System.gc();
        OmniCommand.ok(ctx.getSource(), "Memory " + before + " -> " + Perf.usedMb()
            + " MB. (Java frees memory by itself; use this only to measure.)");
        return 1;
    }

    private static int inspect(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        // `Social.resolve` turns the typed name into a UUID and a display name, so offline players
        // can be inspected too. When it returns null, the command fails.
        Map.Entry<UUID, String> who = Social.resolve(server, OmniCommand.str(ctx, "player"));
        if (who == null) {
            return OmniCommand.fail(ctx.getSource(), "Unknown player.");
        }
        UUID uuid = who.getKey();
        // Position, health, game and combat details are shown only when the UUID belongs to an
        // online player. The rank, balance, homes and claims line works offline.
        class_3222 online = Mc.playerByUuid(server, uuid);
        OmniCommand.ok(ctx.getSource(), "§e" + who.getValue() + "§7 " + (online == null ? "(offline)" : "(online)"));
        OmniCommand.line(ctx.getSource(), "§7Rank §f" + Ranks.name(uuid)
            + "§7, power " + Ranks.power(uuid) + ", balance §f" + Settings.money(Eco.bal(uuid))
            + "§7, homes §f" + Homes.names(uuid).size() + "§7, claims §f" + Land.INDEX.countOf(uuid));
        if (online != null) {
            Mc.Loc loc = Mc.loc(online);
            // `Session.of` returns null when the player is in no game, and the game name part is
            // then left out.
            Session s = Session.of(uuid);
            OmniCommand.line(ctx.getSource(), "§7At §f" + (int) loc.x + " " + (int) loc.y
                + " " + (int) loc.z + "§7 in " + Mc.worldId(loc.world)
                + ", health " + Math.round(Mc.health(online))
                + (s == null ? "" : ", in game " + s.d.name)
                + (PvpCore.inCombat(uuid) ? ", §cin combat " + PvpCore.combatSeconds(uuid) + "s" : "")
                + (FROZEN.containsKey(uuid) ? ", §bfrozen" : ""));
        }
        // A mute entry is shown with its reason. An empty reason prints plain "Muted".
        Social.Mute mute = Social.MUTES.get(uuid);
        if (mute != null) {
            OmniCommand.line(ctx.getSource(), "§cMuted" + (mute.reason.isEmpty() ? "" : ": " + mute.reason));
        }
        return 1;
    }

    /**
     * Maps each frozen player's UUID to the position where they were frozen. The map is in memory
     * only, so a restart releases everyone.
     */
    private static final Map<UUID, SmpData.Pos> FROZEN = new HashMap<>();

    private static int freeze(CommandContext<class_2168> ctx, boolean on) {
        // The target must be online both to freeze and to unfreeze, because the lookup is by
        // online name.
        class_3222 target = Mc.playerByName(ctx.getSource().method_9211(), OmniCommand.str(ctx, "player"));
        if (target == null) {
            return OmniCommand.fail(ctx.getSource(), "That player is not online.");
        }
        if (on) {
            // `put` on a player who is already frozen replaces the anchor with their current
            // position.
            FROZEN.put(Mc.uuid(target), SmpData.Pos.of(target));
        } else {
            FROZEN.remove(Mc.uuid(target));
        }
        Mc.tell(target, OmniCommand.P + (on
            ? "§bYou were frozen by staff. Do not log out." : "§aYou can move again."));
        OmniCommand.ok(ctx.getSource(), Mc.nameOf(target) + (on ? " is frozen." : " is free."));
        Audit.log(on ? "admin_freeze" : "admin_unfreeze", Mc.uuid(target), Mc.nameOf(target), null);
        return 1;
    }

    /**
     * Returns at once while nobody is frozen. Offline entries are skipped but kept, so a frozen
     * player who logs back in is pulled back to the anchor.
     */
    static void freezeTick() {
        if (FROZEN.isEmpty()) {
            return;
        }
        MinecraftServer server = Ticker.server();
        if (server == null) {
            return;
        }
        for (Map.Entry<UUID, SmpData.Pos> e : FROZEN.entrySet()) {
            class_3222 p = Mc.playerByUuid(server, e.getKey());
            if (p == null) {
                continue;
            }
            Mc.Loc loc = Mc.loc(p);
            SmpData.Pos pos = e.getValue();
            double dx = loc.x - pos.x;
            double dy = loc.y - pos.y;
            double dz = loc.z - pos.z;
            // Compares squared distance with 0.25, so the limit is 0.5 blocks. Example: dx = 0.4,
            // dz = 0.4 gives 0.32, so the player is teleported. A head turn alone moves nothing,
            // and yaw and pitch are kept from the current location.
            if (dx * dx + dy * dy + dz * dz > 0.25) {
                // The anchor stores a world name. If `Mc.worldByName` cannot find that world, the
                // player is left where they are.
                class_3218 w = Mc.worldByName(server, pos.world);
                if (w != null) {
                    Mc.tp(p, w, pos.x, pos.y, pos.z, loc.yaw, loc.pitch);
                }
            }
        }
    }

    private static int broadcast(CommandContext<class_2168> ctx) {
        // `RankLogic.colors` converts the '&' codes, so operators can colour broadcast text the
        // same way as the "[Broadcast]" prefix.
        String text = RankLogic.colors("&6[Broadcast] &f" + OmniCommand.str(ctx, "text"));
        for (class_3222 p : Mc.online(ctx.getSource().method_9211())) {
            Mc.tell(p, text);
        }
        // The raw text, without the prefix, is written to the server log.
        Mc.LOG.info("[broadcast] {}", OmniCommand.str(ctx, "text"));
        return 1;
    }

    private static int audit(CommandContext<class_2168> ctx, String search, int n) {
        Path file = Audit.FILE;
        // A missing audit file is reported as "no log yet", and nothing is read.
        if (!Files.exists(file)) {
            return OmniCommand.fail(ctx.getSource(), "No audit log yet.");
        }
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            List<String> picked = new ArrayList<>();
            // Walks from the last line backwards, which gives newest first. It stops once n
            // entries match. Search matching ignores case and looks at the whole JSON line.
            for (int i = lines.size() - 1; i >= 0 && picked.size() < n; i--) {
                if (search == null || lines.get(i).toLowerCase().contains(search.toLowerCase())) {
                    picked.add(lines.get(i));
                }
            }
            if (picked.isEmpty()) {
                return OmniCommand.fail(ctx.getSource(), "Nothing found.");
            }
            OmniCommand.ok(ctx.getSource(), "Audit (newest first):");
            for (String line : picked) {
                // Each audit line is parsed as its own JSON object. A line that fails to parse, or
                // lacks "ts" or "type", throws, and the catch below then fails the whole listing.
                JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                String data = o.has("data") ? o.get("data").toString() : "";
                // The timestamp is expected in ISO form "yyyy-MM-ddTHH:mm:ss". Characters 5 to 19
                // give "MM-ddTHH:mm:ss", and the 'T' is replaced by a space. Data longer than 90
                // characters is cut and marked with "...".
                OmniCommand.line(ctx.getSource(), "§8" + o.get("ts").getAsString().substring(5, 19).replace('T', ' ')
                    + " §e" + o.get("type").getAsString()
                    + " §f" + (o.has("name") ? o.get("name").getAsString() : "-")
                    + " §7" + (data.length() > 90 ? data.substring(0, 90) + "..." : data));
            }
            return picked.size();
        } catch (Exception e) {
            return OmniCommand.fail(ctx.getSource(), "The audit log could not be read: " + e);
        }
    }

    private static int settingsList(CommandContext<class_2168> ctx) {
        OmniCommand.ok(ctx.getSource(), "Settings (/omni admin settings set <key> <value>):");
        for (SettingsReg.E e : SettingsReg.ALL.values()) {
            // Every registered entry is read through its getter, so the list shows live values,
            // not values from the file.
            OmniCommand.line(ctx.getSource(), "§e" + e.key + "§7 = §f" + e.get.get());
        }
        return SettingsReg.ALL.size();
    }

    private static int settingsGet(CommandContext<class_2168> ctx) {
        SettingsReg.E e = SettingsReg.ALL.get(OmniCommand.str(ctx, "key"));
        if (e == null) {
            return OmniCommand.fail(ctx.getSource(), "Unknown key. /omni admin settings list");
        }
        OmniCommand.ok(ctx.getSource(), e.key + " = §f" + e.get.get() + "§7 (" + e.kind + ")");
        return 1;
    }

    /**
     * A key lookup is exact and case-sensitive against `SettingsReg.ALL`. The suggestions offer
     * the stored spelling.
     */
    private static int settingsSet(CommandContext<class_2168> ctx) {
        SettingsReg.E e = SettingsReg.ALL.get(OmniCommand.str(ctx, "key"));
        if (e == null) {
            return OmniCommand.fail(ctx.getSource(), "Unknown key. /omni admin settings list");
        }
        // `before` is taken from the getter ahead of the change, so the audit record and reply
        // show the real old value.
        String before = e.get.get();
        // The setter returns an error text when the value is rejected and null when it succeeds.
        // On error nothing is saved or logged.
        String err = e.set.apply(OmniCommand.str(ctx, "value"));
        if (err != null) {
            return OmniCommand.fail(ctx.getSource(), err);
        }
        Settings.save();
        JsonObject data = Audit.data();
        data.addProperty("key", e.key);
        data.addProperty("before", before);
        // `after` is read back through the getter, not copied from the input, so it shows the
        // value the setter actually stored.
        data.addProperty("after", e.get.get());
        Audit.log("admin_setting", OmniCommand.auditActor(ctx.getSource()), null, data);
        OmniCommand.ok(ctx.getSource(), e.key + ": " + before + " -> §f" + e.get.get());
        return 1;
    }

    // ---------------- backups ----------------

    static String backup() {
        try {
            Files.createDirectories(BACKUPS);
            // The timestamp pattern yyyyMMdd-HHmmss sorts the same way as text and as time. The
            // pruning step below relies on that order.
            Path zip = BACKUPS.resolve("omnitools-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".zip");
            // Flushes all stores to disk first, so the zip holds current data and not what was
            // last written.
            Store.saveAll();
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip));
                 Stream<Path> walk = Files.walk(Store.DIR)) {
                // Adapts the stream to a for-each loop, so the checked IOException from
                // `putNextEntry` or `copy` can propagate to the catch.
                for (Path p : (Iterable<Path>) walk::iterator) {
                    // Directories get no entries of their own, because file entries carry the full
                    // relative path. Anything under `BACKUPS` is skipped.
                    if (Files.isDirectory(p) || p.startsWith(BACKUPS)) {
                        continue;
                    }
                    // Entry names use '/' separators even on Windows, where `Path.toString` gives
                    // '\'.
                    out.putNextEntry(new ZipEntry(Store.DIR.relativize(p).toString().replace('\\', '/')));
                    Files.copy(p, out);
                    out.closeEntry();
                }
            }
            // prune old backups
            List<Path> all = new ArrayList<>();
            try (Stream<Path> s = Files.list(BACKUPS)) {
                // Sorting by file name puts the oldest backup first, because of the timestamp in
                // the name.
                s.filter(p -> p.getFileName().toString().endsWith(".zip")).sorted().forEach(all::add);
            }
            // Deletes from the front, which is the oldest, until at most `Settings.backupKeep`
            // zips remain. The new zip counts toward that limit.
            while (all.size() > Settings.backupKeep) {
                Files.deleteIfExists(all.remove(0));
            }
            // `lastBackup` is updated and saved only when the zip and pruning both succeed. A
            // failing scheduled backup is therefore retried on the next tick.
            lastBackup = System.currentTimeMillis();
            saveState();
            return null;
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static int backupNow(CommandContext<class_2168> ctx) {
        String err = backup();
        if (err != null) {
            return OmniCommand.fail(ctx.getSource(), "Backup failed: " + err);
        }
        OmniCommand.ok(ctx.getSource(), "Backup saved in config/omnitools/backups (keeping the newest "
            + Settings.backupKeep + ").");
        return 1;
    }

    private static int backupList(CommandContext<class_2168> ctx) {
        // A missing backups folder yields an empty stream, so the "no backups" reply is used
        // instead of an exception.
        try (Stream<Path> s = Files.exists(BACKUPS) ? Files.list(BACKUPS) : Stream.empty()) {
            List<Path> all = new ArrayList<>();
            s.filter(p -> p.getFileName().toString().endsWith(".zip")).sorted().forEach(all::add);
            if (all.isEmpty()) {
                return OmniCommand.fail(ctx.getSource(), "No backups yet.");
            }
            for (Path p : all) {
                // Sizes are whole kilobytes from integer division, so a file under 1024 bytes
                // shows 0 KB.
                OmniCommand.line(ctx.getSource(), "§f" + p.getFileName() + " §7" + Files.size(p) / 1024 + " KB");
            }
            return all.size();
        } catch (IOException e) {
            return OmniCommand.fail(ctx.getSource(), e.toString());
        }
    }

    // ---------------- announcements ----------------

    private static int announceOn(CommandContext<class_2168> ctx, boolean on) {
        announce = on;
        // Turning announcements on or off both restart the countdown, so the first timed message
        // comes a full interval after switching on.
        nextAnnounce = System.currentTimeMillis() + announceMinutes * 60_000L;
        saveState();
        OmniCommand.ok(ctx.getSource(), "Announcements " + (on
            ? "on (every " + announceMinutes + " min)." : "off."));
        return 1;
    }

    private static int announceInterval(CommandContext<class_2168> ctx) {
        announceMinutes = IntegerArgumentType.getInteger(ctx, "minutes");
        // Applies the new interval at once by rescheduling from now.
        nextAnnounce = System.currentTimeMillis() + announceMinutes * 60_000L;
        saveState();
        OmniCommand.ok(ctx.getSource(), "Interval: " + announceMinutes + " min.");
        return 1;
    }

    private static int announceAdd(CommandContext<class_2168> ctx) {
        // At most 50 messages are stored. A 51st add is refused and nothing is saved.
        if (MESSAGES.size() >= 50) {
            return OmniCommand.fail(ctx.getSource(), "At most 50 messages.");
        }
        MESSAGES.add(OmniCommand.str(ctx, "text"));
        saveState();
        OmniCommand.ok(ctx.getSource(), "Message " + MESSAGES.size() + " added.");
        return 1;
    }

    private static int announceRemove(CommandContext<class_2168> ctx) {
        // The argument is 1-based (1 to 100), so n is at least 0. Only the upper bound needs
        // checking against the list size.
        int n = IntegerArgumentType.getInteger(ctx, "n") - 1;
        if (n >= MESSAGES.size()) {
            return OmniCommand.fail(ctx.getSource(), "No such message.");
        }
        MESSAGES.remove(n);
        saveState();
        OmniCommand.ok(ctx.getSource(), "Removed.");
        return 1;
    }

    private static int announceList(CommandContext<class_2168> ctx) {
        if (MESSAGES.isEmpty()) {
            return OmniCommand.fail(ctx.getSource(), "No messages. Add one: /omni admin announce add <text>");
        }
        for (int i = 0; i < MESSAGES.size(); i++) {
            OmniCommand.line(ctx.getSource(), "§e" + (i + 1) + ". §r" + RankLogic.colors(MESSAGES.get(i)));
        }
        return MESSAGES.size();
    }

    private static void sendAnnouncement(MinecraftServer server) {
        if (MESSAGES.isEmpty()) {
            return;
        }
        // Round-robin rotation: the index grows on every send and wraps by the list size. Example:
        // with 3 messages, the fifth send has index 4, 4 % 3 = 1, which is the second message.
        String msg = RankLogic.colors("&6[Info] &f" + MESSAGES.get(announceIndex++ % MESSAGES.size()));
        for (class_3222 p : Mc.online(server)) {
            Mc.tell(p, msg);
        }
    }

    // ---------------- maintenance ----------------

    private static int maintenanceOn(CommandContext<class_2168> ctx, boolean on, String message) {
        maintenance = on;
        // Without a message argument the previous text is kept, so "maintenance on" can reuse it.
        // The text is also kept when maintenance is turned off.
        if (message != null) {
            maintenanceMsg = message;
        }
        saveState();
        if (on) {
            int kicked = 0;
            for (class_3222 p : Mc.online(ctx.getSource().method_9211())) {
                // Players at level 2 or above are exempt from the kick. `maintenanceBlocks` uses
                // the same threshold.
                if (Ranks.atLeast(p.method_64396(), 2)) {
                    continue;
                }
                // Each kick runs as a console command with the player's name and the maintenance
                // text as the reason.
                Mc.consoleExec(ctx.getSource().method_9211(), "kick " + Mc.nameOf(p) + " " + maintenanceMsg);
                kicked++;
            }
            OmniCommand.ok(ctx.getSource(), "Maintenance ON. " + kicked
                + " player(s) kicked; moderators and operators can still join.");
        } else {
            OmniCommand.ok(ctx.getSource(), "Maintenance off.");
        }
        return 1;
    }

    static boolean maintenanceBlocks(class_3222 player) {
        // Returns true only while maintenance is on and the player is below level 2. Players whom
        // the kick loop spares are not blocked here either.
        return maintenance && !Ranks.atLeast(player.method_64396(), 2);
    }

    static String maintenanceMessage() {
        return maintenanceMsg;
    }

    // ---------------- season rollover ----------------

    private static int season(CommandContext<class_2168> ctx, int keepPercent) {
        // The season node requires only level 3, so season additionally needs OmniCommand.admin.
        if (!OmniCommand.admin(ctx.getSource())) {
            return OmniCommand.fail(ctx.getSource(), "Operators only.");
        }
        // Back up before the ratings are reset; without a backup nothing is reset.
        String err = backup();
        if (err != null) {
            return OmniCommand.fail(ctx.getSource(), "Backup failed, the season was not changed: " + err);
        }
        // `keepPercent` is passed to `PvpCore.newSeason`, and the returned count of reset players
        // is both reported and returned as the command result.
        int reset = PvpCore.newSeason(keepPercent);
        for (class_3222 p : Mc.online(ctx.getSource().method_9211())) {
            Mc.tell(p, OmniCommand.P + "§6A new PvP season started! Ratings were pulled toward 1000 (kept "
                + keepPercent + "%).");
        }
        OmniCommand.ok(ctx.getSource(), "New season: " + reset
            + " player(s) reset (a backup was made first).");
        return reset;
    }

    // ---------------- ticking ----------------

    static void tick() {
        // With no server available, nothing is scheduled or sent, and all timers wait for the next
        // call.
        MinecraftServer server = Ticker.server();
        if (server == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (Settings.autoClear) {
            // A zero deadline means no countdown has started since startup, so the first clear
            // comes one full interval later.
            if (nextClear == 0L) {
                nextClear = now + Settings.autoClearMinutes * 60_000L;
            }
            // Whole seconds left, using integer division. Example: 30,999 ms left gives 30, so the
            // 30-second warning is sent on a tick that lands in that second.
            long left = (nextClear - now) / 1000;
            if (left == 30 || left == 10 || left == 5) {
                for (class_3222 p : Mc.online(server)) {
                    Mc.tell(p, OmniCommand.P + "§eDropped items will be cleared in " + left + "s.");
                }
            }
            if (now >= nextClear) {
                List<String> types = List.of("item", "experience_orb", "arrow", "spectral_arrow");
                // The timed clear covers every world (`pick` with null) and uses the same four
                // types as "clear all".
                int removed = clearTypes(server, pick(server, null), types);
                for (class_3222 p : Mc.online(server)) {
                    Mc.tell(p, OmniCommand.P + "§aCleared " + removed + " dropped entities.");
                }
                // The next deadline is counted from this clear, not from the old deadline, so a
                // late tick does not cause back-to-back clears.
                nextClear = now + Settings.autoClearMinutes * 60_000L;
            }
        }
        // The timer only runs while there is at least one message. With an empty list,
        // `nextAnnounce` keeps its old value until messages are added.
        if (announce && !MESSAGES.isEmpty()) {
            if (nextAnnounce == 0L) {
                nextAnnounce = now + announceMinutes * 60_000L;
            }
            if (now >= nextAnnounce) {
                sendAnnouncement(server);
                nextAnnounce = now + announceMinutes * 60_000L;
            }
        }
        // A `backupHours` of 0 or less disables scheduled backups. With `lastBackup` still 0, as
        // on a first start, the first tick with a positive setting makes a backup at once.
        if (Settings.backupHours > 0 && now - lastBackup > Settings.backupHours * 3_600_000L) {
            String err = backup();
            if (err != null) {
                Mc.LOG.warn("[OmniTools] scheduled backup failed: {}", err);
            }
        }
    }

    // ---------------- persistence ----------------

    static synchronized void load() {
        // The list is cleared first, so a reload does not append the saved messages to the ones
        // already in memory.
        MESSAGES.clear();
        // The loader expects every key that `saveState` writes. The third argument clears the
        // messages; when `Store.loadFile` calls it is decided there.
        Store.loadFile(FILE, d -> {
            maintenance = d.get("maintenance").getAsBoolean();
            maintenanceMsg = d.get("maintenanceMessage").getAsString();
            announce = d.get("announce").getAsBoolean();
            announceMinutes = d.get("announceMinutes").getAsInt();
            lastBackup = d.get("lastBackup").getAsLong();
            for (JsonElement e : d.getAsJsonArray("messages")) {
                MESSAGES.add(e.getAsString());
            }
        }, MESSAGES::clear);
    }

    /**
     * Synchronized like `load`, so a save cannot interleave with a load on the same shared fields.
     * Errors are logged, not thrown, so a command that changed state still replies normally.
     */
    static synchronized void saveState() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("maintenance", maintenance);
            o.addProperty("maintenanceMessage", maintenanceMsg);
            o.addProperty("announce", announce);
            o.addProperty("announceMinutes", announceMinutes);
            o.addProperty("lastBackup", lastBackup);
            JsonArray ms = new JsonArray();
            for (String m : MESSAGES) {
                ms.add(m);
            }
            o.add("messages", ms);
            // The JSON is built from the current fields and written in one go through
            // `Store.write`.
            Store.write(FILE, Store.GSON.toJson(o));
        } catch (Exception e) {
            Mc.LOG.error("admin.json could not be written", e);
        }
    }
}
