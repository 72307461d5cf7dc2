// Stand-in for Minecraft's permission level (0 everyone, 2 game masters, 4 owners); a source's level grants permissions.
package net.minecraft;

public final class class_12094 {
    /** Level 2, the command level of operators. */
    public static final class_12094 field_63198 = new class_12094(2);

    private final int level;

    public class_12094(int level) {
        this.level = level;
    }

    public boolean hasPermission(class_12087 permission) {
        return permission instanceof class_12087.class_12089 p && p.level().level <= level;
    }
}
