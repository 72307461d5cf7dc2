package com.example.omni_tools;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.server.MinecraftServer;

/**
 * A locked chest screen whose slots are buttons. Clicking a button's slot runs its handler;
 * nothing can be taken out of the chest or put into it.
 */
final class Gui extends class_1707 {
    interface Click { void on(class_3222 player, class_1713 type, int slot); }

    static final class Btn {
        final class_1799 icon;
        final Click click;

        Btn(class_1799 icon, Click click) {
            this.icon = icon;
            this.click = click;
        }
    }

    /** slot -> button, filled by the caller before the screen is shown. */
    final Map<Integer, Btn> btns = new TreeMap<>();
    private final int size;

    private Gui(int sync, class_1661 inv, class_1277 box, int rows) {
        // The same screen types as OmniMenu.
        super(rows >= 6 ? class_3917.field_17327 : class_3917.field_17326, sync, inv, box, rows);
        this.size = rows * 9;
    }

    /** Opens the screen after fill has set its buttons. Null when it did not open. */
    static Gui open(MinecraftServer server, class_3222 player, String title, int rows, Consumer<Gui> fill) {
        Gui[] made = new Gui[1];
        boolean opened = Mc.open(player, OmniMenu.provider(title, (sync, inv) -> {
            class_1277 box = new class_1277(rows * 9);
            Gui g = new Gui(sync, inv, box, rows);
            fill.accept(g);
            for (var e : g.btns.entrySet()) {
                if (e.getKey() >= 0 && e.getKey() < rows * 9 && !Mc.empty(e.getValue().icon))
                    box.method_5447(e.getKey(), e.getValue().icon);
            }
            made[0] = g;
            return g;
        }));
        return opened ? made[0] : null;
    }

    // shift-clicks never move anything
    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        return Mc.air();
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    @Override
    public void method_7593(int slot, int button, class_1713 action, class_1657 player) {
        if (slot >= 0 && slot < size) {
            Btn b = btns.get(slot);
            if (b != null && b.click != null && player instanceof class_3222 pl) {
                try {
                    b.click.on(pl, action, slot);
                } catch (Exception e) {
                    Mc.LOG.error("Menu click error", e);
                }
            }
            // The handler may have closed this screen or opened another one.
            if (player.field_7512 == this) method_34252();
            return;
        }
        // Shift-clicks, drags and double-click collecting could reach the chest slots.
        if (action == class_1713.field_7794 || action == class_1713.field_7789
                || action == class_1713.field_7793) {
            method_34252();
            return;
        }
        // Other clicks in the player inventory use the default handling.
        super.method_7593(slot, button, action, player);
    }
}
