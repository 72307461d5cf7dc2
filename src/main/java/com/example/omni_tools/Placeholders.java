/*
 * Expands %key% and %key:arg% tokens in text by asking a caller-supplied Resolver for each one,
 * and leaves anything it cannot resolve as written. It also has two small formatters, for
 * minutes:seconds and for grouped numbers. apply scans the text once from left to right, so a
 * resolved value is never rescanned for further tokens.
 */
package com.example.omni_tools;

import java.util.Locale;

/**
 * The %placeholder% engine: tokens and resolving.
 */
final class Placeholders {
    private Placeholders() {}

    /**
     * Keys reach the resolver lowercased; the argument keeps its case and is empty when the token
     * has no colon.
     */
    interface Resolver {
        /** Resolves a key and its argument, or returns null when unknown. */
        String get(String key, String arg);
    }

    /**
     * Replaces %key% tokens. Keys are [A-Za-z0-9_:.-]+, arguments are written
     * as %key:arg%. Unknown tokens stay untouched and %% collapses to a literal %.
     */
    static String apply(String text, Resolver resolver) {
        // Null becomes an empty string, and text without any % is returned as is without scanning.
        if (text == null || text.indexOf('%') < 0) {
            return text == null ? "" : text;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            // %% is an escaped literal
            if (i + 1 < text.length() && text.charAt(i + 1) == '%') {
                out.append('%');
                i += 2;
                continue;
            }
            int end = i + 1;
            // Key characters are any Unicode letter or digit per Character.isLetterOrDigit, plus
            // underscore, colon, dot and hyphen.
            while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                    || text.charAt(end) == '_' || text.charAt(end) == ':' || text.charAt(end) == '.'
                    || text.charAt(end) == '-')) {
                end++;
            }
            // A token needs at least one valid character followed by a closing %. For example, in
            // "50% off" the space stops the scan at once, so no token is formed.
            if (end < text.length() && text.charAt(end) == '%' && end > i + 1) {
                String token = text.substring(i + 1, end);
                String key = token;
                String arg = "";
                // Only the first colon splits the token, so %a:b:c% gives key "a" and arg "b:c".
                int colon = token.indexOf(':');
                if (colon >= 0) {
                    key = token.substring(0, colon);
                    arg = token.substring(colon + 1);
                }
                String value = resolver.get(key.toLowerCase(Locale.ROOT), arg);
                if (value != null) {
                    out.append(value);
                    i = end + 1;
                    continue;
                }
            }
            // When a token fails or is unresolved, only the % is emitted and scanning resumes
            // right after it. The token text is then copied through, and its closing % can open
            // the next token.
            out.append('%');
            i++;
        }
        return out.toString();
    }

    /** m:ss from seconds. */
    static String clock(long seconds) {
        long t = Math.max(0, seconds);
        // Negative input is clamped to 0 and the seconds are padded to two digits, so 125 gives
        // 2:05.
        return t / 60 + ":" + (t % 60 < 10 ? "0" : "") + t % 60;
    }

    static String number(long value) {
        // Locale.ROOT groups with commas whatever the system locale is, so 1234567 gives
        // 1,234,567.
        return String.format(Locale.ROOT, "%,d", value);
    }
}
