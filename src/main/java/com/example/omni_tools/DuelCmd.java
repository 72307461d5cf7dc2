/*
 * Runs player-versus-player duels through a command tree: admins save two-point arenas in Store,
 * players send and answer challenges, and accepted duels are tracked until a tick check ends them.
 * Requests wait in PENDING and running duels in ACTIVE. accept moves a request into ACTIVE only
 * after both teleports succeed, and forfeit or tick take it out again, sending players to the
 * spots saved when the duel began. Both maps are cleared by ensureTimer whenever a different
 * server instance is seen. tick reads the server captured there, so it does nothing until a
 * request or accept has run.
 */
package com.example.omni_tools;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2186;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * 1v1 duels between players. Arenas are saved spots anywhere, configured in-world
 * with two points. Both fighters keep their own inventory (normal death rules).
 */
final class DuelCmd {

    /**
     * A request older than this, measured from its creation in request to the call of take, is
     * refused; at 60,001 ms it has expired.
     */
    private static final long REQUEST_MS = 60_000;
    /**
     * Ten minutes; a duel where both fighters are still alive past this ends as a draw in tick.
     */
    private static final long MAX_DUEL_MS = 10 * 60_000;

    /**
     * Pending challenge: challenger, target, normalized arena name and creation time in epoch
     * milliseconds.
     */
    private static final class Req { UUID from, to; String arena; long time; }
    /**
     * Running duel: a is the challenger, b the accepting player, with the locations each stood at
     * when accepting.
     */
    private static final class Duel {
        UUID a, b;
        Mc.Loc homeA, homeB;
        long start;
    }

    /**
     * Keyed by the challenged player's UUID, so each player holds at most one incoming request and
     * a newer challenge replaces the older one.
     */
    private static final Map<UUID, Req> PENDING = new HashMap<>();
    private static final List<Duel> ACTIVE = new ArrayList<>();
    /**
     * Volatile because tick may read it apart from the command calls that set it; null means no
     * duel command has run on any server yet.
     */
    private static volatile MinecraftServer server;

    private DuelCmd() {}

    /**
     * Linear scan; a player counts as dueling whether listed as challenger or target.
     */
    static boolean inDuel(UUID u) {
        for (Duel d : ACTIVE) if (d.a.equals(u) || d.b.equals(u)) return true;
        return false;
    }

    private static Duel duelOf(UUID u) {
        for (Duel d : ACTIVE) if (d.a.equals(u) || d.b.equals(u)) return d;
        return null;
    }

    /**
     * Only the arena branch is limited to admins; request, accept, deny and forfeit are open to
     * any source, though each needs a player through method_9207.
     */
    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("duel").executes(c -> help(c.getSource()))
                .then(OmniCommand.lit("arena").requires(OmniCommand::admin)
                        .then(OmniCommand.lit("set")
                                .then(OmniCommand.arg("name", StringArgumentType.word()).suggests(arenaNames())
                                        .then(OmniCommand.arg("point", IntegerArgumentType.integer(1, 2))
                                                .executes(DuelCmd::arenaSet))))
                        .then(OmniCommand.lit("remove")
                                .then(OmniCommand.arg("name", StringArgumentType.word()).suggests(arenaNames())
                                        .executes(DuelCmd::arenaRemove)))
                        .then(OmniCommand.lit("list").executes(DuelCmd::arenaList)))
                .then(OmniCommand.lit("request")
                        .then(OmniCommand.arg("player", class_2186.method_9305())
                                .then(OmniCommand.arg("arena", StringArgumentType.word()).suggests(arenaNames())
                                        .executes(DuelCmd::request))))
                .then(OmniCommand.lit("accept").executes(DuelCmd::accept))
                .then(OmniCommand.lit("deny").executes(DuelCmd::deny))
                .then(OmniCommand.lit("forfeit").executes(DuelCmd::forfeit));
    }

    private static SuggestionProvider<class_2168> arenaNames() {
        // Suggests stored arena names that start with what has been typed so far, compared in
        // lower case.
        return (c, b) -> {
            Store.ensure();
            String rem = b.getRemainingLowerCase();
            for (String n : Store.arenas.keySet()) if (n.startsWith(rem)) b.suggest(n);
            return b.buildFuture();
        };
    }

    private static int help(class_2168 src) {
        String n = Settings.cmd("duel");
        OmniCommand.ok(src, "/" + n + " request <player> <arena> §7| §f/" + n + " accept | deny | forfeit");
        if (OmniCommand.admin(src)) {
            OmniCommand.ok(src, "/omni pvp duel arena set <name> <1|2> §7| §f/omni pvp duel arena remove <name> | list");
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Saves the caller's position and yaw as point 1 or 2 of the named arena, creating the arena
     * on first use.
     */
    private static int arenaSet(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 p = src.method_9207();
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        int point = IntegerArgumentType.getInteger(ctx, "point");
        Store.Arena a = Store.arenas.get(name);
        if (a == null) {
            a = new Store.Arena();
            Store.arenas.put(name, a);
        }
        String world = Mc.worldId(p.method_51469());
        // Once either point exists the arena is pinned to that world; to move it, remove it and
        // set both points again.
        if ((a.has1 || a.has2) && !a.world.equals(world)) {
            return OmniCommand.fail(src, "Both points must be in the same world (" + a.world + ").");
        }
        a.world = world;
        if (point == 1) {
            a.has1 = true;
            a.x1 = p.method_23317(); a.y1 = p.method_23318(); a.z1 = p.method_23321(); a.yaw1 = p.method_36454();
        } else {
            a.has2 = true;
            a.x2 = p.method_23317(); a.y2 = p.method_23318(); a.z2 = p.method_23321(); a.yaw2 = p.method_36454();
        }
        // Saved on every point change, so a half-set arena persists and shows as incomplete in the
        // list.
        Store.saveArenas();
        OmniCommand.ok(src, "Arena §e" + name + "§7 point §f" + point + "§7 set."
                + (a.ready() ? " §aArena is ready." : " Set the other point too."));
        return Command.SINGLE_SUCCESS;
    }

    private static int arenaRemove(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        // Name is normalized the same way as in arenaSet, so removal matches however it was typed.
        if (Store.arenas.remove(name) == null) return OmniCommand.fail(src, "No such arena.");
        Store.saveArenas();
        OmniCommand.ok(src, "Arena removed.");
        return Command.SINGLE_SUCCESS;
    }

    private static int arenaList(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        if (Store.arenas.isEmpty()) return OmniCommand.fail(src, "There are no arenas. Use /omni pvp duel arena set <name> <1|2>");
        for (Map.Entry<String, Store.Arena> e : Store.arenas.entrySet()) {
            Store.Arena a = e.getValue();
            OmniCommand.line(src, "§e" + e.getKey() + " §7(" + a.world + ") " + (a.ready() ? "§aready" : "§cincomplete"));
        }
        // Returns the arena count as the command result instead of SINGLE_SUCCESS.
        return Store.arenas.size();
    }

    /** Reset duel state when a new server instance is seen. */
    private static void ensureTimer(MinecraftServer s) {
        // Reference comparison: a new server object wipes duels and requests left over from the
        // previous one, whose players and locations no longer apply.
        if (server != s) {
            ACTIVE.clear();
            PENDING.clear();
            server = s;
        }
        Ticker.touch(s);
    }

    /**
     * Validates arena, self-challenge and current duels before storing the request; everything is
     * checked again in accept because it can change while the request waits.
     */
    private static int request(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Store.ensure();
        MinecraftServer s = src.method_9211();
        ensureTimer(s);
        class_3222 from = src.method_9207();
        class_3222 to = class_2186.method_9315(ctx, "player");
        String arenaName = Store.norm(OmniCommand.str(ctx, "arena"));
        Store.Arena a = Store.arenas.get(arenaName);
        if (a == null || !a.ready()) return OmniCommand.fail(src, "That arena does not exist or is not ready.");
        // Compared by UUID rather than player object.
        if (Mc.uuid(from).equals(Mc.uuid(to))) return OmniCommand.fail(src, "You cannot duel yourself.");
        if (inDuel(Mc.uuid(from))) return OmniCommand.fail(src, "You are already in a duel.");
        if (inDuel(Mc.uuid(to))) return OmniCommand.fail(src, Mc.nameOf(to) + " is already in a duel.");
        Req r = new Req();
        r.from = Mc.uuid(from); r.to = Mc.uuid(to); r.arena = arenaName; r.time = System.currentTimeMillis();
        // Overwrites any earlier request to the same target without telling the earlier
        // challenger.
        PENDING.put(r.to, r);
        Mc.tell(to, OmniCommand.P + "§e" + Mc.nameOf(from) + "§7 challenges you to a duel in §f" + arenaName
                + "§7. You fight with your own gear, and normal death rules apply. Type §a/" + Settings.cmd("duel")
                + " accept§7 or §c/" + Settings.cmd("duel") + " deny§7 (expires in 60s).");
        OmniCommand.ok(src, "Duel request sent to §e" + Mc.nameOf(to) + "§7.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Removes the request before the age check, so an expired request is discarded too and a
     * second accept reports that none is pending.
     */
    private static Req take(class_2168 src, class_3222 p) {
        Req r = PENDING.remove(Mc.uuid(p));
        if (r == null) {
            OmniCommand.fail(src, "You have no pending duel request.");
            return null;
        }
        if (System.currentTimeMillis() - r.time > REQUEST_MS) {
            OmniCommand.fail(src, "That duel request has expired.");
            return null;
        }
        return r;
    }

    private static int deny(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 p = src.method_9207();
        Req r = take(src, p);
        if (r == null) return 0;
        // The challenger may have left; the denial still succeeds and only the message is skipped.
        class_3222 from = Mc.playerByUuid(src.method_9211(), r.from);
        if (from != null) Mc.tell(from, OmniCommand.P + "§e" + Mc.nameOf(p) + "§7 denied your duel request.");
        OmniCommand.ok(src, "Duel request denied.");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Checks, saves return points, teleports both players, and only then registers the duel so
     * tick can watch it.
     */
    private static int accept(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Store.ensure();
        MinecraftServer s = src.method_9211();
        ensureTimer(s);
        class_3222 p = src.method_9207();
        Req r = take(src, p);
        if (r == null) return 0;
        class_3222 from = Mc.playerByUuid(s, r.from);
        if (from == null) return OmniCommand.fail(src, "The challenger is no longer online.");
        // Either side may have entered another duel since the request was made.
        if (inDuel(r.from) || inDuel(r.to)) return OmniCommand.fail(src, "Someone is already in a duel.");
        Store.Arena a = Store.arenas.get(r.arena);
        if (a == null || !a.ready()) return OmniCommand.fail(src, "The arena is no longer available.");
        class_3218 world = Mc.worldByName(s, a.world);
        if (world == null) return OmniCommand.fail(src, "The arena world is not loaded: " + a.world);

        // Homes are taken before teleporting so forfeit, timeout and the win path can send each
        // player back.
        Duel d = new Duel();
        d.a = r.from; d.b = r.to;
        d.homeA = Mc.loc(from);
        d.homeB = Mc.loc(p);
        // Return points are set before the teleport attempt and cleared again below if it fails.
        Returns.set(r.from, SmpData.Pos.of(from));
        Returns.set(Mc.uuid(p), SmpData.Pos.of(p));
        d.start = System.currentTimeMillis();
        // Short-circuit: if the challenger's teleport fails the target's is never tried; either
        // failure sends both back home.
        if (!Mc.tp(from, world, a.x1, a.y1, a.z1, a.yaw1, 0) || !Mc.tp(p, world, a.x2, a.y2, a.z2, a.yaw2, 0)) {
            Mc.tp(from, d.homeA);
            Mc.tp(p, d.homeB);
            Returns.clear(r.from);
            Returns.clear(Mc.uuid(p));
            return OmniCommand.fail(src, "Could not teleport both players to the arena.");
        }
        // Added only after both teleports succeed, so tick never sees a duel whose players never
        // reached the arena.
        ACTIVE.add(d);
        Mc.tell(from, OmniCommand.P + "§aDuel started against §e" + Mc.nameOf(p) + "§a! Fight! (/" + Settings.cmd("duel") + " forfeit to give up)");
        Mc.tell(p, OmniCommand.P + "§aDuel started against §e" + Mc.nameOf(from) + "§a! Fight! (/" + Settings.cmd("duel") + " forfeit to give up)");
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The forfeiting player goes home unhealed; the opponent is healed and sent home only if
     * online and not dead, otherwise nothing further happens for them.
     */
    private static int forfeit(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 p = src.method_9207();
        Duel d = duelOf(Mc.uuid(p));
        if (d == null) return OmniCommand.fail(src, "You are not in a duel.");
        // Removed first so tick cannot also settle this duel as a win or loss.
        ACTIVE.remove(d);
        MinecraftServer s = src.method_9211();
        // Picks which saved home belongs to whom: when the forfeiter is a, the forfeiter returns
        // to homeA and the opponent to homeB.
        boolean isA = d.a.equals(Mc.uuid(p));
        class_3222 other = Mc.playerByUuid(s, isA ? d.b : d.a);
        Mc.tp(p, isA ? d.homeA : d.homeB);
        Returns.clear(Mc.uuid(p));
        Mc.tell(p, OmniCommand.P + "You forfeited the duel.");
        if (other != null && !Mc.dead(other)) {
            Mc.healFull(other);
            Mc.tp(other, isA ? d.homeB : d.homeA);
            Returns.clear(Mc.uuid(other));
            Mc.tell(other, OmniCommand.P + "§e" + Mc.nameOf(p) + "§7 forfeited. §aYou win!");
        }
        return Command.SINGLE_SUCCESS;
    }

    // ---- server tick: duel end conditions ----

    static void tick() {
        MinecraftServer s = server;
        // Nothing to do before any duel command has set the server or while no duel runs.
        if (s == null || ACTIVE.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Iterates over a copy because finished duels are removed from ACTIVE inside the loop.
        for (Duel d : new ArrayList<>(ACTIVE)) {
            class_3222 a = Mc.playerByUuid(s, d.a);
            class_3222 b = Mc.playerByUuid(s, d.b);
            // Being offline counts as losing the same as Mc.dead returning true.
            boolean aLost = a == null || Mc.dead(a);
            boolean bLost = b == null || Mc.dead(b);
            if (!aLost && !bLost) {
                // Both fighters are present here, so a and b are non-null for the draw teleport
                // and messages.
                if (now - d.start > MAX_DUEL_MS) {
                    ACTIVE.remove(d);
                    Mc.tp(a, d.homeA); Mc.tp(b, d.homeB);
                    Returns.clear(Mc.uuid(a)); Returns.clear(Mc.uuid(b));
                    Mc.tell(a, OmniCommand.P + "The duel timed out (draw).");
                    Mc.tell(b, OmniCommand.P + "The duel timed out (draw).");
                }
                continue;
            }
            // Any duel with a loss is ended now, whatever happens to the players afterwards.
            ACTIVE.remove(d);
            // When both lost, no one is healed, teleported or told, and their return points stay
            // as they are.
            if (aLost && bLost) continue; // both lost in the same tick: nobody wins
            // Exactly one side lost here, so the winner is always online; the loser may be null
            // when offline.
            class_3222 winner = aLost ? b : a;
            class_3222 loser = aLost ? a : b;
            Mc.healFull(winner);
            Mc.tp(winner, aLost ? d.homeB : d.homeA);
            Returns.clear(Mc.uuid(winner));
            // The loser is not teleported home, only their return point is cleared when they are
            // still online.
            if (loser != null) Returns.clear(Mc.uuid(loser));
            Mc.tell(winner, OmniCommand.P + "§aYou won the duel!");
            if (loser != null) Mc.tell(loser, OmniCommand.P + "§cYou lost the duel.");
        }
    }
}
