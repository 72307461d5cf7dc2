/*
 * Builds the Brigadier command nodes for homes, warps, spawn and back, each handler reading the
 * source's player, looking up or storing a position through Homes, Warps, SmpData or Back, then
 * starting a teleport or printing a result. Player nodes hang under one "smp" literal that also
 * grafts in subtrees from Land, TpaCmd, RtpCmd, MarketCmd, Ranks and Social; admin nodes come back
 * as a separate list for the caller to attach. Names typed by players pass through Store.norm
 * before lookup. The install handler copies the ALIASES table into Store.aliases, saves it and
 * resyncs alias registration.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The SMP feature set: homes, warps, spawn, back, hand-off to TPA/land, and
 * installation of the player aliases.
 */
final class SmpCmd {

    /**
     * Static holder; never instantiated.
     */
    private SmpCmd() {}

    /** Player-facing part of the tree. */
    static LiteralArgumentBuilder<class_2168> tree() {
        // Only sources passing OmniCommand.allowed see any of this tree, and bare /smp and /smp
        // help both print the help listing. sethome and home fall back to Homes.DEFAULT when no
        // name is given, while delhome has no default and requires a name.
        LiteralArgumentBuilder<class_2168> root = OmniCommand.lit("smp").requires(OmniCommand::allowed)
                .executes(c -> help(c.getSource()))
                .then(OmniCommand.lit("help").executes(c -> help(c.getSource())))
                .then(OmniCommand.lit("sethome")
                        .executes(c -> setHome(c, Homes.DEFAULT))
                        .then(OmniCommand.arg("name", StringArgumentType.word())
                                .executes(c -> setHome(c, Store.norm(OmniCommand.str(c, "name"))))))
                .then(OmniCommand.lit("home")
                        .executes(c -> home(c, Homes.DEFAULT))
                        .then(OmniCommand.arg("name", StringArgumentType.word()).suggests(homeNames())
                                .executes(c -> home(c, Store.norm(OmniCommand.str(c, "name"))))))
                .then(OmniCommand.lit("delhome")
                        .then(OmniCommand.arg("name", StringArgumentType.word()).suggests(homeNames())
                                .executes(SmpCmd::delHome)))
                .then(OmniCommand.lit("homes").executes(SmpCmd::homes))
                .then(OmniCommand.lit("warp")
                        .then(OmniCommand.arg("name", StringArgumentType.word()).suggests(warpNames())
                                .executes(SmpCmd::warp)))
                .then(OmniCommand.lit("warps").executes(SmpCmd::warps))
                .then(OmniCommand.lit("spawn").executes(SmpCmd::spawn))
                .then(OmniCommand.lit("back").executes(SmpCmd::back))
                .then(Land.tree())
                .then(TpaCmd.tree())
                .then(RtpCmd.tree())
                .then(MarketCmd.ecoTree("money", true, false))
                .then(MarketCmd.marketTree("market", true, false))
                .then(Ranks.playerTree());
        // Social supplies its nodes as a list, so they are attached one by one after the fixed
        // chain is built.
        for (LiteralArgumentBuilder<class_2168> node : Social.playerNodes()) root.then(node);
        return root;
    }

    /** Admin-facing nodes. */
    static List<LiteralArgumentBuilder<class_2168>> adminNodes() {
        // Each node carries its own admin requirement, so the caller can attach them under any
        // parent without adding a check.
        List<LiteralArgumentBuilder<class_2168>> out = new ArrayList<>();
        out.add(OmniCommand.lit("setwarp").requires(OmniCommand::admin)
                .then(OmniCommand.arg("name", StringArgumentType.word()).executes(SmpCmd::setWarp)));
        out.add(OmniCommand.lit("delwarp").requires(OmniCommand::admin)
                .then(OmniCommand.arg("name", StringArgumentType.word()).suggests(warpNames())
                        .executes(SmpCmd::delWarp)));
        out.add(OmniCommand.lit("setspawn").requires(OmniCommand::admin).executes(SmpCmd::setSpawn));
        out.add(OmniCommand.lit("install").requires(OmniCommand::admin).executes(SmpCmd::install));
        return out;
    }

    /**
     * Suggests the caller's own home names that start with the lowercased remainder of the input,
     * so a stored name containing capitals would never match. When the source has no player,
     * method_9207 throws and an empty suggestion set is returned instead of an error.
     */
    private static SuggestionProvider<class_2168> homeNames() {
        return (c, b) -> {
            try {
                String partial = b.getRemainingLowerCase();
                for (String n : Homes.names(Mc.uuid(c.getSource().method_9207())))
                    if (n.startsWith(partial)) b.suggest(n);
            } catch (CommandSyntaxException ignored) { // Console has no player to suggest for.
            }
            return b.buildFuture();
        };
    }

    /**
     * Same prefix filter as homeNames but over the shared warp list, so it needs no player and
     * also works from the console.
     */
    private static SuggestionProvider<class_2168> warpNames() {
        return (c, b) -> {
            String partial = b.getRemainingLowerCase();
            for (String n : Warps.names()) if (n.startsWith(partial)) b.suggest(n);
            return b.buildFuture();
        };
    }

    // ---- Help ---------------------------------------------------------------------------

    private static int help(class_2168 src) {
        OmniCommand.ok(src, "\u00a76SMP:");
        // Entries of the "smp" help section are fetched with the admin flag, so admin-only lines
        // appear only for sources passing OmniCommand.admin.
        for (HelpIndex.Line l : HelpIndex.section("smp", OmniCommand.admin(src)))
            OmniCommand.line(src, "\u00a7e" + l.usage + " \u00a77" + l.text);
        return 1;
    }

    // ---- Homes --------------------------------------------------------------------------

    private static int setHome(CommandContext<class_2168> c, String name)
            throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();

        // Operators get a fixed cap of 100 homes; everyone else gets Ranks.attr for "homes", with
        // Settings.smpMaxHomes passed along, and the cast truncates, so 4.9 becomes 4.
        int max = OmniCommand.op(src) ? 100 : (int) Ranks.attr(Mc.uuid(p), "homes", Settings.smpMaxHomes);
        // Homes.set returns a message when it refuses and null when the home was stored; the
        // message is shown to the player unchanged.
        String err = Homes.set(Mc.uuid(p), name, SmpData.Pos.of(p), max);
        if (err != null) return OmniCommand.fail(src, err);
        OmniCommand.ok(src, "Home \u00a7e" + name + "\u00a77 saved.");
        return 1;
    }

    private static int home(CommandContext<class_2168> c, String name)
            throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();

        SmpData.Pos pos = Homes.get(Mc.uuid(p), name);
        // A missing home fails before any teleport starts, and the message names the exact sethome
        // command for that name.
        if (pos == null) return OmniCommand.fail(src, "You have no home named " + name + ". Use /sethome " + name);

        // Tp.start returns null when the teleport begins and an error message otherwise; the last
        // argument is a label for this destination.
        String err = Tp.start(src.method_9211(), p, pos, "home " + name);
        return err == null ? 1 : OmniCommand.fail(src, err);
    }

    private static int delHome(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        // Normalized the same way as in sethome, so the key matches the one that was stored.
        String name = Store.norm(OmniCommand.str(c, "name"));
        if (!Homes.delete(Mc.uuid(src.method_9207()), name))
            return OmniCommand.fail(src, "You have no home named " + name + ".");
        OmniCommand.ok(src, "Home \u00a7e" + name + "\u00a77 deleted.");
        return 1;
    }

    private static int homes(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        List<String> names = Homes.names(Mc.uuid(src.method_9207()));
        // Failing on an empty list means the success path returns a count of at least one.
        if (names.isEmpty()) return OmniCommand.fail(src, "You have no homes. Use /sethome");
        // Repeats setHome's cap calculation; if the two drift apart, the limit shown here will
        // disagree with the one enforced.
        int max = OmniCommand.op(src) ? 100 : (int) Ranks.attr(Mc.uuid(src.method_9207()), "homes", Settings.smpMaxHomes);
        OmniCommand.ok(src, "Homes (" + names.size() + "/" + max + "): \u00a7e"
                + String.join("\u00a77, \u00a7e", names));
        return names.size();
    }

    // ---- Warps and spawn ----------------------------------------------------------------

    private static int warp(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        // Warp names are normalized like home names before lookup.
        String name = Store.norm(OmniCommand.str(c, "name"));
        SmpData.Pos pos = Warps.get(name);
        if (pos == null) return OmniCommand.fail(src, "No such warp: " + name);

        String err = Tp.start(src.method_9211(), src.method_9207(), pos, "warp " + name);
        return err == null ? 1 : OmniCommand.fail(src, err);
    }

    /**
     * Needs no player, so unlike warp it can run from the console.
     */
    private static int warps(CommandContext<class_2168> c) {
        Store.ensure();
        List<String> names = Warps.names();
        if (names.isEmpty()) return OmniCommand.fail(c.getSource(), "There are no warps.");
        OmniCommand.ok(c.getSource(), "Warps: \u00a7e" + String.join("\u00a77, \u00a7e", names));
        return names.size();
    }

    private static int setWarp(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        String name = Store.norm(OmniCommand.str(c, "name"));
        // The warp takes the admin's current position and facing; if Warps.set refuses, the method
        // returns before the audit entry, so only saved warps are logged.
        String err = Warps.set(name, SmpData.Pos.of(src.method_9207()));
        if (err != null) return OmniCommand.fail(src, err);

        Audit.log("warp_set", OmniCommand.auditActor(src), null, null);
        OmniCommand.ok(src, "Warp \u00a7e" + name + "\u00a77 saved here.");
        return 1;
    }

    private static int delWarp(CommandContext<class_2168> c) {
        Store.ensure();
        String name = Store.norm(OmniCommand.str(c, "name"));
        // Removes by name only, so no player is required.
        if (!Warps.delete(name)) return OmniCommand.fail(c.getSource(), "No such warp.");
        OmniCommand.ok(c.getSource(), "Warp \u00a7e" + name + "\u00a77 deleted.");
        return 1;
    }

    private static int spawn(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        // SmpData.spawn stays null until setspawn stores one or a saved spawn is loaded.
        if (SmpData.spawn == null) return OmniCommand.fail(src, "The spawn is not set. An operator can use /omni admin setspawn");

        String err = Tp.start(src.method_9211(), src.method_9207(), SmpData.spawn, "spawn");
        return err == null ? 1 : OmniCommand.fail(src, err);
    }

    private static int setSpawn(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        Warps.setSpawn(SmpData.Pos.of(c.getSource().method_9207()));
        OmniCommand.ok(c.getSource(), "Spawn set here.");
        return 1;
    }

    private static int back(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        // Back.target gives this player's stored return point; null means there is none.
        SmpData.Pos pos = Back.target(Mc.uuid(p));
        if (pos == null) return OmniCommand.fail(src, "There is nowhere to go back to.");

        String err = Tp.start(src.method_9211(), p, pos, "your previous location");
        return err == null ? 1 : OmniCommand.fail(src, err);
    }

    // ---- Alias installation -------------------------------------------------------------

    static final String[][] ALIASES = {
            // name, command, usage hint
            {"sethome", "omni smp sethome {args}", "[name]"},
            {"home",    "omni smp home {args}",    "[name]"},
            {"delhome",  "omni smp delhome {args}", "<name>"},
            {"homes",      "omni smp homes",          ""},
            {"warp",   "omni smp warp {args}",  "<name>"},
            {"warps",    "omni smp warps",        ""},
            {"spawn",    "omni smp spawn",        ""},
            {"back",     "omni smp back",         ""},
            {"landclaim", "omni smp land {args}",
                    "pos1;pos2;create;delete [id];list;info;trust <player>;untrust <player>;flag pvp <value>"},
            {"chat",     "omni smp chat {args}",  "[channel]"},
            {"nick",     "omni smp nick {args}",  "<name>;off"},
            {"rank",     "omni smp rank",         ""},
            {"board",    "omni board {args}",     "toggle;on;off"},
            {"pvp",      "omni pvp {args}",
                    "queue join <mode> [arena];queue leave;queue status;stats [player];top [mode];arenas;leave;spectate <arena>;bounty set <player> <amount>;bounty list;tier [mode]"},
            {"mg",       "omni games {args}",     "list;join <game>;leave;spectate <game>;team <color>;checkpoint;restart"},
            {"tpaccept", "omni smp tpa accept",   ""},
            {"tpdeny",   "omni smp tpa deny",     ""}
    };

    /**
     * Each ALIASES row becomes a one-step alias named by column 0 that runs the column 1 template,
     * with column 2 as its usage hint.
     */
    private static int install(CommandContext<class_2168> c) {
        Store.ensure();
        class_2168 src = c.getSource();
        MinecraftServer server = src.method_9211();

        // Counts only new entries, so running install twice on the same store reports 0 the second
        // time.
        int added = 0;
        for (String[] a : ALIASES) {
            // Skipped names are not counted in added.
            if (Store.aliases.containsKey(a[0])) continue; // Existing aliases are never overwritten.
            Store.Alias al = new Store.Alias();
            Store.Step step = new Store.Step();
            step.name = "run";
            step.cmd = a[1];
            al.steps.add(step);
            al.usage = a[2];
            Store.aliases.put(a[0], al);
            added++;
        }
        // Saved and resynced even when nothing was added, so registration is refreshed either way.
        Store.saveAliases();
        AliasCmd.resync(server);

        StringBuilder skipped = new StringBuilder();
        // The second pass checks every row, including pre-existing ones, because an alias can be
        // stored yet fail to register when another command already owns its name.
        for (String[] a : ALIASES) {
            if (!AliasCmd.registered(a[0])) skipped.append(" /").append(a[0]);
        }

        OmniCommand.ok(src, "Added \u00a7f" + added + "\u00a77 alias(es).");
        if (skipped.length() > 0)
            OmniCommand.line(src, "\u00a7cNot registered (name already used by another command):" + skipped);
        // Returns the number of newly stored aliases, not the number registered.
        return added;
    }
}
