package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Legacy color codes (&amp;x and §x) for boards, team prefixes and rank colors. */
final class LegacyText {
    private LegacyText() {}

    /** Team color names in code order: index 0 is code 0, index 15 is code f. */
    private static final String[] COLORS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };
    private static final String CODES = "0123456789abcdef";
    /** Component keys of the format codes k, l, m, n and o. */
    private static final String[] FORMATS = {"obfuscated", "bold", "strikethrough", "underlined", "italic"};

    /** &amp;-codes become §-codes, by the same rule as the chat colors (lowercase codes only). */
    static String normalize(String text) {
        return RankLogic.colors(text);
    }

    /**
     * One text component for a vanilla command. Each run of text with the same look becomes one
     * part; a color clears the formats and r clears everything. Unknown §-codes are dropped.
     */
    static String toJson(String text) {
        String s = normalize(text);
        JsonArray parts = new JsonArray();
        StringBuilder run = new StringBuilder();
        String color = null;
        boolean[] fmt = new boolean[FORMATS.length];
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '§') {
                run.append(ch);
                continue;
            }
            // The text so far keeps the look it was written with.
            if (run.length() > 0) parts.add(part(run.toString(), color, fmt));
            run.setLength(0);
            if (i + 1 >= s.length()) break;
            char code = Character.toLowerCase(s.charAt(++i));
            int c = CODES.indexOf(code);
            if (c >= 0) {
                color = COLORS[c];
                fmt = new boolean[FORMATS.length];
            } else if (code >= 'k' && code <= 'o') {
                fmt[code - 'k'] = true;
            } else if (code == 'r') {
                color = null;
                fmt = new boolean[FORMATS.length];
            }
        }
        if (run.length() > 0) parts.add(part(run.toString(), color, fmt));
        if (parts.size() == 1) return parts.get(0).toString();
        JsonObject root = new JsonObject();
        root.addProperty("text", "");
        if (parts.size() > 1) root.add("extra", parts);
        return root.toString();
    }

    private static JsonObject part(String text, String color, boolean[] fmt) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        if (color != null) o.addProperty("color", color);
        for (int f = 0; f < fmt.length; f++) if (fmt[f]) o.addProperty(FORMATS[f], true);
        return o;
    }

    /** A vanilla team color from a color name (any case) or a code character; "white" otherwise. */
    static String teamColor(String in) {
        String s = in.toLowerCase(Locale.ROOT);
        if (s.length() == 1 && CODES.indexOf(s.charAt(0)) >= 0) return COLORS[CODES.indexOf(s.charAt(0))];
        for (String c : COLORS) if (c.equals(s)) return c;
        return "white";
    }

    /** The length as shown: &amp;x and §x code pairs do not count ("&amp;6&amp;l[VIP]" is 5). */
    static int visibleLength(String text) {
        String s = normalize(text);
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '§') i++;
            else n++;
        }
        return n;
    }
}
