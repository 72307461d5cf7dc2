// Stand-in for Minecraft's generic chest screen handler: the chest rows, then the player's main inventory and hotbar.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final int chestSlots;

    public class_1707(class_3917 type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        chestSlots = rows * 9;
        for (int i = 0; i < chestSlots; i++) addSlot(new class_1735(inventory, i));
        for (int i = 9; i < 36; i++) addSlot(new class_1735(playerInventory, i));
        for (int i = 0; i < 9; i++) addSlot(new class_1735(playerInventory, i));
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    /** A chest stack goes to the player's part (hotbar end first), a player's stack into the chest. */
    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        class_1735 s = field_7761.get(slot);
        class_1799 st = s.method_7677();
        if (st.method_7960()) return class_1799.field_8037;
        class_1799 before = st.method_7972();
        boolean moved = slot < chestSlots
                ? moveInto(st, chestSlots, field_7761.size(), true)
                : moveInto(st, 0, chestSlots, false);
        if (!moved) return class_1799.field_8037;
        if (st.method_7960()) s.method_7673(class_1799.field_8037);
        return before;
    }
}
