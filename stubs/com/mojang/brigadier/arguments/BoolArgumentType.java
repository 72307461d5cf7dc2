// Stand-in for Brigadier's BoolArgumentType: true or false (stubs/).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    public static BoolArgumentType bool() { return new BoolArgumentType(); }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only an unquoted word is read, while Brigadier's boolean reading also accepts a quoted
        // one.
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw reader.error("Expected bool");
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        reader.setCursor(start);
        throw reader.error("Invalid bool, expected true or false but found '" + word + "'");
    }
}
