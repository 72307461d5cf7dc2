// Stand-in for Minecraft's command source: who runs a command, where, at which permission level, and where feedback goes.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public final class class_2168 {
    private final MinecraftServer server;
    private final Consumer<class_2561> output;
    private final class_1297 entity;
    private final class_3218 world;
    private final int level;
    private final boolean silent;

    private class_2168(MinecraftServer server, Consumer<class_2561> output, class_1297 entity, class_3218 world,
            int level, boolean silent) {
        this.server = server;
        this.output = output;
        this.entity = entity;
        this.world = world;
        this.level = level;
        this.silent = silent;
    }

    /** The console: full permission, feedback printed as "[console] text". */
    public static class_2168 console(MinecraftServer server) {
        return new class_2168(server, t -> System.out.println("[console] " + t.getString()), null, server.overworld(), 4,
                false);
    }

    /** A player, with feedback sent to them. */
    static class_2168 of(MinecraftServer server, class_3222 player, int level) {
        return new class_2168(server, t -> player.method_7353(t, false), player, player.method_51469(), level, false);
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw new CommandSyntaxException(class_2561.method_43470("A player is required to run this command here"));
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (!silent) output.accept(feedback.get());
    }

    public void method_9213(class_2561 error) {
        if (!silent) output.accept(error);
    }

    /** A copy that prints nothing. */
    public class_2168 method_9217() {
        return new class_2168(server, output, entity, world, level, true);
    }

    /** A copy acting as the entity. */
    public class_2168 method_9232(class_1297 entity) {
        return new class_2168(server, output, entity, world, level, silent);
    }

    public class_12094 method_75037() {
        return new class_12094(level);
    }

    public class_1297 entity() {
        return entity;
    }

    public class_3218 world() {
        return world;
    }

    /** A copy in another world ("execute in"). */
    public class_2168 inWorld(class_3218 world) {
        return new class_2168(server, output, entity, world, level, silent);
    }
}
