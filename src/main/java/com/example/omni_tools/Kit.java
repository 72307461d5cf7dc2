package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Kit contents: snapshot a player and give the snapshot back.
 *
 * Kits are stored as an inventory-slot map of encoded stacks.
 */
final class Kit {
    private Kit() {}

    /** Snapshot every filled slot of a player as inventory index to encoded stack. */
    static Map<Integer, JsonElement> snapshot(MinecraftServer server, class_1657 player) {
        // A TreeMap, so apply visits slots in ascending index order.
        Map<Integer, JsonElement> out = new TreeMap<>();
        class_1661 inv = player.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 stack = inv.method_5438(i);
            if (Mc.empty(stack)) {
                continue;
            }
            // A stack whose encoding returns null is left out of the kit without notice.
            JsonElement enc = Mc.encode(server, stack);
            if (enc != null) {
                out.put(i, enc);
            }
        }
        return out;
    }

    /**
     * Give a kit to a player. Items that do not fit go to the player's claim box.
     *
     * @param chance percent chance per item, 100 = everything
     */
    static int apply(MinecraftServer server, Map<Integer, JsonElement> items,
                     class_3222 player, int chance, Random rnd, boolean clearFirst) {
        class_1661 inv = player.method_31548();
        if (clearFirst) {
            inv.method_5448();
        }
        int given = 0;
        for (Map.Entry<Integer, JsonElement> e : items.entrySet()) {
            // A chance of 100 or more gives everything, and 0 or less gives nothing. With 30,
            // rolls 0–29 pass, about 30% per item.
            if (chance < 100 && rnd.nextInt(100) >= chance) {
                continue;
            }
            class_1799 stack = Mc.decode(server, e.getValue());
            if (Mc.empty(stack)) {
                continue;
            }
            int idx = e.getKey();
            // Only with clearFirst and an index inside the inventory is the stack set straight
            // into its slot. Otherwise Mc.insert gets it with the index, and any non-empty
            // remainder goes to the claim box.
            if (clearFirst && idx < inv.method_5439()) {
                inv.method_5447(idx, stack);
            } else {
                class_1799 rest = Mc.insert(player, stack, idx);
                if (!Mc.empty(rest)) {
                    JsonElement enc = Mc.encode(server, rest);
                    if (enc != null) {
                        Market.addClaim(Mc.uuid(player), Mc.nameOf(player), enc, "Kit item (inventory was full)");
                        // The market is saved once for each overflowing item.
                        Market.save();
                    }
                }
            }
            // The count includes items sent to the claim box. Items skipped by chance or decoded
            // empty are not counted.
            given++;
        }
        Mc.sync(player);
        JsonObject ext = Audit.data();
        ext.addProperty("items", given);
        ext.addProperty("clear", clearFirst);
        ext.addProperty("pct", chance);
        Audit.log("kit_apply", Mc.uuid(player), Mc.nameOf(player), ext);
        return given;
    }
}
