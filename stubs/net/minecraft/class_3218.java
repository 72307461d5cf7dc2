// Stand-in for Minecraft's server world: blocks, the entities in it, the server's scoreboard, its loaded chunks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    /** The entities other than players (players live in the player list). */
    public final List<class_1297> entities = new ArrayList<>();

    public class_3218(MinecraftServer server, class_2960 id) {
        super(id);
        this.server = server;
    }

    public class_269 method_8428() {
        return server.scoreboard();
    }

    /** Every entity in this world, the players in it included. */
    public Iterable<class_1297> method_27909() {
        List<class_1297> all = new ArrayList<>(entities);
        for (class_3222 p : server.method_3760().method_14571()) if (p.world() == this) all.add(p);
        return all;
    }

    public class_3215 method_14178() {
        return new class_3215(this);
    }
}
