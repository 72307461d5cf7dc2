/*
 * Keeps rank definitions and player-to-rank assignments in memory, writes them to ranks.json, and
 * mirrors each rank's prefix, suffix and color onto scoreboard teams by running console commands.
 * Lookups such as power, attr and has first resolve a player's rank name, falling back to
 * "default", then hand the whole RANKS map to RankModel or RankLogic. assign updates RANK_OF, ops
 * or deops the player from the vanillaOp flags along the rank's chain, saves, and resyncs the
 * player's team. tick reconciles every online player, and the APPLIED cache means console commands
 * run only when a player's wanted team changes. load must run before lookups; it always ends with
 * a "default" rank present, and the admin commands edit RANKS directly before calling save and,
 * when the look or ordering changes, syncRank or syncAll.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_2168;
import net.minecraft.class_268;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import static com.mojang.brigadier.arguments.BoolArgumentType.bool;
import static com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg;
import static com.mojang.brigadier.arguments.DoubleArgumentType.getDouble;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;

/**
 * Ranks: prefix/suffix colors, permission nodes, attribute values,
 * vanilla op mapping - and scoreboard teams that show them in the tab list.
 *
 *   /omni admin rank create <name> [power 0-4]
 *   /omni admin rank list                     /omni admin rank info <rank>
 *   /omni admin rank prefix|suffix <rank> <text...>     ('none' clears)
 *   /omni admin rank color <rank> <color>     /omni admin rank power <rank> <0-4>
 *   /omni admin rank parent <rank> <parent|none>        (ladder; no loops)
 *   /omni admin rank perm <rank> add|remove <perm>
 *   /omni admin rank attr <rank> <key> [value]          (no value = reset)
 *   /omni admin rank vanillaop <rank> true|false
 *   /omni admin rank set <player> <rank>      /omni admin rank player <player>
 *   /omni admin rank weight <rank> <n>        /omni admin rank clone <rank> <name>
 *   /omni admin rank delete <rank>            /omni admin rank sync
 *   /omni rank   - show your own rank (player command)
 */
final class Ranks {
    /**
     * Holder for static state and helpers only; never instantiated.
     */
    private Ranks() {
    }

    /**
     * Whether this file exists when load starts decides if the older Social data is migrated.
     */
    static final Path FILE = Store.DIR.resolve("ranks.json");
    /**
     * Rank names are 1 to 12 characters of a-z, 0-9 or underscore; create and clone check names
     * after Store.norm.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]{1,12}");
    /**
     * Matches the ids teamId builds, for example "r89_vip"; syncAll treats any team whose name
     * fits this shape as a rank team.
     */
    private static final Pattern TEAM_ID = Pattern.compile("r\\d\\d_[a-z0-9_]{1,12}");

    /** Sorted so lookups and listings are deterministic. */
    static final Map<String, RankModel> RANKS = new TreeMap<>();
    /**
     * Players on "default" have no entry, because assign removes it; a value may name a rank that
     * no longer exists.
     */
    static final Map<UUID, String> RANK_OF = new HashMap<>();        // missing = default
    /**
     * Lets assign deop only the players it opped itself, so ops given by other means are left
     * alone.
     */
    static final Set<UUID> GRANTED_OP = new HashSet<>();             // we opped them for a rank

    /**
     * A stored rank counts only while it is still in RANKS; a player mapped to a removed "vip"
     * reads as "default".
     */
    static String name(UUID u) {
        String n = RANK_OF.get(u);
        return n != null && RANKS.containsKey(n) ? n : "default";
    }

    /**
     * Returns null only if RANKS lacks "default", which load and delete never allow.
     */
    static RankModel of(UUID u) {
        return RANKS.get(name(u));
    }

    /**
     * RankModel is given the full map and the resolved name rather than a single model.
     */
    static int power(UUID u) {
        return RankModel.power(RANKS, name(u));
    }

    static double attr(UUID u, String key, double d) {
        return RankModel.attr(RANKS, name(u), key, d);
    }

    /**
     * RankModel.perms builds the permission list for the rank, and RankLogic.has matches the
     * requested node against it.
     */
    static boolean has(UUID u, String perm) {
        return RankLogic.has(RankModel.perms(RANKS, name(u)), perm);
    }

    /**
     * A source that cannot produce a player gets power 0, so it can pass atLeast only through the
     * vanilla op check.
     */
    static int powerOf(class_2168 src) {
        try {
            return power(Mc.uuid(src.method_9207()));
        } catch (CommandSyntaxException e) {
            return 0; // not a player
        }
    }

    /** The admin gate: vanilla op or high enough rank power. */
    static boolean atLeast(class_2168 src, int minPower) {
        // The op check runs first and short-circuits, so powerOf is skipped for vanilla ops.
        return OmniCommand.vanillaOp(src) || powerOf(src) >= minPower;
    }

    // ---- Chat and tab list ----

    static String prefix(UUID u) {
        // Empty string when the player's rank cannot be found.
        RankModel r = of(u);
        return r == null ? "" : r.prefix;
    }

    static String suffix(UUID u) {
        RankModel r = of(u);
        return r == null ? "" : r.suffix;
    }

    /**
     * A rank with an empty prefix, an empty suffix and color "white" gets no team; syncRank
     * removes its team and syncPlayer leaves its players teamless.
     */
    private static boolean hasLook(RankModel r) {
        return !r.prefix.isEmpty() || !r.suffix.isEmpty() || !"white".equals(r.color);
    }

    /** Bigger weight sorts first: the number in the team id is 99 minus the weight. */
    private static String teamId(RankModel r) {
        // Weight is clamped to 0..99 so the number is always two digits; weight 10 for "vip" gives
        // 99 - 10 = 89, so "r89_vip", and weight 150 gives "r00_vip". Higher weights therefore
        // yield ids that sort earlier alphabetically.
        return String.format("r%02d_%s", 99 - Math.max(0, Math.min(99, r.weight)), r.name);
    }

    static void syncRank(MinecraftServer server, RankModel r) {
        // The id depends on the weight, so after a weight change the team under the old id lingers
        // until syncAll sweeps it.
        String id = teamId(r);
        if (!hasLook(r)) {
            Mc.consoleExec(server, "team remove " + id);
            return;
        }
        // The modify commands below run on every call, so edits to a team that already exists
        // still take effect.
        Mc.consoleExec(server, "team add " + id);
        // Prefix/suffix are sent as component JSON.
        Mc.consoleExec(server, "team modify " + id + " prefix "
                + LegacyText.toJson(r.prefix.isEmpty() ? "" : r.prefix + " "));
        // The suffix gets a leading space instead, so it sits after the name.
        Mc.consoleExec(server, "team modify " + id + " suffix "
                + LegacyText.toJson(r.suffix.isEmpty() ? "" : " " + r.suffix));
        // The stored color is passed through teamColor again, so values read from ranks.json are
        // also converted.
        Mc.consoleExec(server, "team modify " + id + " color " + LegacyText.teamColor(r.color));
    }

    /** Team each online player was last put in ("" = none). */
    private static final Map<UUID, String> APPLIED = new HashMap<>();

    /**
     * Commands run only when the wanted team differs from the recorded one. With want "r89_vip"
     * and have "-" or "?", the player joins r89_vip; with want "" and have "r89_vip", the player
     * leaves; with want "" and have "-", nothing is sent because the player was never placed.
     */
    static void syncPlayer(MinecraftServer server, class_3222 p) {
        UUID u = Mc.uuid(p);
        RankModel r = of(u);
        String want = r != null && hasLook(r) ? teamId(r) : "";
        String have = APPLIED.getOrDefault(u, "-");
        if (want.equals(have)) {
            return;
        }
        if (want.isEmpty()) {
            if (!have.equals("-")) {
                Mc.consoleExec(server, "team leave " + Mc.nameOf(p));
            }
        } else {
            Mc.consoleExec(server, "team join " + want + " " + Mc.nameOf(p));
        }
        // Recorded even when no command ran, so a teamless player is not rechecked each tick.
        APPLIED.put(u, want);
    }

    /** Drops the applied team so the next sync starts from scratch. */
    static void forget(UUID u) {
        // After this the player reads as "-", so the next syncPlayer issues a join if the rank has
        // a look, and no leave otherwise.
        APPLIED.remove(u);
    }

    /** Rebuild every rank team and remove stale ones. */
    static void syncAll(MinecraftServer server) {
        // Ids of the teams that should survive: one per rank that has a look.
        Set<String> live = new HashSet<>();
        for (RankModel r : RANKS.values()) {
            syncRank(server, r);
            if (hasLook(r)) {
                live.add(teamId(r));
            }
        }
        for (class_3218 level : server.method_3738()) {
            for (TeamName team : teamNames(level)) {
                // Teams not shaped like rank ids are never touched; rank-shaped ids with no
                // current owner, such as an id left by an old weight, are removed.
                if (TEAM_ID.matcher(team.name).matches() && !live.contains(team.name)) {
                    Mc.consoleExec(server, "team remove " + team.name);
                }
            }
            break; // teams are server-wide; one world sweep is enough
        }
        // Clearing the cache makes every online player rejoin, because their teams may just have
        // been recreated; players whose rank has no look get want "" against "-" and receive no
        // leave command.
        APPLIED.clear();
        for (class_3222 p : Mc.online(server)) {
            syncPlayer(server, p);
        }
    }

    /**
     * Carries only a team's name from teamNames to the stale-team check in syncAll.
     */
    private static final class TeamName {
        final String name;

        TeamName(String name) {
            this.name = name;
        }
    }

    private static List<TeamName> teamNames(class_3218 level) {
        List<TeamName> out = new ArrayList<>();
        // Wraps each element's method_1197 value as a TeamName so syncAll can compare it against
        // TEAM_ID and the live set.
        for (class_268 t : (Collection<class_268>) level.method_8428().method_1159()) {
            out.add(new TeamName(t.method_1197()));
        }
        return out;
    }

    /** Keeps every online player's team in line with their rank. */
    static void tick() {
        // Nothing can be synced while Ticker has no server.
        MinecraftServer server = Ticker.server();
        if (server == null) {
            return;
        }
        // Cheap to repeat because syncPlayer returns early when nothing has changed; this also
        // places players whom assign could not reach while they were offline.
        for (class_3222 p : Mc.online(server)) {
            syncPlayer(server, p);
        }
    }

    // ---- Assignment and application ----

    /** Gives a rank. Returns null on success, otherwise a reason. */
    static String assign(MinecraftServer server, UUID target, String targetName, String rank) {
        // The rank must match a key exactly, and nothing is changed when it does not; set passes a
        // normalized name.
        RankModel model = RANKS.get(rank);
        if (model == null) {
            return "No such rank.";
        }
        // "default" is stored as the absence of an entry.
        if (rank.equals("default")) {
            RANK_OF.remove(target);
        } else {
            RANK_OF.put(target, rank);
        }

        // Op is granted if the rank or any rank returned by RankModel.chain has vanillaOp set; for
        // example, a rank whose parent has vanillaOp true also ops.
        boolean vanilla = false;
        for (RankModel r : RankModel.chain(RANKS, rank)) {
            vanilla |= r.vanillaOp;
        }
        // Op is sent only when not already tracked, and deop only when GRANTED_OP.remove reports
        // that assign had opped the player; a player opped elsewhere is not deopped when moved to
        // a non-op rank.
        if (vanilla && !GRANTED_OP.contains(target)) {
            Mc.consoleExec(server, "op " + targetName);
            GRANTED_OP.add(target);
        } else if (!vanilla && GRANTED_OP.remove(target)) {
            Mc.consoleExec(server, "deop " + targetName);
        }
        // Saved before the team sync, so the file already reflects the new rank.
        save();
        class_3222 online = Mc.playerByUuid(server, target);
        // Marking the applied team as unknown ("?") forces a fresh join even when the team id is
        // the same, and a leave when the new rank has no team. An offline target is synced by
        // tick once they are online.
        APPLIED.computeIfPresent(target, (k, v) -> v.isEmpty() ? v : "?");
        // An offline target keeps its marker and is handled by tick.
        if (online != null) {
            syncPlayer(server, online);
        }
        // Success is signalled by null; the messages are the failure reasons the callers show.
        Audit.log("rank_set", target, targetName, null);
        return null;
    }

    // ---- Persistence ----

    static synchronized void load() {
        // All three maps are emptied first, so a reload replaces the state instead of merging into
        // it.
        RANKS.clear();
        RANK_OF.clear();
        GRANTED_OP.clear();
        // Checked before loading, so migration runs only when ranks.json was absent at the start
        // of this load.
        boolean fresh = !Files.exists(FILE);
        Store.loadFile(FILE, root -> {
            // Every field is read without a presence check; Gson's get returns null for a missing
            // key, and the following getAs call then throws.
            for (Map.Entry<String, JsonElement> en
                    : root.getAsJsonObject("ranks").entrySet()) {
                JsonObject o = en.getValue().getAsJsonObject();
                RankModel r = new RankModel();
                r.name = en.getKey();
                r.prefix = o.get("prefix").getAsString();
                r.suffix = o.get("suffix").getAsString();
                r.color = o.get("color").getAsString();
                r.power = o.get("power").getAsInt();
                r.weight = o.get("weight").getAsInt();
                r.parent = o.get("parent").getAsString();
                r.vanillaOp = o.get("vanillaOp").getAsBoolean();
                for (JsonElement e : o.getAsJsonArray("perms")) {
                    r.perms.add(e.getAsString());
                }
                for (Map.Entry<String, JsonElement> ae
                        : o.getAsJsonObject("attrs").entrySet()) {
                    r.attrs.put(ae.getKey(), ae.getValue().getAsDouble());
                }
                RANKS.put(r.name, r);
            }
            for (Map.Entry<String, JsonElement> en
                    : root.getAsJsonObject("players").entrySet()) {
                // Stored names are not checked against RANKS; name() falls back to "default" for
                // any that are missing.
                RANK_OF.put(UUID.fromString(en.getKey()), en.getValue().getAsString());
            }
            for (JsonElement e : root.getAsJsonArray("grantedOp")) {
                GRANTED_OP.add(UUID.fromString(e.getAsString()));
            }
        }, () -> {
            // When Store.loadFile invokes this callback, all three maps are emptied, so partly
            // read data is not kept.
            RANKS.clear();
            RANK_OF.clear();
            GRANTED_OP.clear();
        });
        // load does not save afterwards, so migrated data stays in memory until some later save.
        if (fresh && Files.exists(Social.FILE)) {
            migrateOld();
        }
        // Added after both sources, so "default" exists even when neither file defined it; it
        // keeps RankModel's default field values.
        if (!RANKS.containsKey("default")) {
            RankModel d = new RankModel();
            d.name = "default";
            RANKS.put("default", d);
        }
    }

    /** Imports "ranks" and players[uuid].rank from the older Social file;
     *  only runs when ranks.json did not exist yet. */
    private static void migrateOld() {
        // Only prefix, suffix and perms are taken from each old rank; color, power, weight,
        // parent, vanillaOp and attrs keep RankModel's defaults. Each key is optional here, unlike
        // in load.
        Store.loadFile(Social.FILE, root -> {
            if (root.has("ranks")) {
                for (Map.Entry<String, JsonElement> en
                        : root.getAsJsonObject("ranks").entrySet()) {
                    JsonObject o = en.getValue().getAsJsonObject();
                    RankModel r = new RankModel();
                    r.name = en.getKey();
                    r.prefix = o.has("prefix") ? o.get("prefix").getAsString() : "";
                    r.suffix = o.has("suffix") ? o.get("suffix").getAsString() : "";
                    if (o.has("perms")) {
                        for (JsonElement e : o.getAsJsonArray("perms")) {
                            r.perms.add(e.getAsString());
                        }
                    }
                    RANKS.put(r.name, r);
                }
            }
            if (root.has("players")) {
                for (Map.Entry<String, JsonElement> en
                        : root.getAsJsonObject("players").entrySet()) {
                    JsonObject o = en.getValue().getAsJsonObject();
                    if (o.has("rank")) {
                        RANK_OF.put(UUID.fromString(en.getKey()), o.get("rank").getAsString());
                    }
                }
            }
        }, () -> { });
    }

    /**
     * Writes the whole state on every call; each edit command calls it right after mutating.
     * Synchronized with load so a reload and a write do not interleave.
     */
    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            JsonObject ranks = new JsonObject();
            // Ranks come out in TreeMap name order; players and grantedOp follow HashMap and
            // HashSet iteration order.
            for (RankModel r : RANKS.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("prefix", r.prefix);
                o.addProperty("suffix", r.suffix);
                o.addProperty("color", r.color);
                o.addProperty("power", r.power);
                o.addProperty("weight", r.weight);
                o.addProperty("parent", r.parent);
                o.addProperty("vanillaOp", r.vanillaOp);
                JsonArray perms = new JsonArray();
                for (String p : r.perms) {
                    perms.add(p);
                }
                o.add("perms", perms);
                JsonObject attrs = new JsonObject();
                for (Map.Entry<String, Double> a : r.attrs.entrySet()) {
                    attrs.addProperty(a.getKey(), a.getValue());
                }
                o.add("attrs", attrs);
                ranks.add(r.name, o);
            }
            root.add("ranks", ranks);
            JsonObject players = new JsonObject();
            for (Map.Entry<UUID, String> e : RANK_OF.entrySet()) {
                players.addProperty(e.getKey().toString(), e.getValue());
            }
            root.add("players", players);
            JsonArray granted = new JsonArray();
            for (UUID u : GRANTED_OP) {
                granted.add(u.toString());
            }
            root.add("grantedOp", granted);
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("ranks.json could not be written", e);
        }
    }

    // ---- /omni rank (self service) and /omni admin rank ----

    private static SuggestionProvider<class_2168> rankNames() {
        // Suggests every rank name that starts with the lowercased text typed so far.
        return (ctx, b) -> {
            for (String n : RANKS.keySet()) {
                if (n.startsWith(b.getRemainingLowerCase())) {
                    b.suggest(n);
                }
            }
            return b.buildFuture();
        };
    }

    private static SuggestionProvider<class_2168> attrKeys() {
        return (ctx, b) -> {
            // Same prefix matching, over the fixed attribute keys.
            for (String k : RankModel.ATTR_KEYS) {
                if (k.startsWith(b.getRemainingLowerCase())) {
                    b.suggest(k);
                }
            }
            return b.buildFuture();
        };
    }

    /**
     * The shared "rank" argument; get reads it back by this name.
     */
    private static RequiredArgumentBuilder<class_2168, String> rank() {
        return OmniCommand.arg("rank", word()).suggests(rankNames());
    }

    static LiteralArgumentBuilder<class_2168> tree() {
        // The whole admin subtree is gated by OmniCommand::admin. create's power is optional and
        // defaults to 0, attr without a value passes null to mean reset, and the weight range
        // 0..99 matches the clamp in teamId.
        return OmniCommand.lit("rank")
                .requires(OmniCommand::admin)
                .then(OmniCommand.lit("create")
                        .then(OmniCommand.arg("name", word())
                                .executes(ctx -> create(ctx, 0))
                                .then(OmniCommand.arg("power", integer(0, RankModel.MAX_POWER))
                                        .executes(ctx -> create(ctx,
                                                getInteger(ctx, "power"))))))
                .then(OmniCommand.lit("clone")
                        .then(rank().then(OmniCommand.arg("name", word())
                                .executes(Ranks::clone))))
                .then(OmniCommand.lit("delete")
                        .then(rank().executes(Ranks::delete)))
                .then(OmniCommand.lit("list").executes(Ranks::list))
                .then(OmniCommand.lit("info")
                        .then(rank().executes(Ranks::info)))
                .then(OmniCommand.lit("prefix")
                        .then(rank().then(OmniCommand.arg("text", greedyString())
                                .executes(ctx -> text(ctx, true)))))
                .then(OmniCommand.lit("suffix")
                        .then(rank().then(OmniCommand.arg("text", greedyString())
                                .executes(ctx -> text(ctx, false)))))
                .then(OmniCommand.lit("color")
                        .then(rank().then(OmniCommand.arg("color", word())
                                .executes(Ranks::color))))
                .then(OmniCommand.lit("power")
                        .then(rank().then(OmniCommand.arg("value", integer(0, RankModel.MAX_POWER))
                                .executes(Ranks::setPower))))
                .then(OmniCommand.lit("weight")
                        .then(rank().then(OmniCommand.arg("value", integer(0, 99))
                                .executes(Ranks::weight))))
                .then(OmniCommand.lit("parent")
                        .then(rank().then(OmniCommand.arg("parent", word())
                                .suggests(rankNames())
                                .executes(Ranks::parent))))
                .then(OmniCommand.lit("vanillaop")
                        .then(rank().then(OmniCommand.arg("value", bool())
                                .executes(Ranks::vanillaOp))))
                .then(OmniCommand.lit("perm")
                        .then(rank()
                                .then(OmniCommand.lit("add").then(OmniCommand.arg("perm", word())
                                        .executes(ctx -> perm(ctx, true))))
                                .then(OmniCommand.lit("remove").then(OmniCommand.arg("perm", word())
                                        .executes(ctx -> perm(ctx, false))))))
                .then(OmniCommand.lit("attr")
                        .then(rank().then(OmniCommand.arg("key", word())
                                .suggests(attrKeys())
                                .executes(ctx -> attr(ctx, null))
                                .then(OmniCommand.arg("value", doubleArg(0, 1_000_000_000))
                                        .executes(ctx -> attr(ctx,
                                                getDouble(ctx, "value")))))))
                .then(OmniCommand.lit("set")
                        .then(OmniCommand.arg("player", word())
                                .then(rank().executes(Ranks::set))))
                .then(OmniCommand.lit("player")
                        .then(OmniCommand.arg("player", word()).executes(Ranks::player)))
                .then(OmniCommand.lit("sync").executes(ctx -> {
                    syncAll(ctx.getSource().method_9211());
                    OmniCommand.ok(ctx.getSource(), "Rank teams rebuilt.");
                    return 1;
                }));
    }

    /** /omni rank - show your own rank, its power and attributes. */
    static LiteralArgumentBuilder<class_2168> playerTree() {
        // r is never null here because of() falls back to "default".
        return OmniCommand.lit("rank")
                .requires(OmniCommand::allowed)
                .executes(ctx -> {
                    UUID u = Mc.uuid(ctx.getSource().method_9207());
                    RankModel r = of(u);
                    OmniCommand.ok(ctx.getSource(),
                            "Your rank: " + RankLogic.colors(r.prefix.isEmpty()
                                    ? r.name : r.prefix) + "§7 (" + r.name
                                    + ", power " + power(u) + ")");
                    // Each attribute falls back to the matching Settings value and is cast to int,
                    // so 2.7 homes shows as 2.
                    OmniCommand.line(ctx.getSource(),
                            "§7Homes §f" + (int) attr(u, "homes", Settings.smpMaxHomes)
                                    + "§7, claims §f" + (int) attr(u, "claims", Settings.smpMaxClaims)
                                    + "§7, teleport warmup §f" + (int) attr(u, "tpwarmup", Settings.smpWarmup)
                                    + "s§7, cooldown §f" + (int) attr(u, "tpcooldown", Settings.smpCooldown) + "s");
                    return 1;
                });
    }

    private static RankModel get(CommandContext<class_2168> ctx) {
        // The argument is normalized with Store.norm first; null when no rank has that name.
        return RANKS.get(Store.norm(OmniCommand.str(ctx, "rank")));
    }

    private static int create(CommandContext<class_2168> ctx, int power) {
        // Normalized before validation, so the NAME check applies to the stored form.
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        if (!NAME.matcher(name).matches()) {
            return OmniCommand.fail(ctx.getSource(), "Rank names use a-z 0-9 _ (max 12).");
        }
        if (RANKS.containsKey(name)) {
            return OmniCommand.fail(ctx.getSource(), "That rank exists.");
        }
        RankModel r = new RankModel();
        r.name = name;
        r.power = power;
        // No syncRank here; the team appears once a prefix, suffix or color is set on the rank.
        RANKS.put(name, r);
        save();
        OmniCommand.ok(ctx.getSource(), "Rank §e" + name + "§7 created. Add a look: /omni admin rank prefix "
                + name + " &6[VIP]");
        return 1;
    }

    /**
     * The source is looked up before the new name is read, but its absence is reported first.
     */
    private static int clone(CommandContext<class_2168> ctx) {
        RankModel src = get(ctx);
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        if (src == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        if (!NAME.matcher(name).matches() || RANKS.containsKey(name)) {
            return OmniCommand.fail(ctx.getSource(), "Invalid or used name.");
        }
        RankModel r = new RankModel();
        r.name = name;
        r.prefix = src.prefix;
        r.suffix = src.suffix;
        r.color = src.color;
        r.power = src.power;
        r.weight = src.weight;
        r.parent = src.parent;
        r.vanillaOp = src.vanillaOp;
        // Entries are added into the new rank's own perms and attrs rather than reusing the
        // source's collections, so later edits to one rank do not reach the other.
        r.perms.addAll(src.perms);
        r.attrs.putAll(src.attrs);
        RANKS.put(name, r);
        save();
        // No player holds the clone yet; this only creates its team if it has a look.
        syncRank(ctx.getSource().method_9211(), r);
        OmniCommand.ok(ctx.getSource(), "Rank cloned to §e" + name + "§7.");
        return 1;
    }

    private static int delete(CommandContext<class_2168> ctx) {
        String name = Store.norm(OmniCommand.str(ctx, "rank"));
        if (name.equals("default")) {
            return OmniCommand.fail(ctx.getSource(), "The default rank cannot be deleted.");
        }
        if (RANKS.remove(name) == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        // Children of the deleted rank lose their parent instead of pointing at a missing one.
        for (RankModel r : RANKS.values()) {
            if (r.parent.equals(name)) {
                r.parent = "";
            }
        }
        MinecraftServer server = ctx.getSource().method_9211();
        // Iterates a copy because assign with "default" removes entries from RANK_OF during the
        // loop. Each holder goes through assign so the ops it granted are revoked; the name comes
        // from Eco.accounts, or "" when there is no account.
        for (Map.Entry<UUID, String> en : new ArrayList<>(RANK_OF.entrySet())) {
            if (en.getValue().equals(name)) {
                assign(server, en.getKey(),
                        Eco.accounts.containsKey(en.getKey()) ? Eco.accounts.get(en.getKey()).name : "",
                        "default");
            }
        }
        save();
        // syncAll removes the deleted rank's team, since its id is no longer live.
        syncAll(server);
        OmniCommand.ok(ctx.getSource(), "Rank deleted; its players are default now.");
        return 1;
    }

    private static int list(CommandContext<class_2168> ctx) {
        OmniCommand.ok(ctx.getSource(), "Ranks (weight order):");
        List<RankModel> ordered = new ArrayList<>(RANKS.values());
        // List.sort is stable, so ranks with equal weight stay in the TreeMap's name order.
        ordered.sort((x, y) -> Integer.compare(y.weight, x.weight));
        for (RankModel r : ordered) {
            int count = 0;
            // Counts stored assignments only; players on "default" by absence are not counted.
            for (String held : RANK_OF.values()) {
                if (held.equals(r.name)) {
                    count++;
                }
            }
            OmniCommand.line(ctx.getSource(), "§e" + r.name + "§7 power " + r.power + ", weight " + r.weight
                    + ", " + count + " player(s) " + RankLogic.colors(r.prefix)
                    + (r.vanillaOp ? " §c[op]" : ""));
        }
        // The command result is the number of ranks listed.
        return ordered.size();
    }

    private static int info(CommandContext<class_2168> ctx) {
        RankModel r = get(ctx);
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        // Shows the rank's own fields only; inherited permissions appear through the player
        // command instead.
        OmniCommand.ok(ctx.getSource(), "§e" + r.name + "§7 power " + r.power + ", weight " + r.weight
                + ", parent " + (r.parent.isEmpty() ? "-" : r.parent) + ", color " + r.color
                + ", vanilla op " + r.vanillaOp);
        OmniCommand.line(ctx.getSource(), "§7prefix: " + RankLogic.colors(r.prefix)
                + "§7  suffix: " + RankLogic.colors(r.suffix));
        OmniCommand.line(ctx.getSource(), "§7permissions: §f"
                + (r.perms.isEmpty() ? "(none)" : String.join(", ", r.perms)));
        OmniCommand.line(ctx.getSource(), "§7attributes: §f"
                + (r.attrs.isEmpty() ? "(none)" : r.attrs.toString()));
        return 1;
    }

    private static int text(CommandContext<class_2168> ctx, boolean prefix) {
        RankModel r = get(ctx);
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        String text = OmniCommand.str(ctx, "text");
        // The literal "none" clears the text.
        if (text.equals("none")) {
            text = "";
        }
        // The limit uses LegacyText.visibleLength rather than the raw string length.
        if (LegacyText.visibleLength(text) > 24) {
            return OmniCommand.fail(ctx.getSource(), "At most 24 visible characters.");
        }
        if (prefix) {
            r.prefix = text;
        } else {
            r.suffix = text;
        }
        save();
        // Updates the team at once; if the rank gains or loses its look, its holders' wanted team
        // id changes and tick moves them.
        syncRank(ctx.getSource().method_9211(), r);
        OmniCommand.ok(ctx.getSource(), (prefix ? "Prefix" : "Suffix") + ": " + RankLogic.colors(text));
        return 1;
    }

    private static int color(CommandContext<class_2168> ctx) {
        RankModel r = get(ctx);
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        // The stored color is teamColor's output, so info and the team show the converted value.
        r.color = LegacyText.teamColor(OmniCommand.str(ctx, "color"));
        save();
        syncRank(ctx.getSource().method_9211(), r);
        OmniCommand.ok(ctx.getSource(), "Name color: " + r.color);
        return 1;
    }

    private static int setPower(CommandContext<class_2168> ctx) {
        RankModel r = get(ctx);
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        r.power = getInteger(ctx, "value");
        // Power does not affect teams, so no sync is needed; it only feeds atLeast and power
        // lookups.
        save();
        OmniCommand.ok(ctx.getSource(), "Power " + r.power
                + (r.power >= Settings.rankAdminPower ? " - counts as operator for OmniTools commands." : "."));
        return 1;
    }

    private static int weight(CommandContext<class_2168> ctx) {
        RankModel r = get(ctx);
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        r.weight = getInteger(ctx, "value");
        save();
        // The weight is part of the team id, so a full rebuild is needed: weight 10 to 20 moves
        // "vip" from r89_vip to r79_vip, the old team is swept as stale and APPLIED is cleared so
        // holders rejoin.
        syncAll(ctx.getSource().method_9211());
        OmniCommand.ok(ctx.getSource(), "Weight " + r.weight + " (higher shows first in the tab list).");
        return 1;
    }

    private static int parent(CommandContext<class_2168> ctx) {
        RankModel r = get(ctx);
        String parent = Store.norm(OmniCommand.str(ctx, "parent"));
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        // "none" clears the parent; any other value must be an existing rank, and RankModel.loops
        // must not report a loop.
        if (parent.equals("none")) {
            parent = "";
        } else if (!RANKS.containsKey(parent)) {
            return OmniCommand.fail(ctx.getSource(), "No such parent rank.");
        } else if (RankModel.loops(RANKS, r.name, parent)) {
            return OmniCommand.fail(ctx.getSource(), "That would make a loop.");
        }
        // Changing the parent alters the chain assign reads for vanillaOp, but current holders are
        // not re-opped or deopped here.
        r.parent = parent;
        save();
        OmniCommand.ok(ctx.getSource(), "Parent: " + (parent.isEmpty() ? "-" : parent));
        return 1;
    }

    private static int vanillaOp(CommandContext<class_2168> ctx) {
        RankModel r = get(ctx);
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        // Only stored; holders' op status changes the next time assign runs for them.
        r.vanillaOp = BoolArgumentType.getBool(ctx, "value");
        save();
        OmniCommand.ok(ctx.getSource(), "Vanilla op for this rank: " + r.vanillaOp
                + ". It applies when a player gets the rank (use rank set again for current holders).");
        return 1;
    }

    private static int perm(CommandContext<class_2168> ctx, boolean add) {
        RankModel r = get(ctx);
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        // Permission nodes are stored lowercased, so remove matches what add stored regardless of
        // the case typed.
        String perm = OmniCommand.str(ctx, "perm").toLowerCase();
        if (add) {
            r.perms.add(perm);
        } else {
            r.perms.remove(perm);
        }
        save();
        OmniCommand.ok(ctx.getSource(), "Permission " + perm + (add ? " added." : " removed."));
        return 1;
    }

    private static int attr(CommandContext<class_2168> ctx, Double value) {
        RankModel r = get(ctx);
        String key = Store.norm(OmniCommand.str(ctx, "key"));
        if (r == null) {
            return OmniCommand.fail(ctx.getSource(), "No such rank.");
        }
        // The normalized key must equal one of RankModel.ATTR_KEYS exactly; otherwise the valid
        // keys are listed.
        boolean known = false;
        for (String k : RankModel.ATTR_KEYS) {
            known |= k.equals(key);
        }
        if (!known) {
            return OmniCommand.fail(ctx.getSource(), "Attributes: " + String.join(", ", RankModel.ATTR_KEYS));
        }
        if (value == null) {
            // Removing the override makes attr lookups fall back to whatever default the caller
            // passes.
            r.attrs.remove(key);
        } else {
            r.attrs.put(key, value);
        }
        save();
        OmniCommand.ok(ctx.getSource(), key + (value == null ? " reset." : " = " + value));
        return 1;
    }

    private static int set(CommandContext<class_2168> ctx) {
        // Social.resolve yields the player's UUID and name, or null when the player cannot be
        // found.
        Map.Entry<UUID, String> who = Social.resolve(ctx.getSource().method_9211(),
                OmniCommand.str(ctx, "player"));
        if (who == null) {
            return OmniCommand.fail(ctx.getSource(), "Unknown player.");
        }
        // All checks and side effects, including op changes and the team sync, happen in assign; a
        // non-null result is its failure reason.
        String denied = assign(ctx.getSource().method_9211(), who.getKey(), who.getValue(),
                Store.norm(OmniCommand.str(ctx, "rank")));
        if (denied != null) {
            return OmniCommand.fail(ctx.getSource(), denied);
        }
        OmniCommand.ok(ctx.getSource(), who.getValue() + " is now §e"
                + Store.norm(OmniCommand.str(ctx, "rank")) + "§7.");
        return 1;
    }

    private static int player(CommandContext<class_2168> ctx) {
        Map.Entry<UUID, String> who = Social.resolve(ctx.getSource().method_9211(),
                OmniCommand.str(ctx, "player"));
        if (who == null) {
            return OmniCommand.fail(ctx.getSource(), "Unknown player.");
        }
        RankModel r = of(who.getKey());
        OmniCommand.ok(ctx.getSource(), who.getValue() + ": rank §e" + r.name
                + "§7, power " + power(who.getKey()));
        // Uses RankModel.perms, the same list has() checks, unlike info, which shows only the
        // rank's own permissions.
        List<String> perms = RankModel.perms(RANKS, r.name);
        OmniCommand.line(ctx.getSource(), "§7permissions: §f"
                + (perms.isEmpty() ? "(none)" : String.join(", ", perms)));
        return 1;
    }
}
