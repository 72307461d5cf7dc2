// Stand-in for Minecraft's screen handler: the slots of an open screen, the cursor stack and clicks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    /** The slot clicked outside the screen. */
    private static final int OUTSIDE = -999;

    public final List<class_1735> field_7761 = new ArrayList<>();
    public final class_3917 type;
    public final int syncId;
    private class_1799 cursor = class_1799.field_8037;

    protected class_1703(class_3917 type, int syncId) {
        this.type = type;
        this.syncId = syncId;
    }

    protected class_1735 addSlot(class_1735 slot) {
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    public void method_34254(class_1799 stack) {
        cursor = stack;
    }

    public class_1799 method_34255() {
        return cursor;
    }

    public abstract boolean method_7597(class_1657 player);

    /** Shift-click on a slot: moves its stack elsewhere; returns a copy of the stack as it was, or empty if nothing moved. */
    public abstract class_1799 method_7601(class_1657 player, int slot);

    /** Sends the whole screen to the client: nothing to send here. */
    public void method_34252() {
    }

    /** Sends changed slots to the client: nothing to send here. */
    public void method_7623() {
    }

    /** The screen closes: the cursor stack goes back into the player's inventory (or is dropped). */
    public void method_7595(class_1657 player) {
        if (!cursor.method_7960()) player.method_31548().offerOrDrop(cursor);
        cursor = class_1799.field_8037;
    }

    public void method_7593(int slot, int button, class_1713 action, class_1657 player) {
        class_1661 inv = player.method_31548();
        if (slot == OUTSIDE) {
            if ((action == class_1713.field_7790 || action == class_1713.field_7794) && !cursor.method_7960()) {
                if (button == 1) {
                    inv.drop(cursor.method_46651(1));
                    cursor.method_7934(1);
                } else {
                    inv.drop(cursor);
                    cursor = class_1799.field_8037;
                }
            }
        } else if (slot >= 0 && slot < field_7761.size()) {
            class_1735 s = field_7761.get(slot);
            switch (action) {
                case field_7790 -> pickup(s, button);
                case field_7794 -> {
                    class_1799 moved = method_7601(player, slot);
                    while (!moved.method_7960() && class_1799.method_31577(s.method_7677(), moved))
                        moved = method_7601(player, slot);
                }
                case field_7791 -> {
                    if (button >= 0 && button < 9 || button == 40) {
                        class_1799 held = inv.method_5438(button);
                        class_1799 here = s.method_7677();
                        s.method_7673(held);
                        inv.method_5447(button, here);
                    }
                }
                case field_7795 -> {
                    class_1799 here = s.method_7677();
                    if (cursor.method_7960() && !here.method_7960()) {
                        int n = button == 1 ? here.method_7947() : 1;
                        class_1799 thrown = here.method_46651(n);
                        here.method_7934(n);
                        inv.drop(thrown);
                    }
                }
                case field_7793 -> pickupAll();
                default -> {
                    // dragging over slots is not carried out here
                }
            }
            if (s.method_7677().method_7960() && s.method_7677() != class_1799.field_8037)
                s.method_7673(class_1799.field_8037);
        }
        if (cursor.method_7960()) cursor = class_1799.field_8037;
    }

    /** Left click takes, puts, merges or swaps the whole stack; right click takes half or puts one. */
    private void pickup(class_1735 s, int button) {
        class_1799 here = s.method_7677();
        if (cursor.method_7960()) {
            if (here.method_7960()) return;
            int n = button == 1 ? (here.method_7947() + 1) / 2 : here.method_7947();
            cursor = here.method_46651(n);
            here.method_7934(n);
        } else if (here.method_7960()) {
            int n = button == 1 ? 1 : Math.min(cursor.method_7947(), cursor.method_7914());
            s.method_7673(cursor.method_46651(n));
            cursor.method_7934(n);
        } else if (class_1799.method_31577(here, cursor)) {
            int n = Math.min(button == 1 ? 1 : cursor.method_7947(), here.method_7914() - here.method_7947());
            if (n <= 0) return;
            here.method_7933(n);
            cursor.method_7934(n);
        } else if (cursor.method_7947() <= here.method_7914()) {
            s.method_7673(cursor);
            cursor = here;
        }
    }

    /** Double click: stacks matching the cursor are gathered into it until it is full. */
    private void pickupAll() {
        if (cursor.method_7960()) return;
        for (class_1735 o : field_7761) {
            if (cursor.method_7947() >= cursor.method_7914()) break;
            class_1799 st = o.method_7677();
            if (st.method_7960() || !class_1799.method_31577(st, cursor)) continue;
            int n = Math.min(cursor.method_7914() - cursor.method_7947(), st.method_7947());
            st.method_7934(n);
            cursor.method_7933(n);
            if (st.method_7960()) o.method_7673(class_1799.field_8037);
        }
    }

    /**
     * Moves {@code stack} into the slots from {@code start} (inclusive) to {@code end} (exclusive), onto matching
     * stacks first, then into empty slots; the stack shrinks by what moved.
     *
     * @return true if anything moved
     */
    protected boolean moveInto(class_1799 stack, int start, int end, boolean fromEnd) {
        boolean moved = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < end - start && !stack.method_7960(); k++) {
                class_1735 s = field_7761.get(fromEnd ? end - 1 - k : start + k);
                class_1799 t = s.method_7677();
                int n;
                if (pass == 0) {
                    if (t.method_7960() || !class_1799.method_31577(t, stack)) continue;
                    n = Math.min(t.method_7914() - t.method_7947(), stack.method_7947());
                    if (n <= 0) continue;
                    t.method_7933(n);
                } else {
                    if (!t.method_7960()) continue;
                    n = Math.min(stack.method_7914(), stack.method_7947());
                    s.method_7673(stack.method_46651(n));
                }
                stack.method_7934(n);
                moved = true;
            }
        }
        return moved;
    }
}
