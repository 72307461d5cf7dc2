package com.example.omni_tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Security rules for player-driven command execution (aliases, chest menus).
 *
 * Apart from the per-player rate limit, everything here works on plain strings.
 */
final class Guard {
    /**
     * Holds only static rules and state and is never instantiated.
     */
    private Guard() {}

    /** Server/OP commands players must never trigger, not even through an executing alias. */
    static final Set<String> BLOCKED = Set.of(
        "op", "deop", "ban", "ban-ip", "pardon", "pardon-ip", "kick", "stop", "reload",
        "whitelist", "save-all", "save-off", "save-on");

    /** Wrapper commands that hide the real root one spot further in. */
    private static final Set<String> WRAPPERS = Set.of("execute", "return");

    /** Roots an alias must never be registered under. */
    static final Set<String> RESERVED_ALIAS = Set.of(
        "omni", "help", "about", "reload", "kit", "chest", "alias",
        "eco", "pvp", "smp", "mg", "search", "games", "board", "tools", "admin",
        "me", "say", "tell", "msg", "w", "list", "tps", "execute", "function", "minecraft",
        "op", "deop", "ban", "ban-ip", "pardon", "pardon-ip", "kick", "stop",
        "whitelist", "save-all", "save-off", "save-on");

    private static final Pattern SELECTOR = Pattern.compile("@[aeprsn](?![a-z0-9_])");
    /**
     * matches() checks the whole string: 1 to 32 characters, lowercase only, so "Home" fails.
     */
    private static final Pattern NAME_OK = Pattern.compile("[a-z0-9_-]{1,32}");

    /**
     * Null becomes "", and every leading slash is removed with the spaces after it, so " / /op x"
     * becomes "op x".
     */
    private static String strip(String cmd) {
        String c = cmd == null ? "" : cmd.trim();
        while (c.startsWith("/")) {
            c = c.substring(1).trim();
        }
        return c;
    }

    /** The first word of a command, lowercased, without a "minecraft:" prefix. */
    static String rootOf(String cmd) {
        String c = strip(cmd);
        int sp = c.indexOf(' ');
        String root = (sp < 0 ? c : c.substring(0, sp)).toLowerCase(Locale.ROOT);
        // Without this, "minecraft:op" would slip past BLOCKED as a separate root.
        return root.startsWith("minecraft:") ? root.substring("minecraft:".length()) : root;
    }

    /**
     * The blocked root a command would run, or null. Looks through wrapper commands, so
     * "execute as @s run op x" is caught as "op".
     */
    static String blockedRoot(String cmd) {
        return blockedRoot(cmd, 0);
    }

    private static String blockedRoot(String cmd, int depth) {
        // The result is non-null, so callers treat nesting deeper than 8 wrappers as blocked
        // instead of recursing further.
        if (depth > 8) {
            return "too-deeply-nested";
        }
        String c = strip(cmd);
        String root = rootOf(c);
        if (BLOCKED.contains(root)) {
            return root;
        }
        if (WRAPPERS.contains(root)) {
            String[] words = c.split("\\s+");
            // Every "run" is tried, not only the first: "execute run say run op x" checks "say run
            // op x" and then "op x", and is caught as "op". A "run" in the last word has nothing
            // after it and is skipped.
            for (int i = 1; i < words.length - 1; i++) {
                if (words[i].equalsIgnoreCase("run")) {
                    StringBuilder rest = new StringBuilder();
                    for (int j = i + 1; j < words.length; j++) {
                        // The trailing space is harmless because the recursive call strips it.
                        rest.append(words[j]).append(' ');
                    }
                    String hit = blockedRoot(rest.toString(), depth + 1);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
        }
        return null;
    }

    /** True if the text contains a player-target selector like @p or @r. Player names do not match. */
    static boolean hasSelector(String s) {
        return s != null && SELECTOR.matcher(s).find();
    }

    /** True if the text contains an argument placeholder. */
    static boolean hasArgs(String s) {
        return s != null && s.contains("{args}");
    }

    /** True if a word starting with {args} is the first word or follows "run", meaning the args become the command. */
    static boolean argsInCommandPosition(String cmd) {
        // "{args}" must begin a word, so "x{args}" is not in command position. "/{args} y" counts
        // because strip removes the slash first.
        String[] words = strip(cmd).split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (words[i].startsWith("{args}")
                    && (i == 0 || words[i - 1].equalsIgnoreCase("run"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decide whether a console step must be blocked from a non-operator context.
     * Returns a human reason to REFUSE, or null to allow.
     */
    static String refuseConsole(String step, String rendered, boolean selector, boolean dangerous,
                                boolean admin) {
        // An operator context skips every check below, including the selector check.
        if (admin) {
            return null;
        }
        // The dangerous flag lifts only the blocked-root and {args}-as-command checks. The
        // selector check still applies unless the selector flag is set.
        if (!dangerous) {
            String blocked = blockedRoot(rendered);
            if (blocked != null) {
                return "blocked command '" + blocked + "'";
            }
            if (hasArgs(step) && argsInCommandPosition(step)) {
                return "{args} used as a command";
            }
        }
        if (hasArgs(step) && !selector && hasSelector(step)) {
            return "selector in a console step that uses {args}";
        }
        return null;
    }

    /**
     * One safety note about a step, or null if nothing needs saying.
     * Mirrors refuseConsole() so the operator sees before saving what will be refused. Only
     * console steps pass through refuseConsole, so a player step gets no note.
     */
    static String addTimeNote(String step, boolean console) {
        // The checks run in the same order as refuseConsole, so the first note matches the first
        // refusal.
        if (!console) {
            return null;
        }
        if (blockedRoot(step) != null) {
            return "This step runs '" + blockedRoot(step)
                + "'. For non-operators it is blocked unless you set: /omni tools alias flag <alias> <step> dangerous true";
        }
        if (hasArgs(step) && argsInCommandPosition(step)) {
            return "{args} is the command itself, so players could run anything. It is blocked for non-operators unless flagged dangerous.";
        }
        if (hasArgs(step) && hasSelector(step)) {
            return "A console step with {args} and a selector is blocked for non-operators unless you set: /omni tools alias flag <alias> <step> selector true";
        }
        if (hasArgs(step)) {
            return "Console step with {args}: players choose those words and the step has full permissions.";
        }
        return null;
    }

    /** True if name is usable as a dynamic command root. */
    static boolean validCommandName(String name) {
        return name != null && NAME_OK.matcher(name).matches();
    }

    /**
     * Decide whether a name can be used as an alias at all (structural problems only).
     * Returns a human reason, or null if the name is acceptable.
     */
    static String aliasNameProblem(String name, Set<String> existingAliasNames) {
        if (!validCommandName(name)) {
            return "Alias names may only use a-z 0-9 _ - (max 32).";
        }
        // A reserved name still passes when it is already in existingAliasNames.
        if (RESERVED_ALIAS.contains(name) && !existingAliasNames.contains(name)) {
            return "'" + name + "' is a reserved name and cannot be used as an alias.";
        }
        return null;
    }

    // ---------- per-player step rate limit ----------

    private static final Map<UUID, long[]> RATE = new HashMap<>();

    /** Allow at most maxPerSecond console steps per player per second. */
    static synchronized boolean allowStep(UUID player, long nowMs, int maxPerSecond) {
        // w[0] is the window start in ms and w[1] is the count in that window. This is a fixed
        // window, not a sliding one. With maxPerSecond 5, steps at 1000–1400 are allowed, one at
        // 1500 is refused, and the count resets at 2000.
        long[] w = RATE.computeIfAbsent(player, k -> new long[] {nowMs, 0});
        if (nowMs - w[0] >= 1000) {
            w[0] = nowMs;
            w[1] = 0;
        }
        // A maxPerSecond of 0 or less refuses every step.
        if (w[1] >= maxPerSecond) {
            return false;
        }
        w[1]++;
        return true;
    }

    /** Drop stale rate windows. */
    static synchronized void purgeRate(long nowMs) {
        // Synchronized like allowStep, so the map is never iterated and modified at the same time.
        Iterator<Map.Entry<UUID, long[]>> it = RATE.entrySet().iterator();
        while (it.hasNext()) {
            // A window that started more than 10 s ago is dropped. A returning player then gets a
            // fresh window from computeIfAbsent.
            if (nowMs - it.next().getValue()[0] > 10_000) {
                it.remove();
            }
        }
    }
}
