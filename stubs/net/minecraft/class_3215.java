// Stand-in for Minecraft's server chunk manager: counts the chunks loaded around the players of a world.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public final class class_3215 {
    /** Chunks kept loaded around a player in each direction (the default view distance). */
    private static final int VIEW = 10;
    private final class_3218 world;

    public class_3215(class_3218 world) {
        this.world = world;
    }

    /** The number of loaded chunks. */
    public int method_14151() {
        Set<Long> chunks = new HashSet<>();
        for (class_1297 e : world.method_27909()) {
            if (!(e instanceof class_3222)) continue;
            int cx = (int) Math.floor(e.method_23317()) >> 4, cz = (int) Math.floor(e.method_23321()) >> 4;
            for (int x = cx - VIEW; x <= cx + VIEW; x++)
                for (int z = cz - VIEW; z <= cz + VIEW; z++) chunks.add(((long) x << 32) ^ (z & 0xffffffffL));
        }
        return chunks.size();
    }
}
