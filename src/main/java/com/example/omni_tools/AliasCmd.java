/*
 * Manages player command aliases. Each alias is a stored, ordered list of steps (commands run as
 * the player or as the console, or chest slots) with usage text, a cooldown and an operator-only
 * flag. This class runs the admin subcommands under "alias" and also exposes each alias as its own
 * root command. registerAll must run first with the server's dispatcher; later edits call resync
 * or refresh so the dispatcher and online clients' command trees follow. A player run goes node,
 * then invoke, then its checks and audit, then Seq.run; the admin run path skips the argument and
 * cooldown checks. Shared state is the static dispatcher, the set of names owned here and the
 * in-memory cooldown map.
 */
package com.example.omni_tools;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2168;
import net.minecraft.class_2186;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Aliases are real Brigadier branches registered under their own root name, but only when that
 * name is still free. An alias whose name clashes stays stored and can be run through
 * /omni alias run; the clash is logged as a warning.
 */
final class AliasCmd {

    /**
     * Only quoted in the error text from nameProblem; the pattern in validName spells out the same
     * bound of 32.
     */
    static final int MAX_NAME = 32;

    /**
     * Null until registerAll runs. While it is null, tryRegister registers nothing, so nameProblem
     * reports every new name as taken.
     */
    private static CommandDispatcher<class_2168> dispatcher;
    /** our aliases registered in Brigadier, lowercase */
    private static final Set<String> ours = new HashSet<>();
    /** per alias and player, time when they may run again (runtime only, resets on restart) */
    private static final Map<String, Long> cooldowns = new HashMap<>();

    /**
     * Static members only; no instances are made.
     */
    private AliasCmd() {}

    // ========= registration ==================================================================

    static void registerAll(CommandDispatcher<class_2168> d) {
        // Stored before any registration because tryRegister returns false while this field is
        // null.
        dispatcher = d;
        // A new dispatcher has none of the old nodes. Without this clear, tryRegister would take
        // every alias as its own and skip the check for a clashing command.
        ours.clear();
        // The store is loaded before its alias map is read, as in the other readers in this class.
        Store.ensure();
        // Uses registerOne rather than tryRegister, so each clash found at startup is logged once.
        for (String name : Store.aliases.keySet()) registerOne(name);
    }

    /**
     * Registers the node of every alias again (new ones where the name is free) and then resends
     * the command tree to players still online.
     */
    static void resync(MinecraftServer server) {
        // Nodes are registered again with the stored usage (the dispatcher merges them); none is
        // removed. Stale nodes are hidden by canUse.
        for (String name : Store.aliases.keySet()) {
            // Uses tryRegister, not registerOne, so a name that still clashes is skipped silently
            // instead of logging a warning on every edit.
            tryRegister(name);
        }
        // Resending lets online clients get new or changed branches and have the requires checks
        // applied again.
        Mc.refreshCommandTrees(server);
    }

    /** True if the alias has its own Brigadier node. */
    static boolean registered(String name) { return ours.contains(name); }

    private static boolean tryRegister(String name) {
        if (dispatcher == null) return false;
        // A name already in ours is registered again, so its node gains the branches of the
        // stored alias. ours only shrinks in registerAll, so a deleted and re-created alias reuses
        // its earlier node.
        if (ours.contains(name)) {
            // Brigadier merges a literal registered again into the existing node. New usage
            // branches are added and earlier ones remain.
            dispatcher.register(node(name));
            return true;
        }
        // The pattern is checked before the dispatcher is touched, so "Omni" or a 33-character
        // name fails here without a root lookup.
        if (!validName(name)) return false;
        // A root child of that name that is not in ours belongs to another command, so registering
        // would merge into it. The name is refused instead.
        if (dispatcher.getRoot().getChild(name) != null) return false;
        dispatcher.register(node(name));
        // Recorded only after a successful register. From then on the name takes the re-register
        // path above.
        ours.add(name);
        return true;
    }

    /** Registers one alias, logging a warning when the name is already taken. */
    private static void registerOne(String name) {
        // False means the dispatcher is unset, the name fails validName, or another root child
        // holds it; the message covers only the last case.
        if (!tryRegister(name))
            Mc.LOG.warn("Alias '{}' was not registered: another command already uses that name",
                    name);
    }

    /** Lowercase letters, digits, _ and - (max 32); "omni" is reserved for the real command. */
    private static boolean validName(String name) {
        // Example: "spawn-2" passes; "Spawn" fails on the uppercase letter; "omni" matches the
        // pattern but is excluded by the second test.
        return name.matches("[a-z0-9_-]{1,32}") && !name.equals("omni");
    }

    // ========= what a player sees ============================================================

    private static boolean canUse(String name, class_2168 src) {
        // Runs as the node's requires predicate. It reads the live store, so a change to opOnly or
        // a deletion takes effect without registering the node again.
        Store.Alias a = Store.aliases.get(name);
        if (a == null) return false; // alias was deleted
        // Operator-only aliases are hidden from any source that OmniCommand.allowed rejects.
        if (a.opOnly && !OmniCommand.allowed(src)) return false;
        return true;
    }

    /**
     * Only "cmd" steps count. Slot steps never take {args}, so an alias made only of slot steps
     * gets no free-text branch.
     */
    private static boolean usesArgs(Store.Alias a) {
        for (Store.Step s : a.steps)
            if ("cmd".equals(s.type) && s.cmd.contains("{args}")) return true;
        return false;
    }

    /**
     * Offered for arguments named player or target. The match is a case-insensitive prefix test,
     * so typing "st" offers "Steve" with its real casing.
     */
    private static SuggestionProvider<class_2168> playerSuggest() {
        return (ctx, b) -> {
            for (class_3222 p : Mc.online(ctx.getSource().method_9211())) {
                String nm = Mc.nameOf(p);
                if (nm.toLowerCase().startsWith(b.getRemainingLowerCase())) b.suggest(nm);
            }
            return b.buildFuture();
        };
    }

    /** turns the parsed usage into Brigadier branches the client really understands */
    private static ArgumentBuilder<class_2168, ?> branch(String name, List<AliasUsage.Tok> toks,
            int i) {
        // Builds the node for token i and recurses for i+1. A token list [here, <player>] becomes
        // literal "here" with a child argument "player".
        AliasUsage.Tok t = toks.get(i);
        ArgumentBuilder<class_2168, ?> node;
        // Literal tokens must be typed as written; every other kind becomes a string argument.
        if (t.kind == AliasUsage.Kind.LITERAL) {
            node = OmniCommand.lit(t.name);
        } else {
            // GREEDY tokens take the rest of the line and the others a single word, so a greedy
            // token can only be last in practice.
            RequiredArgumentBuilder<class_2168, String> ra = OmniCommand.arg(t.name,
                    t.kind == AliasUsage.Kind.GREEDY ? StringArgumentType.greedyString()
                            : StringArgumentType.word());
            // Suggestions depend on the token's name, not its kind: any argument called player or
            // target gets online player names.
            if (t.name.equals("player") || t.name.equals("target"))
                ra.suggests(playerSuggest());
            node = ra;
        }
        // The remainder is taken from the original command line rather than the parsed values.
        if (AliasUsage.mayEndAfter(toks, i))
            node.executes(ctx -> invoke(ctx, name, AliasUsage.rest(ctx.getInput(), name)));
        // The chain ends at the last token. An executes is attached only where
        // AliasUsage.mayEndAfter lets the line stop at token i, so optional trailing tokens leave
        // earlier nodes runnable.
        if (i + 1 < toks.size()) node.then(branch(name, toks, i + 1));
        return node;
    }

    /**
     * The bare literal always runs invoke with empty args, so typing just the alias name works
     * even when branches exist.
     */
    private static LiteralArgumentBuilder<class_2168> node(String name) {
        Store.Alias proto = Store.aliases.get(name);
        LiteralArgumentBuilder<class_2168> root = OmniCommand.lit(name)
                .requires(src -> canUse(name, src))
                .executes(ctx -> invoke(ctx, name, ""));
        // A new alias is registered from nameProblem before it is put into Store.aliases, so proto
        // is null there and only the bare literal is built; resync registers it again with its
        // usage and {args} branches once it is stored.
        List<List<AliasUsage.Tok>> usage = proto == null ? null : AliasUsage.parse(proto.usage);
        // A non-empty parsed usage takes priority over the generic {args} branch, and each inner
        // list becomes one separate branch under the root.
        if (usage != null && !usage.isEmpty()) {
            for (List<AliasUsage.Tok> toks : usage) root.then(branch(name, toks, 0));
        } else if (proto != null && usesArgs(proto)) {
            // Without a documented usage, {args} takes the rest of the line.
            root.then(OmniCommand.arg("args", StringArgumentType.greedyString())
                    .executes(ctx -> invoke(ctx, name, OmniCommand.str(ctx, "args"))));
        }
        return root;
    }

    /** The text players see: the documented usage, or what an un-documented alias looks like. */
    static String usageText(String name, Store.Alias a) {
        // A stored usage that no longer validates is treated as empty. Example: usage "<player>"
        // is displayed through AliasUsage.display, while no usage plus a step "tp {args}" gives
        // "/name <args>".
        if (!a.usage.isEmpty() && AliasUsage.valid(a.usage)) return AliasUsage.display(name, a.usage);
        return usesArgs(a) ? "/" + name + " <args>" : "/" + name;
    }

    /**
     * Sets the usage text. The text is trimmed, "none" clears it, and it is saved only once
     * AliasUsage.valid accepts it. resync then registers the node again so the new branches reach
     * the dispatcher and the clients.
     */
    private static int usage(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Alias a = get(ctx);
        if (a == null) return OmniCommand.fail(src, "No such alias.");
        String text = OmniCommand.str(ctx, "text").trim();
        // The greedy text argument cannot be empty, so the word none stands for clearing the
        // usage.
        if (text.equals("none")) text = "";
        if (!AliasUsage.valid(text))
            return OmniCommand.fail(src, "Not a valid usage. Example: <player>;here <player>;accept [player] "
                    + "(<x> required word, [x] optional word, <x...> rest of line).");
        // Assigned only after validation, so a refused text leaves the old usage in place.
        a.usage = text;
        Store.saveAliases();
        resync(src.method_9211());
        OmniCommand.ok(src, "Players now see: \u00a7f" + usageText(aname(ctx), a));
        return 1;
    }

    // ========= execution =====================================================================

    private static int invoke(CommandContext<class_2168> ctx, String name, String args) {
        class_2168 src = ctx.getSource();
        Store.Alias a = Store.aliases.get(name);
        // The alias is looked up by name at run time, so any edit since the node was built,
        // including deletion, is honoured.
        if (a == null) return OmniCommand.fail(src, "That command no longer exists.");

        class_3222 player;
        // A source without a player makes method_9207 throw. The message points to the admin run
        // form, which takes explicit targets.
        try { player = src.method_9207(); }
        catch (CommandSyntaxException e) {
            return OmniCommand.fail(src, "Only players can use this command. Operators can use "
                    + "/omni tools alias run " + name + " <players>.");
        }
        // Checked before the arguments and the cooldown, so an empty alias never starts a
        // cooldown.
        if (a.steps.isEmpty()) return OmniCommand.fail(src, "That command is not set up yet.");

        // Seq.sanitizeArgs returns null to reject the text. From here on the sanitized string, not
        // args, is logged and passed to the steps.
        String safe = Seq.sanitizeArgs(args);
        if (safe == null)
            return OmniCommand.fail(src,
                    "Invalid arguments. Use only letters, numbers and _ - . : (max 5 words).");

        long now = System.currentTimeMillis();
        // A cooldown applies only when it is positive and the source is not an operator.
        if (a.cooldownMs > 0 && !OmniCommand.op(src)) {
            // The key pairs alias and player uuid, so one player's wait on /home leaves other
            // players and other aliases free.
            String key = name + "|" + Mc.uuid(player);
            Long until = cooldowns.get(key);
            if (until != null && now < until) {
                // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, and exactly
                // 1000 ms gives 1, so a blocked player never sees "Wait 0s".
                long secs = (until - now + 999) / 1000;
                return OmniCommand.fail(src, "Wait " + secs + "s before using /" + name + " again.");
            }
            // The stamp is set before the steps run, so the cooldown starts whatever the steps
            // then do.
            cooldowns.put(key, now + a.cooldownMs);
        }

        // The audit entry is written before the steps start; args is added only when non-empty.
        JsonObject d = Audit.data();
        d.addProperty("alias", name);
        if (!safe.isEmpty()) d.addProperty("args", safe);
        Audit.log("alias_run", Mc.uuid(player), Mc.nameOf(player), d);
        // The sanitized text is what replaces {args} in the steps.
        Seq.run(src.method_9211(), player, a.steps, safe);
        return 1;
    }

    // ========= suggestions ===================================================================

    private static SuggestionProvider<class_2168> aliasNames() {
        return (ctx, b) -> {
            Store.ensure();
            // The typed text is lowercased before the prefix test against the stored names.
            String pre = b.getRemainingLowerCase();
            for (String nm : Store.aliases.keySet())
                if (nm.startsWith(pre)) b.suggest(nm);
            return b.buildFuture();
        };
    }

    private static SuggestionProvider<class_2168> stepNames() {
        return (ctx, b) -> {
            // Reads the alias argument already typed to list that alias's steps; names are
            // compared in lowercase under Locale.ROOT.
            Store.ensure();
            String pre = b.getRemainingLowerCase();
            try {
                Store.Alias a = Store.aliases.get(Store.norm(OmniCommand.str(ctx, "alias")));
                if (a != null)
                    for (Store.Step s : a.steps)
                        if (s.name.toLowerCase(Locale.ROOT).startsWith(pre)) b.suggest(s.name);
            } catch (Exception ignored) {}
            return b.buildFuture();
        };
    }

    private static SuggestionProvider<class_2168> perms() {
        return (ctx, b) -> {
            // These are the only two words that permission accepts.
            b.suggest("everyone");
            b.suggest("op");
            return b.buildFuture();
        };
    }

    // ========= /omni alias ... ===============================================================

    static LiteralArgumentBuilder<class_2168> tree() {
        // The admin check on the "alias" literal guards every subcommand below. add and addconsole
        // build the same chain and differ only in the console flag. Brigadier bounds number to
        // 1..Seq.MAX_STEPS and slot to 1..54 before any handler runs.
        return OmniCommand.lit("alias").requires(OmniCommand::admin)
                .then(OmniCommand.lit("add")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                                        .then(OmniCommand.arg("number", IntegerArgumentType.integer(1, Seq.MAX_STEPS))
                                                .then(OmniCommand.arg("time", StringArgumentType.word())
                                                        .then(OmniCommand.arg("command", StringArgumentType.greedyString())
                                                                .executes(c -> add(c, false))))))))
                .then(OmniCommand.lit("addconsole")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                                        .then(OmniCommand.arg("number", IntegerArgumentType.integer(1, Seq.MAX_STEPS))
                                                .then(OmniCommand.arg("time", StringArgumentType.word())
                                                        .then(OmniCommand.arg("command", StringArgumentType.greedyString())
                                                                .executes(c -> add(c, true))))))))
                .then(OmniCommand.lit("addslot")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                                        .then(OmniCommand.arg("number", IntegerArgumentType.integer(1, Seq.MAX_STEPS))
                                                .then(OmniCommand.arg("time", StringArgumentType.word())
                                                        .then(OmniCommand.arg("size", StringArgumentType.word())
                                                                .suggests(OmniCommand.sizes())
                                                                .then(OmniCommand.arg("chest", StringArgumentType.word())
                                                                        .suggests(OmniCommand.chestNames(false))
                                                                        .then(OmniCommand.arg("slot", IntegerArgumentType.integer(1, 54))
                                                                                .executes(AliasCmd::addSlot)))))))))
                .then(OmniCommand.lit("delete")
                        .then(OmniCommand.lit("command")
                                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                        .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                                                .executes(AliasCmd::deleteCommand))))
                        .then(OmniCommand.lit("alias")
                                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                        .executes(AliasCmd::deleteAlias))))
                .then(OmniCommand.lit("flag")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                                        .then(OmniCommand.arg("flag", StringArgumentType.word())
                                                .suggests(OmniCommand.flagNames())
                                                .then(OmniCommand.arg("value", BoolArgumentType.bool())
                                                        .executes(AliasCmd::flag))))))
                .then(OmniCommand.lit("usage")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                        .executes(AliasCmd::usage))))
                .then(OmniCommand.lit("list").executes(AliasCmd::list))
                .then(OmniCommand.lit("info")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .executes(AliasCmd::info)))
                .then(OmniCommand.lit("run")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .executes(c -> run(c, false))
                                .then(OmniCommand.arg("targets", class_2186.method_9308())
                                        .executes(c -> run(c, true)))))
                .then(OmniCommand.lit("settime")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                                        .then(OmniCommand.arg("time", StringArgumentType.word())
                                                .executes(AliasCmd::setTime)))))
                .then(OmniCommand.lit("cooldown")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .then(OmniCommand.arg("time", StringArgumentType.word())
                                        .executes(AliasCmd::cooldown))))
                .then(OmniCommand.lit("permission")
                        .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                                .then(OmniCommand.arg("who", StringArgumentType.word()).suggests(perms())
                                        .executes(AliasCmd::permission))));
    }

    // ----- shared helpers -----

    private static String aname(CommandContext<class_2168> ctx) {
        // Every handler reads the alias name through here, so lookups and cooldown keys use the
        // same Store.norm form.
        return Store.norm(OmniCommand.str(ctx, "alias"));
    }
    private static Store.Alias get(CommandContext<class_2168> ctx) {
        // Loads the store if needed; null means there is no alias of that name.
        Store.ensure();
        return Store.aliases.get(aname(ctx));
    }
    private static long timeOrFail(class_2168 src, String s) {
        // A negative result from Seq.parseTime marks bad input. The failure is sent here and the
        // negative value returned, so callers return 0 without a second message.
        long ms = Seq.parseTime(s);
        if (ms < 0) OmniCommand.fail(src, "Invalid time \"" + s + "\". Use 0, 500ms, 5sec or 2min (max 60min).");
        return ms;
    }
    /**
     * Returns null when the name can become a new alias, else the message to show. tryRegister
     * runs last because on success it registers the node as a side effect.
     */
    private static String nameProblem(String nm) {
        if (nm.equals("omni")) return "The name \"omni\" is reserved.";
        // A message from Guard.aliasNameProblem is returned in place of the generic pattern
        // message below.
        String builtin = Guard.aliasNameProblem(nm, Settings.builtinNames());
        if (builtin != null) return builtin;
        if (!validName(nm))
            return "Alias names may only use letters, numbers, _ and - (max " + MAX_NAME + ").";
        // A new alias must get its own node; a taken name is refused.
        if (!tryRegister(nm)) return "/" + nm + " is already used by another command. Pick a "
                + "different name.";
        return null;
    }

    // ----- command/slot steps -----

    private static void refresh(class_2168 src) { Mc.refreshCommandTrees(src.method_9211()); }

    /**
     * Shared by add and addconsole. The step name, time and command are checked before the store
     * is touched, so bad input leaves nothing stored or registered.
     */
    private static int add(CommandContext<class_2168> ctx, boolean console) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        String name = aname(ctx);
        String step = Store.norm(OmniCommand.str(ctx, "step"));
        if (!Seq.validStepName(step)) return OmniCommand.fail(src,
                "Step names may only use letters, numbers and _ . + - (max 32).");
        long ms = timeOrFail(src, OmniCommand.str(ctx, "time"));
        if (ms < 0) return 0;
        String cmd = OmniCommand.str(ctx, "command").trim();
        // A leading slash is dropped, so "/warp home" and "warp home" store the same cmd; the
        // second trim handles "/ warp".
        if (cmd.startsWith("/")) cmd = cmd.substring(1).trim();
        if (cmd.isEmpty()) return OmniCommand.fail(src, "The command is empty.");
        // base is the first word, lowercased: "Home {args}" gives "home", so a first step calling
        // /home is refused for an alias named home.
        String base = cmd.split("\\s+")[0].toLowerCase(Locale.ROOT);
        if (base.equals(name)) return OmniCommand.fail(src, "An alias cannot call itself.");

        Store.Alias a = Store.aliases.get(name);
        boolean created = a == null;
        if (created) {
            // Only a new alias needs nameProblem; an existing one already went through it.
            String problem = nameProblem(name);
            if (problem != null) return OmniCommand.fail(src, problem);
            a = new Store.Alias();
        }
        Store.Step st = new Store.Step();
        st.name = step; st.cmd = cmd; st.console = console; st.delayMs = ms;
        // Seq.addStep returns an error text or null. The new alias is put into the store only
        // after it succeeds, so a refused step leaves no stored alias.
        String err = Seq.addStep(a.steps, st, IntegerArgumentType.getInteger(ctx, "number"));
        if (err != null) return OmniCommand.fail(src, err);
        if (created) Store.aliases.put(name, a);
        Store.saveAliases();
        // The node is registered again, so a new {args} step gets its branches at once.
        resync(src.method_9211());

        // The number shown is the step's position in the list after insertion.
        OmniCommand.ok(src, "Alias \u00a7e/" + name + "\u00a77 step \u00a7f#"
                + (a.steps.indexOf(st) + 1) + " " + step + "\u00a77: wait "
                + Seq.fmt(ms) + ", then \u00a7e/" + cmd + "\u00a77"
                + " [" + (console ? "console" : "player") + "]");

        // Looked up again through aname; after the put above this is the same alias. The tip
        // appears only while no usage is documented.
        Store.Alias now = Store.aliases.get(aname(ctx));
        if (now != null && now.usage.isEmpty() && cmd.contains("{args}"))
            OmniCommand.line(src, "\u00a7bTip: players see only <args>. Show them what to type: "
                    + "/omni tools alias usage " + aname(ctx) + " <player>   (example)");
        // When Guard returns a note for this command, it replaces the {args} warning below, so at
        // most one warning line appears.
        String timeNote = Guard.addTimeNote(cmd, console);
        if (timeNote != null) OmniCommand.line(src, "\u00a76Warning: " + timeNote);
        else if (cmd.contains("{args}") && base.equals("omni"))
            OmniCommand.line(src, "\u00a76Warning: players choose the words that replace {args}. "
                    + "Only use it where every possible continuation is safe for players.");
        if (created) OmniCommand.ok(src, "Players can now use \u00a7e/" + name + "\u00a77.");
        return 1;
    }

    /**
     * Follows the same order as add, but the step points at a chest slot. The typed slot is
     * 1-based and stored 0-based, so slot 1 becomes 0.
     */
    private static int addSlot(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        String name = aname(ctx);
        String step = Store.norm(OmniCommand.str(ctx, "step"));
        if (!Seq.validStepName(step)) return OmniCommand.fail(src,
                "Step names may only use letters, numbers and _ . + - (max 32).");
        long ms = timeOrFail(src, OmniCommand.str(ctx, "time"));
        if (ms < 0) return 0;
        // Store.rowsOf returns a negative value for a size word it does not accept.
        int rows = Store.rowsOf(OmniCommand.str(ctx, "size"));
        if (rows < 0) return OmniCommand.fail(src, "Size must be \"large\" or \"small\".");
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        String key = Store.key(rows, OmniCommand.str(ctx, "chest"));
        Store.Chest ch = Store.chests.get(key);
        if (ch == null) return OmniCommand.fail(src, "No such chest: " + key);
        // Bounds the slot by the chest's real size: with 3 rows there are 27 slots, so 28 is
        // refused even though the argument allows up to 54.
        if (slot > ch.rows * 9)
            return OmniCommand.fail(src, "A " + Store.sizeName(ch.rows) + " chest only has "
                    + ch.rows * 9 + " slots.");

        Store.Alias a = Store.aliases.get(name);
        boolean created = a == null;
        if (created) {
            String problem = nameProblem(name);
            if (problem != null) return OmniCommand.fail(src, problem);
            a = new Store.Alias();
        }
        Store.Step st = new Store.Step();
        st.name = step; st.type = "slot"; st.ref = key; st.slot = slot - 1; st.delayMs = ms;
        String err = Seq.addStep(a.steps, st, IntegerArgumentType.getInteger(ctx, "number"));
        if (err != null) return OmniCommand.fail(src, err);
        if (created) Store.aliases.put(name, a);
        Store.saveAliases();
        // Only a new alias resends the trees. A slot step adds no {args} branch, so an existing
        // alias's node does not change.
        if (created) refresh(src);

        // The slot's commands are not copied into the step; this check only warns that the slot is
        // empty now.
        boolean filled = ch.cmds.containsKey(slot - 1);
        OmniCommand.ok(src, "Alias \u00a7e/" + name + "\u00a77 step \u00a7f#"
                + (a.steps.indexOf(st) + 1) + " " + step + "\u00a77: wait "
                + Seq.fmt(ms) + ", then run slot \u00a7f" + slot + "\u00a77 of chest \u00a7e"
                + key + "\u00a77." + (filled ? "" : " \u00a7c(That slot has no commands yet. They are read when the alias runs.)"));
        if (created) OmniCommand.ok(src, "Players can now use \u00a7e/" + name + "\u00a77.");
        return 1;
    }

    /**
     * Seq.setFlag checks the flag name and returns an error text or null. The change is saved,
     * then audited with the acting source as the actor.
     */
    private static int flag(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Alias a = get(ctx);
        if (a == null) return OmniCommand.fail(src, "No such alias.");
        Store.Step st = Seq.find(a.steps, OmniCommand.str(ctx, "step"));
        if (st == null) return OmniCommand.fail(src,
                "No step named " + OmniCommand.str(ctx, "step") + " in /" + aname(ctx) + ".");
        boolean on = BoolArgumentType.getBool(ctx, "value");
        String err = Seq.setFlag(st, OmniCommand.str(ctx, "flag"), on);
        if (err != null) return OmniCommand.fail(src, err);
        Store.saveAliases();
        JsonObject d = Audit.data();
        d.addProperty("alias", aname(ctx));
        d.addProperty("step", st.name);
        d.addProperty("flag", OmniCommand.str(ctx, "flag"));
        d.addProperty("value", on);
        Audit.log("alias_flag", OmniCommand.auditActor(src), null, d);
        OmniCommand.ok(src, "Step \u00a7f" + st.name + "\u00a77 of \u00a7e/" + aname(ctx)
                + "\u00a77: flag \u00a7e" + OmniCommand.str(ctx, "flag") + "\u00a77 = \u00a7f" + on + "\u00a77.");
        // The warning is shown only when a flag is turned on.
        if (on)
            OmniCommand.line(src, "\u00a76Warning: this lets players reach this console step "
                    + "with fewer safety limits. Only enable it if every possible {args} is safe.");
        return 1;
    }

    /**
     * The step name is passed as typed, and Seq.removeStep reports false when nothing matched. An
     * alias left without steps stays stored, and invoke refuses to run it.
     */
    private static int deleteCommand(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Alias a = get(ctx);
        if (a == null) return OmniCommand.fail(src, "No such alias.");
        String step = OmniCommand.str(ctx, "step");
        if (!Seq.removeStep(a.steps, step))
            return OmniCommand.fail(src, "No step named " + step + " in /" + aname(ctx) + ".");
        Store.saveAliases();
        OmniCommand.ok(src, "Step \u00a7f" + step + "\u00a77 removed from \u00a7e/" + aname(ctx)
                + "\u00a77." + (a.steps.isEmpty() ? " The alias has no steps left, so it does nothing." : ""));
        return 1;
    }

    /**
     * Removing the alias from the store is enough to hide it: its node stays registered, but after
     * the refresh canUse returns false for that name.
     */
    private static int deleteAlias(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        if (Store.aliases.remove(aname(ctx)) == null)
            return OmniCommand.fail(src, "No such alias.");
        Store.saveAliases();
        refresh(src);
        OmniCommand.ok(src, "Alias \u00a7e/" + aname(ctx) + "\u00a77 deleted.");
        return 1;
    }

    /**
     * Returns the number of aliases listed. Names missing from ours are flagged because players
     * cannot type them, and only the admin run subcommand reaches them.
     */
    private static int list(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        if (Store.aliases.isEmpty())
            return OmniCommand.fail(src, "There are no aliases. Create one with "
                    + "/omni tools alias add <alias> <step> <number> <time> <command>");
        for (Map.Entry<String, Store.Alias> e : Store.aliases.entrySet()) {
            Store.Alias a = e.getValue();
            OmniCommand.line(src, "\u00a7e" + usageText(e.getKey(), a) + " \u00a77- " + a.steps.size()
                    + " step(s), " + (a.opOnly ? "operators only" : "everyone")
                    + (a.cooldownMs > 0 ? ", cooldown " + Seq.fmt(a.cooldownMs) : "")
                    + (ours.contains(e.getKey()) ? "" : " \u00a7c(name conflict: not registered)"));
        }
        return Store.aliases.size();
    }

    /**
     * Steps are listed from 1 in stored order with their delays; returns the step count.
     */
    private static int info(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Alias a = get(ctx);
        if (a == null) return OmniCommand.fail(src, "No such alias.");
        OmniCommand.ok(src, "\u00a7e" + usageText(aname(ctx), a) + "\u00a77: " + (a.opOnly ? "operators only" : "everyone")
                + (a.cooldownMs > 0 ? ", cooldown " + Seq.fmt(a.cooldownMs) : ""));
        if (a.steps.isEmpty()) OmniCommand.line(src, "\u00a78(no steps)");
        int i = 1;
        for (Store.Step s : a.steps)
            OmniCommand.line(src, "\u00a78" + (i++) + ". \u00a7f" + s.name + " \u00a77(+"
                    + Seq.fmt(s.delayMs) + ") \u00a7e" + Seq.describe(s));
        return a.steps.size();
    }

    /**
     * Admin path: no cooldown, empty args, and one audit entry per target marked by_admin. Without
     * targets the source itself must be a player. Returns how many players it ran for.
     */
    private static int run(CommandContext<class_2168> ctx, boolean viaTarget) throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Store.Alias a = get(ctx);
        if (a == null) return OmniCommand.fail(src, "No such alias.");
        if (a.steps.isEmpty()) return OmniCommand.fail(src, "That alias has no steps.");
        Collection<class_3222> targets;
        // An error while resolving the targets argument propagates as the CommandSyntaxException
        // this method declares.
        if (viaTarget) targets = class_2186.method_9312(ctx, "targets");
        else {
            targets = new ArrayList<>();
            try { targets.add(src.method_9207()); }
            catch (CommandSyntaxException e) {
                return OmniCommand.fail(src, "The console has no player. Use /omni tools alias run "
                        + aname(ctx) + " <players>.");
            }
        }
        MinecraftServer server = src.method_9211();
        for (class_3222 p : targets) {
            JsonObject d = Audit.data();
            d.addProperty("alias", aname(ctx));
            d.addProperty("by_admin", true);
            Audit.log("alias_run", Mc.uuid(p), Mc.nameOf(p), d);
            // Each target gets its own run of the same step list with empty args, so {args} steps
            // get no player text here.
            Seq.run(server, p, a.steps, "");
        }
        OmniCommand.ok(src, "Ran \u00a7e/" + aname(ctx) + "\u00a77 for \u00a7f" + targets.size() + "\u00a77 player(s).");
        return targets.size();
    }

    /**
     * Changes only one existing step's delay. No tree refresh is needed because delays do not
     * shape the command nodes.
     */
    private static int setTime(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Alias a = get(ctx);
        if (a == null) return OmniCommand.fail(src, "No such alias.");
        Store.Step st = Seq.find(a.steps, OmniCommand.str(ctx, "step"));
        if (st == null) return OmniCommand.fail(src, "No such step.");
        long ms = timeOrFail(src, OmniCommand.str(ctx, "time"));
        if (ms < 0) return 0;
        st.delayMs = ms;
        Store.saveAliases();
        OmniCommand.ok(src, "Step \u00a7f" + st.name + "\u00a77 now waits \u00a7f" + Seq.fmt(ms) + "\u00a77.");
        return 1;
    }

    /**
     * Setting 0 turns the cooldown off, since invoke checks it only when positive. Stamps already
     * in the cooldown map keep their old end times.
     */
    private static int cooldown(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Alias a = get(ctx);
        if (a == null) return OmniCommand.fail(src, "No such alias.");
        long ms = timeOrFail(src, OmniCommand.str(ctx, "time"));
        if (ms < 0) return 0;
        a.cooldownMs = ms;
        Store.saveAliases();
        OmniCommand.ok(src, "Cooldown of \u00a7e/" + aname(ctx) + "\u00a77: \u00a7f" + Seq.fmt(ms)
                + "\u00a77 per player (operators ignore it).");
        return 1;
    }

    /**
     * The word is lowercased, so "OP" works. refresh resends the trees so players gain or lose the
     * command according to canUse.
     */
    private static int permission(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Alias a = get(ctx);
        if (a == null) return OmniCommand.fail(src, "No such alias.");
        String who = OmniCommand.str(ctx, "who").toLowerCase(Locale.ROOT);
        if (!who.equals("everyone") && !who.equals("op"))
            return OmniCommand.fail(src, "Use \"everyone\" or \"op\".");
        a.opOnly = who.equals("op");
        Store.saveAliases();
        refresh(src);
        OmniCommand.ok(src, "\u00a7e/" + aname(ctx) + "\u00a77 can now be used by \u00a7f"
                + (a.opOnly ? "operators only" : "everyone") + "\u00a77.");
        return 1;
    }
}
