// Stand-in for Brigadier's StringReader: a cursor over the command line that argument types read from (stubs/).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

/**
 * Unlike Brigadier's reader, which starts at 0 and keeps its cursor unchanged in error, this one
 * is built with a start cursor, builds its own error messages, and readNumber checks bounds
 * itself; Brigadier leaves bound checks to the number argument types.
 */
public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public String getRemaining() { return string.substring(cursor); }

    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(() -> message, string, cursor);
    }

    /** An unquoted word: letters, digits and _ - . + */
    public String readUnquotedString() {
        int start = cursor;
        while (cursor < string.length() && isAllowedInUnquotedString(string.charAt(cursor))) cursor++;
        return string.substring(start, cursor);
    }

    private static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads a number (digits, - and .) and checks it against its bounds; kind is e.g. "Integer". */
    public <N extends Comparable<N>> N readNumber(String kind, Function<String, N> parse, N min, N max)
            throws CommandSyntaxException {
        int start = cursor;
        while (cursor < string.length() && ("0123456789.-".indexOf(string.charAt(cursor)) >= 0)) cursor++;
        String text = string.substring(start, cursor);
        if (text.isEmpty()) throw error("Expected " + kind.toLowerCase());
        N value;
        try {
            value = parse.apply(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid " + kind.toLowerCase() + " '" + text + "'");
        }
        if (value.compareTo(min) < 0) {
            cursor = start;
            throw error(kind + " must not be less than " + min + ", found " + value);
        }
        if (value.compareTo(max) > 0) {
            cursor = start;
            throw error(kind + " must not be more than " + max + ", found " + value);
        }
        return value;
    }
}
