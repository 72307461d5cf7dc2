/*
 * Handles teleport requests between players. A request is stored in PENDING under the asker's UUID
 * and announced to the target. Accept and deny both consume the newest live request addressed to
 * the answering player. Accept then sends the traveller through Tp.start to the other player's
 * position. Cancel removes the asker's own entry. Requests lapse after REQUEST_MS, but lapsed
 * entries are only cleared when take or cancel comes across them.
 */
package com.example.omni_tools;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Teleport requests between players: /tpa. The traveller goes through {@link Tp}. */
final class TpaCmd {

    /**
     * Request lifetime in milliseconds. The request message shows "60s" as fixed text, so that
     * text does not follow this value.
     */
    private static final long REQUEST_MS = 60_000;

    /** here: the asked player comes to the asker instead of the other way round. */
    private static final class Req { UUID from, to; boolean here; long time; }

    /** Keyed by the asker's UUID, so each player has at most one request out. */
    private static final Map<UUID, Req> PENDING = new HashMap<>();

    private TpaCmd() {}

    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("tpa").executes(c -> help(c.getSource()))
                .then(OmniCommand.lit("here")
                        .then(OmniCommand.arg("player", StringArgumentType.word()).suggests(online())
                                .executes(c -> request(c, true))))
                .then(OmniCommand.lit("accept").executes(c -> answer(c, true)))
                .then(OmniCommand.lit("deny").executes(c -> answer(c, false)))
                .then(OmniCommand.lit("cancel").executes(TpaCmd::cancel))
                .then(OmniCommand.arg("player", StringArgumentType.word()).suggests(online())
                        .executes(c -> request(c, false)));
    }

    /**
     * Matching ignores case, so "st" suggests "Steve". Empty input suggests every online player.
     */
    private static SuggestionProvider<class_2168> online() {
        return (c, b) -> {
            String rem = b.getRemainingLowerCase();
            for (class_3222 p : Mc.online(c.getSource().method_9211()))
                if (Mc.nameOf(p).toLowerCase(Locale.ROOT).startsWith(rem)) b.suggest(Mc.nameOf(p));
            return b.buildFuture();
        };
    }

    private static int help(class_2168 src) {
        // Settings.cmd returns the name unchanged, so the help always shows /tpa.
        String n = Settings.cmd("tpa");
        OmniCommand.ok(src, "/" + n + " <player> §7| §f/" + n + " here <player> §7| §f/" + n + " accept | deny | cancel");
        return Command.SINGLE_SUCCESS;
    }

    private static int request(CommandContext<class_2168> ctx, boolean here) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        class_3222 from = src.method_9207();
        String name = OmniCommand.str(ctx, "player");
        class_3222 to = Mc.playerByName(src.method_9211(), name);
        if (to == null) return OmniCommand.fail(src, "No player named " + name + " is online.");
        // Players are compared by UUID, not by the name that was typed.
        if (Mc.uuid(from).equals(Mc.uuid(to))) return OmniCommand.fail(src, "You cannot send a request to yourself.");
        Req r = new Req();
        // The timestamp drives both the expiry check and the newest-first choice in take.
        r.from = Mc.uuid(from); r.to = Mc.uuid(to); r.here = here; r.time = System.currentTimeMillis();
        // put replaces the asker's earlier request, whoever it went to.
        PENDING.put(r.from, r);
        String n = Settings.cmd("tpa");
        Mc.tell(to, OmniCommand.P + "§e" + Mc.nameOf(from) + (here ? "§7 asks you to teleport to them" : "§7 wants to teleport to you")
                + ". Type §a/" + n + " accept§7 or §c/" + n + " deny§7 (expires in 60s).");
        OmniCommand.ok(src, "Request sent to §e" + Mc.nameOf(to) + "§7. §f/" + n + " cancel§7 withdraws it.");
        return Command.SINGLE_SUCCESS;
    }

    /** The newest live request to this player, removed; expired ones to them are dropped on the way. */
    private static Req take(UUID to) {
        long now = System.currentTimeMillis();
        Req best = null;
        // The loop runs over a copy of the values so the removals below do not change the map
        // while it is being iterated.
        for (Req r : new ArrayList<>(PENDING.values())) {
            if (!r.to.equals(to)) continue;
            if (now - r.time > REQUEST_MS) {
                PENDING.remove(r.from);
                continue;
            }
            if (best == null || r.time > best.time) best = r;
        }
        // The chosen request is removed before it is returned, so one request can be answered only
        // once.
        if (best != null) PENDING.remove(best.from);
        return best;
    }

    private static int answer(CommandContext<class_2168> ctx, boolean accept) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        MinecraftServer s = src.method_9211();
        class_3222 p = src.method_9207();
        // The request is consumed here. An offline asker or a deny still uses it up.
        Req r = take(Mc.uuid(p));
        if (r == null) return OmniCommand.fail(src, "You have no pending teleport request.");
        class_3222 from = Mc.playerByUuid(s, r.from);
        if (from == null) return OmniCommand.fail(src, "The player who asked is no longer online.");
        if (!accept) {
            Mc.tell(from, OmniCommand.P + "§e" + Mc.nameOf(p) + "§7 denied your teleport request.");
            OmniCommand.ok(src, "Teleport request denied.");
            return Command.SINGLE_SUCCESS;
        }
        // With here set, the answering player p travels to the asker; otherwise the asker comes to
        // p.
        class_3222 traveller = r.here ? p : from;
        class_3222 other = r.here ? from : p;
        Mc.tell(from, OmniCommand.P + "§e" + Mc.nameOf(p) + "§7 accepted your teleport request.");
        OmniCommand.ok(src, "Teleport request accepted.");
        // Both players have already been told it was accepted. A Tp.start error goes only to the
        // traveller, and the command then returns 0.
        String err = Tp.start(s, traveller, SmpData.Pos.of(other), Mc.nameOf(other));
        if (err != null) {
            Mc.tell(traveller, OmniCommand.P + "§c" + err);
            return 0;
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int cancel(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        // The entry is removed first, so a lapsed request is cleared here too.
        Req r = PENDING.remove(Mc.uuid(src.method_9207()));
        // A lapsed request is dropped all the same, but there is nothing left to withdraw.
        if (r == null || System.currentTimeMillis() - r.time > REQUEST_MS)
            return OmniCommand.fail(src, "You have no teleport request to cancel.");
        class_3222 to = Mc.playerByUuid(src.method_9211(), r.to);
        // The target is told only if still online; the cancel succeeds either way.
        if (to != null) Mc.tell(to, OmniCommand.P + "§e" + Mc.nameOf(src.method_9207()) + "§7 cancelled their teleport request.");
        OmniCommand.ok(src, "Teleport request cancelled.");
        return Command.SINGLE_SUCCESS;
    }
}
