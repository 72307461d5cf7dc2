// Stand-in for Minecraft's player inventory: 41 slots (0-8 hotbar, 9-35 main, 36-39 armour, 40 offhand).
package net.minecraft;

public class class_1661 extends class_1277 {
    public final class_1657 player;
    /** The selected hotbar slot (0-8): the main hand. */
    public int selected = 0;

    public class_1661(class_1657 player) {
        super(41);
        this.player = player;
    }

    /** The stack in the main hand. */
    public class_1799 mainHand() {
        return method_5438(selected);
    }

    /**
     * Puts a stack into slots 0-35: first onto matching stacks, then into the first empty slot.
     *
     * @return what did not fit (empty when all of it fit); the given stack is not changed
     */
    public class_1799 insert(class_1799 stack) {
        class_1799 rest = stack.method_7972();
        for (int i = 0; i < 36 && !rest.method_7960(); i++) {
            class_1799 s = method_5438(i);
            if (s.method_7960() || !class_1799.method_31577(s, rest)) continue;
            int n = Math.min(s.method_7914() - s.method_7947(), rest.method_7947());
            if (n <= 0) continue;
            s.method_7933(n);
            rest.method_7934(n);
        }
        for (int i = 0; i < 36 && !rest.method_7960(); i++) {
            if (method_5438(i).method_7960()) {
                method_5447(i, rest);
                return class_1799.field_8037;
            }
        }
        return rest.method_7960() ? class_1799.field_8037 : rest;
    }

    /** Puts a stack into the inventory and drops what does not fit. */
    public void offerOrDrop(class_1799 stack) {
        class_1799 rest = insert(stack);
        if (!rest.method_7960()) drop(rest);
    }

    /** Drops a stack at the player's feet: here it is printed and gone. */
    public void drop(class_1799 stack) {
        if (stack.method_7960()) return;
        System.out.println("[" + player.method_5477().getString() + " drop] " + stack);
    }
}
