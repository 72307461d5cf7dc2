// Stand-in for Brigadier's CommandSyntaxException: a command error with a readable message (stubs/).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    /** An error at a place in the command line. */
    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    /** The message, and where the command line went wrong: "... at position 5: omni x<--[HERE]". */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - 10), at);
        return message.getString() + " at position " + cursor + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
