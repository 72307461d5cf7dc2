// Stand-in for the Fantasy library: opens runtime worlds on the stand-in server.
package xyz.nucleoid.fantasy;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

public final class Fantasy {
    private static Fantasy instance;
    private final MinecraftServer server;

    private Fantasy(MinecraftServer server) {
        this.server = server;
    }

    public static Fantasy get(MinecraftServer server) {
        if (instance == null || instance.server != server) instance = new Fantasy(server);
        return instance;
    }

    /** Adds the world to the server (or finds it there). */
    public RuntimeWorldHandle getOrOpenPersistentWorld(class_2960 id, RuntimeWorldConfig config) {
        return new RuntimeWorldHandle(server, id, server.addWorld(id));
    }
}
