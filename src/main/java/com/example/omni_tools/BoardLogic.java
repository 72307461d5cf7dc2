package com.example.omni_tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The pure, text-only part of the sidebar: trigger matching and profile selection.
 * Holds no Minecraft types so it compiles and tests in isolation.
 *
 * <h2>Trigger grammar</h2>
 * Events are simple tokens or {@code key:value} pairs. A comma-separated list must ALL
 * match; a leading {@code !} negates a token; a value ending in {@code *} is a prefix
 * match. An empty trigger or {@code always} always matches.
 */
final class BoardLogic {
    private BoardLogic() {}

    /**
     * Does a comma-separated trigger expression hold for this event context?
     *
     * <p>A plain token holds when the context has a value for it that is not empty,
     * {@code false} or {@code none}; {@code key:value} holds when the context value for
     * the key equals the value (case-insensitively). A key missing from the context never
     * holds.
     */
    static boolean matches(String trigger, Map<String, String> context) {
        // Blank or "always" returns early. A list of only commas, like ",,", also matches because
        // every term is skipped.
        if (trigger == null || trigger.trim().isEmpty() || trigger.trim().equalsIgnoreCase("always")) {
            return true;
        }
        for (String part : trigger.split(",")) {
            String term = part.trim();
            if (term.isEmpty()) continue;
            boolean negate = term.startsWith("!");
            if (negate) term = term.substring(1);
            boolean ok;
            int colon = term.indexOf(':');
            if (colon < 0) {
                // Plain-token keys are lower-cased before lookup, so context maps must use
                // lower-case keys.
                String value = context.get(term.toLowerCase(Locale.ROOT));
                ok = value != null && !value.isEmpty()
                    && !value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("none");
            } else {
                String key = term.substring(0, colon).toLowerCase(Locale.ROOT);
                // Splits at the first colon only, so "a:b:c" compares key "a" against value "b:c".
                String want = term.substring(colon + 1);
                String have = context.get(key);
                if (have == null) ok = false;
                else if (want.endsWith("*")) ok = have.toLowerCase(Locale.ROOT)
                    .startsWith(want.substring(0, want.length() - 1).toLowerCase(Locale.ROOT));
                else ok = have.equalsIgnoreCase(want);
            }
            // ok equal to negate means this term failed: a plain term that did not hold, or a
            // negated one that did. One failing term fails the whole list.
            if (ok == negate) return false;
        }
        return true;
    }

    /** Is the trigger expression well-formed? */
    static boolean validTrigger(String trigger) {
        if (trigger == null) return true;
        for (String part : trigger.split(",")) {
            String term = part.trim();
            if (term.startsWith("!")) term = term.substring(1);
            if (term.isEmpty()) continue;
            // Keys allow letters, digits and underscore only. Values may also contain '.', '*',
            // ':' and '-'.
            if (!term.matches("[A-Za-z0-9_]+(:[A-Za-z0-9_.*:-]+)?")) return false;
        }
        return true;
    }

    /** A candidate profile: trigger plus a tie-breaking priority (higher wins). */
    static final class Prof {
        final String name;
        final String trigger;
        final int priority;

        Prof(String name, String trigger, int priority) {
            this.name = name;
            this.trigger = trigger;
            this.priority = priority;
        }
    }

    /**
     * Choose the single profile to show among those whose triggers match the context:
     * highest priority wins, ties broken by name for determinism.
     */
    static Prof choose(List<Prof> profiles, Map<String, String> context) {
        List<Prof> hit = new ArrayList<>();
        for (Prof p : profiles) if (matches(p.trigger, context)) hit.add(p);
        if (hit.isEmpty()) return null;
        // Descending priority, then ascending name. For example, (5, "b") and (5, "a") pick "a"
        // over "b".
        hit.sort((a, b) -> a.priority != b.priority
            ? Integer.compare(b.priority, a.priority) : a.name.compareTo(b.name));
        return hit.get(0);
    }

    /** Indices of lines that differ between two frames; lines present in only one frame count as changed. */
    static List<Integer> changedLines(List<String> previous, List<String> next) {
        List<Integer> out = new ArrayList<>();
        int n = Math.max(previous.size(), next.size());
        for (int i = 0; i < n; i++) {
            String a = i < previous.size() ? previous.get(i) : null;
            String b = i < next.size() ? next.get(i) : null;
            // A line present on only one side counts as changed. Going from 3 lines to 2 reports
            // index 2.
            if (a == null ? b != null : !a.equals(b)) out.add(i);
        }
        return out;
    }
}
