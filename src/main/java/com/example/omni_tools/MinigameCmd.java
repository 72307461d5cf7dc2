/*
 * Builds the "games" command tree for minigame players and handles each subcommand. Every handler
 * reads its arguments from the Brigadier context and hands the real work to GameDef, Session,
 * GameExtras or Store. A non-null error string from them becomes a failure message; on success the
 * handler sends a confirmation and returns 1. The join and spectate subcommands look up game names
 * only among definitions of kind "mg", and the GameAdmin subtree is attached with that same kind.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.class_2168;

/**
 * Player commands for minigames, plus the shared admin subtree from {@link GameAdmin#tree}.
 * <ul>
 *   <li>games / games help      -> usage lines of the "games" help section</li>
 *   <li>list                    -> one line per minigame with type, player range and state</li>
 *   <li>join &lt;game&gt;       -> join a minigame</li>
 *   <li>leave                   -> leave the current game</li>
 *   <li>checkpoint              -> back to the checkpoint of the current game</li>
 *   <li>restart                 -> back to the start of the current game</li>
 *   <li>spectate &lt;game&gt;   -> watch a minigame</li>
 *   <li>team &lt;color&gt;      -> pick a team</li>
 * </ul>
 */
final class MinigameCmd {
    private MinigameCmd() {
    }

    /**
     * The requires check sits on the root node, so it gates every subcommand, including the
     * attached admin subtree; join and spectate suggest only "mg" names, while team takes any
     * single word and leaves checking it to the session.
     */
    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("games")
                .requires(OmniCommand::allowed)
                .executes(c -> help(c.getSource()))
                .then(OmniCommand.lit("help").executes(c -> help(c.getSource())))
                .then(OmniCommand.lit("list").executes(MinigameCmd::list))
                .then(OmniCommand.lit("join")
                        .then(OmniCommand.arg("game", StringArgumentType.word())
                                .suggests(GameAdmin.names("mg"))
                                .executes(MinigameCmd::join)))
                .then(OmniCommand.lit("leave").executes(MinigameCmd::leave))
                .then(OmniCommand.lit("checkpoint").executes(c -> comeBack(c, false)))
                .then(OmniCommand.lit("restart").executes(c -> comeBack(c, true)))
                .then(OmniCommand.lit("spectate")
                        .then(OmniCommand.arg("game", StringArgumentType.word())
                                .suggests(GameAdmin.names("mg"))
                                .executes(MinigameCmd::spectate)))
                .then(OmniCommand.lit("team")
                        .then(OmniCommand.arg("color", StringArgumentType.word())
                                .executes(MinigameCmd::team)))
                .then(GameAdmin.tree("mg", "game"));
    }

    private static int help(class_2168 s) {
        OmniCommand.ok(s, "§6Minigames:");
        // The section is looked up with the source's admin flag; each returned line prints its
        // usage in yellow and its text in grey.
        for (HelpIndex.Line l : HelpIndex.section("games", OmniCommand.admin(s)))
            OmniCommand.line(s, "§e" + l.usage + " §7" + l.text);
        return 1;
    }

    private static int list(CommandContext<class_2168> c) {
        // Counts the printed games, and that count becomes the command result: three "mg" games of
        // which one reports a problem print two lines and return 2, while zero printed games gives
        // a failure.
        int n = 0;
        for (GameDef g : GameDef.ALL.values()) {
            if (!g.kind.equals("mg")) continue;
            // A game whose problem check returns a value is skipped entirely, neither printed nor
            // counted.
            if (g.problem(c.getSource().method_9211()) != null) continue;
            n++;
            // A game with no session in BY_GAME is shown as open; otherwise the session's own
            // status text is shown.
            Session s = Session.BY_GAME.get(g.name);
            OmniCommand.line(c.getSource(), "§e" + g.name + "§7 " + g.type + " " + g.min + "-" + g.max
                    + " players, " + (s == null ? "open" : s.status()));
        }
        return n == 0 ? OmniCommand.fail(c.getSource(), "There are no games yet.") : n;
    }

    private static int join(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        GameDef g = GameDef.get(OmniCommand.str(c, "game"), "mg");
        if (g == null) return OmniCommand.fail(c.getSource(), "No such game.");
        // Session.join returns null on success, or a message explaining the refusal, which is
        // shown to the player unchanged.
        String e = Session.join(c.getSource().method_9211(), g, c.getSource().method_9207());
        if (e != null) return OmniCommand.fail(c.getSource(), e);
        OmniCommand.ok(c.getSource(), "You joined §e" + g.name + "§7. Leave with /mg leave.");
        return 1;
    }

    private static int leave(CommandContext<class_2168> c) throws CommandSyntaxException {
        // Session.leave reports false when the player's UUID belongs to no session, the only
        // failure case here.
        if (!Session.leave(Mc.uuid(c.getSource().method_9207())))
            return OmniCommand.fail(c.getSource(), "You are not in a game.");
        OmniCommand.ok(c.getSource(), "You left the game.");
        return 1;
    }

    private static int comeBack(CommandContext<class_2168> c, boolean restart)
            throws CommandSyntaxException {
        // The restart flag chooses between the start and the checkpoint of the player's current
        // game; GameExtras returns null on success or an error text to show.
        String e = GameExtras.comeBack(c.getSource().method_9211(), c.getSource().method_9207(), restart);
        if (e != null) return OmniCommand.fail(c.getSource(), e);
        OmniCommand.ok(c.getSource(), restart ? "Back at the start." : "Back at your checkpoint.");
        return 1;
    }

    private static int spectate(CommandContext<class_2168> c) throws CommandSyntaxException {
        GameDef g = GameDef.get(OmniCommand.str(c, "game"), "mg");
        if (g == null) return OmniCommand.fail(c.getSource(), "No such game.");
        String e = Session.spectate(c.getSource().method_9211(), g, c.getSource().method_9207());
        if (e != null) return OmniCommand.fail(c.getSource(), e);
        OmniCommand.ok(c.getSource(), "You are watching.");
        return 1;
    }

    private static int team(CommandContext<class_2168> c) throws CommandSyntaxException {
        UUID u = Mc.uuid(c.getSource().method_9207());
        // The session is found from the player's UUID rather than from a game name, so no game
        // argument is needed.
        Session s = Session.of(u);
        if (s == null) return OmniCommand.fail(c.getSource(), "Join a game first.");
        // The colour is normalised with Store.norm both here and for the reply, so chooseTeam and
        // teamColor receive the same key.
        String e = s.chooseTeam(u, Store.norm(OmniCommand.str(c, "color")));
        if (e != null) return OmniCommand.fail(c.getSource(), e);
        OmniCommand.ok(c.getSource(), "You are in team " + s.teamColor(Store.norm(OmniCommand.str(c, "color"))) + "§7.");
        return 1;
    }
}
