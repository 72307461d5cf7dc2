// Stand-in for Minecraft's permission: here only "at least this permission level".
package net.minecraft;

public interface class_12087 {
    /** The permission of a level: held by every source at that level or above. */
    record class_12089(class_12094 level) implements class_12087 {
    }
}
