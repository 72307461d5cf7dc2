/*
 * Builds the /omni Brigadier command tree and implements its help, search, reload, kit and
 * chest-menu handlers on top of the shared Store maps. Access runs through three checks: allowed
 * gates the root, admin (the same as op) gates the editing branches, and othersRefused keeps
 * non-admins from aiming a command at anyone but themselves. Handlers read arguments by name and
 * call Store.ensure before reading Store. They change Store.kits or Store.chests in place, persist
 * with saveKits, saveChests or saveAliases, and report through ok, line and fail. Slot numbers are
 * typed 1-based and stored 0-based. A reload asked for while Seq reports busy waits in static
 * fields until tickPendingReload fires it.
 */
package com.example.omni_tools;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_12087;
import net.minecraft.class_12094;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

/**
 * The /omni command tree: help, reload, kits, chest menus and player aliases.
 */
public final class OmniCommand {

    private OmniCommand() {}

    /**
     * Registers the /omni tree and then the alias commands from AliasCmd.registerAll on the same
     * dispatcher. Store.ensure runs first, as every other reader of Store in this class does
     * before reading its maps.
     */
    public static void register(CommandDispatcher<class_2168> d) {
        Store.ensure();
        d.register(root());
        AliasCmd.registerAll(d);
    }

    /** Source has the vanilla OP permission. */
    static boolean vanillaOp(class_2168 s) {
        // Asks the object returned by method_75037 whether it holds the permission built from
        // field_63198; op and allowed both build on this result.
        return s.method_75037().hasPermission(new class_12087.class_12089(class_12094.field_63198));
    }

    /** Effective OP = vanilla OP OR rank power of at least Settings.rankAdminPower. */
    static boolean op(class_2168 s) {
        // Worked case: with Settings.rankAdminPower at 50, a non-OP source of rank power 50 passes
        // and one of power 49 fails. A vanilla OP passes whatever its rank, because the OR
        // short-circuits before Ranks.powerOf is asked.
        return vanillaOp(s) || Ranks.powerOf(s) >= Settings.rankAdminPower;
    }

    /** Gate of /omni: effective OPs, or anyone while Trust is active. */
    static boolean allowed(class_2168 s) {
        // Used as the requires predicate of the root and of tools, so while Trust.active() is true
        // every source sees the tree; admin-only branches still check admin on their own.
        return op(s) || Trust.active();
    }

    /**
     * Gives the same result as op. Every editing branch uses it as its requires predicate, and
     * handlers use it to decide whether to print summaries for others.
     */
    static boolean admin(class_2168 s) {
        return op(s);
    }

    /** Refuses, with a message, a non-admin (who reaches /omni only through Trust) aiming at anyone but themselves. */
    static boolean othersRefused(class_2168 s, java.util.Collection<class_3222> targets) {
        // Admins are never refused. Otherwise each target's UUID must equal the source's own UUID
        // from auditActor. An empty target collection passes, since allMatch on an empty stream is
        // true. When this returns true the message is already sent, and the caller must return 0
        // at once.
        if (admin(s) || targets.stream().allMatch(p -> Mc.uuid(p).equals(auditActor(s)))) return false;
        fail(s, "Only operators can target other players.");
        return true;
    }

    /**
     * Returns the UUID of the source's player from method_9207, or null when that call throws; the
     * null is used as the audit actor and in the othersRefused comparison.
     */
    static java.util.UUID auditActor(class_2168 s) {
        try {
            return Mc.uuid(s.method_9207());
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            return null;                                    // source is not a player
        }
    }

    // Reporting helpers

    static final String P = "§8[§bOmni§8] §7";

    static void ok(class_2168 s, String msg) {
        // Prefixes the message with P and sends it as feedback; every success report in this class
        // passes false to method_9226 the same way.
        s.method_9226(() -> Mc.text(P + msg), false);
    }

    static void line(class_2168 s, String msg) {
        // Like ok but without the P prefix; used for the follow-up lines of a multi-line reply.
        s.method_9226(() -> Mc.text(msg), false);
    }

    static int fail(class_2168 s, String msg) {
        // Sends the message in red (§c) through method_9213 and returns 0, so a handler can end
        // with return fail(...) and give a zero command result.
        s.method_9213(Mc.text("§c" + msg));
        return 0;
    }

    static LiteralArgumentBuilder<class_2168> lit(String n) {
        // Shorthand for class_2170.method_9247, typed as a literal node builder for this source
        // type.
        return class_2170.method_9247(n);
    }

    static <T> RequiredArgumentBuilder<class_2168, T> arg(String n, ArgumentType<T> t) {
        // Shorthand for class_2170.method_9244: a named required-argument node of the given
        // Brigadier ArgumentType.
        return class_2170.method_9244(n, t);
    }

    static String str(CommandContext<class_2168> c, String a) {
        // Throws if the context holds no string argument of this name; chestNames and
        // slotStepNames catch that when the argument has not been parsed yet.
        return StringArgumentType.getString(c, a);
    }

    static String norm(String s) {
        // Kit names, help categories and step names typed by users pass through here, so they are
        // compared in the same form in which kitSave and kitCopy store kit keys.
        return Store.norm(s);
    }

    // Argument helpers 

    static SuggestionProvider<class_2168> kitNames() {
        // Offers every kit key that starts with the lowercased text typed so far; an empty input
        // offers all kits. Store.ensure runs before Store.kits is read.
        return (c, b) -> {
            Store.ensure();
            String in = b.getRemainingLowerCase();
            for (String k : Store.kits.keySet()) if (k.startsWith(in)) b.suggest(k);
            return b.buildFuture();
        };
    }

    static SuggestionProvider<class_2168> sizes() {
        return (c, b) -> {
            String in = b.getRemainingLowerCase();
            // Only the two size words are offered: typing "l" leaves just large, and an empty
            // input offers both.
            for (String s : new String[]{"large", "small"}) if (s.startsWith(in)) b.suggest(s);
            return b.buildFuture();
        };
    }

    /** Names of chests of the typed size, optionally together with kit names (for /chest open). */
    static SuggestionProvider<class_2168> chestNames(boolean kits) {
        // Reads the size argument already parsed for the same command. Before that argument
        // exists, str throws, the exception is swallowed and size stays empty for Store.rowsOf to
        // map. Chest keys are filtered by size only when rows comes out positive.
        return (c, b) -> {
            Store.ensure();
            String in = b.getRemainingLowerCase();
            String size = "";
            try { size = str(c, "size"); } catch (Exception ignored) {}
            int rows = Store.rowsOf(size);
            if (rows > 0) {
                // Chest keys are matched on the prefix sizeName(rows) plus a colon and suggested
                // with that prefix cut off. A key of the form <size>:<chest> is offered as
                // <chest>, and only when <chest> starts with the typed text.
                String pre = Store.sizeName(rows) + ":";
                for (String k : Store.chests.keySet()) {
                    if (k.startsWith(pre) && k.substring(pre.length()).startsWith(in))
                        b.suggest(k.substring(pre.length()));
                }
            }
            // With kits true (used by chest open), kit names are mixed in, since room falls back
            // to a kit of that name when no chest matches.
            if (kits) for (String k : Store.kits.keySet()) if (k.startsWith(in)) b.suggest(k);
            return b.buildFuture();
        };
    }

    /**
     * Looks up the kit named by argument k after normalizing it. It returns the live map held in
     * Store.kits, keyed by integers, and null when there is no such kit; each caller turns null
     * into a fail message.
     */
    private static Map<Integer, com.google.gson.JsonElement> kitOf(CommandContext<class_2168> c, String k) {
        Store.ensure();
        return Store.kits.get(norm(str(c, k)));
    }

    // Command tree

    private static LiteralArgumentBuilder<class_2168> root() {
        // /omni alone and /omni help both print the category overview, and help <category> prints
        // one section. The SmpCmd, PvpCmd, MinigameCmd, Board and AdminCmd subtrees hang beside
        // tools, which groups the kit, chest and alias commands. The whole tree is gated by
        // allowed.
        return lit("omni")
                .requires(OmniCommand::allowed)
                .executes(c -> help(c.getSource(), null))
                .then(lit("about").executes(c -> about(c.getSource())))
                .then(lit("help").executes(c -> help(c.getSource(), null))
                        .then(arg("category", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Category suggestions come from CATEGORIES and match the
                                    // typed prefix, lowercased.
                                    for (String k : CATEGORIES)
                                        if (k.startsWith(b.getRemainingLowerCase())) b.suggest(k);
                                    return b.buildFuture();
                                })
                                .executes(c -> help(c.getSource(), norm(str(c, "category"))))))
                .then(lit("search")
                        .executes(c -> fail(c.getSource(), "Usage: /omni search <word>"))
                        .then(arg("word", StringArgumentType.word()).executes(OmniCommand::search)))
                .then(SmpCmd.tree())
                .then(PvpCmd.tree())
                .then(MinigameCmd.tree())
                .then(Board.tree())
                .then(lit("tools").requires(OmniCommand::allowed)
                        .executes(c -> help(c.getSource(), "tools"))
                        .then(kitTree())
                        .then(chestTree())
                        .then(AliasCmd.tree()))
                .then(AdminCmd.tree());
    }

    /**
     * Accepted values for /omni help <category>. help rejects any value not found here after norm,
     * and CAT_TEXT carries a description row for each of the same six names.
     */
    static final String[] CATEGORIES = {"smp", "pvp", "games", "board", "tools", "admin"};

    // Navigation: help / about / search

    private static int about(class_2168 s) {
        // Prints three fixed lines and reports success with 1.
        ok(s, "§bOmniTools§7 v2.2.0 (build 7)");
        line(s, "§7Build ID: §f44d99c14-c90d-4717-88d5-01d0e75d419a");
        line(s, "§7Kits, chest menus, aliases, economy, market, duels, TPA and RTP for Fabric servers.");
        return 1;
    }

    /**
     * Runs HelpData.init before querying HelpIndex and passes op(source) so the index can leave
     * out entries the caller may not use. The command result is the number of hits; zero hits fail
     * with the searched word echoed back.
     */
    private static int search(CommandContext<class_2168> c) {
        HelpData.init();
        var hits = HelpIndex.search(str(c, "word"), op(c.getSource()));
        if (hits.isEmpty()) return fail(c.getSource(), "Nothing found for \"" + str(c, "word") + "\".");
        ok(c.getSource(), hits.size() + " result(s):");
        for (var l : hits) line(c.getSource(), "§e" + l.usage + " §7" + l.text);
        return hits.size();
    }

    /**
     * Prints each entry of Hooks.status() in green or red depending on Hooks.ok for that key, then
     * the BoardNet status. An empty map prints a single "none installed" line before the
     * scoreboard line.
     */
    static int hooks(CommandContext<class_2168> c) {
        ok(c.getSource(), "Fabric API hooks (without a hook the feature that needs it is off):");
        if (Hooks.status().isEmpty()) line(c.getSource(), "§cnone installed");
        for (var e : Hooks.status().entrySet())
            line(c.getSource(), (Hooks.ok(e.getKey()) ? "§a" : "§c") + e.getKey() + "§7: " + e.getValue());
        line(c.getSource(), "§7Per-player scoreboard: §f" + BoardNet.status());
        return 1;
    }

    /**
     * Category name and summary rows for the help overview, printed in this order; help hides the
     * tools row from non-operators and the admin row below rank 1.
     */
    private static final String[][] CAT_TEXT = {
            {"smp",   "homes, warps, tpa, rtp, land claims, chat, money, market, rank"},
            {"pvp",   "ranked queue, duels, stats, bounties, arenas"},
            {"games", "minigames: spleef, tnt_run, parkour, bedwars, skywars, koth ..."},
            {"board", "scoreboards and tab lists (turn yours on or off)"},
            {"tools", "kits, chest menus, player commands (aliases)"},
            {"admin", "server health, ranks, settings, backups, mute, audit, maintenance"},
    };

    /**
     * With cat null it prints the overview, filtered by permission. Otherwise cat, already
     * normalized by the caller, must be one of CATEGORIES, and HelpIndex.section supplies the
     * lines with op(s) deciding what is visible. A known category with no visible lines still
     * succeeds and says so.
     */
    private static int help(class_2168 s, String cat) {
        HelpData.init();
        if (cat == null) {
            ok(s, "§bOmniTools§7 2.2.0  §8| §7/omni help <category> "
                    + "§8| §7/omni search <word> §8| §7/omni about");
            for (String[] ct : CAT_TEXT) {
                // Example: a Trust user who is not op and has rank 0 sees neither tools nor admin.
                // An op of rank 0 sees tools but not admin, because the admin row checks
                // Ranks.atLeast rather than op.
                if (ct[0].equals("tools") && !op(s)) continue;
                if (ct[0].equals("admin") && !Ranks.atLeast(s, 1)) continue;  // rank 1 and up
                line(s, "§e/omni " + ct[0] + " §7" + ct[1]);
            }
            return 1;
        }
        boolean known = false;
        // Linear scan by exact match; known stays false for any word outside CATEGORIES.
        for (String k : CATEGORIES) if (k.equals(cat)) known = true;
        if (!known) return fail(s, "Categories: " + String.join(", ", CATEGORIES));
        ok(s, "§6/omni " + cat + ":");
        var lines = HelpIndex.section(cat, op(s));
        if (lines.isEmpty()) line(s, "§8Nothing here for you.");
        for (var l : lines) line(s, "§e" + l.usage + " §7" + l.text);
        return 1;
    }

    // Reload from disk (/omni reload)
    // If any sequence is running, the reload is queued until everything has
    // finished or two minutes have passed.

    private static class_2168 pendingReload;
    /**
     * Wall-clock time of the latest queued request. A second /omni reload while one is queued
     * replaces pendingReload and restarts this clock, so only one reload is pending at a time.
     */
    private static long pendingSince;
    /**
     * Two minutes, 120 000 ms. A reload queued at time t fires on the first tick after t + 120 000
     * even if Seq.busy() is still true.
     */
    private static final long RELOAD_WAIT_MS = 120_000L;

    /**
     * When Seq.busy() is true nothing reloads now: the source is remembered and tickPendingReload
     * does the work later. The immediate result is 1 in both cases.
     */
    static int reload(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        if (Seq.busy()) {
            pendingReload = s;
            pendingSince = System.currentTimeMillis();
            ok(s, "A command sequence is still running. The reload is queued and "
                    + "starts when it has finished (at most 2 minutes).");
            return 1;
        }
        return doReload(s);
    }

    /** Fires a queued reload when the sequences are done or timed out. */
    static void tickPendingReload() {
        // Reads the pending source once; null means no reload is queued and the call does nothing.
        class_2168 s = pendingReload;
        if (s == null) return;
        // The comparison is strict: exactly 120 000 ms after queuing still counts as waiting, and
        // 120 001 ms counts as timed out.
        boolean timedOut = System.currentTimeMillis() - pendingSince > RELOAD_WAIT_MS;
        // Keeps waiting only while sequences are busy and time remains. Once the sequences finish
        // or the time runs out, the request goes ahead.
        if (Seq.busy() && !timedOut) return;
        // The pending slot is cleared before doReload runs, so a later tick does not reload a
        // second time for the same request.
        pendingReload = null;
        // The warning appears only on the timeout path while sequences are still busy. A request
        // whose sequences finished gets only doReload's own report.
        if (timedOut && Seq.busy())
            ok(s, "§eSequences were still running after 2 minutes. Reloading anyway; "
                    + "their remaining steps read the new data.");
        doReload(s);
    }

    /**
     * Reloads Store from disk, then resyncs the alias commands against the server from method_9211
     * so they match the reloaded aliases. It writes a "reload" audit entry with no actor and
     * reports the new counts of kits, chests, aliases and arenas. When Store.safeMode is set after
     * the reload, the safe-mode warning comes first.
     */
    private static int doReload(class_2168 s) {
        Store.reload();
        AliasCmd.resync(s.method_9211());
        Audit.log("reload", null, null, null);
        if (Store.safeMode)
            ok(s, "§cSafe mode: at least one file was unreadable and was moved aside "
                    + "as *.corrupt-<time>. Check the server log.");
        ok(s, "Reloaded: §f" + Store.kits.size() + "§7 kits, §f" + Store.chests.size()
                + "§7 chests, §f" + Store.aliases.size() + "§7 aliases, §f"
                + Store.arenas.size() + "§7 arenas.");
        return 1;
    }

    // /omni kit ...

    private static LiteralArgumentBuilder<class_2168> kitTree() {
        // save, saveplayer, remove, rename, copy, giveall and randomall need admin. list, info,
        // give, add and clear are open to anyone past the tools gate, with othersRefused limiting
        // give, add and clear to the caller alone for non-admins. give defaults gear to 100 and
        // clears first, add always uses gear 100 without clearing, and giveall defaults both
        // percentages to 100.
        return lit("kit")
                .then(lit("save").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word())
                                .executes(c -> kitSave(c, c.getSource().method_9207()))))
                .then(lit("saveplayer").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word())
                                .then(arg("player", class_2186.method_9305())
                                        .executes(c -> kitSave(c, class_2186.method_9315(c, "player"))))))
                .then(lit("remove").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word()).suggests(kitNames())
                                .executes(OmniCommand::kitRemove)))
                .then(lit("rename").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word()).suggests(kitNames())
                                .then(arg("new", StringArgumentType.word())
                                        .executes(c -> kitCopy(c, true)))))
                .then(lit("copy").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word()).suggests(kitNames())
                                .then(arg("new", StringArgumentType.word())
                                        .executes(c -> kitCopy(c, false)))))
                .then(lit("list").executes(OmniCommand::kitList))
                .then(lit("info")
                        .then(arg("name", StringArgumentType.word()).suggests(kitNames())
                                .executes(OmniCommand::kitInfo)))
                .then(lit("give")
                        .then(arg("kit", StringArgumentType.word()).suggests(kitNames())
                                .then(arg("targets", class_2186.method_9308())
                                        .executes(c -> kitGive(c, 100, true))
                                        .then(arg("gear", IntegerArgumentType.integer(0, 100))
                                                .executes(c -> kitGive(c, IntegerArgumentType.getInteger(c, "gear"), true))))))
                // /omni kit add, gives WITHOUT clearing first (stacking extra kits)
                .then(lit("add")
                        .then(arg("kit", StringArgumentType.word()).suggests(kitNames())
                                .then(arg("targets", class_2186.method_9308())
                                        .executes(c -> kitGive(c, 100, false)))))
                .then(lit("giveall").requires(OmniCommand::admin)
                        .then(arg("kit", StringArgumentType.word()).suggests(kitNames())
                                .executes(c -> kitGiveAll(c, 100, 100))
                                .then(arg("players", IntegerArgumentType.integer(0, 100))
                                        .executes(c -> kitGiveAll(c, IntegerArgumentType.getInteger(c, "players"), 100))
                                        .then(arg("gear", IntegerArgumentType.integer(0, 100))
                                                .executes(c -> kitGiveAll(c,
                                                        IntegerArgumentType.getInteger(c, "players"),
                                                        IntegerArgumentType.getInteger(c, "gear")))))))
                // /omni kit randomall <kit1> <p1> [<kit2> <p2> ...], statistical split
                .then(lit("randomall").requires(OmniCommand::admin)
                        .then(arg("pairs", StringArgumentType.greedyString())
                                .executes(OmniCommand::kitRandomAll)))
                .then(lit("clear")
                        .then(arg("targets", class_2186.method_9308()).executes(OmniCommand::kitClear)));
    }

    /**
     * Snapshots the given player's items through Kit.snapshot and stores them under the normalized
     * name, replacing any kit of that name without asking, then writes the kits file. An empty
     * snapshot creates nothing and fails. save reads from the executing player, saveplayer from
     * the chosen one.
     */
    private static int kitSave(CommandContext<class_2168> c, class_3222 from) {
        class_2168 s = c.getSource();
        Store.ensure();
        String name = norm(str(c, "name"));
        var items = Kit.snapshot(s.method_9211(), from);
        if (items.isEmpty()) return fail(s, "That inventory is empty, no kit was created.");
        Store.kits.put(name, items);
        Store.saveKits();
        ok(s, "Kit §e" + name + "§7 saved (§f" + items.size() + "§7 items).");
        return 1;
    }

    /**
     * Store.kits.remove returns null when nothing was stored under the name, which is the
     * no-such-kit case; the file is written only after a real removal.
     */
    private static int kitRemove(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        String name = norm(str(c, "name"));
        Store.ensure();
        if (Store.kits.remove(name) == null) return fail(s, "No such kit: " + name);
        Store.saveKits();
        ok(s, "Kit §e" + name + "§7 removed.");
        return 1;
    }

    /**
     * Copy and rename share this path. The source must exist and the target name must be free,
     * both checked on normalized names, so renaming a kit to its own name fails as already used
     * before anything is removed. The new entry is a fresh TreeMap built from the source map, so
     * later adds or removals on one kit leave the other's map unchanged.
     */
    private static int kitCopy(CommandContext<class_2168> c, boolean move) {
        class_2168 s = c.getSource();
        Store.ensure();
        String from = norm(str(c, "name"));
        String to = norm(str(c, "new"));
        var src = Store.kits.get(from);
        if (src == null) return fail(s, "No such kit: " + from);
        if (Store.kits.containsKey(to)) return fail(s, "That name is already used: " + to);
        Store.kits.put(to, new TreeMap<>(src));
        // On rename the old key goes only after the new one is in place, and one saveKits writes
        // both changes.
        if (move) Store.kits.remove(from);
        Store.saveKits();
        ok(s, "Kit §e" + from + "§7 -> §e" + to);
        return 1;
    }

    /**
     * Joins the kit keys with color codes in the iteration order of Store.kits. The result is the
     * kit count, and an empty store fails with a hint.
     */
    private static int kitList(CommandContext<class_2168> c) {
        Store.ensure();
        if (Store.kits.isEmpty()) return fail(c.getSource(), "There are no kits yet. Use /omni tools kit save <name>");
        ok(c.getSource(), "Kits (§f" + Store.kits.size() + "§7): §e" + String.join("§7, §e", Store.kits.keySet()));
        return Store.kits.size();
    }

    /**
     * Prints at most 20 entries. n counts every entry visited, including ones whose decoded stack
     * is empty and skipped. With 25 entries, the 21st visit prints "..." and stops, while exactly
     * 20 entries print no "...". The header count and the return value are the full items.size(),
     * empty entries included.
     */
    private static int kitInfo(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var items = kitOf(c, "name");
        if (items == null) return fail(s, "No such kit.");
        var server = s.method_9211();
        ok(s, "Kit §e" + norm(str(c, "name")) + "§7: §f" + items.size() + "§7 items");
        int n = 0;
        for (var e : items.entrySet()) {
            if (n++ >= 20) { line(s, "§8..."); break; }
            var stack = Mc.decode(server, e.getValue());
            if (Mc.empty(stack)) continue;
            line(s, "§8" + e.getKey() + ": §f" + Mc.itemName(stack) + " §7x" + Mc.count(stack));
        }
        return items.size();
    }

    // /omni kit give <kit> <targets> [<gear>]

    private static int kitGive(CommandContext<class_2168> c, int gear, boolean clear)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // give passes clear true and add passes false. Targets come from the selector argument
        // through method_9312, and non-admins are held to themselves. Each target gets Kit.apply
        // with the same gear percentage and one shared Random. The audit entry records the kit,
        // target count and clear flag with the source's UUID, null for non-players. The result is
        // the target count.
        class_2168 s = c.getSource();
        var items = kitOf(c, "kit");
        if (items == null) return fail(s, "No such kit: " + norm(str(c, "kit")));
        var targets = class_2186.method_9312(c, "targets");
        if (othersRefused(s, targets)) return 0;
        var server = s.method_9211();
        java.util.Random rnd = new java.util.Random();
        for (class_3222 p : targets) Kit.apply(server, items, p, gear, rnd, clear);
        JsonObject ad = Audit.data();
        ad.addProperty("kit", norm(str(c, "kit")));
        ad.addProperty("players", targets.size());
        ad.addProperty("clear", clear);
        Audit.log("kit_give_cmd", auditActor(s), null, ad);
        // The gear note appears only below 100, so a plain give reports no percentage.
        ok(s, "Kit §e" + norm(str(c, "kit")) + "§7 given to §f" + targets.size() + "§7 player(s)"
                + (gear < 100 ? " (gear " + gear + "%)" : "") + ".");
        return targets.size();
    }

    /**
     * Runs over a new ArrayList copied from server.method_3760().method_14571(), so the loop walks
     * a snapshot taken before any Kit.apply call. Every chosen player is cleared first. The result
     * is the number of players actually given the kit, which can be 0.
     */
    private static int kitGiveAll(CommandContext<class_2168> c, int players, int gear) {
        class_2168 s = c.getSource();
        var items = kitOf(c, "kit");
        if (items == null) return fail(s, "No such kit: " + norm(str(c, "kit")));
        var server = s.method_9211();
        java.util.Random rnd = new java.util.Random();
        int n = 0;
        for (class_3222 p : new ArrayList<>(server.method_3760().method_14571())) {
            // With players at 30, a draw from 0 to 99 below 30 keeps the player, so about 30%
            // receive the kit. At 0 nobody does. At 100 the draw is skipped and everyone does.
            if (players < 100 && rnd.nextInt(100) >= players) continue;
            Kit.apply(server, items, p, gear, rnd, true);
            n++;
        }
        ok(s, "Kit §e" + norm(str(c, "kit")) + "§7 given to §f" + n + "§7 player(s) (players "
                + players + "%, gear " + gear + "%).");
        return n;
    }

    /** Statistical split among several kits, e.g. "warrior 50 archer 30 mage 20". */
    private static int kitRandomAll(CommandContext<class_2168> c) {
        // Splits the greedy argument into kit/percent pairs and builds cumulative thresholds. Each
        // player goes to the first bucket whose threshold is above a draw from 0 to 99. Every kit
        // is checked for existence and every percent for format and sign before anyone is given
        // anything.
        class_2168 s = c.getSource();
        Store.ensure();
        String[] parts = str(c, "pairs").trim().split("\\s+");
        // An odd count means a kit without a percent: "warrior 50 archer" has three parts and
        // fails here.
        if (parts.length < 2 || parts.length % 2 != 0)
            return fail(s, "Format: /omni tools kit randomall <kit> <percent> [<kit> <percent> ...]");
        List<String> names = new ArrayList<>();
        List<Integer> cumul = new ArrayList<>();  // cumulative percentages 50, 80, 100
        int sum = 0;
        for (int i = 0; i < parts.length; i += 2) {
            String k = norm(parts[i]);
            if (!Store.kits.containsKey(k)) return fail(s, "No such kit: " + k);
            int pct;
            try { pct = Integer.parseInt(parts[i + 1]); }
            catch (NumberFormatException e) { return fail(s, "Percent must be a number: " + parts[i + 1]); }
            if (pct < 0) return fail(s, "Percent cannot be negative.");
            // A kit named twice gets two separate buckets and two counts in the result line. A 0
            // percent repeats the previous threshold, so that bucket can never be chosen.
            sum += pct; names.add(k); cumul.add(sum);
        }
        // Checked only after all pairs, so the message shows the full total. A total under 100 is
        // allowed and leaves the remaining share with no kit.
        if (sum > 100) return fail(s, "Percentages add up to more than 100 (now " + sum + ").");
        var server = s.method_9211();
        java.util.Random rnd = new java.util.Random();
        int[] counts = new int[names.size()];
        int none = 0;
        for (class_3222 p : new ArrayList<>(server.method_3760().method_14571())) {
            // Worked case with warrior 50 archer 30 mage 20: r = 65 is not below 50 but is below
            // 80, so the player gets archer, and r = 99 gets mage. With only warrior 50 archer 30,
            // r = 90 passes every threshold and counts as no kit.
            int r = rnd.nextInt(100);
            int bucket = -1;
            for (int i = 0; i < cumul.size(); i++) {
                if (r < cumul.get(i)) { bucket = i; break; }
            }
            // Players who drew no bucket are left as they are; their inventory is not cleared.
            if (bucket < 0) { none++; continue; }
            // Gear is fixed at 100 and the inventory is cleared first, as in giveall.
            Kit.apply(server, Store.kits.get(names.get(bucket)), p, 100, rnd, true);
            counts[bucket]++;
        }
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < names.size(); i++)
            res.append("§e").append(names.get(i)).append("§7=").append(counts[i]).append(" ");
        ok(s, "Distribution: " + res + (none > 0 ? "§7(no kit: " + none + ")" : ""));
        // Returns 1 however many players were given kits; the counts appear only in the message.
        return 1;
    }

    /**
     * Calls method_5448 on each target's method_31548, which the message reports as clearing the
     * inventory, then Mc.sync for that player. Non-admins may only clear themselves, and the
     * result is the target count.
     */
    private static int kitClear(CommandContext<class_2168> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var targets = class_2186.method_9312(c, "targets");
        if (othersRefused(c.getSource(), targets)) return 0;
        for (class_3222 p : targets) {
            p.method_31548().method_5448();
            Mc.sync(p);
        }
        ok(c.getSource(), "Cleared the inventory of §f" + targets.size() + "§7 player(s).");
        return targets.size();
    }

    // /omni chest ...

    private static LiteralArgumentBuilder<class_2168> chestTree() {
        // open and run are reachable by anyone past the tools gate and accept optional targets,
        // with othersRefused limiting non-admins to themselves. editchest, fromkit, list, info,
        // delete, copy, rename and the cmd and price subtrees need admin. open suggests chest and
        // kit names, the others chest names only.
        return lit("chest")
                .then(lit("open")
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(true))
                                        .executes(c -> room(c, false))
                                        .then(arg("targets", class_2186.method_9308())
                                                .executes(c -> room(c, true))))))
                .then(lit("run")
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .executes(c -> runSlot(c, false))
                                                .then(arg("targets", class_2186.method_9308())
                                                        .executes(c -> runSlot(c, true)))))))
                .then(lit("editchest").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .executes(OmniCommand::editChest))))
                .then(lit("fromkit").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .then(arg("kit", StringArgumentType.word()).suggests(kitNames())
                                                .executes(OmniCommand::fromKit)))))
                .then(lit("list").requires(OmniCommand::admin).executes(OmniCommand::chestList))
                .then(lit("info").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .executes(OmniCommand::chestInfo))))
                .then(lit("delete").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .executes(OmniCommand::chestDelete))))
                .then(lit("copy").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .then(arg("new", StringArgumentType.word())
                                                .executes(c -> chestCopy(c, false))))))
                .then(lit("rename").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .then(arg("new", StringArgumentType.word())
                                                .executes(c -> chestCopy(c, true))))))
                .then(cmdTree())
                .then(priceTree());
    }

    /**
     * Resolves the size and name arguments to a stored chest. It returns null when rows is
     * negative or no chest has that key, and callers turn null into "No such chest.". The name
     * goes to Store.key as typed.
     */
    private static Store.Chest chestArg(CommandContext<class_2168> c) {
        Store.ensure();
        int rows = Store.rowsOf(str(c, "size"));
        if (rows < 0) return null;
        return Store.chests.get(Store.key(rows, str(c, "name")));
    }

    /**
     * /omni chest open: opens the menu for the executor or the given targets.
     */
    private static int room(CommandContext<class_2168> c, boolean forOthers)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The menu comes first from a chest of that size and name, and otherwise from a kit of
        // that name laid out into rows * 9 slots. Each target gets its own OmniMenu.openRoom call,
        // and only targets for which it returns true are counted and get a chest_open audit entry.
        // The result is the number opened, and only admins who name targets see a summary.
        class_2168 s = c.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(c, "size"));
        // Size is checked before any player lookup, so an unknown size fails even for a source
        // that is not a player.
        if (rows < 0) return fail(s, "Size must be \"large\" or \"small\".");
        String name = norm(str(c, "name"));

        var targets = new ArrayList<class_3222>();
        // With targets, the selector's players are used; without them, the executing player from
        // method_9207.
        if (forOthers) targets.addAll(class_2186.method_9312(c, "targets"));
        else targets.add(s.method_9207());
        if (othersRefused(s, targets)) return 0;

        // A chest wins; otherwise a kit of that name is laid out as a chest.
        var chest = Store.chests.get(Store.key(rows, name));
        Map<Integer, com.google.gson.JsonElement> items;
        Map<Integer, Store.Cmd> cmds;
        Map<Integer, Long> prices;
        if (chest != null) {
            items = chest.items; cmds = chest.cmds; prices = chest.prices;
        } else {
            var kit = Store.kits.get(name);
            if (kit == null) return fail(s, "No such chest or kit: " + name);
            // A kit used this way is laid out again on each open and nothing goes into
            // Store.chests; the menu gets empty command and price maps.
            items = Store.layoutFromKit(kit, rows * 9);
            cmds = new TreeMap<>();
            prices = new TreeMap<>();
        }

        var server = s.method_9211();
        int opened = 0;
        for (class_3222 p : targets) {
            if (OmniMenu.openRoom(server, p, name, rows, items, cmds, prices)) {
                opened++;
                JsonObject ad = Audit.data();
                ad.addProperty("chest", name);
                ad.addProperty("size", Store.sizeName(rows));
                Audit.log("chest_open", Mc.uuid(p), Mc.nameOf(p), ad);
            }
        }
        if (forOthers && admin(s))
            ok(s, "Chest §e" + name + "§7 opened for §f" + opened + "§7 player(s).");
        return opened;
    }

    /** /omni chest run: runs one slot's sequence for the executor or the given targets without opening anything. */
    private static int runSlot(CommandContext<class_2168> c, boolean forOthers)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Runs the slot's steps through Seq.run once per target without opening a menu and writes
        // a chest_run audit entry per player. A missing slot entry and an entry with no steps fail
        // the same way. Non-admins get no success message, only the target count as the command
        // result.
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        // Typed slots run 1 to 54 and stored keys 0 to 53: typing 1 looks up key 0, and messages
        // add 1 back.
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        Store.Cmd cmd = chest.cmds.get(slot);
        if (cmd == null || cmd.steps.isEmpty()) return fail(s, "Slot " + (slot + 1) + " has no commands.");

        var targets = new ArrayList<class_3222>();
        if (forOthers) targets.addAll(class_2186.method_9312(c, "targets"));
        else targets.add(s.method_9207());
        if (othersRefused(s, targets)) return 0;
        var server = s.method_9211();
        for (class_3222 p : targets) {
            Seq.run(server, p, cmd.steps, "");
            JsonObject ad = Audit.data();
            ad.addProperty("slot", slot + 1);
            Audit.log("chest_run", Mc.uuid(p), Mc.nameOf(p), ad);
        }
        if (admin(s))
            ok(s, "Ran slot §f" + (slot + 1) + "§7 for §f" + targets.size() + "§7 player(s).");
        return targets.size();
    }

    /** /omni chest editchest: live editor, closing the inventory saves everything. */
    private static int editChest(CommandContext<class_2168> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Opens the live editor for the executing player. A chest that does not exist yet is put
        // into Store.chests before OmniMenu.openEdit receives it, so the editor holds the stored
        // object. If opening fails, the new chest is taken out again so no empty chest is left
        // behind. Nothing is written to disk here.
        class_2168 s = c.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(c, "size"));
        if (rows < 0) return fail(s, "Size must be \"large\" or \"small\".");
        String name = norm(str(c, "name"));
        class_3222 p = s.method_9207();
        var chest = Store.chests.get(Store.key(rows, name));
        boolean created = false;
        if (chest == null) {
            chest = new Store.Chest();
            chest.rows = rows;
            Store.chests.put(Store.key(rows, name), chest);
            created = true;
        }
        if (!OmniMenu.openEdit(s.method_9211(), p, "§6[Edit] " + name, chest)) {
            if (created) Store.chests.remove(Store.key(rows, name));
            return fail(s, "Could not open the chest (see logs\\latest.log).");
        }
        Mc.tell(p, P + (created ? "New chest created. " : "")
                + "Put items in, take copies out, §fQ§7 deletes. Closing saves.");
        return 1;
    }

    /**
     * /omni chest fromkit: (re)builds a chest's items from a kit. Prices on
     * slots that no longer hold an item are dropped.
     */
    private static int fromKit(CommandContext<class_2168> c) {
        // Creates the chest if needed and replaces all its items with the kit laid out into rows *
        // 9 slots. It then drops prices on slots left without an item, while commands on every
        // slot are kept. The chest key is built from the name as typed.
        class_2168 s = c.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(c, "size"));
        if (rows < 0) return fail(s, "Size must be \"large\" or \"small\".");
        var kit = kitOf(c, "kit");
        if (kit == null) return fail(s, "No such kit: " + norm(str(c, "kit")));
        String key = Store.key(rows, str(c, "name"));
        var chest = Store.chests.get(key);
        if (chest == null) {
            chest = new Store.Chest();
            chest.rows = rows;
            Store.chests.put(key, chest);
        }
        chest.items.clear();
        chest.items.putAll(Store.layoutFromKit(kit, rows * 9));
        // A separate local is needed because chest is reassigned above and so cannot be captured
        // by the removeIf lambda.
        Store.Chest ch = chest;
        ch.prices.keySet().removeIf(sl -> !ch.items.containsKey(sl)); // drop prices on dropped slots
        Store.saveChests();
        // Worked case: a 30-entry kit whose layout gives 27 entries reports 3 that did not fit.
        // When nothing is lost the difference is 0 or less and no note is shown.
        int truncated = kit.size() - chest.items.size();
        ok(s, "Chest §e" + key + "§7 built from the kit (§f" + chest.items.size()
                + "§7 items" + (truncated > 0 ? ", §c" + truncated + "§7 did not fit" : "") + ").");
        return 1;
    }

    /**
     * Lists full chest keys, size prefix included, and returns their count; an empty store fails
     * with a hint.
     */
    private static int chestList(CommandContext<class_2168> c) {
        Store.ensure();
        if (Store.chests.isEmpty()) return fail(c.getSource(), "There are no chests yet. Use /omni tools chest editchest <large|small> <name>");
        ok(c.getSource(), "Chests (§f" + Store.chests.size() + "§7): §e" + String.join("§7, §e", Store.chests.keySet()));
        return Store.chests.size();
    }

    /**
     * Sums steps over all command slots: two slots with 3 and 2 steps report 5 steps on 2 slots.
     * Items and priced slots are the sizes of their maps.
     */
    private static int chestInfo(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int steps = 0;
        for (var cm : chest.cmds.values()) steps += cm.steps.size();
        ok(s, "Chest §e" + Store.key(chest.rows, str(c, "name")) + "§7: §f" + chest.items.size()
                + "§7 items, §f" + steps + "§7 steps on §f" + chest.cmds.size() + "§7 slots, §f"
                + chest.prices.size() + "§7 priced slots.");
        return 1;
    }

    private static int chestDelete(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(c, "size"));
        // An unknown size and a missing key give the same failure. The short-circuit keeps
        // Store.chests.remove from being called for an unknown size.
        if (rows < 0 || Store.chests.remove(Store.key(rows, str(c, "name"))) == null)
            return fail(s, "No such chest.");
        Store.saveChests();
        ok(s, "Chest deleted.");
        return 1;
    }

    /**
     * /omni chest copy (move=false) / rename (move=true): copies items,
     * commands and prices 1:1 to a new name (same size). On rename,
     * every alias step and slot reference that pointed at the old
     * name is repointed.
     */
    private static int chestCopy(CommandContext<class_2168> c, boolean move) {
        // Builds an independent copy: item JSON is deep-copied, steps are copied one by one with
        // st.copy(), the close flag is carried over and the price entries are copied. Both keys
        // use the same size, so copy and rename never change a chest's size. The target key must
        // be free, so renaming to the same name fails.
        class_2168 s = c.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(c, "size"));
        if (rows < 0) return fail(s, "Size must be \"large\" or \"small\".");
        String from = Store.key(rows, str(c, "name"));
        String to = Store.key(rows, str(c, "new"));
        var chest = Store.chests.get(from);
        if (chest == null) return fail(s, "No such chest.");
        if (Store.chests.containsKey(to)) return fail(s, "That name is already used.");
        var copy = new Store.Chest();
        copy.rows = chest.rows;
        for (var e : chest.items.entrySet()) copy.items.put(e.getKey(), e.getValue().deepCopy());
        copy.prices.putAll(chest.prices);
        for (var e : chest.cmds.entrySet()) {
            var cmdCopy = new Store.Cmd();
            cmdCopy.close = e.getValue().close;
            for (var st : e.getValue().steps) {
                var ns = st.copy();
                // Only a rename moves the copy's own self-references to the new key; a plain copy
                // keeps slot steps that pointed at the original chest pointing there.
                if (move && "slot".equals(ns.type) && from.equals(ns.ref)) ns.ref = to; // steps pointing at this chest
                cmdCopy.steps.add(ns);
            }
            copy.cmds.put(e.getKey(), cmdCopy);
        }
        Store.chests.put(to, copy);
        // The new chest is stored before the old one is removed and before the scans below, so the
        // chest scan also visits the copy, whose references were already moved.
        if (move) {
            Store.chests.remove(from);
            boolean aliasDirty = false;
            // Alias steps of type slot that named the old key are repointed. aliasDirty makes
            // saveAliases run only when at least one changed, while saveChests below always runs.
            for (var a : Store.aliases.values())
                for (var st : a.steps)
                    if ("slot".equals(st.type) && from.equals(st.ref)) { st.ref = to; aliasDirty = true; }
            // slot steps inside other chests
            for (var ch : Store.chests.values())
                for (var cm : ch.cmds.values())
                    for (var st : cm.steps)
                        if ("slot".equals(st.type) && from.equals(st.ref)) st.ref = to;
            if (aliasDirty) Store.saveAliases();
        }
        Store.saveChests();
        ok(s, "Chest §e" + from + "§7 -> §e" + to);
        return 1;
    }

    // /omni chest cmd ...

    private static SuggestionProvider<class_2168> slotStepNames() {
        // Suggests the names of steps already on the typed slot of the typed chest, matched on a
        // case-insensitive prefix. Any failure, such as the slot argument not yet parsed, is
        // swallowed and leaves the suggestions empty.
        return (c, b) -> {
            String in = b.getRemainingLowerCase();
            try {
                var chest = chestArg(c);
                var cm = chest == null ? null : chest.cmds.get(IntegerArgumentType.getInteger(c, "slot") - 1);
                if (cm != null) for (var st : cm.steps)
                    if (st.name.toLowerCase().startsWith(in)) b.suggest(st.name);
            } catch (Exception ignored) {}
            return b.buildFuture();
        };
    }

    private static LiteralArgumentBuilder<class_2168> cmdTree() {
        // Admin-only per-slot step editing. add and addconsole differ only in the console flag
        // stored on the step, and number is limited to 1..Seq.MAX_STEPS. Every branch names the
        // chest by size and name and the slot as 1..54; among these branches only cmdAdd checks
        // the slot against the chest's real size.
        return lit("cmd").requires(OmniCommand::admin)
                .then(arg("size", StringArgumentType.word()).suggests(sizes())
                        .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                .then(lit("add")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .then(arg("number", IntegerArgumentType.integer(1, Seq.MAX_STEPS))
                                                                .then(arg("time", StringArgumentType.word())
                                                                        .then(arg("command", StringArgumentType.greedyString())
                                                                                .executes(c -> cmdAdd(c, false))))))))
                                .then(lit("addconsole")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .then(arg("number", IntegerArgumentType.integer(1, Seq.MAX_STEPS))
                                                                .then(arg("time", StringArgumentType.word())
                                                                        .then(arg("command", StringArgumentType.greedyString())
                                                                                .executes(c -> cmdAdd(c, true))))))))
                                .then(lit("remove")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .executes(OmniCommand::cmdRemove))))
                                .then(lit("settime")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .then(arg("time", StringArgumentType.word())
                                                                .executes(OmniCommand::cmdSetTime)))))
                                .then(lit("clear")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .executes(OmniCommand::cmdClearSlot)))
                                .then(lit("list")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .executes(OmniCommand::cmdListSlot)))
                                // per-step flags: selector, dangerous
                                .then(lit("flag")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .then(arg("flag", StringArgumentType.word()).suggests(flagNames())
                                                                .then(arg("value", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                                                        .executes(OmniCommand::cmdFlag))))))
                                .then(lit("listall").executes(OmniCommand::cmdListAll))
                                .then(lit("close")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("value", com.mojang.brigadier.arguments.BoolArgumentType.bool())
                                                        .executes(OmniCommand::cmdClose))))));
    }

    /**
     * Offers the two flag words by typed prefix; Seq.setFlag decides which flag names it accepts.
     */
    static SuggestionProvider<class_2168> flagNames() {
        return (c, b) -> {
            String in = b.getRemainingLowerCase();
            for (String f : new String[]{"selector", "dangerous"}) if (f.startsWith(in)) b.suggest(f);
            return b.buildFuture();
        };
    }

    /**
     * Finds the step by name on the slot, and Seq.setFlag applies the flag and returns an error
     * text or null. Only on null are the chests saved and a chest_step_flag audit entry written
     * with slot, step, flag and value.
     */
    private static int cmdFlag(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        var cm = chest.cmds.get(slot);
        var step = cm == null ? null : Seq.find(cm.steps, str(c, "step"));
        if (step == null) return fail(s, "No such step in slot " + (slot + 1) + ".");
        boolean on = com.mojang.brigadier.arguments.BoolArgumentType.getBool(c, "value");
        String e = Seq.setFlag(step, str(c, "flag"), on);
        if (e != null) return fail(s, e);
        Store.saveChests();
        JsonObject ad = Audit.data();
        ad.addProperty("slot", slot + 1);
        ad.addProperty("step", step.name);
        ad.addProperty("flag", str(c, "flag"));
        ad.addProperty("value", on);
        Audit.log("chest_step_flag", auditActor(s), null, ad);
        ok(s, "Step §f" + step.name + "§7 flag §e" + str(c, "flag") + "§7 = §f" + on + "§7.");
        return 1;
    }

    /**
     * Checks run in order: chest, slot range, step name, time, command, then Seq.addStep. Any
     * failure returns before Store.saveChests. The number argument is passed to Seq.addStep, and
     * the confirmation shows the step's final place in the list via indexOf.
     */
    private static int cmdAdd(CommandContext<class_2168> c, boolean console) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest. Create it first with /omni tools chest editchest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        // Arguments allow 1..54, so in a 3-row chest of 27 slots, typing 28 gives index 27 and
        // fails here.
        if (slot >= chest.rows * 9) return fail(s, "This chest only has " + chest.rows * 9 + " slots.");

        String stepName = norm(str(c, "step"));
        if (!Seq.validStepName(stepName)) return fail(s, "Step names may only use letters, numbers and _ . + - (max 32).");
        long delay = Seq.parseTime(str(c, "time"));
        // Seq.parseTime returns a negative value for text it rejects.
        if (delay < 0) return fail(s, "Invalid time \"" + str(c, "time") + "\". Use 0, 500ms, 5sec or 2min (max 60min).");

        String command = str(c, "command").trim();
        // A leading slash is removed and the rest trimmed: "/ give @s stone" becomes "give @s
        // stone", and "/" alone becomes empty and fails below.
        if (command.startsWith("/")) command = command.substring(1).trim();
        if (command.isEmpty()) return fail(s, "The command is empty.");

        var cm = chest.cmds.get(slot);
        boolean created = cm == null;
        if (created) cm = new Store.Cmd(); // only saved into the chest once the step is accepted

        Store.Step st = new Store.Step();
        st.name = stepName;
        st.cmd = command;
        st.console = console;
        st.delayMs = delay;
        String err = Seq.addStep(cm.steps, st, IntegerArgumentType.getInteger(c, "number"));
        if (err != null) return fail(s, err); // nothing touched disk yet
        if (created) chest.cmds.put(slot, cm);

        Store.saveChests();
        // The item check looks only at the chest's current items; the step is already saved either
        // way.
        String warn = chest.items.containsKey(slot) ? "" : " §c(warning: this slot has no item, so it cannot be clicked)";
        ok(s, "Slot §f" + (slot + 1) + "§7 step §f#" + (cm.steps.indexOf(st) + 1) + " " + stepName
                + "§7: wait " + Seq.fmt(delay) + ", then §e/" + command + "§7 ["
                + (console ? "console" : "player") + "]" + warn);
        // Guard.addTimeNote may return an extra warning for this command and mode. It does not
        // block the step, which is already saved.
        String note = Guard.addTimeNote(command, console);
        if (note != null) line(s, "§6Warning: " + note);
        return 1;
    }

    /**
     * Seq.removeStep reports whether a step of that name was removed. When the last step goes, the
     * whole slot entry goes too, so runSlot, cmd list and chestInfo treat the slot as having no
     * commands, and its close flag is lost.
     */
    private static int cmdRemove(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        var cm = chest.cmds.get(slot);
        if (cm == null || !Seq.removeStep(cm.steps, str(c, "step")))
            return fail(s, "No step named " + str(c, "step") + " on that slot.");
        if (cm.steps.isEmpty()) chest.cmds.remove(slot);
        Store.saveChests();
        ok(s, "Step removed from slot §f" + (slot + 1) + "§7.");
        return 1;
    }

    /**
     * Changes only delayMs of the named step, under the same parseTime rule as cmdAdd; the step
     * keeps its place in the list.
     */
    private static int cmdSetTime(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        var cm = chest.cmds.get(slot);
        var st = cm == null ? null : Seq.find(cm.steps, str(c, "step"));
        if (st == null) return fail(s, "No step named " + str(c, "step") + " on that slot.");
        long delay = Seq.parseTime(str(c, "time"));
        if (delay < 0) return fail(s, "Invalid time \"" + str(c, "time") + "\". Use 0, 500ms, 5sec or 2min (max 60min).");
        st.delayMs = delay;
        Store.saveChests();
        ok(s, "Step §f" + st.name + "§7 on slot §f" + (slot + 1) + "§7 now waits §f" + Seq.fmt(delay) + "§7.");
        return 1;
    }

    /**
     * Removes the slot's whole entry, steps and close flag together; the slot's item and price
     * stay.
     */
    private static int cmdClearSlot(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        if (chest.cmds.remove(slot) == null) return fail(s, "That slot has no commands.");
        Store.saveChests();
        ok(s, "Slot §f" + (slot + 1) + "§7 cleared.");
        return 1;
    }

    /**
     * Prints one header line per slot, tagged when close is set, then the steps numbered from 1 in
     * list order, each with its delay from Seq.fmt and its text from Seq.describe.
     */
    private static void printSlot(class_2168 s, int slot, Store.Cmd cm) {
        line(s, "§8Slot " + (slot + 1) + (cm.close ? " §7[closes chest]" : "") + ":");
        int n = 1;
        for (Store.Step st : cm.steps)
            line(s, "  §8" + n++ + ". §f" + st.name + " §7(+" + Seq.fmt(st.delayMs) + ") §e" + Seq.describe(st));
    }

    /**
     * Returns the number of steps on the slot.
     */
    private static int cmdListSlot(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        var cm = chest.cmds.get(slot);
        if (cm == null) return fail(s, "That slot has no commands.");
        printSlot(s, slot, cm);
        return cm.steps.size();
    }

    /**
     * Prints every slot that has an entry, in the iteration order of chest.cmds, and returns the
     * number of such slots.
     */
    private static int cmdListAll(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        if (chest.cmds.isEmpty()) return fail(s, "This chest has no commands.");
        for (var e : chest.cmds.entrySet()) printSlot(s, e.getKey(), e.getValue());
        return chest.cmds.size();
    }

    /**
     * Sets the close flag on an existing slot entry. A slot without steps has no entry, so close
     * can only be set after a step is added.
     */
    private static int cmdClose(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        var cm = chest.cmds.get(slot);
        if (cm == null) return fail(s, "That slot has no commands.");
        cm.close = com.mojang.brigadier.arguments.BoolArgumentType.getBool(c, "value");
        Store.saveChests();
        ok(s, "Slot §f" + (slot + 1) + "§7 closes the chest on click: §f" + cm.close);
        return 1;
    }

    // /omni chest price ...

    /**
     * /omni chest price <size> <name> set|clear|list: gives a slot a price.
     * On a slot that also has commands, the commands win over the price.
     */
    private static LiteralArgumentBuilder<class_2168> priceTree() {
        // Prices accept 1 to 1 000 000 000 000; zero or negative prices cannot be typed, and a
        // price is removed with clear.
        return lit("price").requires(OmniCommand::admin)
                .then(arg("size", StringArgumentType.word()).suggests(sizes())
                        .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                .then(lit("set")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("price", LongArgumentType.longArg(1, 1_000_000_000_000L))
                                                        .executes(OmniCommand::priceSet))))
                                .then(lit("clear")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .executes(OmniCommand::priceClear)))
                                .then(lit("list")
                                        .executes(OmniCommand::priceList))));
    }

    /**
     * Overwrites any earlier price on the slot, after the same slot-range check as cmdAdd.
     * Warnings about a missing item or existing commands are added to the message, but the price
     * is saved anyway; Settings.money formats the amount.
     */
    private static int priceSet(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        if (slot >= chest.rows * 9) return fail(s, "This chest only has " + chest.rows * 9 + " slots.");
        long price = LongArgumentType.getLong(c, "price");
        chest.prices.put(slot, price);
        Store.saveChests();
        ok(s, "Slot §f" + (slot + 1) + "§7 now sells for §6" + Settings.money(price) + "§7."
                + (chest.items.containsKey(slot) ? "" : " §c(warning: this slot has no item)")
                + (chest.cmds.containsKey(slot) ? " §e(this slot has commands, and commands win over the price)" : ""));
        return 1;
    }

    /**
     * The return value of Map.remove tells whether a price existed; the file is written only then.
     */
    private static int priceClear(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        int slot = IntegerArgumentType.getInteger(c, "slot") - 1;
        if (chest.prices.remove(slot) == null) return fail(s, "That slot has no price.");
        Store.saveChests();
        ok(s, "Price of slot §f" + (slot + 1) + "§7 removed.");
        return 1;
    }

    /**
     * Prints the priced slots 1-based in map order and returns their count.
     */
    private static int priceList(CommandContext<class_2168> c) {
        class_2168 s = c.getSource();
        var chest = chestArg(c);
        if (chest == null) return fail(s, "No such chest.");
        if (chest.prices.isEmpty()) return fail(s, "This chest has no priced slots.");
        for (var e : chest.prices.entrySet())
            line(s, "§8Slot " + (e.getKey() + 1) + ": §6" + Settings.money(e.getValue()));
        return chest.prices.size();
    }
}
