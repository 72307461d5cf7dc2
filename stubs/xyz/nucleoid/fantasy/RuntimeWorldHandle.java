// Stand-in for Fantasy's RuntimeWorldHandle: an opened runtime world; unload and delete take it off the server (delete
// removes its save folder too).
package xyz.nucleoid.fantasy;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class RuntimeWorldHandle {
    private final MinecraftServer server;
    private final class_2960 id;
    private final class_3218 world;
    private boolean tickWhenEmpty = true;

    RuntimeWorldHandle(MinecraftServer server, class_2960 id, class_3218 world) {
        this.server = server;
        this.id = id;
        this.world = world;
    }

    public class_3218 asWorld() {
        return world;
    }

    public void setTickWhenEmpty(boolean tick) {
        tickWhenEmpty = tick;
    }

    public void unload() {
        server.removeWorld(id);
    }

    /** Takes the world off the server and deletes its save folder. */
    public void delete() throws java.io.IOException {
        server.removeWorld(id);
        try (var files = java.nio.file.Files.walk(server.dimensionFolder(id))) {
            for (var f : (Iterable<java.nio.file.Path>) files.sorted(java.util.Comparator.reverseOrder())::iterator)
                java.nio.file.Files.delete(f);
        }
    }
}
