package com.example.omni_tools;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Step sequences: parsing, editing and timed execution of command and chest-slot steps. */
final class Seq {
    /** At most 20 steps per step sequence. */
    static final int MAX_STEPS = 20;
    /** Maximum wait time per step: 60 min. */
    static final long MAX_DELAY_MS = 60L * 60_000L;
    /** {@code delay} input. A number plus an optional unit, e.g. {@code 0},
     *  {@code 3s}, {@code 2min}, {@code 1500ms}. */
    private static final java.util.regex.Pattern TIME = java.util.regex.Pattern.compile(
            "^(\\d{1,9})(ms|mlsec|msec|s|sec|secs|m|min|mins)?$",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    /** Step names: short, simple words, lowercased. */
    private static final java.util.regex.Pattern STEP_NAME = java.util.regex.Pattern
            .compile("[a-z0-9_.+-]{1,32}");
    /** One argument token: short, safe characters only. */
    private static final java.util.regex.Pattern ARG = java.util.regex.Pattern
            .compile("[A-Za-z0-9_.:-]{1,32}");
    /** Maximum delayed steps queued per player. */
    private static final int MAX_PENDING = 200;
    /** Queued delayed steps per player. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();
    /** Last rate-limit warning per player: the notice itself must not spam. */
    private static final Map<UUID, Long> RATE_NOTICE = new HashMap<>();
    /** Chest sequences reference each other; bound the nesting. */
    private static int depth;
    /**
     * depth counts now() calls on the stack. Zero-delay slot steps recurse through schedule, fire
     * and now, so chests that reference each other are cut off at 8 levels.
     */
    private static final int MAX_DEPTH = 8;

    private Seq() {}

    /**
     * Parses a {@code delay} value into milliseconds. Returns -1 for anything
     * unparsable. A bare number is only accepted as {@code 0}; {@code ms}/{@code mlsec}/{@code msec}
     * select milliseconds, {@code s}/{@code sec}/{@code secs} seconds and
     * {@code m}/{@code min}/{@code mins} minutes. The result is capped at
     * {@link #MAX_DELAY_MS}; above it -1 is returned, not a silently clamped value.
     */
    static long parseTime(String s) {
        if (s == null) return -1;
        java.util.regex.Matcher m = TIME.matcher(s.trim());
        if (!m.matches()) return -1;
        // At most 9 digits, so parseLong cannot overflow. 999,999,999 × 60,000 still fits in a
        // long before the cap check.
        long value = Long.parseLong(m.group(1));
        String unit = m.group(2);
        long ms;
        if (unit == null) {
            // Without a unit only zero is accepted.
            return value == 0 ? 0 : -1;
        } else {
            String u = unit.toLowerCase(java.util.Locale.ROOT);
            // After the ms forms, any unit starting with "s" is seconds and the rest are minutes.
            // "2min" gives 120000 and "90s" gives 90000. "61min" gives 3,660,000, which is above
            // 3,600,000, so the result is -1.
            ms = (u.equals("ms") || u.equals("mlsec") || u.equals("msec")) ? value
                    : u.startsWith("s") ? value * 1000L : value * 60_000L;
        }
        return ms > MAX_DELAY_MS ? -1 : ms;
    }

    /** A duration in the largest unit that shows it exactly (for the UI and errors). */
    static String fmt(long ms) {
        if (ms <= 0) return "0";
        // 120000 gives "2min", 90000 gives "90s" and 1500 gives "1500ms". Zero and negative values
        // give "0".
        if (ms % 60000 == 0) return (ms / 60000) + "min";
        if (ms % 1000 == 0) return (ms / 1000) + "s";
        return ms + "ms";
    }

    /** Sets a command-step flag to the given value; returns an error message, or null on success. */
    static String setFlag(Store.Step s, String flag, boolean value) {
        if (!"cmd".equals(s.type)) return "Flags only apply to command steps, not to chest-slot steps.";
        // Locale.ROOT keeps the match independent of the server locale.
        switch (flag.toLowerCase(java.util.Locale.ROOT)) {
            case "selector" -> s.allowSelector = value;
            case "dangerous" -> s.allowDangerous = value;
            default -> {
                return "The flag must be \"selector\" or \"dangerous\".";
            }
        }
        return null;
    }

    /** A step name that is safe as a chat token, a button / title label and a JSON key. */
    static boolean validStepName(String name) {
        // Mixed case passes, because the name is lowercased only for the check.
        return STEP_NAME.matcher(name.toLowerCase(java.util.Locale.ROOT)).matches();
    }

    /**
     * Validates an argument tail: at most five short tokens of safe
     * characters, to be substituted into the step's {@code {args}} placeholder.
     * Returns the canonical single-spaced tail, or {@code null} on any violation.
     */
    static String sanitizeArgs(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return "";
        // Any run of whitespace separates tokens and the result is single-spaced: "  a   b " gives
        // "a b". Null or blank input gives "", meaning no arguments. Only a violation gives null.
        String[] tokens = trimmed.split("\\s+");
        if (tokens.length > 5) return null;
        for (String t : tokens)
            if (!ARG.matcher(t).matches()) return null;
        return String.join(" ", tokens);
    }

    /**
     * Adds a step to a list at 1-based position {@code at} (1 = first). The step's
     * own timing is part of the step. Returns the error, or null.
     */
    static String addStep(java.util.List<Store.Step> list, Store.Step st, int at) {
        // The duplicate check ignores case, as find and removeStep do.
        if (list.size() >= MAX_STEPS) return "A sequence can have at most " + MAX_STEPS + " steps.";
        for (Store.Step x : list)
            if (x.name.equalsIgnoreCase(st.name))
                return "A step named '" + st.name + "' already exists.";
        // The position is clamped. 0 or less inserts first, and with 3 steps at=10 appends at
        // index 3.
        int idx = Math.max(0, Math.min(list.size(), at - 1));
        list.add(idx, st);
        return null;
    }

    /** Removes the step with the given name from a list. Returns true if it was there. */
    static boolean removeStep(java.util.List<Store.Step> list, String name) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).name.equalsIgnoreCase(name)) {
                list.remove(i);
                return true;
            }
        return false;
    }

    /** The step with the given name, or null. */
    static Store.Step find(java.util.List<Store.Step> list, String name) {
        for (Store.Step s : list)
            if (s.name.equalsIgnoreCase(name)) return s;
        return null;
    }

    /** A short human-readable description of a step (for list displays / messages). */
    static String describe(Store.Step s) {
        if ("slot".equals(s.type)) return "chest slot " + s.ref + " #" + (s.slot + 1);
        return "/" + s.cmd + " [" + (s.console ? "console" : "player") + "]";
    }

    /** One run of a sequence: the server, the player and the argument tail. */
    private static final class Run {
        final MinecraftServer sv;
        final UUID player;
        final String args;

        Run(MinecraftServer sv, UUID player, String args) {
            this.sv = sv;
            this.player = player;
            this.args = args;
        }
    }

    /** Runs a step sequence for a player, with rate limiting, safety checks and delayed steps. */
    static void run(MinecraftServer sv, class_3222 p, java.util.List<Store.Step> steps, String args) {
        Ticker.touch(sv);
        // Works on a copy, so editing the stored list during a run does not change it. Null args
        // become "".
        schedule(new Run(sv, Mc.uuid(p), args == null ? "" : args), new ArrayList<>(steps));
    }

    /** Whether this service has work queued or running. */
    static boolean busy() {
        // Counts every Scheduler task, not only the ones queued by sequences.
        return depth > 0 || Scheduler.queued() > 0;
    }

    /** Schedules each step after its own {@code delayMs}, accumulating along the way. */
    private static void schedule(Run run, java.util.List<Store.Step> steps) {
        long acc = 0;
        for (Store.Step s : steps) {
            // Delays add up. Steps with 0, 2s and 1s fire at 0, 2000 and 3000 ms.
            acc += s.delayMs;
            fire(run, s.copy(), acc);
        }
    }

    /** Runs a single step at {@code delayMs} from now, bounded by {@link #MAX_PENDING}. */
    private static void fire(Run run, Store.Step st, long delayMs) {
        // A zero delay runs inline and takes no pending slot.
        if (delayMs <= 0) {
            now(run, st);
            return;
        }
        int pending = PENDING.getOrDefault(run.player, 0);
        if (pending >= MAX_PENDING) {
            class_3222 p = Mc.playerByUuid(run.sv, run.player);
            if (p != null) Mc.tell(p, OmniCommand.P + "\u00a7cToo many delayed steps are waiting.");
            return;
        }
        // The slot is reserved before queuing and given back when the task fires or the scheduler
        // refuses it.
        PENDING.put(run.player, pending + 1);
        boolean scheduled = Scheduler.later(delayMs, () -> {
            // Released before the step runs, so a rate-limit retry from now() can reuse the slot.
            PENDING.merge(run.player, -1, Integer::sum);
            now(run, st);
        });
        if (!scheduled) {
            // The scheduler refused the step; log the drop.
            PENDING.merge(run.player, -1, Integer::sum);
            Mc.LOG.warn("[OmniTools] step '{}' dropped: the delayed-step queue is full ({} waiting)",
                    st.name, Scheduler.queued());
        }
    }

    private static void now(Run run, Store.Step st) {
        class_3222 p = Mc.playerByUuid(run.sv, run.player);
        if (p == null) return;
        boolean admin = OmniCommand.op(p.method_64396());
        long now = System.currentTimeMillis();
        // Operators are not rate-limited.
        if (!admin && !Guard.allowStep(run.player, now, Settings.stepsPerSecond)) {
            Long last = RATE_NOTICE.get(run.player);
            // At most one notice per player every 3 s.
            if (last == null || now - last > 3000L) {
                RATE_NOTICE.put(run.player, now);
                Mc.tell(p, OmniCommand.P + "\u00a7eToo many command steps per second: the rest is delayed.");
            }
            // Retry after a second instead of dropping.
            fire(run, st, 1000);
            return;
        }
        if (depth >= MAX_DEPTH) {
            Mc.tell(p, OmniCommand.P + "\u00a7cStopped: sequences are nested too deeply.");
            return;
        }
        depth++;
        try {
            if ("slot".equals(st.type)) {
                // Resolved when the step fires: the chest may be gone by now.
                Store.Chest chest = Store.chests.get(st.ref);
                Store.Cmd slot = chest == null ? null : chest.cmds.get(st.slot);
                if (slot == null) {
                    Mc.tell(p, OmniCommand.P + "\u00a7cMissing chest slot: " + st.ref
                            + " #" + (st.slot + 1));
                    return;
                }
                // Nested steps are timed from now and reuse the same Run, so they get the same
                // player and argument tail.
                schedule(run, new ArrayList<>(slot.steps)); // chest-owned list: snapshot before iterating
                return;
            }
            String cmd = resolve(st.cmd, p, run.args);
            // A command that resolves to nothing is skipped without a message.
            if (cmd.isEmpty()) return;
            // Only console steps pass through refuseConsole. It gets both the template and the
            // resolved command.
            String refusal = st.console
                    ? Guard.refuseConsole(st.cmd, cmd, st.allowSelector, st.allowDangerous, admin)
                    : null;
            if (refusal != null) {
                Mc.LOG.warn("[OmniTools] BLOCKED console step '{}' for {}: {} -> /{}",
                        st.name, Mc.nameOf(p), refusal, cmd);
                JsonObject bd = Audit.data();
                bd.addProperty("step", st.name);
                bd.addProperty("reason", refusal);
                bd.addProperty("command", cmd);
                Audit.log("step_blocked", run.player, Mc.nameOf(p), bd);
                Mc.tell(p, OmniCommand.P + "\u00a7cThis command step was blocked for safety. Tell an operator if it should work.");
                return;
            }
            Mc.exec(run.sv, p, cmd, st.console);
        } catch (Exception e) {
            Mc.LOG.warn("Step '{}' failed: {}", st.name, e.toString());
        } finally {
            // finally keeps depth balanced on every early return and exception.
            depth--;
        }
    }

    /** Trims the rate buckets, the warning memory and stale pending counts. */
    static void housekeeping() {
        long now = System.currentTimeMillis();
        Guard.purgeRate(now);
        // Drops notices older than a minute, well past the 3 s throttle window, so throttling is
        // unaffected.
        RATE_NOTICE.entrySet().removeIf(e -> now - e.getValue() > 60_000L);
        // With nothing queued, a count left by steps the scheduler dropped (a stop) is stale.
        if (Scheduler.queued() == 0) PENDING.clear();
    }

    /**
     * Fills the placeholders in order. {args} goes last, so text it brings in is not expanded
     * again. Coordinates are floored, so x = -0.5 gives -1, where an int cast would give 0. One
     * leading slash is removed.
     */
    static String resolve(String c, class_3222 p, String args) {
        Mc.Loc l = Mc.loc(p);
        c = c.replace("{player}", Mc.nameOf(p));
        c = c.replace("{uuid}", Mc.uuid(p).toString());
        c = c.replace("{x}", Integer.toString((int) Math.floor(l.x)));
        c = c.replace("{y}", Integer.toString((int) Math.floor(l.y)));
        c = c.replace("{z}", Integer.toString((int) Math.floor(l.z)));
        c = c.replace("{world}", Mc.worldId(l.world));
        c = c.replace("{args}", args == null ? "" : args);
        c = c.trim();
        if (c.startsWith("/")) c = c.substring(1).trim();
        return c;
    }
}
