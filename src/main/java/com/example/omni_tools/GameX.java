/*
 * Keeps the editable loot tables, item generators and shop rows in static collections shared by
 * the program, and moves them between memory and gamex.json. load() first resets everything
 * through defaults(). If the file does not exist, it writes that default set out with save();
 * otherwise it hands Store.loadFile a parsing callback, with defaults() as the second argument.
 * The callback reads each section through readTable, readGen and readShop, which check item ids
 * and clamp numbers. save() writes the live collections in the same layout the callback reads, and
 * table() and gen() are the lookups used by other code.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Author-editable data for the loot, generator and shop systems, persisted to gamex.json. */
final class GameX {

    static final Path FILE = Store.DIR.resolve("gamex.json");

    static final class LootEntry {

        /**
         * Items loaded from the file must pass validItemSpec and are stored after fullItemId, so
         * "stick" becomes "minecraft:stick" while any bracketed part is kept.
         */
        String item = "minecraft:stick"; // "minecraft:iron_sword[piercing_weapon={},aware_of_blocking_3=1]" allowed
        /**
         * Inclusive stack size range, read from the file's "count" pair; readTable clamps min to
         * 1..99 and max to min..99.
         */
        int min = 1;
        int max = 1;
        /**
         * Relative chance among the table's entries; readTable raises any value below 1 to 1.
         */
        int weight = 1;
    }

    static final class LootTable {

        /**
         * Read from the file's "rolls" pair and clamped to 0..27 with max never below min; a table
         * without "rolls" keeps 5..9.
         */
        int rollsMin = 5;
        int rollsMax = 9;
        /**
         * readTable rejects a table whose list ends up empty.
         */
        final List<LootEntry> entries = new ArrayList<>();
    }

    static final class GenType {

        String item = "minecraft:iron_ingot";
        /**
         * Seconds between drops; readGen clamps it to 0.1..3600.
         */
        double every = 1;
        int amount = 1;
    }

    static final class ShopItem {

        /**
         * readShop skips rows outside 0..53.
         */
        int slot;
        /**
         * May contain the {team} placeholder; readShop lowercases it and stores it without adding
         * a namespace.
         */
        String item = "minecraft:stick";
        int count = 1;
        /**
         * Built by GameXLogic.parseCost; save() writes it back through currencyName.
         */
        GameXLogic.Cost cost;
        /**
         * An empty name or lore is left out by save() and read back as "" by readShop.
         */
        String name = "";
        String lore = "";
        /**
         * Kept only when the file holds a JSON object here, and written back as is.
         */
        JsonObject components;
    }

    /**
     * LinkedHashMap keeps insertion order, which save() reproduces and table() relies on for its
     * fallback to the first table.
     */
    static final Map<String, LootTable> LOOT = new LinkedHashMap<>();
    static final Map<String, GenType> GENS = new LinkedHashMap<>();
    static final List<ShopItem> SHOP = new ArrayList<>();
    static String shopTitle = "Item Shop";

    private GameX() {}

    /**
     * Appends one entry without the clamping readTable applies; called from defaults().
     */
    private static void loot(LootTable t, String item, int min, int max, int weight) {
        final LootEntry e = new LootEntry();
        e.item = item;
        e.min = min;
        e.max = max;
        e.weight = weight;
        t.entries.add(e);
    }

    /**
     * Puts straight into GENS, replacing any generator already under the same key.
     */
    private static void gen(String key, String item, double every, int amount) {
        final GenType g = new GenType();
        g.item = item;
        g.every = every;
        g.amount = amount;
        GENS.put(key, g);
    }

    /**
     * Parses the cost like a file row, but without the slot and item checks of readShop.
     */
    private static void shop(int slot, String item, int count, String cost, String name) {
        final ShopItem s = new ShopItem();
        s.slot = slot;
        s.item = item;
        s.count = count;
        s.cost = GameXLogic.parseCost(cost);
        s.name = name;
        SHOP.add(s);
    }

    /**
     * Clears all shared state first, so repeated calls, including the one at the start of load(),
     * never duplicate rows.
     */
    static void defaults() {
        LOOT.clear();
        GENS.clear();
        SHOP.clear();
        shopTitle = "Item Shop";

        // Island chests.
        final LootTable isl = new LootTable();
        // Island chests draw 5 to 8 entries each, mid chests 6 to 10.
        isl.rollsMin = 5;
        isl.rollsMax = 8;
        loot(isl, "minecraft:stone_sword", 1, 1, 6);
        loot(isl, "minecraft:iron_sword", 1, 1, 2);
        loot(isl, "minecraft:stone_pickaxe", 1, 1, 4);
        loot(isl, "minecraft:iron_pickaxe", 1, 1, 2);
        loot(isl, "minecraft:stone_axe", 1, 1, 3);
        loot(isl, "minecraft:oak_planks", 16, 48, 8);
        loot(isl, "minecraft:cobblestone", 16, 48, 8);
        loot(isl, "minecraft:cooked_beef", 4, 12, 6);
        loot(isl, "minecraft:bread", 4, 10, 4);
        loot(isl, "minecraft:iron_helmet", 1, 1, 2);
        loot(isl, "minecraft:iron_chestplate", 1, 1, 2);
        loot(isl, "minecraft:iron_leggings", 1, 1, 2);
        loot(isl, "minecraft:iron_boots", 1, 1, 2);
        loot(isl, "minecraft:leather_chestplate", 1, 1, 4);
        loot(isl, "minecraft:leather_leggings", 1, 1, 4);
        loot(isl, "minecraft:bow", 1, 1, 2);
        loot(isl, "minecraft:arrow", 6, 16, 3);
        loot(isl, "minecraft:water_bucket", 1, 1, 3);
        loot(isl, "minecraft:snowball", 8, 16, 3);
        loot(isl, "minecraft:egg", 8, 16, 2);
        LOOT.put("skywars_island", isl);

        // Mid chests.
        final LootTable mid = new LootTable();
        mid.rollsMin = 6;
        mid.rollsMax = 10;
        loot(mid, "minecraft:diamond_sword", 1, 1, 2);
        loot(mid, "minecraft:diamond_pickaxe", 1, 1, 2);
        loot(mid, "minecraft:diamond_helmet", 1, 1, 2);
        loot(mid, "minecraft:diamond_chestplate", 1, 1, 1);
        loot(mid, "minecraft:diamond_leggings", 1, 1, 1);
        loot(mid, "minecraft:diamond_boots", 1, 1, 2);
        loot(mid, "minecraft:iron_sword", 1, 1, 5);
        loot(mid, "minecraft:golden_apple", 1, 3, 5);
        loot(mid, "minecraft:ender_pearl", 1, 2, 4);
        loot(mid, "minecraft:tnt", 2, 6, 3);
        loot(mid, "minecraft:flint_and_steel", 1, 1, 2);
        loot(mid, "minecraft:lava_bucket", 1, 1, 2);
        loot(mid, "minecraft:cooked_porkchop", 6, 16, 5);
        loot(mid, "minecraft:experience_bottle", 4, 12, 3);
        loot(mid, "minecraft:bow", 1, 1, 3);
        loot(mid, "minecraft:arrow", 12, 24, 4);
        loot(mid, "minecraft:oak_planks", 32, 64, 5);
        LOOT.put("skywars_mid", mid);

        // Keys are the names gen(key) looks up; every is in seconds.
        gen("iron", "minecraft:iron_ingot", 1.0, 1);
        gen("gold", "minecraft:gold_ingot", 4.0, 1);
        gen("diamond", "minecraft:diamond", 30.0, 1);
        gen("emerald", "minecraft:emerald", 60.0, 1);

        // Bedwars shop.
        shop(10, "minecraft:{team}_wool", 16, "iron:4", "Wool");
        shop(11, "minecraft:oak_planks", 16, "gold:4", "Planks");
        shop(12, "minecraft:end_stone", 12, "iron:24", "End Stone");
        shop(13, "minecraft:ladder", 8, "iron:4", "Ladder");
        shop(19, "minecraft:stone_sword", 1, "iron:10", "Stone Sword");
        shop(20, "minecraft:iron_sword", 1, "gold:7", "Iron Sword");
        shop(21, "minecraft:diamond_sword", 1, "emerald:4", "Diamond Sword");
        shop(22, "minecraft:bow", 1, "gold:12", "Bow");
        shop(23, "minecraft:arrow", 8, "gold:2", "Arrows");
        shop(28, "minecraft:chainmail_boots", 1, "iron:40", "Chain Armor");
        shop(29, "minecraft:iron_boots", 1, "gold:12", "Iron Armor");
        shop(30, "minecraft:diamond_boots", 1, "emerald:6", "Diamond Armor");
        shop(37, "minecraft:shears", 1, "iron:20", "Shears");
        shop(38, "minecraft:iron_pickaxe", 1, "iron:10", "Iron Pickaxe");
        shop(39, "minecraft:iron_axe", 1, "iron:10", "Iron Axe");
        // SHOP keeps call order, not slot order, so slots 15 and up follow slot 39 in memory and
        // in the saved file.
        shop(15, "minecraft:golden_apple", 1, "gold:3", "Golden Apple");
        shop(16, "minecraft:ender_pearl", 1, "emerald:4", "Ender Pearl");
        shop(24, "minecraft:tnt", 1, "gold:4", "TNT");
        shop(25, "minecraft:water_bucket", 1, "gold:3", "Water Bucket");
        shop(33, "minecraft:fire_charge", 1, "iron:40", "Fireball");
        shop(34, "minecraft:cooked_beef", 8, "iron:6", "Steak");
    }

    /**
     * Synchronized with save() so a reload and a write cannot interleave on the shared
     * collections.
     */
    static synchronized void load() {
        defaults();
        // With no file yet, the defaults just set are written out so there is a file to edit.
        if (!Files.exists(FILE)) {
            save();
            return;
        }
        // Parse into fresh collections first and swap them in only after the whole file
        // was read; defaults() is the fallback when reading fails.
        Store.loadFile(
                FILE,
                o -> {
                    // Sections are parsed into these locals so an exception thrown partway leaves
                    // the live collections as defaults() set them.
                    final Map<String, LootTable> loot = new LinkedHashMap<>();
                    final Map<String, GenType> gens = new LinkedHashMap<>();
                    final List<ShopItem> shop = new ArrayList<>();
                    // Starts from the default title set by defaults(), so a file without
                    // "shopTitle" keeps "Item Shop".
                    String title = shopTitle;
                    if (o.has("loot")) {
                        for (Map.Entry<String, JsonElement> e :
                                o.getAsJsonObject("loot").entrySet()) {
                            // readTable throws on a bad item id or an empty table, which ends the
                            // whole callback.
                            loot.put(e.getKey(), readTable(e.getValue().getAsJsonObject()));
                        }
                    }
                    if (o.has("generators")) {
                        for (Map.Entry<String, JsonElement> e :
                                o.getAsJsonObject("generators").entrySet()) {
                            gens.put(e.getKey(), readGen(e.getValue().getAsJsonObject()));
                        }
                    }
                    if (o.has("shopTitle")) {
                        title = o.get("shopTitle").getAsString();
                    }
                    if (o.has("shop")) {
                        for (JsonElement el : o.getAsJsonArray("shop")) {
                            // Unlike loot and generator errors, a rejected shop row comes back
                            // null and is just left out.
                            final ShopItem s = readShop(el.getAsJsonObject());
                            if (s != null) {
                                shop.add(s);
                            }
                        }
                    }
                    // An empty or missing "loot" section keeps the default tables; the same holds
                    // for generators below.
                    if (!loot.isEmpty()) {
                        LOOT.clear();
                        LOOT.putAll(loot);
                    }
                    if (!gens.isEmpty()) {
                        GENS.clear();
                        GENS.putAll(gens);
                    }
                    // Replacement depends on the key being present, not on rows surviving, so
                    // "shop": [] or a list of only rejected rows leaves the shop empty.
                    if (o.has("shop")) {
                        SHOP.clear();
                        SHOP.addAll(shop);
                    }
                    // An empty title string falls back to "Item Shop".
                    shopTitle = title.isEmpty() ? "Item Shop" : title;
                },
                GameX::defaults);
    }

    private static LootTable readTable(JsonObject o) {
        final LootTable t = new LootTable();
        if (o.has("rolls")) {
            final JsonArray r = o.getAsJsonArray("rolls");
            // Example: rolls [-3, 40] gives 0..27, and [10, 4] gives 10..10.
            t.rollsMin = Math.max(0, Math.min(27, r.get(0).getAsInt()));
            t.rollsMax = Math.max(t.rollsMin, Math.min(27, r.get(1).getAsInt()));
        }
        // A missing "entries" array makes this loop fail with an exception, failing the whole
        // read.
        for (JsonElement el : o.getAsJsonArray("entries")) {
            final JsonObject e = el.getAsJsonObject();
            final LootEntry le = new LootEntry();
            le.item = e.get("item").getAsString();
            // Checked before any lowercasing, so an id with capitals such as "Stick" does not
            // match and fails the load.
            if (!GameXLogic.validItemSpec(le.item)) {
                throw new IllegalArgumentException("bad loot item: " + le.item);
            }
            le.item = GameXLogic.fullItemId(le.item);
            if (e.has("count")) {
                final JsonArray c = e.getAsJsonArray("count");
                // Example: count [0, 500] gives 1..99, [5, 2] gives 5..5 and [150, 200] 99..99.
                le.min = Math.max(1, Math.min(99, c.get(0).getAsInt()));
                le.max = Math.max(le.min, Math.min(99, c.get(1).getAsInt()));
            }
            if (e.has("weight")) {
                // Example: weight 0 or -5 becomes 1.
                le.weight = Math.max(1, e.get("weight").getAsInt());
            }
            t.entries.add(le);
        }
        if (t.entries.isEmpty()) {
            throw new IllegalArgumentException("empty loot table");
        }
        return t;
    }

    private static GenType readGen(JsonObject o) {
        final GenType g = new GenType();
        // Missing "item" or "every" keys make these calls fail with an exception, failing the
        // whole read.
        g.item = o.get("item").getAsString();
        if (!GameXLogic.validItemSpec(g.item)) {
            throw new IllegalArgumentException("bad generator item: " + g.item);
        }
        g.item = GameXLogic.fullItemId(g.item);
        // Example: every 0.05 becomes 0.1 and 7200 becomes 3600.
        g.every = Math.max(0.1, Math.min(3600, o.get("every").getAsDouble()));
        // A missing amount means 1; any value is then clamped to 1..64.
        g.amount = Math.max(1, Math.min(64, o.has("amount") ? o.get("amount").getAsInt() : 1));
        return g;
    }

    private static ShopItem readShop(JsonObject o) {
        final ShopItem s = new ShopItem();
        // A missing slot, item or cost key still throws here and fails the whole read; only the
        // checks further down lead to a skipped row.
        s.slot = o.get("slot").getAsInt();
        // Lowercasing lets "Minecraft:Stick" pass, which loot and generator items do not get.
        s.item = o.get("item").getAsString().toLowerCase(Locale.ROOT);
        s.count = Math.max(1, Math.min(64, o.has("count") ? o.get("count").getAsInt() : 1));
        s.cost = GameXLogic.parseCost(o.get("cost").getAsString());
        s.name = o.has("name") ? o.get("name").getAsString() : "";
        s.lore = o.has("lore") ? o.get("lore").getAsString() : "";
        if (o.has("components") && o.get("components").isJsonObject()) {
            s.components = o.getAsJsonObject("components");
        }
        // The braces of {team} are not allowed by the item pattern, so the check runs on a copy
        // with a sample color: "minecraft:{team}_wool" is tested as "minecraft:red_wool" while the
        // stored id keeps the placeholder.
        final String probe = s.item.replace("{team}", "red");
        if (s.slot < 0
                || s.slot > 53
                || s.cost == null
                || !GameXLogic.validItemSpec(probe)
                || probe.contains("[")) {
            // Bracketed components are not accepted in shop item ids; skipped entries
            // are logged with a warning.
            Mc.LOG.warn(
                    "[OmniTools] gamex.json: a shop entry was skipped (slot 0-53, a valid item"
                            + " id and a cost like iron:4 are required): {}",
                    o);
            return null;
        }
        return s;
    }

    /**
     * Serializes every section, defaults included, and logs any exception instead of passing it to
     * the caller.
     */
    static synchronized void save() {
        try {
            final JsonObject root = new JsonObject();
            // load() reads only its named keys, so this help text is ignored on the way back in.
            root.addProperty(
                    "_help",
                    "Edit freely, then /omni admin reload. loot: tables for skywars chests (rolls = "
                            + "how many items per chest, count = [min,max], weight = how common). "
                            + "generators: bedwars item generators (every = seconds, amount = "
                            + "items per drop). shop: bedwars shop (slot 0-53, cost like iron:4 / "
                            + "gold:12 / emerald:2 / diamond:3, {team} in an item id becomes the "
                            + "player's team color).");
            final JsonObject loot = new JsonObject();
            for (Map.Entry<String, LootTable> e : LOOT.entrySet()) {
                final JsonObject t = new JsonObject();
                final JsonArray rolls = new JsonArray();
                // Written as a [min, max] pair, the shape readTable expects; "count" below follows
                // the same rule.
                rolls.add(e.getValue().rollsMin);
                rolls.add(e.getValue().rollsMax);
                t.add("rolls", rolls);
                final JsonArray entries = new JsonArray();
                for (LootEntry le : e.getValue().entries) {
                    final JsonObject o = new JsonObject();
                    o.addProperty("item", le.item);
                    final JsonArray c = new JsonArray();
                    c.add(le.min);
                    c.add(le.max);
                    o.add("count", c);
                    o.addProperty("weight", le.weight);
                    entries.add(o);
                }
                t.add("entries", entries);
                loot.add(e.getKey(), t);
            }
            root.add("loot", loot);
            final JsonObject gens = new JsonObject();
            for (Map.Entry<String, GenType> e : GENS.entrySet()) {
                final JsonObject g = new JsonObject();
                g.addProperty("item", e.getValue().item);
                g.addProperty("every", e.getValue().every);
                g.addProperty("amount", e.getValue().amount);
                gens.add(e.getKey(), g);
            }
            root.add("generators", gens);
            root.addProperty("shopTitle", shopTitle);
            final JsonArray shop = new JsonArray();
            for (ShopItem s : SHOP) {
                final JsonObject o = new JsonObject();
                o.addProperty("slot", s.slot);
                o.addProperty("item", s.item);
                o.addProperty("count", s.count);
                // Example: a cost of minecraft:iron_ingot x4 is written as "iron:4", while
                // minecraft:ender_pearl x2 becomes "ender_pearl:2", which parseCost turns back
                // into the same cost.
                o.addProperty("cost", GameXLogic.currencyName(s.cost.item) + ":" + s.cost.amount);
                if (!s.name.isEmpty()) {
                    o.addProperty("name", s.name);
                }
                if (!s.lore.isEmpty()) {
                    o.addProperty("lore", s.lore);
                }
                if (s.components != null) {
                    o.add("components", s.components);
                }
                shop.add(o);
            }
            root.add("shop", shop);
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("gamex.json could not be written", e);
        }
    }

    /**
     * Example: with the default tables, an unknown key such as "skywars_x" returns the
     * skywars_island table; null comes back only when LOOT is empty.
     */
    static LootTable table(String key) {
        final LootTable t = LOOT.get(key);
        if (t != null) {
            return t;
        }
        // Unknown keys fall back to the first table.
        return LOOT.isEmpty() ? null : LOOT.values().iterator().next();
    }

    /**
     * No fallback here: an unknown key returns null.
     */
    static GenType gen(String key) {
        return GENS.get(key);
    }
}
