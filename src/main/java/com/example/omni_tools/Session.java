/*
 * Runs pvp arenas and mini-games on the server, one Session per game name, moving each through
 * LOBBY, COUNTDOWN, RUNNING, ENDING and RESET. The static maps BY_GAME (game name to session) and
 * OF (player to session) are kept in step by add, drop and finish, and busyReason reads OF so a
 * player is never in two sessions. tickAll steps every session once per call, while join,
 * spectate, onDeath, allowDamage and allowBlock are called from outside. Games with a loadout kit
 * store the player's inventory and return point in VAULT, written to vault.json, and give them
 * back when the player leaves or on a later vaultPoll. end settles stats, Elo and rewards, then
 * finish returns players and restores the arena, and the game slot is freed only in the
 * Snapshot.restore callback.
 */
package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** One running match (pvp arena or mini-game) server-side. */
final class Session {
    /**
     * The only backward step is COUNTDOWN to LOBBY in abortToLobby; RESET means finish has run and
     * the arena restore is still pending.
     */
    enum Phase { LOBBY, COUNTDOWN, RUNNING, ENDING, RESET }

    /**
     * Per-member state. alive is false for both eliminated players and those who came in through
     * spectate; spec marks only the latter, who are left out of startedWith and results. respawnIn
     * counts tickRunning steps down to a respawn, and lives counts down to elimination unless the
     * game's lives is zero.
     */
    static final class P {
        UUID id; String name = "", team = "";
        boolean alive = true; int kills, deaths, score, lives; int respawnIn;
        boolean spec, won; int cp = -1; SmpData.Pos home, lastIn;
    }

    /**
     * An entry leaves when an empty lobby is dropped or when the arena restore after finish
     * completes, so a RESET session still blocks join.
     */
    static final Map<String, Session> BY_GAME = new HashMap<>();
    /**
     * Holds every member, spectators included; entries are removed in drop and finish.
     */
    static final Map<UUID, Session> OF = new HashMap<>();
    /**
     * Shared by all sessions so payKill's multiplier sees repeat kills across games.
     */
    static final AntiFarm FARM = new AntiFarm();
    /** Saved inventories and return points of players given a game kit. */
    static final Map<UUID, JsonObject> VAULT = new HashMap<>();
    /**
     * Each entry is keyed by the UUID string and holds a "home" position and an "inv" object whose
     * keys are slot numbers written as strings.
     */
    static final Path VAULT_FILE = PvpStats.DIR.resolve("vault.json");
    /**
     * Passed into every Kit.apply call made here.
     */
    private static final Random RNG = new Random();

    final MinecraftServer sv;
    final GameDef d;
    final Map<UUID, P> ps = new LinkedHashMap<>();
    /**
     * Keyed by team colour name; kills by a teamed player and koth zone holds add to it, and
     * checkEnd, endByScore and score read it.
     */
    final Map<String, Integer> teamScore = new HashMap<>();
    /**
     * Holds team names whose bed was destroyed, plus "never:"+team for teams whose bed was missing
     * when the game started.
     */
    final Set<String> bedLost = new HashSet<>();
    Phase phase = Phase.LOBBY;
    /**
     * left counts remaining COUNTDOWN steps or ENDING steps, elapsed counts RUNNING steps, and
     * startedWith is the non-spectator count at GO.
     */
    int left, elapsed, startedWith;
    /**
     * Set by start and forceStart; add then skips lobby setup, and a shortfall in the countdown
     * calls finish instead of abortToLobby.
     */
    boolean forced;
    private final String obj;

    private Session(MinecraftServer server, GameDef def) {
        this.sv = server; this.d = def;
        // Scoreboard objective name; the modulo is taken before Math.abs, so a hashCode of
        // -123456789 gives -56789 and then "og_56789".
        this.obj = "og_" + Math.abs(def.name.hashCode() % 100000);
    }

    // ── lookup ─────────────────────────────────────────────────────────────
    static Session of(UUID id) { return OF.get(id); }

    /**
     * Returns null when the player is free; join, spectate and start all refuse with this text
     * otherwise.
     */
    static String busyReason(UUID id) {
        if (OF.containsKey(id)) return "You are already in a match or game (/pvp leave or /mg leave).";
        if (DuelCmd.inDuel(id)) return "You are in a duel.";
        return null;
    }

    /** Joins the lobby of a game. Returns null on success. */
    static String join(MinecraftServer server, GameDef def, class_3222 p) {
        UUID id = Mc.uuid(p);
        String why = busyReason(id); if (why != null) return why;
        // Readiness is checked before any session is created, so a broken arena leaves nothing
        // registered.
        String bad = def.problem(server);
        if (bad != null) return "This arena is not ready: " + bad + ".";
        Session s = BY_GAME.get(def.name);
        if (s == null) {
            // A new session is only made while no snapshot work is pending for this game.
            if (Snapshot.busy(def)) return "The arena is being prepared. Try again in a moment.";
            s = new Session(server, def); BY_GAME.put(def.name, s);
        } else if (s.phase != Phase.LOBBY) {
            return s.phase == Phase.RESET ? "The arena is being reset." : "A game is already running. Use spectate.";
        }
        // Capacity counts every entry in ps.
        if (s.ps.size() >= def.max) return "The game is full.";
        // Joining a game drops any waiting entry for this player from PvpStats.Q.
        queueCancel(id);
        s.add(p);
        return null;
    }

    /** Admin-forced start. */
    static String start(MinecraftServer server, GameDef def, List<class_3222> players, int countdown) {
        // Every check, including every player's busyReason, runs before the session is created, so
        // a refusal leaves no partial state.
        String bad = def.problem(server);
        if (bad != null) return "This arena is not ready: " + bad + ".";
        if (BY_GAME.containsKey(def.name)) return "This arena is in use.";
        if (Snapshot.busy(def)) return "The arena is being prepared.";
        for (class_3222 p : players) {
            String why = busyReason(Mc.uuid(p));
            if (why != null) return Mc.nameOf(p) + ": " + why;
        }
        Session s = new Session(server, def); BY_GAME.put(def.name, s);
        s.forced = true;
        for (class_3222 p : players) { queueCancel(Mc.uuid(p)); s.add(p); }
        // A countdown of zero or less becomes 1.
        s.beginCountdown(Math.max(1, countdown));
        return null;
    }

    private static void queueCancel(UUID id) {
        // The stats file is saved only when an entry was actually removed.
        if (PvpStats.Q.removeIf(e -> e.id.equals(id))) PvpStats.save();
    }

    static boolean leave(UUID id) {
        Session s = OF.get(id);
        if (s == null) return false;
        // Goes through drop so stats, messages, player restore and session teardown all happen as
        // for a disconnect.
        s.drop(s.ps.get(id), "left");
        return true;
    }

    static String spectate(MinecraftServer server, GameDef def, class_3222 p) {
        UUID id = Mc.uuid(p);
        String why = busyReason(id); if (why != null) return why;
        Session s = BY_GAME.get(def.name);
        if (s == null || (s.phase != Phase.RUNNING && s.phase != Phase.COUNTDOWN))
            return "Nobody is playing there right now.";
        // add registers the player in OF and, since the session is not forced, runs the lobby
        // setup; the lines below then turn them into a watcher.
        s.add(p);
        P pl = s.ps.get(id);
        // alive false makes isSpectator true, spec keeps them out of startedWith and end results,
        // and the empty team keeps them out of team counts.
        pl.alive = false; pl.spec = true; pl.team = "";
        Mc.gamemode(server, p, "spectator");
        Mc.tp(p, s.world(def.specPos()), def.specPos().x, def.specPos().y, def.specPos().z, def.specPos().yaw, def.specPos().pitch);
        return null;
    }

    static String forceStart(String game) {
        Session s = BY_GAME.get(game);
        if (s == null) return "Nobody has joined yet.";
        if (s.phase != Phase.LOBBY) return "The game already started.";
        // forced also means a later shortfall in players ends the session outright rather than
        // returning to the lobby.
        s.forced = true;
        s.beginCountdown(5);
        return null;
    }

    String status() {
        return phase + ", " + ps.size() + " player(s)"
                + (phase == Phase.RUNNING ? ", " + timeText() : "");
    }

    static void stop(String game) {
        Session s = BY_GAME.get(game);
        // A session already in RESET has run finish, so it is left alone.
        if (s != null && s.phase != Phase.RESET) s.finish();
    }

    /** The session whose arena region contains this block. */
    static Session coveringBlock(String worldKey, int x, int y, int z) {
        // Sessions without a region are skipped, and the first match in map order is returned.
        for (Session s : BY_GAME.values()) {
            Region r = s.d.region();
            if (r != null && s.d.world.equals(worldKey) && r.contains(x, y, z)) return s;
        }
        return null;
    }

    // ── tick loop (server thread) ──────────────────────────────────────────
    static void tickAll() {
        // Iterates a copy because drop and finish can remove sessions from BY_GAME during the
        // loop.
        for (Session s : new ArrayList<>(BY_GAME.values())) {
            try { s.tick(); }
            catch (Throwable t) {
                Mc.LOG.error("[OmniTools] session " + s.d.name + " failed and was stopped", t);
                s.finish();
            }
        }
    }

    // ── inventory vault: a kit never wipes a player ────────────────────────
    private static void saveVaultFile() {
        // The whole map is rewritten on every call, and a write error is only logged, so the
        // in-memory VAULT stays the working copy.
        try {
            JsonObject o = new JsonObject();
            for (var e : VAULT.entrySet()) o.add(e.getKey().toString(), e.getValue());
            Store.write(VAULT_FILE, Store.GSON.toJson(o));
        } catch (Exception e) { Mc.LOG.error("vault.json could not be written", e); }
    }

    static void loadVault() {
        // UUID.fromString throws on a key that is not a UUID; VAULT::clear is handed to
        // Store.loadFile as its second callback.
        VAULT.clear();
        Store.loadFile(VAULT_FILE, o -> {
            for (var e : o.entrySet()) VAULT.put(UUID.fromString(e.getKey()), e.getValue().getAsJsonObject());
        }, VAULT::clear);
    }

    /** First kit use saves the normal inventory + the return point. */
    private void vaultSave(class_3222 p, SmpData.Pos home) {
        UUID id = Mc.uuid(p);
        if (VAULT.containsKey(id)) return; // already pending, keep the original
        JsonObject v = new JsonObject();
        v.add("home", home.toJson());
        JsonObject inv = new JsonObject();
        // JSON object keys are strings, so slot numbers are written with String.valueOf and parsed
        // back in vaultRestore.
        for (var en : Kit.snapshot(sv, p).entrySet()) inv.add(String.valueOf(en.getKey()), en.getValue());
        v.add("inv", inv);
        VAULT.put(id, v);
        // Written at once so the saved inventory is on disk before the kit goes on.
        saveVaultFile();
    }

    /** Restore from the vault; false when there is nothing. */
    static boolean vaultRestore(MinecraftServer server, class_3222 p) {
        // Removing first means a second call finds nothing and returns false.
        JsonObject v = VAULT.remove(Mc.uuid(p));
        if (v == null) return false;
        // TreeMap keeps the slots in numeric order for Kit.apply.
        TreeMap<Integer, JsonElement> inv = new TreeMap<>();
        for (var e : v.getAsJsonObject("inv").entrySet())
            inv.put(Integer.parseInt(e.getKey()), e.getValue());
        Kit.apply(server, inv, p, 100, RNG, true);
        SmpData.Pos home = SmpData.Pos.fromJson(v.getAsJsonObject("home"));
        class_3218 w = Mc.worldByName(server, home.world);
        // If the saved world name resolves to nothing, Returns.fallback is used instead.
        if (w != null) Mc.tp(p, w, home.x, home.y, home.z, home.yaw, home.pitch);
        else Returns.fallback(server, p);
        // The mid-match return point set in add is no longer needed once the vault has been used.
        Returns.clear(Mc.uuid(p));
        saveVaultFile();
        return true;
    }

    /** Safety return for everyone, vault for players no longer in a game. */
    static void vaultPoll(MinecraftServer server) {
        Returns.poll(server);
        if (VAULT.isEmpty()) return;
        for (class_3222 p : Mc.online(server)) {
            UUID id = Mc.uuid(p);
            // Only players outside every session are restored, so a kit stays on while its match
            // runs.
            if (VAULT.containsKey(id) && !OF.containsKey(id)) {
                Mc.gamemode(server, p, "survival"); // never leave a stuck adventure mode
                if (vaultRestore(server, p))
                    Mc.tell(p, OmniCommand.P + "§aYour inventory was returned.");
            }
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────
    private class_3218 world(SmpData.Pos p) { return Mc.worldByName(sv, p.world); }

    /**
     * Returns false, with a warning, when the world name resolves to nothing; beginCountdown
     * cancels the game on false and restorePlayer falls back.
     */
    private boolean tpTo(class_3222 p, SmpData.Pos pos) {
        class_3218 w = world(pos);
        if (w == null) { Mc.LOG.warn("[OmniTools] game {}: the world {} is not loaded", d.name, pos.world); return false; }
        return Mc.tp(p, w, pos.x, pos.y, pos.z, pos.yaw, pos.pitch);
    }

    private class_3222 online(P pl) { return Mc.playerByUuid(sv, pl.id); }

    void msg(String s) {
        // Only members who are online get the message, spectators included.
        for (P pl : ps.values()) {
            class_3222 p = online(pl);
            if (p != null) Mc.tell(p, OmniCommand.P + s);
        }
    }

    /**
     * Stats key: pvp arenas use the type alone, any other kind gets a prefix, so type "spleef"
     * becomes "mg:spleef".
     */
    private String mode() { return d.kind.equals("pvp") ? d.type : "mg:" + d.type; }

    /**
     * True for eliminated players as well as those who joined as spectators.
     */
    boolean isSpectator(UUID id) { P pl = ps.get(id); return pl != null && !pl.alive; }

    private boolean fallOut() { return d.type.equals("spleef") || d.type.equals("tnt_run"); }

    /**
     * Returns the position in GameDef.COLORS, or -1, and that position also selects the spawn and
     * the colour prefix.
     */
    private int teamIndex(String team) {
        for (int i = 0; i < GameDef.COLORS.length; i++) if (GameDef.COLORS[i].equals(team)) return i;
        return -1;
    }

    private SmpData.Pos spawnFor(P pl, int idx) {
        int t = teamIndex(pl.team);
        // A team uses its colour index, others the running idx, wrapped by the spawn count; with 3
        // spawns, idx 4 gives spawn 1.
        return d.spawns.get((t >= 0 ? t : idx) % d.spawns.size());
    }

    String teamColor(String team) {
        int i = teamIndex(team);
        if (i < 0) return "";
        // Picks a prefix by team index and appends a reset; an unknown team gives an empty string.
        return new String[]{"§c", "§9", "§a", "§e"}[i] + team + "§r";
    }

    /** Lobby-only manual team choice. */
    String chooseTeam(UUID id, String team) {
        P pl = ps.get(id);
        if (pl == null) return "You are not in this game.";
        if (phase != Phase.LOBBY) return "Teams can only be chosen in the lobby.";
        int i = teamIndex(team);
        // Only the first d.teams colours are valid choices.
        if (!d.teamGame() || i < 0 || i >= d.teams) return "This game has no such team.";
        int onTeam = 0;
        for (P other : ps.values()) if (team.equals(other.team)) onTeam++;
        // Each team holds max/teams players, at least one: max 10 with 3 teams gives 3, max 2 with
        // 4 teams gives 0 and so 1.
        if (onTeam >= Math.max(1, d.max / d.teams)) return "That team is full.";
        pl.team = team;
        return null;
    }

    // ── lobby phase ────────────────────────────────────────────────────────
    private void add(class_3222 p) {
        P pl = new P();
        pl.id = Mc.uuid(p); pl.name = Mc.nameOf(p); pl.home = SmpData.Pos.of(p);
        Returns.set(pl.id, pl.home); // mid-match safety return
        // Each member starts with the game's lives; zero there means unlimited respawns in
        // onDeath.
        pl.lives = d.lives;
        ps.put(pl.id, pl);
        OF.put(pl.id, this);
        PvpStats.name(pl.id, pl.name);
        // Forced sessions skip lobby setup because beginCountdown runs right after.
        if (!forced) {
            tpTo(p, d.lobby != null ? d.lobby : d.spawns.get(0));
            Mc.gamemode(sv, p, "adventure");
            Mc.healFull(p);
            msg("§e" + pl.name + "§7 joined (" + ps.size() + "/" + d.max + ").");
        }
    }

    private void drop(P pl, String why) {
        // leave passes ps.get, which is null if the member is already gone.
        if (pl == null) return;
        // Looked up before removal so the player can still be restored below.
        class_3222 p = online(pl);
        ps.remove(pl.id); OF.remove(pl.id);
        if (phase == Phase.RUNNING || phase == Phase.COUNTDOWN) {
            if (!pl.spec) {
                // Only a member still alive gets a loss recorded here; an eliminated one leaving
                // gets no result.
                if (pl.alive) PvpStats.result(pl.id, mode(), false, false);
                msg("§e" + pl.name + "§7 " + why + ".");
            }
        }
        if (p != null) restorePlayer(p, pl);
        // The last member out ends the session: a lobby just unregisters, any other phase goes
        // through finish so the arena is restored.
        if (ps.isEmpty() && phase != Phase.RESET) {
            // The two-argument remove only removes the entry if it still points to this session.
            if (phase == Phase.LOBBY) BY_GAME.remove(d.name, this);
            else finish();
        }
    }

    private void restorePlayer(class_3222 p, P pl) {
        Mc.gamemode(sv, p, "survival");
        Mc.consoleExec(sv, "effect clear " + pl.name);
        Mc.healFull(p);
        // without a vault entry, go back to the join point
        if (!vaultRestore(sv, p) && !tpTo(p, pl.home)) Returns.fallback(sv, p);
        Returns.clear(pl.id);
        PvpCore.clearCombat(pl.id); // hits inside the match never count as combat outside it
        // The reward kit needs a win, a named kit and that kit present in Store.kits.
        if (pl.won && !d.rewardKit.isEmpty() && Store.kits.containsKey(d.rewardKit))
            Kit.apply(sv, Store.kits.get(d.rewardKit), p, 100, RNG, false);
    }

    // ── countdown ──────────────────────────────────────────────────────────
    private void assignTeams() {
        // Players who picked a team in chooseTeam keep it.
        if (!d.teamGame()) return;
        for (P pl : ps.values()) if (pl.team.isEmpty()) {
            int best = 0, bestN = Integer.MAX_VALUE;
            // Each unassigned player in turn goes to the team with the fewest members at that
            // moment, lowest index on a tie: with 2 teams at 2 and 0, three newcomers go to team
            // 1, team 1, then team 0.
            for (int i = 0; i < Math.min(d.teams, GameDef.COLORS.length); i++) {
                int n = 0;
                for (P o : ps.values()) if (GameDef.COLORS[i].equals(o.team)) n++;
                if (n < bestN) { bestN = n; best = i; }
            }
            pl.team = GameDef.COLORS[best];
        }
    }

    private void beginCountdown(int seconds) {
        phase = Phase.COUNTDOWN; left = seconds;
        assignTeams();
        // kitItems is null both when there is no loadout and when Store.kits has no kit of that
        // name, and no kit is given then.
        Map<Integer, JsonElement> kitItems = d.loadout.isEmpty() ? null : Store.kits.get(d.loadout);
        // Only online members take a spawn index, so offline ones leave no gaps.
        int spawnIdx = 0;
        boolean tpFailed = false;
        for (P pl : ps.values()) {
            class_3222 p = online(pl);
            if (p == null) continue;
            if (kitItems != null) { // a kit never wipes the inventory
                vaultSave(p, pl.home);
                Kit.apply(sv, kitItems, p, 100, RNG, true);
            }
            // A failed move is only flagged here; the game is cancelled once all members are
            // handled.
            if (!tpTo(p, spawnFor(pl, spawnIdx++))) tpFailed = true;
            Mc.gamemode(sv, p, "survival");
            Mc.healFull(p);
            // freeze during the countdown: heavy slowness plus jump suppression
            Mc.consoleExec(sv, "effect give " + pl.name + " minecraft:slowness " + (seconds + 1) + " 255 true");
            Mc.consoleExec(sv, "effect give " + pl.name + " minecraft:jump_boost " + (seconds + 1) + " 200 true");
        }
        // finish returns everyone, vault included, and restores the arena.
        if (tpFailed) { msg("§cThe arena world could not be reached, the game was cancelled."); finish(); return; }
        msg("§aThe game starts in §f" + seconds + "s§a.");
    }

    private void abortToLobby() {
        phase = Phase.LOBBY;
        // Iterates a copy because drop removes from ps.
        for (P pl : new ArrayList<>(ps.values())) {
            // A lobby has nothing to watch, so spectators leave it.
            if (pl.spec) { drop(pl, "left"); continue; }
            class_3222 p = online(pl);
            if (p == null) continue;
            Mc.consoleExec(sv, "effect clear " + pl.name);
            tpTo(p, d.lobby != null ? d.lobby : d.spawns.get(0));
            Mc.gamemode(sv, p, "adventure");
        }
        msg("§cNot enough players, the countdown was cancelled.");
    }

    // ── go! ────────────────────────────────────────────────────────────────
    private void beginRunning() {
        // startedWith counts only non-spectators, and checkEnd uses it to skip elimination endings
        // for solo games.
        phase = Phase.RUNNING; elapsed = 0; startedWith = 0;
        for (P pl : ps.values()) if (!pl.spec) startedWith++;
        class_3218 world = Mc.worldByName(sv, d.world);
        for (P pl : ps.values()) {
            class_3222 p = online(pl);
            if (p == null) continue;
            // Only the two countdown effects are cleared; effects from the kit stay.
            Mc.consoleExec(sv, "effect clear " + pl.name + " minecraft:slowness");
            Mc.consoleExec(sv, "effect clear " + pl.name + " minecraft:jump_boost");
            // Seeds lastIn so the first containment check has a point to pull back to.
            pl.lastIn = SmpData.Pos.of(p);
        }
        for (var en : d.beds.entrySet())
            if (world != null && !isBed(world, en.getValue())) bedLost.add("never:" + en.getKey());
        if (d.sidebar) {
            // The objective uses obj as its name and the game name as its display text.
            Mc.consoleExec(sv, "scoreboard objectives add " + obj + " dummy {\"text\":\"" + d.name + "\"}");
            Mc.consoleExec(sv, "scoreboard objectives setdisplay sidebar " + obj);
        }
        msg("§a§lGO!");
        GameExtras.onStart(this);
    }

    private boolean isBed(class_3218 w, SmpData.Pos b) {
        String id = Mc.stateAt(w, (int) Math.floor(b.x), (int) Math.floor(b.y), (int) Math.floor(b.z));
        return id != null && id.contains("_bed");
    }

    // ── running tick ───────────────────────────────────────────────────────
    private void tick() {
        // Disconnected members are dropped first, iterating a copy since drop changes ps.
        for (P pl : new ArrayList<>(ps.values()))
            if (online(pl) == null) drop(pl, "disconnected");
        // The drop above may have called finish when the last member left.
        if (phase == Phase.RESET) return;
        switch (phase) {
            case LOBBY -> tickLobby();
            case COUNTDOWN -> tickCountdown();
            case RUNNING -> tickRunning();
            case ENDING -> { if (--left <= 0) finish(); }
            default -> {}
        }
    }

    private void tickLobby() {
        if (ps.isEmpty()) { BY_GAME.remove(d.name, this); return; }
        // The size check keeps a min of zero from starting an empty game; a full lobby shortens
        // the countdown to at most 5, so 30 becomes 5 while 3 stays 3.
        if (ps.size() >= d.min && ps.size() >= 1) {
            beginCountdown(ps.size() >= d.max ? Math.min(d.countdown, 5) : d.countdown);
            return;
        }
        for (P pl : ps.values()) {
            class_3222 p = online(pl);
            if (p != null) Mc.actionBar(p, "§eWaiting for players " + ps.size() + "/" + d.min);
        }
    }

    private void tickCountdown() {
        // A forced session needs exactly d.min, a normal one at least 1: with d.min 0, forced
        // needs 0 and normal needs 1.
        int min = Math.max(d.min, forced ? Math.min(2, d.min) : 1);
        // A forced session never had a lobby, so falling short ends it outright. A normal one goes
        // back to waiting. Spectators do not count.
        if (ps.values().stream().filter(pl -> !pl.spec).count() < min) { if (forced) finish(); else abortToLobby(); return; }
        // The decrement comes before the check, so left 5 shows 4, 3, 2, 1 and starts on the fifth
        // step.
        if (--left <= 0) { beginRunning(); return; }
        for (P pl : ps.values()) {
            class_3222 p = online(pl);
            if (p != null) Mc.actionBar(p, "§eStarting in " + left);
        }
    }

    private void tickRunning() {
        elapsed++;
        class_3218 world = Mc.worldByName(sv, d.world);
        Region arena = d.region();
        Map<String, Integer> zoneCount = new HashMap<>();
        UUID finishWinner = null;

        for (P pl : new ArrayList<>(ps.values())) {
            class_3222 p = online(pl);
            if (p == null) continue;
            // respawn countdown
            if (pl.respawnIn > 0) {
                // A member waiting to respawn skips every other check this step.
                if (--pl.respawnIn == 0) respawn(pl, p); else Mc.actionBar(p, "§eRespawning in " + pl.respawnIn);
                continue;
            }
            Mc.Loc l = Mc.loc(p);
            if (!pl.alive) {
                // spectators are kept within 8 blocks of the arena
                if (arena != null && !new Region(arena.minX - 8, arena.minY - 8, arena.minZ - 8,
                        arena.maxX + 8, arena.maxY + 8, arena.maxZ + 8).contains(l.x, l.y, l.z))
                    tpTo(p, d.specPos());
                continue;
            }
            // zone containment / fall-outs
            if (arena != null && !arena.contains(l.x, l.y, l.z)) {
                // Below the region floor only fall-out games eliminate; otherwise the player is
                // pulled back to lastIn, or the team or first spawn before any position is known.
                if (fallOut() && l.y < arena.minY) { eliminate(pl, "fell out"); continue; }
                tpTo(p, pl.lastIn != null ? pl.lastIn : spawnFor(pl, 0));
                Mc.tell(p, OmniCommand.P + "§cYou cannot leave the arena.");
            } else {
                // Without a region, fall-out games eliminate 25 blocks below the first spawn's
                // height.
                if (arena == null && fallOut() && l.y < d.spawns.get(0).y - 25) { eliminate(pl, "fell out"); continue; }
                // Updated only while inside, so lastIn is always a point within the arena.
                pl.lastIn = SmpData.Pos.of(p);
            }
            // koth tally
            if (d.type.equals("koth") && d.zone() != null && d.zone().contains(l.x, l.y, l.z))
                zoneCount.merge(d.teamGame() ? pl.team : pl.id.toString(), 1, Integer::sum);
            // parkour finish
            if (d.type.equals("parkour") && d.finish() != null && d.finish().contains(l.x, l.y, l.z) && finishWinner == null)
                finishWinner = pl.id;
        }
        // A point is scored only when exactly one team or player holds the zone; a contested or
        // empty zone scores nothing.
        if (d.type.equals("koth") && zoneCount.size() == 1) {
            String k = zoneCount.keySet().iterator().next();
            if (d.teamGame()) teamScore.merge(k, 1, Integer::sum);
            else { P pl = ps.get(UUID.fromString(k)); if (pl != null) pl.score++; }
        }
        // bed destruction
        if (d.type.equals("bedwars") && world != null)
            for (var en : d.beds.entrySet()) {
                // Skips beds that were never there and beds already reported.
                if (bedLost.contains("never:" + en.getKey()) || bedLost.contains(en.getKey())) continue;
                if (!isBed(world, en.getValue())) {
                    bedLost.add(en.getKey());
                    msg(teamColor(en.getKey()) + "§7 team's bed was destroyed!");
                }
            }
        if (d.sidebar) updateSidebar();
        for (P pl : ps.values()) {
            class_3222 p = online(pl);
            if (p != null && pl.alive && pl.respawnIn == 0)
                Mc.actionBar(p, "§eTime §f" + timeText() + " §7| §aKills §f" + pl.kills
                        + (d.type.equals("koth") ? " §7| §6Score §f" + score(pl) : ""));
        }
        // A parkour finish ends the game before checkEnd runs; the winner text is the name
        // followed by GameExtras.finishTime.
        if (finishWinner != null) { end(Set.of(finishWinner), ps.get(finishWinner).name + GameExtras.finishTime(this)); return; }
        checkEnd();
    }

    String timeText() {
        // Counts down with a time limit, up without: limit 300 at elapsed 245 gives 55 and "0:55",
        // no limit at 65 gives "1:05".
        int t = d.timeLimit > 0 ? Math.max(0, d.timeLimit - elapsed) : elapsed;
        return (t / 60) + ":" + (t % 60 < 10 ? "0" : "") + (t % 60);
    }

    int score(P pl) {
        // Teamed players show their team's total, others their own score.
        return d.teamGame() && !pl.team.isEmpty() ? teamScore.getOrDefault(pl.team, 0) : pl.score;
    }

    private void updateSidebar() {
        // Time_left shows elapsed time when there is no limit.
        Mc.consoleExec(sv, "scoreboard players set Time_left " + obj + " " + Math.max(0, d.timeLimit > 0 ? d.timeLimit - elapsed : elapsed));
        for (P pl : ps.values())
            Mc.consoleExec(sv, "scoreboard players set " + pl.name + " " + obj + " "
                    + (d.type.equals("koth") ? score(pl) : pl.kills));
    }

    private void checkEnd() {
        // The time limit is checked first and decides by score.
        if (d.timeLimit > 0 && elapsed >= d.timeLimit) { endByScore(); return; }
        switch (d.type) {
            // The first team in HashMap order to reach winScore wins.
            case "tdm" -> { for (var e : teamScore.entrySet()) if (e.getValue() >= d.winScore) { endTeam(e.getKey()); return; } }
            case "koth" -> {
                for (var e : teamScore.entrySet()) if (e.getValue() >= d.winScore) { endTeam(e.getKey()); return; }
                // Team totals are checked before individual scores.
                for (P pl : ps.values()) if (pl.score >= d.winScore) { end(Set.of(pl.id), pl.name); return; }
            }
            // These end only through the time limit or a parkour finish.
            case "parkour", "practice" -> { }
            default -> { // elimination families
                // Fewer than two starters means a solo game, which never ends by elimination.
                if (startedWith < 2) return;
                if (d.teamGame()) {
                    Set<String> alive = new HashSet<>();
                    for (P pl : ps.values()) if (pl.alive) alive.add(pl.team);
                    // Team members still alive decide it; with no team left the result is a draw.
                    if (alive.size() <= 1) { if (alive.isEmpty()) end(Set.of(), "nobody"); else endTeam(alive.iterator().next()); }
                } else {
                    List<P> al = new ArrayList<>();
                    for (P pl : ps.values()) if (pl.alive) al.add(pl);
                    if (al.size() <= 1) { if (al.isEmpty()) end(Set.of(), "nobody"); else end(Set.of(al.get(0).id), al.get(0).name); }
                }
            }
        }
    }

    private void endTeam(String team) {
        Set<UUID> w = new HashSet<>();
        // Every member of the team wins, eliminated ones included.
        for (P pl : ps.values()) if (pl.team.equals(team)) w.add(pl.id);
        end(w, "team " + team);
    }

    private void endByScore() {
        if (d.teamGame()) {
            String best = null; int bs = -1; boolean tie = false;
            for (int i = 0; i < Math.min(d.teams, GameDef.COLORS.length); i++) {
                int s = teamScore.getOrDefault(GameDef.COLORS[i], 0);
                // tie is set on an equal score and cleared by a higher one: 3, 5, 5 is a draw,
                // while 5, 5, 7 gives the third team.
                if (s > bs) { bs = s; best = GameDef.COLORS[i]; tie = false; } else if (s == bs) tie = true;
            }
            if (tie || best == null) end(Set.of(), "nobody (draw)"); else endTeam(best);
        } else {
            P best = null; boolean tie = false;
            for (P pl : ps.values()) {
                int s = d.type.equals("koth") ? pl.score : pl.kills;
                int b = best == null ? -1 : (d.type.equals("koth") ? best.score : best.kills);
                // Every member takes part starting from -1, so kills 2, 4, 4 is a draw.
                if (s > b) { best = pl; tie = false; } else if (s == b) tie = true;
            }
            if (best == null || tie) end(Set.of(), "nobody (draw)"); else end(Set.of(best.id), best.name);
        }
    }

    // ── combat: player deaths inside a session ─────────────────────────────
    boolean onDeath(MinecraftServer server, class_3222 victim, class_3222 killer) {
        P vp = ps.get(Mc.uuid(victim));
        // Returns false for a victim who is not a member; otherwise the death is handled here and
        // true is returned.
        if (vp == null) return false;
        Mc.healFull(victim);
        // Deaths before RUNNING, or by players already out or respawning, only move the victim.
        if (phase != Phase.RUNNING || !vp.alive || vp.respawnIn > 0) {
            // out of the running: just keep them off the bottom of the world
            tpTo(victim, phase == Phase.RUNNING ? d.specPos() : (d.lobby != null ? d.lobby : d.spawns.get(0)));
            return true;
        }
        vp.deaths++;
        P kp = killer == null ? null : ps.get(Mc.uuid(killer));
        // This death is recorded here only when the kill handler below does not run.
        if (kp == null || kp == vp || !kp.alive)
            PvpStats.get(vp.id, mode()).deaths++;
        // Self-kills and kills by a killer who is not alive give no credit.
        if (kp != null && kp != vp && kp.alive) {
            kp.kills++;
            if (!kp.team.isEmpty()) teamScore.merge(kp.team, 1, Integer::sum);
            PvpCore.onKill(sv, killer, victim, mode(), d.kind.equals("pvp") && d.killRewards);
        }
        // bedwars without a bed is a permanent elimination
        if (d.type.equals("bedwars") && bedLost.contains(vp.team)) eliminate(vp, "was eliminated");
        else if (d.lives == 0) scheduleRespawn(vp, victim);
        else if (--vp.lives > 0) scheduleRespawn(vp, victim);
        else eliminate(vp, "was eliminated");
        return true;
    }

    private void payKill(P kill, P dead, class_3222 killer, class_3222 deadP) {
        // The reward scales by FARM's multiplier: a 100 reward at 0.5 gives 50.
        double mult = FARM.multiplier(kill.id, dead.id, System.currentTimeMillis());
        long reward = Math.round(Settings.pvpKillReward * mult);
        if (reward > 0) {
            Eco.add(kill.id, kill.name, reward, "pvp_kill");
            Mc.tell(killer, OmniCommand.P + "§a+" + Settings.money(reward) + "§7 for killing " + dead.name);
        } else if (mult == 0) {
            Mc.tell(killer, OmniCommand.P + "§7No reward: you killed the same player again too quickly.");
        }
        // The penalty is capped at the balance, so a balance of 30 against a penalty of 50 takes
        // 30.
        long loss = Math.min(Eco.bal(dead.id), Settings.pvpDeathPenalty);
        if (loss > 0) Eco.take(dead.id, dead.name, loss, "pvp_death");
    }

    private void scheduleRespawn(P pl, class_3222 p) {
        // tickRunning counts this down; meanwhile allowDamage and onDeath treat the player as out.
        pl.respawnIn = 3;
        Mc.gamemode(sv, p, "spectator");
        tpTo(p, d.specPos());
    }

    private void respawn(P pl, class_3222 p) {
        // a checkpoint beats the base spawn
        SmpData.Pos to = d.type.equals("parkour") ? GameExtras.checkpointFor(d, pl) : null;
        tpTo(p, to != null ? to : spawnFor(pl, 0));
        Mc.gamemode(sv, p, "survival");
        Mc.healFull(p);
        // Resets lastIn so containment uses the new spawn.
        pl.lastIn = SmpData.Pos.of(p);
    }

    private void eliminate(P pl, String why) {
        // Repeat calls do nothing, so the elimination message is sent once.
        if (!pl.alive) return;
        pl.alive = false;
        class_3222 p = online(pl);
        if (p != null) {
            Mc.gamemode(sv, p, "spectator");
            tpTo(p, d.specPos());
            Mc.tell(p, OmniCommand.P + "§cYou are out. You can watch until the game ends.");
        }
        // The count is taken after this player was marked out.
        msg("§e" + pl.name + "§7 " + why + ". §8(" + aliveCount() + " left)");
    }

    int aliveCount() {
        int n = 0;
        for (P pl : ps.values()) if (pl.alive) n++;
        return n;
    }

    // ── damage rule: pvp arenas and mini-games only ────────────────────────
    Boolean allowDamage(UUID victimId, UUID attackerId) {
        P victim = ps.get(victimId);
        if (victim == null) return true;                    // not ours
        // Members cannot be hurt outside RUNNING or while dead or respawning.
        if (phase != Phase.RUNNING || !victim.alive || victim.respawnIn > 0) return false;
        if (attackerId != null) {
            P attacker = ps.get(attackerId);
            // A null attacker, such as the environment, is allowed; an attacker must be a living
            // member, with pvp on for the game.
            if (attacker == null || !attacker.alive || !d.pvp) return false;
            // Self-damage passes; teammates are blocked unless friendlyFire is set.
            if (!attacker.id.equals(victim.id) && !attacker.team.isEmpty() && attacker.team.equals(victim.team) && !d.friendlyFire) return false;
        }
        return true;
    }

    /** Whether a player may break or place a block in the arena; own bed surroundings are kept free in bedwars. */
    boolean allowBlock(UUID playerId, boolean place, String worldKey, int x, int y, int z) {
        P pl = ps.get(playerId);
        // Non-members get false here too, unlike allowDamage.
        if (pl == null || !pl.alive || phase != Phase.RUNNING) return false;
        if (!d.build || !d.world.equals(worldKey)) return false;
        Region r = d.region();
        if (r != null && !r.contains(x, y, z)) return false;
        if (place && d.type.equals("bedwars") && !pl.team.isEmpty()) {
            SmpData.Pos bed = d.beds.get(pl.team);
            // Placing within 1.5 of the own bed on every axis is refused: bed x 10.5 blocks x 12
            // but allows x 13; breaking is not limited by this check.
            if (bed != null && Math.abs(bed.x - x) <= 1.5 && Math.abs(bed.y - y) <= 1.5 && Math.abs(bed.z - z) <= 1.5) return false;
        }
        return true;
    }

    // ── end + cleanup ──────────────────────────────────────────────────────
    private void end(Set<UUID> winners, String who) {
        // Only the first call counts, so results are settled once.
        if (phase == Phase.ENDING || phase == Phase.RESET) return;
        phase = Phase.ENDING;
        // At least one ENDING step always passes before finish.
        left = Math.max(1, d.resetDelay);
        boolean draw = winners.isEmpty();
        List<P> parts = new ArrayList<>();
        for (P pl : ps.values()) if (!pl.spec) parts.add(pl);
        String mode = mode();
        // Elo for free-for-all pvp games, settled once here
        Map<UUID, Integer> eloDelta = new HashMap<>();
        // Elo applies only to free-for-all pvp with Elo on and two or more participants; wi stays
        // -1 on a draw.
        if (d.elo && d.kind.equals("pvp") && !d.teamGame() && parts.size() >= 2) {
            int[] es = new int[parts.size()]; int wi = -1;
            for (int i = 0; i < es.length; i++) {
                es[i] = PvpStats.get(parts.get(i).id, mode).elo;
                if (winners.contains(parts.get(i).id)) wi = i;
            }
            int[] next = Elo.multi(es, wi);
            for (int i = 0; i < es.length; i++) {
                PvpStats.get(parts.get(i).id, mode).elo = next[i];
                eloDelta.put(parts.get(i).id, next[i] - es[i]);
            }
        }
        // Stats and money go to every participant, online or not; only the message needs the
        // player online.
        for (P pl : parts) {
            boolean won = winners.contains(pl.id);
            PvpStats.result(pl.id, mode, won, draw);
            long reward = won ? d.rewardWin : d.rewardLose;
            if (reward > 0) Eco.add(pl.id, pl.name, reward, "game_reward");
            class_3222 p = online(pl);
            if (p == null) continue;
            pl.won = won; // the reward kit is given in restorePlayer, after the vault
            String elo = eloDelta.containsKey(pl.id) ? " §7Elo " + (eloDelta.get(pl.id) >= 0 ? "+" : "") + eloDelta.get(pl.id) : "";
            Mc.tell(p, OmniCommand.P + (draw ? "§eDraw." : (won ? "§a§lYou won!" : "§cYou lost."))
                    + " §7Winner: §f" + who + " §7Kills §f" + pl.kills + " §7Deaths §f" + pl.deaths + elo
                    + (reward > 0 ? " §a+" + Settings.money(reward) : ""));
            // Eliminated players are set back to spectator for the rest of the ENDING phase.
            if (!pl.alive) Mc.gamemode(sv, p, "spectator");
        }
        PvpStats.save(); Eco.save();
        Audit.log("game_end", null, null, auditData(who));
    }

    private JsonObject auditData(String who) {
        JsonObject data = Audit.data();
        data.addProperty("game", d.name); data.addProperty("type", d.type);
        // The player count includes spectators.
        data.addProperty("winner", who); data.addProperty("players", ps.size());
        return data;
    }

    private void finish() {
        // Repeat calls return at once, since the phase is already RESET.
        if (phase == Phase.RESET) return;
        phase = Phase.RESET;
        GameExtras.onFinish(this);
        if (d.sidebar) Mc.consoleExec(sv, "scoreboard objectives remove " + obj);
        for (P pl : new ArrayList<>(ps.values())) {
            class_3222 p = online(pl);
            // Each member leaves OF before being restored, and ps is cleared after the loop.
            OF.remove(pl.id);
            if (p != null) restorePlayer(p, pl);
        }
        ps.clear();
        // restore the arena, then free the game slot
        Snapshot.restore(sv, d, () -> BY_GAME.remove(d.name, this));
    }
}
