/*
 * Builds a six-row chest menu from the configured shop list and sells its entries for a currency
 * item held in the inventory. open checks that the caller is a living player in a running session.
 * For each shop entry it builds two JSON item descriptions: a plain one that is handed over on
 * purchase, and a display one that carries a name and price lore. Each button's click runs buy,
 * which checks the session again, decodes the item, counts and removes the price through count and
 * take, and then either puts the item into an armor slot or gives it to the player.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** In-game shop UI: configured items, click to buy. */
final class ShopGui {
    private ShopGui() {}

    /**
     * Returns false without opening anything when the player has no session entry, is dead, or the
     * phase is not RUNNING. Otherwise it returns true only when Gui.open returns non-null.
     */
    static boolean open(MinecraftServer s, class_3222 p, Session ss) {
        Session.P sp = ss.ps.get(Mc.uuid(p));
        if (sp == null || !sp.alive || ss.phase != Session.Phase.RUNNING) return false;
        // An empty team becomes "white", so an id such as "{team}_wool" still resolves, here to
        // "white_wool".
        String team = sp.team.isEmpty() ? "white" : sp.team;
        return Gui.open(s, p, GameX.shopTitle, 6, g -> {
            for (GameX.ShopItem it : GameX.SHOP) {
                // meta is built once, when the menu opens, and the click handler captures it, so
                // the item given follows the team as it was at open time.
                JsonObject meta = itemJson(it, team, false);
                class_1799 stack = Ui.stack(s, itemJson(it, team, true),
                        it.name.isEmpty() ? it.item : it.name, null);
                g.btns.put(it.slot, new Gui.Btn(stack, (pl, ty, sl) -> buy(s, pl, it, meta)));
            }
        }) != null;
    }

    /**
     * Builds {id, count, components}, where count is written only when it is not 1. Display
     * entries add a custom name and lore to a deep copy of the configured components, so the
     * shared config object stays unchanged.
     */
    private static JsonObject itemJson(GameX.ShopItem it, String team, boolean display) {
        String id = GameXLogic.fullItemId(it.item.replace("{team}", team));
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        if (it.count != 1) o.addProperty("count", it.count);
        JsonObject comps = it.components != null ? it.components.deepCopy() : new JsonObject();
        if (display) {
            comps.add("minecraft:custom_name", Ui.line(it.name.isEmpty() ? pretty(id) : it.name, "yellow"));
            List<JsonObject> lore = Ui.lore(Ui.line("Price: " + it.cost.amount + " "
                            + GameXLogic.currencyName(it.cost.item), "gold"),
                    Ui.line("Click to buy", "green"));
            // The optional description line is inserted above the price and "Click to buy" lines.
            if (!it.lore.isEmpty()) lore.add(0, Ui.line(it.lore, "gray"));
            JsonArray a = new JsonArray();
            for (JsonObject l : lore) a.add(l);
            comps.add("minecraft:lore", a);
        }
        o.add("components", comps);
        return o;
    }

    /**
     * Strips the namespace and title-cases the underscore-separated words, for example
     * "minecraft:iron_sword" becomes "Iron Sword". Empty pieces from doubled underscores are
     * skipped.
     */
    private static String pretty(String id) {
        String s = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder b = new StringBuilder();
        for (String w : s.split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    /**
     * Everything is checked again at click time, because the session may have ended or the player
     * may have died while the menu was open. Either case closes the menu.
     */
    private static void buy(MinecraftServer s, class_3222 p, GameX.ShopItem it, JsonObject meta) {
        Session ss = Session.of(Mc.uuid(p));
        if (ss == null || ss.phase != Session.Phase.RUNNING) { Mc.close(p); return; }
        Session.P sp = ss.ps.get(Mc.uuid(p));
        if (sp == null || !sp.alive) { Mc.close(p); return; }

        class_1799 stack = Mc.decode(s, meta);
        if (Mc.empty(stack)) {
            Mc.tell(p, OmniCommand.P + "§cThis item cannot be bought (check gamex.json).");
            return;
        }
        int have = count(s, p, it.cost.item);
        if (have < it.cost.amount) {
            Mc.tell(p, OmniCommand.P + "§cYou need " + it.cost.amount + " "
                    + GameXLogic.currencyName(it.cost.item) + " (you have " + have + ").");
            Mc.sound(s, p, "minecraft:entity.villager.no");
            return;
        }
        // Items that map to an armor slot skip the space check below and are placed straight into
        // that slot.
        int armorSlot = GameXLogic.armorSlot(GameXLogic.idOf(Mc.itemId(s, stack)));
        class_1661 inv = p.method_31548();
        // Space is checked before the price is taken, so a full inventory costs the player
        // nothing.
        if (armorSlot < 0 && !Mc.canFit(p, stack)) {
            Mc.tell(p, OmniCommand.P + "§cYour inventory is full.");
            return;
        }
        if (!take(s, p, it.cost.item, it.cost.amount)) {
            Mc.tell(p, OmniCommand.P + "§cCould not take the price.");
            return;
        }
        if (armorSlot >= 0) inv.method_5447(armorSlot, stack); else Mc.give(p, stack);
        Mc.sync(p);
        Mc.sound(s, p, "minecraft:entity.experience_orb.pickup");
    }

    /** Count of an item id across the player's inventory, hotbar included. */
    static int count(MinecraftServer s, class_3222 p, String idNs) {
        class_1661 inv = p.method_31548();
        int n = 0;
        // Only the first 36 inventory slots are scanned, and count and take use the same range.
        int size = Math.min(36, inv.method_5439());
        for (int i = 0; i < size; i++) {
            class_1799 st = inv.method_5438(i);
            if (Mc.empty(st)) continue;
            if (Mc.itemId(s, st).equals(idNs)) n += Mc.count(st);
        }
        return n;
    }

    static boolean take(MinecraftServer s, class_3222 p, String idNs, int amount) {
        // The total is checked first, so the price is never partly removed. Matching stacks are
        // then drained from slot 0 upward. For example, a price of 5 with stacks of 3 and 4 takes
        // 3 and then 2, leaving 2.
        if (count(s, p, idNs) < amount) return false;
        class_1661 inv = p.method_31548();
        int left = amount;
        int size = Math.min(36, inv.method_5439());
        for (int i = 0; i < size && left > 0; i++) {
            class_1799 st = inv.method_5438(i);
            if (Mc.empty(st) || !Mc.itemId(s, st).equals(idNs)) continue;
            int take = Math.min(left, Mc.count(st));
            st.method_7934(take);
            left -= take;
        }
        return left == 0;
    }
}
