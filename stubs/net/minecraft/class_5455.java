// Stand-in for Minecraft's registry manager; its immutable form gives the ops that codecs read and write with.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_5455 {
    final class class_6890 implements class_5455 {
        /** The given ops, with the game's registries attached (nothing to attach here). */
        public <T> DynamicOps<T> ops(DynamicOps<T> ops) {
            return ops;
        }
    }
}
