package com.example.omni_tools;

import java.util.Collection;
import java.util.regex.Pattern;

/** Rank logic that works without a running server (stored data and chat only). */
final class RankLogic {
    private RankLogic() {
    }

    /** A node matches a pattern: exact, trailing-dot wildcard "group.*", or "*". */
    private static boolean matches(String pattern, String node) {
        if (pattern.equals("*") || pattern.equalsIgnoreCase(node))
            return true;
        if (pattern.endsWith(".*"))
            return node.toLowerCase().startsWith(pattern.substring(0, pattern.length() - 1).toLowerCase());
        return false;
    }

    /** A matching "-" entry denies outright; otherwise any matching entry grants. */
    static boolean has(Collection<String> perms, String node) {
        boolean result = false;
        for (String p : perms) {
            // A deny wins wherever it appears in the list: ["*", "-home.set"] refuses home.set.
            if (p.startsWith("-")) {
                if (matches(p.substring(1), node))
                    return false;
            } else if (matches(p, node))
                result = true;
        }
        return result;
    }

    // --- chat formatting -------------------------------------------------------

    private static final Pattern COLOR = Pattern.compile("&([0-9a-fk-or])");

    /** Translates &-color codes into §-codes. */
    static String colors(String text) {
        // Only lowercase codes are translated; "&C" stays as it is.
        return COLOR.matcher(text).replaceAll("§$1");
    }

    /** Formats a chat line like "[PRE] <Name> [SUF] message" with rank colors. */
    static String chatLine(String prefix, String suffix, String name, String message) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null && !prefix.isEmpty())
            sb.append(colors(prefix)).append("§r ");
        sb.append("§f<").append(name).append(">");
        if (suffix != null && !suffix.isEmpty())
            sb.append(' ').append(colors(suffix)).append("§r");
        sb.append("§f ").append(message);
        return sb.toString();
    }

    // --- geometry --------------------------------------------------------------

    /** Is the offset within the given (spherical) range? */
    static boolean inRange(double dx, double dy, double dz, double range) {
        // Comparing squares avoids a square root. The boundary counts as inside, as with (3, 4, 0)
        // at range 5.
        return dx * dx + dy * dy + dz * dz <= range * range;
    }
}
