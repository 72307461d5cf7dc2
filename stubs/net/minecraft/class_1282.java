// Stand-in for Minecraft's damage source: who did the damage (null for the world).
package net.minecraft;

public final class class_1282 {
    private final class_1297 attacker;

    public class_1282(class_1297 attacker) {
        this.attacker = attacker;
    }

    public class_1297 method_5529() {
        return attacker;
    }
}
