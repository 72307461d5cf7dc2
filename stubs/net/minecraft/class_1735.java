// Stand-in for Minecraft's screen slot: one slot of an inventory shown in a screen.
package net.minecraft;

public class class_1735 {
    public final class_1263 inventory;
    public final int index;

    public class_1735(class_1263 inventory, int index) {
        this.inventory = inventory;
        this.index = index;
    }

    public class_1799 method_7677() {
        return inventory.method_5438(index);
    }

    public void method_7673(class_1799 stack) {
        inventory.method_5447(index, stack);
    }
}
