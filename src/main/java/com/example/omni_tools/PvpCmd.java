/*
 * Builds the /pvp command tree and carries out each branch: adding and removing entries in
 * PvpStats.Q, showing stats, leaderboards, leagues, bounties and arenas, and leaving or spectating
 * a match. Entries added by join are consumed by queueTick. queueTick takes the server from
 * Ticker, groups waiting players through Matchmaker.match, picks a free ready arena for each group
 * and starts a Session. Most handlers return 1 on success or the result of OmniCommand.fail, while
 * top, bountyList and arenas return the number of rows listed. Changes to PvpStats.Q are persisted
 * with PvpStats.save.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Player-facing PvP commands: queues for PvP modes, stats, leagues, bounties
 * and the arena lobby.
 */
final class PvpCmd {
    private PvpCmd() {}

    /**
     * The whole tree is gated by OmniCommand::allowed, and both bare /pvp and /pvp help print
     * help. top and tier default to the duel mode and pass a typed mode through Store.norm, while
     * join normalizes its own mode argument. Arena arguments suggest names from
     * GameAdmin.names("pvp"), and the duel and admin subtrees are attached from DuelCmd and
     * GameAdmin.
     */
    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("pvp").requires(OmniCommand::allowed)
                .executes(ctx -> help(ctx.getSource()))
                .then(OmniCommand.lit("help").executes(ctx -> help(ctx.getSource())))
                .then(OmniCommand.lit("queue")
                        .then(OmniCommand.lit("join")
                                .then(OmniCommand.arg("mode", StringArgumentType.word())
                                        .executes(ctx -> join(ctx, null))
                                        .then(OmniCommand.arg("arena", StringArgumentType.word())
                                                .suggests(GameAdmin.names("pvp"))
                                                .executes(ctx -> join(ctx, OmniCommand.str(ctx, "arena"))))))
                        .then(OmniCommand.lit("leave").executes(PvpCmd::leaveQueue))
                        .then(OmniCommand.lit("status").executes(PvpCmd::status)))
                .then(OmniCommand.lit("stats")
                        .executes(ctx -> stats(ctx, null))
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .executes(ctx -> stats(ctx, OmniCommand.str(ctx, "player")))))
                .then(OmniCommand.lit("top").executes(ctx -> top(ctx, "duel"))
                        .then(OmniCommand.arg("mode", StringArgumentType.word())
                                .executes(ctx -> top(ctx, Store.norm(OmniCommand.str(ctx, "mode"))))))
                .then(OmniCommand.lit("arenas").executes(PvpCmd::arenas))
                .then(OmniCommand.lit("leave").executes(PvpCmd::leave))
                .then(OmniCommand.lit("spectate").then(OmniCommand.arg("arena", StringArgumentType.word())
                        .suggests(GameAdmin.names("pvp")).executes(PvpCmd::spectate)))
                .then(OmniCommand.lit("bounty")
                        .then(OmniCommand.lit("set").then(OmniCommand.arg("player", StringArgumentType.word())
                                .then(OmniCommand.arg("amount", LongArgumentType.longArg(1, 1_000_000_000L))
                                        .executes(PvpCmd::bountySet))))
                        .then(OmniCommand.lit("list").executes(PvpCmd::bountyList)))
                .then(OmniCommand.lit("tier").executes(ctx -> tier(ctx, "duel"))
                        .then(OmniCommand.arg("mode", StringArgumentType.word())
                                .executes(ctx -> tier(ctx, Store.norm(OmniCommand.str(ctx, "mode"))))))
                .then(DuelCmd.tree())
                .then(GameAdmin.tree("pvp", "arena"));
    }

    private static int help(class_2168 src) {
        OmniCommand.ok(src, "§6PvP:");
        // The lines come from HelpIndex's pvp section, which is passed whether the source counts
        // as admin.
        for (HelpIndex.Line line : HelpIndex.section("pvp", OmniCommand.admin(src))) {
            OmniCommand.line(src, "§e" + line.usage + " §7" + line.text);
        }
        return 1;
    }

    /**
     * Checks run in this order: the player must not be busy, the mode must be in GameDef.TYPES,
     * and then either the named arena must exist as a pvp arena of that mode, or at least one pvp
     * arena of that mode must report no problem. A named arena is not checked for problems here.
     */
    private static int join(CommandContext<class_2168> ctx, String arena) throws CommandSyntaxException {
        Store.ensure();
        class_3222 player = ctx.getSource().method_9207();
        UUID id = Mc.uuid(player);
        // The mode is normalized before validation, so the TYPES check and the stored entry use
        // the same form.
        String mode = Store.norm(OmniCommand.str(ctx, "mode"));
        String busy = Session.busyReason(id);
        if (busy != null) {
            return OmniCommand.fail(ctx.getSource(), busy);
        }
        if (!GameDef.TYPES.contains(mode)) {
            return OmniCommand.fail(ctx.getSource(), "Modes: duel, ffa, tdm, koth, lms, practice.");
        }
        GameDef def = null;
        if (arena != null) {
            def = GameDef.get(arena, "pvp");
            if (def == null || !def.type.equals(mode)) {
                return OmniCommand.fail(ctx.getSource(), "No such " + mode + " arena.");
            }
        } else {
            boolean any = false;
            for (GameDef candidate : GameDef.ALL.values()) {
                if (candidate.kind.equals("pvp") && candidate.type.equals(mode)
                        && candidate.problem(ctx.getSource().method_9211()) == null) {
                    any = true;
                }
            }
            if (!any) {
                return OmniCommand.fail(ctx.getSource(), "There is no ready " + mode + " arena.");
            }
        }
        // Dropping any earlier entry for this player first means that rejoining replaces the old
        // mode, arena and join time instead of adding a second entry.
        PvpStats.Q.removeIf(e -> e.id.equals(id));
        Matchmaker.Entry slot = new Matchmaker.Entry();
        slot.id = id;
        slot.mode = mode;
        slot.arena = def == null ? null : def.name;
        // The join time set below drives expiry in queueTick and the Elo window shown by status.
        slot.elo = PvpStats.get(id, mode).elo;
        slot.since = System.currentTimeMillis();
        PvpStats.Q.add(slot);
        PvpStats.name(id, Mc.nameOf(player));
        PvpStats.save();
        OmniCommand.ok(ctx.getSource(), "You are in the §e" + mode + "§7 queue (Elo " + slot.elo
                + "). Leave with /pvp queue leave.");
        return 1;
    }

    private static int leaveQueue(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        UUID id = Mc.uuid(ctx.getSource().method_9207());
        // The boolean from removeIf doubles as the not-in-queue check, and save runs only when an
        // entry was actually removed.
        if (!PvpStats.Q.removeIf(e -> e.id.equals(id))) {
            return OmniCommand.fail(ctx.getSource(), "You are not in a queue.");
        }
        PvpStats.save();
        OmniCommand.ok(ctx.getSource(), "You left the queue.");
        return 1;
    }

    private static int status(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        Matchmaker.Entry slot = PvpStats.queued(Mc.uuid(ctx.getSource().method_9207()));
        if (slot == null) {
            return OmniCommand.fail(ctx.getSource(), "You are not in a queue.");
        }
        // The wait is rounded down to whole seconds and then multiplied back for
        // Matchmaker.window, so 12.7 s of waiting passes 12000 ms.
        long waited = (System.currentTimeMillis() - slot.since) / 1000;
        OmniCommand.ok(ctx.getSource(), "Queue " + slot.mode + ", waiting " + waited + "s"
                + ", Elo window ±" + Matchmaker.window(waited * 1000) + ", " + PvpStats.Q.size() + " in queue.");
        return 1;
    }

    private static int stats(CommandContext<class_2168> ctx, String who) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().method_9211();
        // Without a name, the caller's own UUID and name are used; otherwise Social.resolve's
        // result is null-checked as an unknown player.
        Map.Entry<UUID, String> target = who == null
                ? Map.entry(Mc.uuid(ctx.getSource().method_9207()), Mc.nameOf(ctx.getSource().method_9207()))
                : Social.resolve(server, who);
        if (target == null) {
            return OmniCommand.fail(ctx.getSource(), "Unknown player.");
        }
        Map<String, PvpStats.S> table = PvpStats.STAT.get(target.getKey());
        // An empty stats map is reported the same way as no stats at all.
        if (table == null || table.isEmpty()) {
            return OmniCommand.fail(ctx.getSource(), target.getValue() + " has no PvP stats yet.");
        }
        OmniCommand.ok(ctx.getSource(), "Stats of §e" + target.getValue());
        for (Map.Entry<String, PvpStats.S> row : table.entrySet()) {
            PvpStats.S s = row.getValue();
            // One line is printed per mode, with the league looked up in PvpCore.tiers() from that
            // mode's Elo.
            OmniCommand.line(ctx.getSource(), "§f" + row.getKey() + "§7: Elo " + s.elo + " ("
                    + PvpTier.of(PvpCore.tiers(), s.elo).name + "), W/L/D " + s.wins + "/" + s.losses + "/" + s.draws
                    + ", K/D " + s.kills + "/" + s.deaths + ", streak " + s.streak + " (best " + s.best + ")");
        }
        return 1;
    }

    private static int top(CommandContext<class_2168> ctx, String mode) {
        // At most 10 rows are shown, and names missing from PvpStats.NAMES print as "?".
        List<Map.Entry<UUID, PvpStats.S>> rows = PvpStats.top(mode, 10);
        if (rows.isEmpty()) {
            return OmniCommand.fail(ctx.getSource(), "Nobody has played " + mode + " yet.");
        }
        OmniCommand.ok(ctx.getSource(), "Top " + mode);
        int rank = 1;
        for (Map.Entry<UUID, PvpStats.S> row : rows) {
            // rank++ prints the current rank and then advances it, giving #1 up to #10.
            OmniCommand.line(ctx.getSource(), "§e#" + rank++ + " §f" + PvpStats.NAMES.getOrDefault(row.getKey(), "?")
                    + " §7Elo " + row.getValue().elo + " (" + row.getValue().wins + "W)");
        }
        return rows.size();
    }

    private static int bountySet(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().method_9211();
        class_3222 player = ctx.getSource().method_9207();
        Map.Entry<UUID, String> target = Social.resolve(server, OmniCommand.str(ctx, "player"));
        if (target == null) {
            return OmniCommand.fail(ctx.getSource(), "Unknown player.");
        }
        // Brigadier has already limited amount to between 1 and 1,000,000,000.
        long amount = LongArgumentType.getLong(ctx, "amount");
        // placeBounty returns an error message or null, and the broadcast to every online player
        // runs only on null.
        String error = PvpCore.placeBounty(Mc.uuid(player), Mc.nameOf(player), target.getKey(), target.getValue(), amount);
        if (error != null) {
            return OmniCommand.fail(ctx.getSource(), error);
        }
        for (class_3222 online : Mc.online(server)) {
            Mc.tell(online, OmniCommand.P + "§6" + Mc.nameOf(player) + "§7 put a §a"
                    + Settings.money(amount) + "§7 bounty on §e" + target.getValue() + "§7!");
        }
        return 1;
    }

    private static int bountyList(CommandContext<class_2168> ctx) {
        List<Map.Entry<UUID, PvpCore.Bounty>> rows = PvpCore.topBounties(10);
        if (rows.isEmpty()) {
            return OmniCommand.fail(ctx.getSource(), "There are no bounties.");
        }
        OmniCommand.ok(ctx.getSource(), "Bounties:");
        for (Map.Entry<UUID, PvpCore.Bounty> row : rows) {
            // When PvpStats.NAMES has no entry, the name stored on the bounty is used instead.
            OmniCommand.line(ctx.getSource(), "§e"
                    + PvpStats.NAMES.getOrDefault(row.getKey(), row.getValue().name) + " §a"
                    + Settings.money(row.getValue().amount));
        }
        return rows.size();
    }

    private static int tier(CommandContext<class_2168> ctx, String mode) throws CommandSyntaxException {
        PvpStats.S s = PvpStats.get(Mc.uuid(ctx.getSource().method_9207()), mode);
        PvpTier.T league = PvpTier.of(PvpCore.tiers(), s.elo);
        PvpTier.T next = PvpTier.next(PvpCore.tiers(), s.elo);
        // next.from minus the Elo gives the points still needed: Elo 1180 with the next league
        // starting at 1200 shows "20 to" that league. A null next means the top league.
        OmniCommand.ok(ctx.getSource(), mode + ": §e" + league.name + "§7, Elo §f" + s.elo
                + (next == null ? "§7 (top league)" : "§7, " + (next.from - s.elo) + " to " + next.name));
        return 1;
    }

    private static int arenas(CommandContext<class_2168> ctx) {
        int count = 0;
        for (GameDef def : GameDef.ALL.values()) {
            // Only pvp arenas that report no problem are listed, each shown as free or with the
            // status of the session running on it.
            if (def.kind.equals("pvp") && def.problem(ctx.getSource().method_9211()) == null) {
                count++;
                Session session = Session.BY_GAME.get(def.name);
                OmniCommand.line(ctx.getSource(), "§e" + def.name + "§7 " + def.type + " "
                        + (session == null ? "free" : session.status()));
            }
        }
        // Returns the number of arenas listed, or a failure when none qualify.
        return count == 0 ? OmniCommand.fail(ctx.getSource(), "There are no ready arenas.") : count;
    }

    private static int leave(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        if (!Session.leave(Mc.uuid(ctx.getSource().method_9207()))) {
            return OmniCommand.fail(ctx.getSource(), "You are not in a match.");
        }
        OmniCommand.ok(ctx.getSource(), "You left the match.");
        return 1;
    }

    private static int spectate(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        GameDef def = GameDef.get(OmniCommand.str(ctx, "arena"), "pvp");
        if (def == null) {
            return OmniCommand.fail(ctx.getSource(), "No such arena.");
        }
        String error = Session.spectate(ctx.getSource().method_9211(), def, ctx.getSource().method_9207());
        if (error != null) {
            return OmniCommand.fail(ctx.getSource(), error);
        }
        OmniCommand.ok(ctx.getSource(), "You are watching. Leave with /pvp leave.");
        return 1;
    }

    /** Drops stale queue entries, pairs queued players and starts sessions on free arenas. */
    static void queueTick() {
        // Returns early without a server or with nothing queued, so expiry is only checked while
        // entries exist.
        MinecraftServer server = Ticker.server();
        if (server == null || PvpStats.Q.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Entries older than PvpStats.QUEUE_EXPIRE_MS, measured from join time, are dropped before
        // matching. This removal alone does not set changed, so it is saved here only when a match
        // also starts.
        PvpStats.Q.removeIf(e -> now - e.since > PvpStats.QUEUE_EXPIRE_MS);
        // Collecting the modes in a set processes each queued mode once per tick.
        Set<String> modes = new HashSet<>();
        for (Matchmaker.Entry e : PvpStats.Q) {
            modes.add(e.mode);
        }

        boolean changed = false;
        for (String mode : modes) {
            List<GameDef> ready = new ArrayList<>();
            for (GameDef def : GameDef.ALL.values()) {
                // An arena is usable only if it is a pvp arena of this mode, reports no problem,
                // has no entry in Session.BY_GAME and is not busy according to Snapshot.busy.
                if (def.kind.equals("pvp") && def.type.equals(mode) && def.problem(server) == null
                        && !Session.BY_GAME.containsKey(def.name) && !Snapshot.busy(def)) {
                    ready.add(def);
                }
            }
            if (ready.isEmpty()) {
                continue;
            }
            List<Matchmaker.Entry> waiting = new ArrayList<>();
            // Offline players and players that Session.busyReason flags stay queued but are left
            // out of this round.
            for (Matchmaker.Entry e : PvpStats.Q) {
                if (e.mode.equals(mode) && Mc.playerByUuid(server, e.id) != null
                        && Session.busyReason(e.id) == null) {
                    waiting.add(e);
                }
            }
            // The group size is the first ready arena's min, raised to at least 2, so a min of 0
            // or 1 becomes 2 and a min of 4 stays 4.
            List<List<Matchmaker.Entry>> groups = Matchmaker.match(waiting,
                    Math.max(2, ready.get(0).min), now);
            for (List<Matchmaker.Entry> group : groups) {
                GameDef pick = null;
                // If members asked for arenas that are still ready, the last such request in group
                // order wins; otherwise the first ready arena is taken.
                for (Matchmaker.Entry e : group) {
                    if (e.arena != null) {
                        for (GameDef candidate : ready) {
                            if (candidate.name.equals(e.arena)) {
                                pick = candidate;
                            }
                        }
                    }
                }
                if (pick == null && !ready.isEmpty()) {
                    pick = ready.get(0);
                }
                // pick is null only once ready is empty, so the remaining groups of this mode wait
                // for a later tick.
                if (pick == null) {
                    break;
                }
                // The arena leaves ready before the start attempt, so two groups in one tick never
                // share an arena, even if the start fails.
                ready.remove(pick);
                List<class_3222> players = new ArrayList<>();
                for (Matchmaker.Entry e : group) {
                    players.add(Mc.playerByUuid(server, e.id));
                }
                // Session.start gets the arena, the group's players and 5, and returns an error
                // message or null.
                String error = Session.start(server, pick, players, 5);
                // On failure the group stays queued and can be matched again on a later tick; on
                // success its entries leave PvpStats.Q and a save is flagged.
                if (error != null) {
                    for (class_3222 p : players) {
                        Mc.tell(p, OmniCommand.P + "§cMatch could not start: " + error);
                    }
                } else {
                    for (class_3222 p : players) {
                        Mc.tell(p, OmniCommand.P + "§aMatch found on §e" + pick.name + "§a!");
                    }
                    PvpStats.Q.removeAll(group);
                    changed = true;
                }
            }
        }
        // Saves at most once per tick, and only when a match started.
        if (changed) {
            PvpStats.save();
        }
    }
}
