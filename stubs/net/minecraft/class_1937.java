// Stand-in for Minecraft's world: its id and its blocks (a map over plain ground: stone below y=64, air above).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1937 {
    private final class_5321 key;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();

    public class_1937(class_2960 id) {
        key = new class_5321(id);
    }

    public class_5321 method_27983() {
        return key;
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2680 set = blocks.get(pos);
        if (set != null) return set;
        return pos.method_10264() < 64 ? class_2680.STONE : class_2680.AIR;
    }

    public void setBlock(class_2338 pos, class_2680 state) {
        blocks.put(pos, state);
    }
}
