// Stand-in for Minecraft's screen handler types (the chest shapes used here).
package net.minecraft;

public final class class_3917 {
    /** chest of 9x3 */
    public static final class_3917 field_17326 = new class_3917("generic_9x3");
    /** chest of 9x6 */
    public static final class_3917 field_17327 = new class_3917("generic_9x6");

    private final String name;

    private class_3917(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
