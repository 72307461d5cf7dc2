// Stand-in for Minecraft's player: a 41-slot inventory, its own screen handler and the open one, messages.
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1309 {
    private final class_1661 inventory;
    /** The player's own inventory screen. */
    public final class_1723 field_7498;
    /** The open screen: field_7498 when no other screen is open. */
    public class_1703 field_7512;

    public class_1657(String name, UUID uuid, class_3218 world, double x, double y, double z) {
        super("minecraft:player", name, uuid, world, x, y, z);
        inventory = new class_1661(this);
        field_7498 = new class_1723(inventory);
        field_7512 = field_7498;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1799 method_6047() {
        return inventory.mainHand();
    }

    /** Prints the message to this player: "[Name] text", or "[Name bar] text" on the action bar. */
    public void method_7353(class_2561 message, boolean actionBar) {
        System.out.println("[" + name + (actionBar ? " bar] " : "] ") + message.getString());
    }
}
