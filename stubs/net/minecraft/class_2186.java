// Stand-in for Minecraft's entity argument: here online players, given by name or as @a, @s, @p.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

public final class class_2186 implements ArgumentType<String> {
    private class_2186() {
    }

    /** One player. */
    public static class_2186 method_9305() {
        return new class_2186();
    }

    /** Players. */
    public static class_2186 method_9308() {
        return new class_2186();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (reader.getRemaining().startsWith("@")) {         // @a every player, @s or @p the one who runs it
            reader.setCursor(reader.getCursor() + 1);
            return "@" + reader.readUnquotedString();
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw reader.error("Expected a player name");
        return name;
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String given = context.getArgument(name, String.class);
        // @p returns the player who runs the command, where the game picks the player nearest the
        // source; other selectors such as @r are looked up as names and fail.
        if (given.equals("@s") || given.equals("@p")) return context.getSource().method_9207();
        class_3222 player = context.getSource().method_9211().method_3760().byName(given);
        if (player == null) throw new CommandSyntaxException(class_2561.method_43470("No player was found"));
        return player;
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        if (context.getArgument(name, String.class).equals("@a")) {
            List<class_3222> all = context.getSource().method_9211().method_3760().method_14571();
            if (all.isEmpty()) throw new CommandSyntaxException(class_2561.method_43470("No player was found"));
            return List.copyOf(all);
        }
        return List.of(method_9315(context, name));
    }
}
