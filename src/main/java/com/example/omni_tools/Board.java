/*
 * Renders named board profiles into a sidebar, tab header and footer and action bar for each
 * player, and into one shared sidebar for everybody. tick drives it: when a server is available it
 * runs update for each online player and, on even-numbered calls, updateGlobal. Both pick a
 * profile by feeding trigger facts to BoardLogic.choose, then fill placeholders through resolve
 * and fmt. Per-player sends are diffed against the St kept in STATE so unchanged lines are not
 * resent, while the global board is compared as a whole and rebuilt with scoreboard commands.
 * PROFILES and DISABLED are read by load and written by save, and the /omni board command tree
 * edits them, saving after every change.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_266;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Sidebar and tab boards. Player-scoped profiles are sent per player through BoardNet,
 * global-scoped profiles become one shared sidebar in the server scoreboard. Profiles are
 * picked by priority and trigger (see BoardLogic), lines support placeholders.
 */
final class Board {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private Board() {}

    /**
     * Profiles and the disabled set share this one JSON file under Store.DIR; load treats its
     * absence as a first run and writes the defaults.
     */
    static final Path FILE = Store.DIR.resolve("boards.json");

    /**
     * Name given to newObjective and to every sendScore and sendReset call, so the line scores
     * always address the objective the player was sent.
     */
    private static final String OBJ = "omni_sb";
    /**
     * Name of the shared objective in the server scoreboard, kept apart from OBJ; updateGlobal
     * removes and re-adds it by this name.
     */
    private static final String GLOBAL_OBJ = "omni_global";
    /** At most 15 sidebar lines. */
    private static final int MAX_LINES = 15;

    /** One board profile. */
    static final class Profile {
        /**
         * Equals the key under which the profile sits in PROFILES, since load, create and defaults
         * set both from the same string.
         */
        String name = "";
        String title = "&6&lOmniTools";
        /**
         * Handed to BoardLogic together with facts(); create gives a new, uncopied profile "never"
         * instead of this default.
         */
        String trigger = "always";
        /**
         * pick compares this by exact string equality; the scope command only accepts player or
         * global, but load takes whatever the file holds.
         */
        String scope = "player"; // player | global
        /**
         * A literal backslash-n in the tab texts becomes a real line break in update and " / " in
         * preview.
         */
        String tabHeader = "";
        String tabFooter = "";
        /**
         * Empty means no action bar; otherwise update sends it on every call while the player is
         * in no game session.
         */
        String actionbar = "";
        /**
         * Passed to BoardLogic.choose; defaults to 0, and the priority command limits it to
         * -1000..1000.
         */
        int priority;
        /**
         * Passed to BoardNet for per-player boards; when false, updateGlobal also sets the global
         * objective's number format to blank.
         */
        boolean numbers;
        /**
         * Raw line templates; renderLines uses at most MAX_LINES of them, and line add/insert
         * refuse to grow past that, but load does not cap the list.
         */
        final List<String> lines = new ArrayList<>();
    }

    /** Runtime state for the player sidebar. Lines are diffed by content so only changed ones are sent. */
    private static final class St {
        /**
         * Name of the profile last shown; a mismatch with the picked profile, or the empty string
         * set by load and numbers, forces a full rebuild in update.
         */
        String profile = "";
        /**
         * Objective handle from BoardNet.newObjective; clear does nothing while it is null.
         */
        class_266 obj;
        /**
         * Last rendered title, compared so an unchanged title is not resent.
         */
        String title = "";
        /**
         * Last tab texts sent; they survive a profile switch so that a profile without tab texts
         * can blank them.
         */
        String tabH = "";
        String tabF = "";
        /**
         * Rendered lines last sent; entry i corresponds to the score holder "l" + i.
         */
        List<String> lines = new ArrayList<>();
    }

    /**
     * A TreeMap, so list output, save order and the candidate order handed to BoardLogic all
     * follow name order.
     */
    static final Map<String, Profile> PROFILES = new TreeMap<>();
    /** Players who turned the board off (through /board). */
    static final Set<UUID> DISABLED = new HashSet<>();

    /**
     * Per-player render state; an entry appears when update first shows a profile and leaves
     * through clear or forget.
     */
    private static final Map<UUID, St> STATE = new HashMap<>();
    /**
     * Keyed lines last written to the global objective; equals against the new list decides
     * whether anything is rebuilt.
     */
    private static List<String> lastGlobal = new ArrayList<>();
    /**
     * null means no global objective is believed present, which stops updateGlobal from removing
     * it again on every call.
     */
    private static String lastGlobalTitle = null;
    /**
     * Only the parity is used. Overflow still alternates it: Integer.MAX_VALUE is odd and the next
     * value, Integer.MIN_VALUE, is even.
     */
    private static int sec;

    /** Context for placeholders and triggers: the player and the game session they are in. */
    private static final class Ctx {
        final MinecraftServer sv;
        final class_3222 p;     // null if the board is global
        /**
         * null exactly when p is null.
         */
        final UUID id;
        final Session s;        // may be null
        /**
         * Can be null even with a session, when the session's ps map has no entry for this id.
         */
        final Session.P sp;

        /**
         * Each field derives from the previous one: id from the player, session from id, the
         * player's entry from the session; a null at any step makes every later field null.
         */
        Ctx(MinecraftServer sv, class_3222 p) {
            this.sv = sv;
            this.p = p;
            this.id = p == null ? null : Mc.uuid(p);
            this.s = id == null ? null : Session.of(id);
            this.sp = s == null ? null : s.ps.get(id);
        }
    }

    /** Facts the trigger expressions are matched against. */
    private static Map<String, String> facts(Ctx c) {
        // A fresh map on every call. Without a player only kind=none is filled in, so every other
        // key is absent for the global board.
        Map<String, String> f = new HashMap<>();
        if (c.p == null) {
            f.put("kind", "none");
            return f;
        }
        f.put("world", Mc.worldId(Mc.loc(c.p).world));
        f.put("rank", Ranks.name(c.id));
        f.put("power", String.valueOf(Ranks.power(c.id)));
        // "none" outside a session, the same value used when there is no player at all.
        f.put("kind", c.s == null ? "none" : c.s.d.kind);
        f.put("type", c.s == null ? "" : c.s.d.type);
        f.put("game", c.s == null ? "" : c.s.d.name);
        f.put("phase", c.s == null ? "" : c.s.phase.name().toLowerCase(Locale.ROOT));
        f.put("team", c.sp == null ? "" : c.sp.team);
        Matchmaker.Entry e = PvpStats.queued(c.id);
        // The mode string while queued and the literal "false" otherwise.
        f.put("queue", e == null ? "false" : e.mode);
        // The combatSeconds value while in combat, an empty string otherwise.
        f.put("combat", PvpCore.inCombat(c.id) ? String.valueOf(PvpCore.combatSeconds(c.id)) : "");
        f.put("channel", Social.channelOf(c.id));
        return f;
    }

    /** Mode argument: default is duel, otherwise normalized. */
    private static String mode(String s) {
        // An empty argument reads duel stats: %pvp_elo% uses duel, while %pvp_elo:ranked% uses the
        // argument after Store.norm.
        return s.isEmpty() ? "duel" : Store.norm(s);
    }

    /** Resolves one placeholder key. Unknown keys return null. */
    private static String resolve(Ctx c, String key, String arg) {
        MinecraftServer sv = c.sv;
        // Keys that need no player come first, so they also work on the global board.
        switch (key) {
            case "online": return String.valueOf(Mc.online(sv).size());
            case "max": return String.valueOf(sv.method_3760().method_14592());
            case "tps": {
                double t = Perf.tps(sv);
                // Wraps the value in the tpsColor code and a trailing reset code, so text after
                // the placeholder keeps its own colour.
                return Perf.tpsColor(t) + t + "\u00a7r";
            }
            case "mspt": {
                double m = Perf.mspt(sv);
                // A negative reading shows "?"; otherwise one decimal with Locale.ROOT, e.g.
                // 12.345 becomes "12.3" with a dot whatever the server locale.
                return m < 0 ? "?" : String.format(Locale.ROOT, "%.1f", m);
            }
            // Both time and date use the server machine's default time zone.
            case "time": return LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
            case "date": return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
            case "server": return "Server";
            case "games_running": return String.valueOf(Session.BY_GAME.size());
            case "baltop_name":
            case "baltop_value": {
                // Rank from the argument: "3" gives 3, while "", "x" or "0" all give 1 through
                // parseInt.
                int n = parseInt(arg, 1);
                List<Map.Entry<UUID, Eco.Account>> top = Eco.top(n);
                // List index n - 1 must exist; e.g. baltop_name:3 with only two entries gives "-",
                // and the value variant gives "0".
                if (top.size() < n) return key.endsWith("name") ? "-" : "0";
                return key.endsWith("name")
                        ? top.get(n - 1).getValue().name
                        : Placeholders.number(top.get(n - 1).getValue().bal);
            }
            case "pvptop_name":
            case "pvptop_value": {
                // The argument is "<n>[:mode]": "2:sumo" asks for rank 2 in sumo, "2" for rank 2
                // in duel, and an empty argument for rank 1 in duel.
                String[] a = arg.split(":");
                int n = parseInt(a[0], 1);
                List<Map.Entry<UUID, PvpStats.S>> top =
                        PvpStats.top(a.length > 1 ? Store.norm(a[1]) : "duel", n);
                if (top.size() < n) return key.endsWith("name") ? "-" : "0";
                return key.endsWith("name")
                        ? PvpStats.NAMES.getOrDefault(top.get(n - 1).getKey(), "?")
                        : String.valueOf(top.get(n - 1).getValue().elo);
            }
        }
        // Keys below need a player. Without one, game, pvp, player and balance keys
        // resolve empty and the rest stay unknown.
        if (c.p == null) return key.startsWith("game") || key.startsWith("pvp")
                        || key.equals("player") || key.equals("balance") ? "" : null;
        // From here on p is non-null, and so is id.
        UUID id = c.id;
        switch (key) {
            case "player": return Mc.nameOf(c.p);
            case "nick": return Social.displayName(c.p);
            case "rank": return Ranks.name(id);
            case "rank_prefix": return Ranks.prefix(id);
            // The prefix when one is set, otherwise the plain rank name.
            case "rank_display": {
                String px = Ranks.prefix(id);
                return px.isEmpty() ? Ranks.name(id) : px;
            }
            case "power": return String.valueOf(Ranks.power(id));
            case "balance": return Placeholders.number(Eco.bal(id));
            case "balance_raw": return String.valueOf(Eco.bal(id));
            case "world": return Mc.worldId(Mc.loc(c.p).world);
            // Same value as world; both keys are kept as separate placeholders.
            case "dimension": return Mc.worldId(Mc.loc(c.p).world);
            case "dimension_name": {
                String dim = Mc.worldId(Mc.loc(c.p).world);
                String nm = DimSpec.nameOf(dim);
                // DimSpec's name when it knows the id, otherwise the part after the first colon:
                // "minecraft:the_nether" gives "the_nether", and an id without a colon stays whole
                // because indexOf returns -1 and the substring starts at 0.
                return nm != null ? nm : dim.substring(dim.indexOf(':') + 1);
            }
            case "world_short": {
                String w = Mc.worldId(Mc.loc(c.p).world);
                // Same colon cut as in dimension_name, without the DimSpec lookup.
                return w.substring(w.indexOf(':') + 1);
            }
            // Floors before the cast so negative coordinates round down: x = -0.5 gives -1,
            // whereas a plain cast would give 0.
            case "x": return String.valueOf((int) Math.floor(Mc.loc(c.p).x));
            case "y": return String.valueOf((int) Math.floor(Mc.loc(c.p).y));
            case "z": return String.valueOf((int) Math.floor(Mc.loc(c.p).z));
            case "health": return String.valueOf(Math.round(Mc.health(c.p)));
            case "channel": return Social.channelOf(id);
            case "homes": return String.valueOf(Homes.names(id).size());
            case "homes_max":
                // 100 when OmniCommand.op accepts the player; otherwise the rank attribute "homes"
                // with Settings.smpMaxHomes as fallback, truncated to int.
                return String.valueOf(OmniCommand.op(c.p.method_64396())
                        ? 100 : (int) Ranks.attr(id, "homes", Settings.smpMaxHomes));
            case "claims": return String.valueOf(Land.INDEX.countOf(id));
            // The claims limit comes from the rank attribute "claims" with Settings.smpMaxClaims
            // as fallback; unlike homes_max there is no operator value.
            case "claims_max": return String.valueOf((int) Ranks.attr(id, "claims", Settings.smpMaxClaims));
            case "claimbox": return String.valueOf(Market.claimsOf(id).size());
            case "listings": {
                // Counts by scanning every listing on each render, so the cost grows with the
                // number of listings.
                int n = 0;
                for (Market.Listing l : Market.listings.values()) {
                    if (l.seller.equals(id)) n++;
                }
                return String.valueOf(n);
            }
            case "pvp_elo": return String.valueOf(PvpStats.get(id, mode(arg)).elo);
            case "pvp_tier": return PvpCore.tierOf(id, mode(arg));
            case "pvp_next": {
                // Elo still needed to reach the next tier: elo 1180 with the next tier starting at
                // 1250 gives "70"; "-" when next returns null.
                PvpTier.T t = PvpTier.next(PvpCore.tiers(), PvpStats.get(id, mode(arg)).elo);
                return t == null ? "-"
                        : String.valueOf(t.from - PvpStats.get(id, mode(arg)).elo);
            }
            case "pvp_wins": return String.valueOf(PvpStats.get(id, mode(arg)).wins);
            case "pvp_losses": return String.valueOf(PvpStats.get(id, mode(arg)).losses);
            case "pvp_kills": return String.valueOf(PvpStats.get(id, mode(arg)).kills);
            case "pvp_deaths": return String.valueOf(PvpStats.get(id, mode(arg)).deaths);
            case "pvp_kd": {
                PvpStats.S st = PvpStats.get(id, mode(arg));
                // Deaths are floored at 1 so there is no division by zero: 7 kills and 0 deaths
                // give "7.00", 9 kills and 4 deaths give "2.25".
                return String.format(Locale.ROOT, "%.2f", (double) st.kills / Math.max(1, st.deaths));
            }
            // Players without a recorded streak show 0.
            case "pvp_streak": return String.valueOf(PvpCore.STREAK.getOrDefault(id, 0));
            case "pvp_bounty": {
                PvpCore.Bounty b = PvpCore.BOUNTY.get(id);
                return b == null ? "0" : String.valueOf(b.amount);
            }
            case "combat":
                // Unlike the combat fact, which is empty out of combat, this placeholder shows
                // "0".
                return PvpCore.inCombat(id) ? String.valueOf(PvpCore.combatSeconds(id)) : "0";
            case "queue": {
                Matchmaker.Entry e = PvpStats.queued(id);
                return e == null ? "-" : e.mode;
            }
            case "queue_wait": {
                Matchmaker.Entry e = PvpStats.queued(id);
                // Whole seconds since the entry's since timestamp by integer division: 12,900 ms
                // gives "12".
                return e == null ? "0" : String.valueOf((System.currentTimeMillis() - e.since) / 1000L);
            }
            case "queue_size": return String.valueOf(PvpStats.Q.size());
        }
        // Keys that depend on the player's game session; s may be null here.
        Session s = c.s;
        switch (key) {
            case "game": return s == null ? "-" : s.d.name;
            case "game_type": return s == null ? "-" : s.d.type;
            case "game_phase": return s == null ? "-" : s.phase.name().toLowerCase(Locale.ROOT);
            case "game_time": return s == null ? "-" : s.timeText();
            // Shown as players over the game's max, e.g. 6 players in an 8-slot game give "6/8".
            case "game_players": return s == null ? "0" : s.ps.size() + "/" + s.d.max;
            case "game_alive": return s == null ? "0" : String.valueOf(s.aliveCount());
            case "game_kills": return c.sp == null ? "0" : String.valueOf(c.sp.kills);
            case "game_deaths": return c.sp == null ? "0" : String.valueOf(c.sp.deaths);
            // Only sp is checked, because Ctx derives sp from s, so a non-null sp implies a
            // non-null s.
            case "game_score": return c.sp == null ? "0" : String.valueOf(s.score(c.sp));
            // A lives setting of 0 in the game definition shows "inf"; otherwise the player's
            // remaining count.
            case "game_lives": return c.sp == null ? "-"
                    : s.d.lives == 0 ? "inf" : String.valueOf(c.sp.lives);
            case "team": return c.sp == null || c.sp.team.isEmpty() ? "-" : c.sp.team;
            // An empty team name gives an empty colour, so the placeholder leaves no text.
            case "team_color": return c.sp == null || c.sp.team.isEmpty()
                    ? "" : s.teamColor(c.sp.team);
            // team_score:<color> looks up the normalized argument in teamScore, 0 when the team
            // has no entry.
            case "team_score": return s == null ? "0"
                    : String.valueOf(s.teamScore.getOrDefault(Store.norm(arg), 0));
        }
        // Reached only for keys that none of the three switches handles.
        return null;
    }

    /** Number argument parse (at least 1) with a fallback. */
    private static int parseInt(String s, int d) {
        try {
            // Trims first and clamps below at 1: " 0 " and "-4" both give 1, while non-numeric
            // text or a value too large for int returns the fallback d.
            return Math.max(1, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return d;
        }
    }

    /** All placeholder keys, for the /board placeholders listing. */
    static final String[] KEYS = {
            "player", "nick", "rank", "rank_prefix", "rank_display", "power",
            "balance", "balance_raw", "online", "max", "tps", "mspt", "time", "date",
            "world", "world_short", "dimension", "dimension_name", "x", "y", "z", "health",
            "channel", "homes", "homes_max", "claims", "claims_max", "claimbox", "listings",
            "pvp_elo[:mode]", "pvp_tier[:mode]", "pvp_next[:mode]", "pvp_wins[:mode]",
            "pvp_losses[:mode]", "pvp_kills[:mode]", "pvp_deaths[:mode]", "pvp_kd[:mode]",
            "pvp_streak", "pvp_bounty", "combat", "queue", "queue_wait", "queue_size",
            "game", "game_type", "game_phase", "game_time", "game_players", "game_alive",
            "game_kills", "game_deaths", "game_score", "game_lives", "team", "team_color",
            "team_score:<color>", "games_running", "baltop_name:<n>", "baltop_value:<n>",
            "pvptop_name:<n>[:mode]", "pvptop_value:<n>[:mode]"
    };

    /** Turns one line into final text: fill in placeholders, then normalize the color codes. */
    private static String fmt(String line, Ctx c) {
        // Placeholders are filled first and normalized afterwards, so colour codes inside
        // placeholder values are normalized too.
        return LegacyText.normalize(Placeholders.apply(line, (k, a) -> resolve(c, k, a)));
    }

    /** The profile BoardLogic chooses among those of the given scope, or null. */
    private static Profile pick(Ctx c, String scope) {
        // Copies each profile of the scope into a BoardLogic.Prof with its name, trigger and
        // priority, in PROFILES name order.
        List<BoardLogic.Prof> candidates = new ArrayList<>();
        for (Profile p : PROFILES.values()) {
            if (p.scope.equals(scope)) candidates.add(new BoardLogic.Prof(p.name, p.trigger, p.priority));
        }
        // facts is computed once per pick; the winner's name is looked up again in PROFILES to
        // return the full profile.
        BoardLogic.Prof best = BoardLogic.choose(candidates, facts(c));
        return best == null ? null : PROFILES.get(best.name);
    }

    /** The rendered lines of a profile: placeholders filled in and blanks turned into a space. */
    private static List<String> renderLines(Profile p, Ctx c) {
        List<String> out = new ArrayList<>();
        for (String src : p.lines) {
            // Caps the output at MAX_LINES even when a loaded profile holds more templates.
            if (out.size() >= MAX_LINES) break;
            String l = fmt(src, c);
            // An empty rendered line becomes a single space, so no rendered line is ever empty.
            out.add(l.isEmpty() ? " " : l);
        }
        return out;
    }

    /** Updates every online player's board; the global board on every second call. */
    static void tick() {
        // Before Ticker.server() returns a server nothing runs and sec is not advanced.
        MinecraftServer sv = Ticker.server();
        if (sv == null) return;
        sec++;
        for (class_3222 p : Mc.online(sv)) {
            // Each player's update has its own catch, so one failing board only logs a warning and
            // the rest still update.
            try {
                update(sv, p);
            } catch (Throwable t) {
                Mc.LOG.warn("[OmniTools] board update failed for {}: {}", Mc.nameOf(p), t.toString());
            }
        }
        // The global board is rebuilt at most every second tick call, on even values of sec.
        if (sec % 2 == 0) {
            try {
                updateGlobal(sv);
            } catch (Throwable t) {
                Mc.LOG.warn("[OmniTools] global board failed: {}", t.toString());
            }
        }
    }

    /** On disconnect: forget the player state. */
    static void forget(UUID id) {
        // Only drops the state; nothing is sent to the leaving player.
        STATE.remove(id);
    }

    /** Drop the sidebar and the tab, except the tab is cleared only when a board had set one. */
    private static void clear(class_3222 p, St old) {
        // A player whose state holds no objective has never been sent one, so there is nothing to
        // remove.
        if (old == null || old.obj == null) return;
        // Passes 1 for the old objective, the same value update uses when it replaces a previous
        // profile's objective.
        if (BoardNet.init()) BoardNet.sendObjective(p, old.obj, 1);
        if (BoardNet.tabReady() && (!old.tabH.isEmpty() || !old.tabF.isEmpty())) {
            BoardNet.sendTab(p, "", "");
        }
        // With the state gone, the next profile shown to this player starts from a full rebuild
        // and an empty tab memory.
        STATE.remove(Mc.uuid(p));
    }

    /** Push a board update for one player. */
    static void update(MinecraftServer sv, class_3222 p) {
        UUID id = Mc.uuid(p);
        St st = STATE.get(id);
        Ctx c = new Ctx(sv, p);
        // A disabled player is treated like one with no matching profile and goes through clear.
        Profile prof = DISABLED.contains(id) ? null : pick(c, "player");
        if (prof == null) {
            clear(p, st);
            return;
        }
        // Without BoardNet nothing is sent and STATE stays unchanged, so the next successful call
        // sees the same old state.
        if (!BoardNet.init()) return;
        String title = fmt(prof.title, c);
        List<String> lines = renderLines(prof, c);
        int n = lines.size();
        boolean full = false;
        // A player with no state, or one who last saw a different profile, gets a full rebuild.
        if (st == null || !st.profile.equals(prof.name)) {
            // The previous profile's objective is removed before the new one is created under the
            // same OBJ name.
            if (st != null && st.obj != null) {
                BoardNet.sendObjective(p, st.obj, 1);
            }
            St next = new St();
            // The tab texts the player was sent carry over, so the new profile blanks them if it
            // has none.
            if (st != null) { next.tabH = st.tabH; next.tabF = st.tabF; }
            st = next;
            st.profile = prof.name;
            // The new objective carries the rendered title and the profile's numbers setting.
            st.obj = BoardNet.newObjective(OBJ, title, prof.numbers);
            st.title = title;
            // Created first and then set as the display; full makes every line below be sent
            // afterwards.
            BoardNet.sendObjective(p, st.obj, 0);
            BoardNet.sendDisplay(p, st.obj);
            STATE.put(id, st);
            full = true;
        } else if (!title.equals(st.title)) {
            BoardNet.setTitle(st.obj, title);
            BoardNet.sendObjective(p, st.obj, 2);
            st.title = title;
        }
        if (full || st.lines.size() != n) {
            full = true;
        }
        // Remove leftover lines when the profile shrank.
        for (int i = n; i < st.lines.size(); i++) {
            BoardNet.sendReset(p, "l" + i, OBJ);
        }
        // Outside a full send, only lines whose text differs from the stored render are sent
        // again.
        for (int i = 0; i < n; i++) {
            String text = lines.get(i);
            if (full || !text.equals(st.lines.get(i))) {
                // Descending score: the first line is the top one. The name is the line key.
                BoardNet.sendScore(p, "l" + i, OBJ, n - i, text, prof.numbers);
            }
        }
        // Stored after sending, so the next call diffs against what the player now holds.
        st.lines = lines;
        if (BoardNet.tabReady()) {
            // A literal backslash-n typed in a command becomes a real line break before
            // formatting.
            String th = fmt(prof.tabHeader.replace("\\n", "\n"), c);
            String tf = fmt(prof.tabFooter.replace("\\n", "\n"), c);
            // Tab texts are sent only when header or footer changed since the last send, then
            // remembered.
            if (!th.equals(st.tabH) || !tf.equals(st.tabF)) {
                if (!th.isEmpty() || !tf.isEmpty() || !st.tabH.isEmpty() || !st.tabF.isEmpty()) {
                    BoardNet.sendTab(p, th, tf);
                }
                st.tabH = th;
                st.tabF = tf;
            }
        }
        // Sent on every update without diffing, and only while the player is in no game session.
        if (!prof.actionbar.isEmpty() && c.s == null) {
            Mc.actionBar(p, fmt(prof.actionbar, c));
        }
    }

    /** One shared sidebar in the server scoreboard. Every change is rebuilt through console scoreboard commands. */
    private static void updateGlobal(MinecraftServer sv) {
        // With no player, facts holds only kind=none and resolve returns empty text or null for
        // player keys.
        Ctx c = new Ctx(sv, null);
        Profile prof = pick(c, "global");
        // With no matching global profile, the objective is removed once and then recorded as
        // absent.
        if (prof == null) {
            if (lastGlobalTitle != null) {
                Mc.consoleExec(sv, "scoreboard objectives remove " + GLOBAL_OBJ);
                lastGlobalTitle = null;
                lastGlobal = new ArrayList<>();
            }
            return;
        }
        String title = fmt(prof.title, c);
        // Scores are keyed by name: duplicate lines get invisible suffixes to stay unique.
        List<String> keyed = new ArrayList<>();
        for (String l : renderLines(prof, c)) {
            // Each line is sent as a player name inside a scoreboard command, where a plain space
            // would split the argument, so spaces become no-break spaces.
            l = l.replace(' ', '\u00A0');
            // Appends "§r" until the name is unique: three blank lines become a no-break space,
            // then the same followed by §r, then by §r§r.
            while (keyed.contains(l)) {
                l = l + "§r";
            }
            keyed.add(l);
        }
        // With title and lines unchanged, no command runs.
        if (title.equals(lastGlobalTitle) && keyed.equals(lastGlobal)) return;
        // Any change removes and re-adds the whole objective, so score holders for old lines
        // disappear along with it.
        Mc.consoleExec(sv, "scoreboard objectives remove " + GLOBAL_OBJ);
        Mc.consoleExec(sv, "scoreboard objectives add " + GLOBAL_OBJ
                + " dummy " + LegacyText.toJson(title));
        // Hiding numbers needs its own modify command after the objective exists.
        if (!prof.numbers) {
            Mc.consoleExec(sv, "scoreboard objectives modify " + GLOBAL_OBJ + " numberformat blank");
        }
        Mc.consoleExec(sv, "scoreboard objectives setdisplay sidebar " + GLOBAL_OBJ);
        // Score is count minus index so the first line is on top: with 3 lines the scores are 3,
        // 2, 1.
        for (int i = 0; i < keyed.size(); i++) {
            Mc.consoleExec(sv, "scoreboard players set " + keyed.get(i)
                    + " " + GLOBAL_OBJ + " " + (keyed.size() - i));
        }
        // Recorded only after every command has been issued, and compared against on the next
        // call.
        lastGlobal = keyed;
        lastGlobalTitle = title;
    }

    /** Default profiles. */
    private static void defaults() {
        // Replaces PROFILES with five built-in profiles: default with trigger always at priority
        // 0, queue at 40, pvp and minigame at 50, combat at 60.
        PROFILES.clear();
        Profile p = new Profile();
        p.name = "default";
        p.title = "&6&lOmniTools";
        p.lines.addAll(List.of("&7%world_short%", " ", "&fMoney &a%balance%",
                "&fRank &r%rank_display%", "&fOnline &a%online%&7/%max%", "&fTPS %tps%"));
        p.tabHeader = "&6&lWelcome &f%player%";
        p.tabFooter = "&7TPS %tps% &8| &7Online &f%online%&7/&f%max%";
        PROFILES.put(p.name, p);
        Profile q = new Profile();
        q.name = "queue";
        q.trigger = "queue";
        q.priority = 40;
        q.title = "&e&lQueue";
        q.lines.addAll(List.of("&7Mode &f%queue%", "&7Waiting &f%queue_wait%s",
                "&7In queue &f%queue_size%", " ", "&7Elo &e%pvp_elo%"));
        PROFILES.put(q.name, q);
        Profile pv = new Profile();
        pv.name = "pvp";
        pv.trigger = "kind:pvp";
        pv.priority = 50;
        pv.title = "&c&lPVP &f%game%";
        pv.lines.addAll(List.of("&7Phase &f%game_phase%", "&7Time &f%game_time%",
                "&7Alive &f%game_alive%", " ", "&aKills &f%game_kills% &cDeaths &f%game_deaths%",
                "&7Elo &e%pvp_elo% &8(%pvp_tier%)"));
        PROFILES.put(pv.name, pv);
        Profile mg = new Profile();
        mg.name = "minigame";
        mg.trigger = "kind:mg";
        mg.priority = 50;
        mg.title = "&b&l%game%";
        mg.lines.addAll(List.of("&7Game &f%game_type%", "&7Phase &f%game_phase%",
                "&7Time &f%game_time%", "&7Players &f%game_players%", "&7Alive &f%game_alive%",
                " ", "&7Team &f%team%", "&7Score &e%game_score%"));
        PROFILES.put(mg.name, mg);
        Profile cb = new Profile();
        cb.name = "combat";
        // The trigger lists !kind:pvp and !kind:mg beside combat, in the same form as the examples
        // in the placeholders listing.
        cb.trigger = "combat,!kind:pvp,!kind:mg";
        cb.priority = 60;
        cb.title = "&c&lIN COMBAT";
        cb.lines.addAll(List.of("&7Do not log out!", "&7Left &f%combat%s", "&7Streak &f%pvp_streak%"));
        PROFILES.put(cb.name, cb);
    }

    /** Loads the profiles and the disabled set (missing file = first run). */
    static synchronized void load() {
        // Both collections are emptied before reading, so entries gone from the file do not
        // linger.
        PROFILES.clear();
        DISABLED.clear();
        // Recorded before reading, so defaults are written when the file did not exist.
        boolean first = !Files.exists(FILE);
        Store.loadFile(FILE, root -> {
            // Each profile entry is read key by key with get and getAs..., so every key that save
            // writes is expected to be present.
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("profiles").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Profile p = new Profile();
                p.name = e.getKey();
                p.title = o.get("title").getAsString();
                p.trigger = o.get("trigger").getAsString();
                p.scope = o.get("scope").getAsString();
                p.priority = o.get("priority").getAsInt();
                p.numbers = o.get("numbers").getAsBoolean();
                p.tabHeader = o.get("tabHeader").getAsString();
                p.tabFooter = o.get("tabFooter").getAsString();
                p.actionbar = o.get("actionbar").getAsString();
                for (JsonElement ln : o.getAsJsonArray("lines")) p.lines.add(ln.getAsString());
                PROFILES.put(p.name, p);
            }
            for (JsonElement d : root.getAsJsonArray("disabled")) {
                DISABLED.add(UUID.fromString(d.getAsString()));
            }
        }, PROFILES::clear);
        // After this step PROFILES is never empty: either the file supplied profiles or the five
        // defaults were added and saved.
        if (first || PROFILES.isEmpty()) {
            defaults();
            save();
        }
        // Runtime state may name profiles that no longer exist after a reload. Forgetting the
        // profile makes every board build from scratch on the next update, which first removes
        // the objective the player already has.
        STATE.values().forEach(st -> st.profile = "");
    }

    /** Writes the profiles and the disabled set. */
    static synchronized void save() {
        // Builds the whole document from PROFILES and DISABLED on each call, writing every
        // property that load reads.
        try {
            JsonObject root = new JsonObject();
            JsonObject profiles = new JsonObject();
            for (Profile p : PROFILES.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("title", p.title);
                o.addProperty("trigger", p.trigger);
                o.addProperty("scope", p.scope);
                o.addProperty("priority", p.priority);
                o.addProperty("numbers", p.numbers);
                o.addProperty("tabHeader", p.tabHeader);
                o.addProperty("tabFooter", p.tabFooter);
                o.addProperty("actionbar", p.actionbar);
                JsonArray arr = new JsonArray();
                for (String l : p.lines) arr.add(l);
                o.add("lines", arr);
                profiles.add(p.name, o);
            }
            root.add("profiles", profiles);
            JsonArray dis = new JsonArray();
            for (UUID u : DISABLED) dis.add(u.toString());
            root.add("disabled", dis);
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            // Errors are logged and not rethrown, so command handlers that call save carry on and
            // report success.
            Mc.LOG.error("boards.json could not be written", e);
        }
    }

    /**
     * Suggests profile names that start with the lower-cased text typed so far.
     */
    private static SuggestionProvider<class_2168> names() {
        return (ctx, b) -> {
            for (String n : PROFILES.keySet()) {
                if (n.startsWith(b.getRemainingLowerCase())) b.suggest(n);
            }
            return b.buildFuture();
        };
    }

    /**
     * The shared "profile" word argument with name suggestions, used by every subcommand that
     * edits an existing profile.
     */
    private static RequiredArgumentBuilder<class_2168, String> prof() {
        return OmniCommand.arg("profile", StringArgumentType.word()).suggests(names());
    }

    /** Board editing needs rank level 3. */
    private static boolean admin(class_2168 s) {
        return Ranks.atLeast(s, 3);
    }

    /** Subtree /omni board. */
    static LiteralArgumentBuilder<class_2168> tree() {
        // The base node, toggle, on and off need only OmniCommand.allowed; every other subcommand
        // also requires admin.
        return OmniCommand.lit("board").requires(OmniCommand::allowed)
                .executes(Board::info)
                .then(OmniCommand.lit("toggle").executes(c -> toggle(c, null)))
                .then(OmniCommand.lit("on").executes(c -> toggle(c, true)))
                .then(OmniCommand.lit("off").executes(c -> toggle(c, false)))
                .then(OmniCommand.lit("list").requires(Board::admin).executes(Board::list))
                .then(OmniCommand.lit("placeholders").requires(Board::admin)
                        .executes(Board::placeholders))
                .then(OmniCommand.lit("status").requires(Board::admin)
                        .executes(Board::status))
                .then(OmniCommand.lit("reload").requires(Board::admin).executes(c -> {
                    // Reloading clears the profile names in STATE, so every shown board rebuilds
                    // on the next update.
                    load();
                    OmniCommand.ok(c.getSource(),
                            "Boards reloaded (" + PROFILES.size() + " profiles).");
                    return 1;
                }))
                .then(OmniCommand.lit("create").requires(Board::admin)
                        .then(OmniCommand.arg("name", StringArgumentType.word()).executes(c -> create(c, null))
                                .then(OmniCommand.arg("copy", StringArgumentType.word())
                                        .suggests(names()).executes(c -> create(c, OmniCommand.str(c, "copy"))))))
                .then(OmniCommand.lit("delete").requires(Board::admin)
                        .then(prof().executes(Board::delete)))
                .then(OmniCommand.lit("title").requires(Board::admin)
                        .then(prof().then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                .executes(c -> setText(c, "title")))))
                .then(OmniCommand.lit("tabheader").requires(Board::admin)
                        .then(prof().then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                .executes(c -> setText(c, "tabheader")))))
                .then(OmniCommand.lit("tabfooter").requires(Board::admin)
                        .then(prof().then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                .executes(c -> setText(c, "tabfooter")))))
                .then(OmniCommand.lit("actionbar").requires(Board::admin)
                        .then(prof().then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                .executes(c -> setText(c, "actionbar")))))
                .then(OmniCommand.lit("line").requires(Board::admin)
                        .then(OmniCommand.lit("add")
                                .then(prof().then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                        .executes(c -> lineEdit(c, "add")))))
                        .then(OmniCommand.lit("set")
                                .then(prof().then(OmniCommand.arg("n", IntegerArgumentType.integer(1, MAX_LINES))
                                        .then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                                .executes(c -> lineEdit(c, "set"))))))
                        .then(OmniCommand.lit("insert")
                                .then(prof().then(OmniCommand.arg("n", IntegerArgumentType.integer(1, MAX_LINES))
                                        .then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                                .executes(c -> lineEdit(c, "insert"))))))
                        .then(OmniCommand.lit("remove")
                                .then(prof().then(OmniCommand.arg("n", IntegerArgumentType.integer(1, MAX_LINES))
                                        .executes(c -> lineEdit(c, "remove")))))
                        .then(OmniCommand.lit("clear").then(prof().executes(c -> lineEdit(c, "clear")))))
                .then(OmniCommand.lit("scope").requires(Board::admin)
                        .then(prof().then(OmniCommand.arg("scope", StringArgumentType.word())
                                .suggests((ctx, b) -> {
                                    // These are suggestions only; scope() still rejects any other
                                    // value.
                                    b.suggest("player");
                                    b.suggest("global");
                                    return b.buildFuture();
                                })
                                .executes(Board::scope))))
                .then(OmniCommand.lit("trigger").requires(Board::admin)
                        .then(prof().then(OmniCommand.arg("expr", StringArgumentType.greedyString())
                                .executes(Board::trigger))))
                .then(OmniCommand.lit("priority").requires(Board::admin)
                        .then(prof().then(OmniCommand.arg("value", IntegerArgumentType.integer(-1000, 1000))
                                .executes(Board::priority))))
                .then(OmniCommand.lit("numbers").requires(Board::admin)
                        .then(prof().then(OmniCommand.arg("value", BoolArgumentType.bool())
                                .executes(Board::numbers))))
                .then(OmniCommand.lit("preview").requires(Board::admin)
                        .then(prof().executes(Board::preview)));
    }

    /** Profile by the profile argument, or null. */
    private static Profile get(CommandContext<class_2168> c) {
        // The argument is normalized, matching the normalized names under which create stores
        // profiles.
        return PROFILES.get(Store.norm(OmniCommand.str(c, "profile")));
    }

    /** /omni board: which profile is running for this player. */
    private static int info(CommandContext<class_2168> c) throws CommandSyntaxException {
        // preview catches the CommandSyntaxException this call may throw; here it propagates to
        // the caller.
        class_3222 p = c.getSource().method_9207();
        // Picks the same way update does but ignores DISABLED, which the message checks first.
        Profile prof = pick(new Ctx(c.getSource().method_9211(), p), "player");
        OmniCommand.ok(c.getSource(), "Your board: \u00a7e"
                + (DISABLED.contains(Mc.uuid(p)) ? "off"
                : prof == null ? "none right now" : prof.name)
                + "\u00a77. Switch with /board toggle.");
        return 1;
    }

    /** On/off for yourself. */
    private static int toggle(CommandContext<class_2168> c, Boolean set)
            throws CommandSyntaxException {
        class_3222 p = c.getSource().method_9207();
        UUID id = Mc.uuid(p);
        // Without an explicit value, on is true exactly when the player is currently disabled, so
        // toggle flips the state.
        boolean on = set != null ? set : DISABLED.contains(id);
        if (on) {
            DISABLED.remove(id);
        } else {
            DISABLED.add(id);
        }
        // Saved at once; the sidebar itself changes at the player's next update.
        save();
        OmniCommand.ok(c.getSource(), "Your board is " + (on ? "on." : "off."));
        return 1;
    }

    /** All profiles with scope, priority and line count. */
    private static int list(CommandContext<class_2168> c) {
        OmniCommand.ok(c.getSource(), "Board profiles:");
        for (Profile p : PROFILES.values()) {
            OmniCommand.line(c.getSource(), "\u00a7e" + p.name + "\u00a77 " + p.scope
                    + ", priority " + p.priority + ", trigger \u00a7f" + p.trigger
                    + "\u00a77, " + p.lines.size() + " lines");
        }
        // The profile count is used as the command result.
        return PROFILES.size();
    }

    /** Per-player board status and how many boards are shown right now. */
    private static int status(CommandContext<class_2168> c) {
        OmniCommand.ok(c.getSource(), "Per-player boards: \u00a7f" + BoardNet.status());
        // STATE size counts players who currently hold a per-player board.
        OmniCommand.line(c.getSource(), "\u00a77Boards shown now: \u00a7f" + STATE.size());
        return 1;
    }

    /** All placeholders and trigger keys. */
    private static int placeholders(CommandContext<class_2168> c) {
        OmniCommand.ok(c.getSource(), "Placeholders (write them as %name%):");
        OmniCommand.line(c.getSource(), "\u00a7f" + String.join("  ", KEYS));
        OmniCommand.line(c.getSource(), "\u00a77Trigger keys: world, rank, power, kind (pvp|mg|none), type, game, phase, team, queue, combat, channel.");
        OmniCommand.line(c.getSource(), "\u00a77Trigger examples: always | kind:pvp | kind:mg,type:spleef | rank:vip | queue | !kind:pvp,combat | world:minecraft:the_nether");
        return 1;
    }

    /** Create a profile, optionally as a copy. */
    private static int create(CommandContext<class_2168> c, String copy) {
        String n = Store.norm(OmniCommand.str(c, "name"));
        // After normalizing, the name must be 1 to 16 characters from a-z, 0-9, underscore and
        // hyphen.
        if (!n.matches("[a-z0-9_-]{1,16}")) {
            return OmniCommand.fail(c.getSource(), "Names use a-z 0-9 _ - (max 16).");
        }
        if (PROFILES.containsKey(n)) {
            return OmniCommand.fail(c.getSource(), "That profile exists.");
        }
        Profile p = new Profile();
        p.name = n;
        // A copy takes every field of the source; lines go into the new profile's own list, so
        // later line edits leave the source alone.
        if (copy != null) {
            Profile src = PROFILES.get(Store.norm(copy));
            if (src == null) return OmniCommand.fail(c.getSource(), "No such profile to copy.");
            p.title = src.title;
            p.trigger = src.trigger;
            p.scope = src.scope;
            p.priority = src.priority;
            p.numbers = src.numbers;
            p.tabHeader = src.tabHeader;
            p.tabFooter = src.tabFooter;
            p.actionbar = src.actionbar;
            p.lines.addAll(src.lines);
        } else {
            // Uncopied profiles start with trigger "never" and one hint line naming the add
            // command.
            p.trigger = "never";
            p.lines.add("&7Edit me: /omni board line add " + n + " <text>");
        }
        PROFILES.put(n, p);
        save();
        OmniCommand.ok(c.getSource(), "Profile " + n + " created"
                + (copy == null ? " (trigger 'never': set one with /omni board trigger " + n + " <expr>)." : "."));
        return 1;
    }

    /** Delete a profile. */
    private static int delete(CommandContext<class_2168> c) {
        String n = Store.norm(OmniCommand.str(c, "profile"));
        // Players still showing the deleted profile rebuild or clear on their next update, since
        // its name can no longer be picked.
        if (PROFILES.remove(n) == null) {
            return OmniCommand.fail(c.getSource(), "No such profile.");
        }
        save();
        OmniCommand.ok(c.getSource(), "Profile deleted.");
        return 1;
    }

    /** Set title, tabheader, tabfooter or actionbar. "none" empties it. */
    private static int setText(CommandContext<class_2168> c, String what) {
        Profile p = get(c);
        if (p == null) return OmniCommand.fail(c.getSource(), "No such profile.");
        String t = OmniCommand.str(c, "text");
        // The word none stores an empty string, which turns a tab text or the action bar off.
        if (t.equals("none")) t = "";
        switch (what) {
            case "title" -> p.title = t;
            case "tabheader" -> p.tabHeader = t;
            case "tabfooter" -> p.tabFooter = t;
            // Any other what value, in practice actionbar, lands here.
            default -> p.actionbar = t;
        }
        save();
        OmniCommand.ok(c.getSource(), what + " set.");
        return 1;
    }

    /** Edit lines: add, set, insert, remove, clear. */
    private static int lineEdit(CommandContext<class_2168> c, String op) {
        Profile p = get(c);
        if (p == null) return OmniCommand.fail(c.getSource(), "No such profile.");
        int n = 0;
        try {
            // Converts the 1-based n to 0-based; add and clear have no n, so getInteger throws
            // IllegalArgumentException and n stays 0.
            n = IntegerArgumentType.getInteger(c, "n") - 1;
        } catch (IllegalArgumentException ignored) {
        }
        switch (op) {
            case "add" -> {
                if (p.lines.size() >= MAX_LINES) {
                    return OmniCommand.fail(c.getSource(), "At most " + MAX_LINES + " lines.");
                }
                p.lines.add(OmniCommand.str(c, "text"));
            }
            case "insert" -> {
                if (p.lines.size() >= MAX_LINES) {
                    return OmniCommand.fail(c.getSource(), "At most " + MAX_LINES + " lines.");
                }
                // An index past the end appends: insert 9 into a 3-line profile puts the text at
                // index 3.
                p.lines.add(Math.min(n, p.lines.size()), OmniCommand.str(c, "text"));
            }
            case "set" -> {
                // n is 0-based here, so set 4 on a 3-line profile gives n = 3 and fails.
                if (n >= p.lines.size()) {
                    return OmniCommand.fail(c.getSource(), "The profile has only "
                            + p.lines.size() + " lines.");
                }
                p.lines.set(n, OmniCommand.str(c, "text"));
            }
            case "remove" -> {
                if (n >= p.lines.size()) {
                    return OmniCommand.fail(c.getSource(), "The profile has only "
                            + p.lines.size() + " lines.");
                }
                p.lines.remove(n);
            }
            // The remaining op, clear, empties the list.
            default -> p.lines.clear();
        }
        save();
        OmniCommand.ok(c.getSource(), "Lines: " + p.lines.size());
        return 1;
    }

    /** Set the scope: player or global. */
    private static int scope(CommandContext<class_2168> c) {
        Profile p = get(c);
        // The scope is normalized before the check, so only the exact words player and global
        // pass.
        String s = Store.norm(OmniCommand.str(c, "scope"));
        if (p == null) return OmniCommand.fail(c.getSource(), "No such profile.");
        if (!s.equals("player") && !s.equals("global")) {
            return OmniCommand.fail(c.getSource(), "Scope is player or global.");
        }
        p.scope = s;
        save();
        OmniCommand.ok(c.getSource(), "Scope: " + s
                + (s.equals("global") ? " (one shared sidebar for everybody, player placeholders stay empty)."
                : " (a board per player)."));
        return 1;
    }

    /** Set the trigger expression. */
    private static int trigger(CommandContext<class_2168> c) {
        Profile p = get(c);
        // Trimmed before validation, so surrounding spaces never reach BoardLogic.validTrigger or
        // the file.
        String expr = OmniCommand.str(c, "expr").trim();
        if (p == null) return OmniCommand.fail(c.getSource(), "No such profile.");
        if (!BoardLogic.validTrigger(expr)) {
            return OmniCommand.fail(c.getSource(),
                    "Not a valid trigger. See /omni board placeholders.");
        }
        p.trigger = expr;
        save();
        OmniCommand.ok(c.getSource(), "Trigger: " + expr);
        return 1;
    }

    /** Set the priority. */
    private static int priority(CommandContext<class_2168> c) {
        Profile p = get(c);
        if (p == null) return OmniCommand.fail(c.getSource(), "No such profile.");
        // Brigadier already limits the value to -1000..1000.
        p.priority = IntegerArgumentType.getInteger(c, "value");
        save();
        OmniCommand.ok(c.getSource(), "Priority: " + p.priority
                + " (the highest priority among matching profiles wins).");
        return 1;
    }

    /** Show or hide the score numbers column. */
    private static int numbers(CommandContext<class_2168> c) {
        Profile p = get(c);
        if (p == null) return OmniCommand.fail(c.getSource(), "No such profile.");
        p.numbers = BoolArgumentType.getBool(c, "value");
        save();
        // Forgetting every shown profile makes the next update remove each player's objective and
        // rebuild it with the new numbers setting.
        STATE.values().forEach(st -> st.profile = "");
        OmniCommand.ok(c.getSource(), "Score numbers " + (p.numbers ? "shown." : "hidden."));
        return 1;
    }

    /** Rendered preview with placeholders filled in. */
    private static int preview(CommandContext<class_2168> c) {
        Profile p = get(c);
        if (p == null) return OmniCommand.fail(c.getSource(), "No such profile.");
        // A non-player source leaves who null, giving the same context as the global board, so
        // player placeholders render empty or unresolved.
        class_3222 who = null;
        try {
            who = c.getSource().method_9207();
        } catch (CommandSyntaxException ignored) {
        }
        Ctx cx = new Ctx(c.getSource().method_9211(), who);
        OmniCommand.ok(c.getSource(), "Preview of " + p.name + ": " + fmt(p.title, cx));
        for (String l : p.lines) OmniCommand.line(c.getSource(), "  " + fmt(l, cx));
        if (!p.tabHeader.isEmpty()) {
            // A literal backslash-n shows as " / " here so the preview stays on one chat line.
            OmniCommand.line(c.getSource(), "§8tab header: §r" + fmt(p.tabHeader.replace("\\n", " / "), cx));
        }
        if (!p.tabFooter.isEmpty()) {
            OmniCommand.line(c.getSource(), "§8tab footer: §r" + fmt(p.tabFooter.replace("\\n", " / "), cx));
        }
        return 1;
    }
}
