// Stand-in for Minecraft's player inventory screen handler: slot i is inventory slot i (0-40).
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723(class_1661 inventory) {
        super(null, 0);
        for (int i = 0; i < inventory.method_5439(); i++) addSlot(new class_1735(inventory, i));
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    /** Hotbar to main inventory, main inventory to hotbar, armour and offhand to either. */
    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        class_1735 s = field_7761.get(slot);
        class_1799 st = s.method_7677();
        if (st.method_7960()) return class_1799.field_8037;
        class_1799 before = st.method_7972();
        boolean moved = slot < 9 ? moveInto(st, 9, 36, false)
                : slot < 36 ? moveInto(st, 0, 9, false)
                : moveInto(st, 0, 36, false);
        if (!moved) return class_1799.field_8037;
        if (st.method_7960()) s.method_7673(class_1799.field_8037);
        return before;
    }
}
