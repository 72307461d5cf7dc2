/*
 * Keeps the player market in static collections: open listings by id, a claim box of stored stacks
 * owed to players, a sale history, a per-player notice backlog, the set of market ids and
 * per-seller listing limits. All of it is written to one JSON file by save and rebuilt by load,
 * and market events also go to an append-only JSON-lines log. Items stay in their stored JSON form
 * and are only turned into live stacks through Mc when a player receives them; anything that
 * cannot be handed over goes to the claim box. sell, buy, cancel, setPrice, renew and takeClaim
 * return null on success or a message for the player, and most of their refusals happen before
 * money or items move. load must run before the collections are read, and listings and claims draw
 * their ids from one shared counter.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Player market: listings, sales, claim box and the notification backlog. */
final class Market {
    /**
     * Snapshot of the whole market state, written by save and read back by load.
     */
    static final Path FILE = Store.DIR.resolve("market.json");
    /**
     * Append-only log with one JSON object per line, each holding time, type and detail; tailLog
     * reads it back.
     */
    static final Path LOG = Store.DIR.resolve("market-log.jsonl");

    /**
     * An open offer keyed by id in listings. item is the stored JSON of the whole stack, and price
     * is the total for that stack, not a unit price, which is why avgUnit divides it by the count.
     */
    static final class Listing {
        String id;
        UUID seller;
        String sellerName = "";
        JsonElement item;
        long price;
        long created;
        /**
         * Epoch milliseconds; buy and sweep treat a listing as expired once this is at or below
         * the current time.
         */
        long expires;
        /** Which in-game market this listing belongs to ("main" = the default market). */
        String market = "main";
    }

    /** The default market id. */
    static final String MAIN = "main";

    /**
     * Each entry holds one stored stack owed to owner; takeClaim may replace item with the
     * remainder when only part of it fits.
     */
    static final class Claim { // items that did not fit into an inventory
        String id;
        UUID owner;
        String ownerName = "";
        JsonElement item;
        String reason = "";
        long time;
    }

    /**
     * A completed purchase. id reuses the listing id, itemId and count are read from the listing's
     * item, and tax is the part of price that was not paid to the seller.
     */
    static final class Sale {
        String id;
        String market = "main";
        UUID seller;
        String sellerName = "";
        UUID buyer;
        String buyerName = "";
        String itemId = "";
        int count = 1;
        long price;
        long tax;
        long time;
    }

    /**
     * to is the recipient; onJoin delivers and removes all of a player's queued notices at once.
     */
    static final class Notice { // notifications for offline players
        UUID to;
        String text = "";
        long time;
    }

    /**
     * Browse categories with display labels; catOf never returns ALL, so ALL can only act as a
     * filter meaning every category.
     */
    enum Cat {
        ALL("All items"), BLOCKS("Blocks"), TOOLS("Tools"), WEAPONS("Weapons"), ARMOR("Armor"),
        FOOD("Food"), POTIONS("Potions"), BOOKS("Enchanted books"), RESOURCES("Resources"), MISC("Miscellaneous");

        final String label;

        Cat(String label) {
            this.label = label;
        }
    }

    /**
     * Insertion-ordered so saving, scanning and display keep the order in which listings were
     * added or loaded.
     */
    static final Map<String, Listing> listings = new LinkedHashMap<>();
    static final List<Claim> claims = new ArrayList<>();
    /**
     * Oldest sale first; buy trims from the front once the size passes HISTORY_MAX.
     */
    static final List<Sale> history = new ArrayList<>();
    private static final int HISTORY_MAX = 2000;
    /**
     * Shared queue for all offline players, in arrival order; the cap NOTICE_MAX is counted per
     * player, not over the whole list.
     */
    static final List<Notice> notices = new ArrayList<>();
    private static final int NOTICE_MAX = 100;
    /** All known market ids. The main market always exists. */
    static final Set<String> markets = new TreeSet<>();
    /** Per-seller listing overrides. Missing means Settings.maxListings. */
    static final Map<UUID, Integer> limits = new HashMap<>();
    /**
     * Shared by listings and claims and saved with the market, so ids keep rising across restarts
     * instead of starting over.
     */
    static long nextId = 1;

    private Market() {
    }

    /**
     * Anything that is not an object with a string id, including a null element, yields
     * minecraft:air instead of throwing.
     */
    static String itemId(JsonElement item) {
        try {
            return item.getAsJsonObject().get("id").getAsString();
        } catch (Exception e) {
            return "minecraft:air";
        }
    }

    /**
     * A missing count means a single item, and a malformed item also reports 1.
     */
    static int itemCount(JsonElement item) {
        try {
            JsonObject o = item.getAsJsonObject();
            return o.has("count") ? o.get("count").getAsInt() : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /** Returns a modifiable copy of the stored form with a different count. */
    static JsonElement withCount(JsonElement item, int count) {
        // The deep copy leaves the stored listing or claim untouched; a non-object element throws
        // here.
        JsonObject o = item.deepCopy().getAsJsonObject();
        o.addProperty("count", count);
        return o;
    }

    /** "minecraft:diamond_sword" -> "Diamond Sword" */
    static String pretty(String id) {
        // Only the part after the first colon is kept. Empty pieces from doubled or edge
        // underscores are skipped, and only each word's first letter is changed, so the rest keeps
        // its original case.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** "Diamond Sword x3" or just "Diamond Sword". */
    static String label(JsonElement item) {
        int count = itemCount(item);
        // A count of 1 or less gets no suffix, so "minecraft:stone" with count 1 is just "Stone".
        return pretty(itemId(item)) + (count > 1 ? " x" + count : "");
    }

    /** Returns a copy of the stored item with the lines appended to its "minecraft:lore" component. */
    static JsonElement withLore(JsonElement item, List<JsonObject> newLines) {
        // Existing components and lore entries are kept and the new lines go after them; because
        // the arrays belong to the deep copy, appending never changes the caller's item.
        JsonObject o = item.deepCopy().getAsJsonObject();
        JsonObject comps = o.has("components") ? o.getAsJsonObject("components") : new JsonObject();
        JsonArray lore = comps.has("minecraft:lore") ? comps.getAsJsonArray("minecraft:lore") : new JsonArray();
        for (JsonObject ln : newLines) {
            lore.add(ln);
        }
        comps.add("minecraft:lore", lore);
        o.add("components", comps);
        return o;
    }

    // ===== hard-coded category matching =====

    private static final String[] FOODS = {
        "apple", "bread", "beef", "porkchop", "mutton", "chicken", "rabbit", "cod", "salmon", "carrot",
        "potato", "beetroot", "melon_slice", "sweet_berries", "glow_berries", "cookie", "cake", "pumpkin_pie",
        "stew", "soup", "honey_bottle", "dried_kelp", "chorus_fruit", "tropical_fish", "pufferfish",
        "rotten_flesh", "spider_eye", "golden_carrot", "baked_potato", "poisonous_potato", "suspicious_stew",
        "milk_bucket"};
    /**
     * Substring fragments, so "raw_" matches raw_iron and raw_gold alike.
     */
    private static final String[] RESOURCES = {
        "ingot", "nugget", "diamond", "emerald", "coal", "charcoal", "redstone", "lapis_lazuli", "raw_",
        "amethyst_shard", "netherite_scrap", "string", "feather", "leather", "bone", "gunpowder",
        "blaze_rod", "ender_pearl", "slime_ball", "stick", "paper", "flint", "clay_ball", "quartz",
        "glowstone_dust", "sugar", "egg", "ink_sac", "prismarine_shard"};
    /**
     * Substring fragments checked last, after the food and resource lists.
     */
    private static final String[] BLOCKS = {
        "block", "stone", "planks", "log", "wood", "dirt", "grass", "sand", "gravel", "glass", "concrete",
        "wool", "terracotta", "brick", "slab", "stairs", "ore", "deepslate", "wall", "fence", "door",
        "leaves", "sapling", "ice", "snow", "clay", "obsidian", "netherrack", "prismarine", "purpur",
        "copper", "carpet", "bed", "basalt", "tuff", "calcite", "andesite", "diorite", "granite", "mud",
        "moss", "sponge", "cobweb", "lantern", "torch"};

    /**
     * Plain substring test, so a short fragment can match inside a longer id, such as "egg" inside
     * any id that contains it.
     */
    private static boolean has(String p, String[] words) {
        for (String w : words) {
            if (p.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rules run in a fixed order and the first match wins. For example, "milk_bucket" ends with
     * "bucket" and becomes TOOLS before the food list is reached, and "redstone_block" hits
     * "redstone" in RESOURCES before "block" in BLOCKS is checked.
     */
    static Cat catOf(String id) {
        String p = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        if (p.equals("enchanted_book")) {
            return Cat.BOOKS;
        }
        // A substring test, so splash and lingering variants fall here as well.
        if (p.contains("potion")) {
            return Cat.POTIONS;
        }
        if (p.endsWith("_helmet") || p.endsWith("_chestplate") || p.endsWith("_leggings") || p.endsWith("_boots")
                || p.equals("shield") || p.equals("elytra") || p.endsWith("_horse_armor") || p.endsWith("_wolf_armor")) {
            return Cat.ARMOR;
        }
        // The endsWith("arrow") test also covers spectral and tipped arrows.
        if (p.endsWith("_sword") || p.equals("bow") || p.equals("crossbow") || p.equals("trident")
                || p.equals("mace") || p.endsWith("arrow") || p.endsWith("_spear")) {
            return Cat.WEAPONS;
        }
        if (p.endsWith("_pickaxe") || p.endsWith("_shovel") || p.endsWith("_hoe") || p.endsWith("_axe")
                || p.equals("shears") || p.equals("fishing_rod") || p.equals("flint_and_steel")
                || p.equals("brush") || p.equals("compass") || p.equals("clock") || p.equals("spyglass")
                || p.endsWith("bucket")) {
            return Cat.TOOLS;
        }
        // "golden_apple" has no cooked_ prefix but contains "apple", so it lands here.
        if (p.startsWith("cooked_") || has(p, FOODS)) {
            return Cat.FOOD;
        }
        if (has(p, RESOURCES)) {
            return Cat.RESOURCES;
        }
        if (has(p, BLOCKS)) {
            return Cat.BLOCKS;
        }
        return Cat.MISC;
    }

    // ===== persistence =====

    /** Adds a JSON property only when the value is not null. */
    private static void put(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    /**
     * Empties every collection and resets the counter before parsing, so a reload never mixes old
     * and new state. The first callback fills the collections from the parsed root; the second
     * repeats the reset.
     */
    static synchronized void load() {
        listings.clear();
        claims.clear();
        history.clear();
        notices.clear();
        markets.clear();
        limits.clear();
        nextId = 1;
        // Added before the file's own list; the TreeSet ignores the duplicate if the file also
        // names it.
        markets.add(MAIN);
        Store.loadFile(FILE, root -> {
            if (root.has("nextId")) {
                // Restored so that new ids continue after the highest one handed out before.
                nextId = root.get("nextId").getAsLong();
            }
            if (root.has("markets")) {
                for (JsonElement e : root.getAsJsonArray("markets")) {
                    markets.add(e.getAsString());
                }
            }
            if (root.has("listings")) {
                for (JsonElement e : root.getAsJsonArray("listings")) {
                    JsonObject o = e.getAsJsonObject();
                    Listing l = new Listing();
                    // id, seller, item, price, created and expires are read without a has check,
                    // while sellerName and market fall back to defaults.
                    l.id = o.get("id").getAsString();
                    l.seller = UUID.fromString(o.get("seller").getAsString());
                    l.sellerName = o.has("sellerName") ? o.get("sellerName").getAsString() : "";
                    l.item = o.get("item");
                    l.price = o.get("price").getAsLong();
                    l.created = o.get("created").getAsLong();
                    l.expires = o.get("expires").getAsLong();
                    // Entries without a market field belong to the main market.
                    l.market = o.has("market") ? o.get("market").getAsString() : MAIN;
                    // A repeated id replaces the earlier entry, so the last one in the file wins.
                    listings.put(l.id, l);
                }
            }
            if (root.has("claims")) {
                for (JsonElement e : root.getAsJsonArray("claims")) {
                    JsonObject o = e.getAsJsonObject();
                    Claim c = new Claim();
                    c.id = o.get("id").getAsString();
                    c.owner = UUID.fromString(o.get("owner").getAsString());
                    c.ownerName = o.has("ownerName") ? o.get("ownerName").getAsString() : "";
                    c.item = o.get("item");
                    c.reason = o.has("reason") ? o.get("reason").getAsString() : "";
                    c.time = o.has("time") ? o.get("time").getAsLong() : 0L;
                    claims.add(c);
                }
            }
            if (root.has("history")) {
                for (JsonElement e : root.getAsJsonArray("history")) {
                    JsonObject o = e.getAsJsonObject();
                    Sale s = new Sale();
                    s.id = o.get("id").getAsString();
                    s.market = o.has("market") ? o.get("market").getAsString() : MAIN;
                    s.seller = UUID.fromString(o.get("seller").getAsString());
                    s.sellerName = o.has("sellerName") ? o.get("sellerName").getAsString() : "";
                    s.buyer = UUID.fromString(o.get("buyer").getAsString());
                    s.buyerName = o.has("buyerName") ? o.get("buyerName").getAsString() : "";
                    // In history the "item" key holds only the item id string, not the full stored
                    // item as in listings and claims.
                    s.itemId = o.has("item") ? o.get("item").getAsString() : "";
                    s.count = o.has("count") ? o.get("count").getAsInt() : 1;
                    s.price = o.get("price").getAsLong();
                    s.tax = o.has("tax") ? o.get("tax").getAsLong() : 0L;
                    s.time = o.has("time") ? o.get("time").getAsLong() : 0L;
                    history.add(s);
                }
            }
            if (root.has("notices")) {
                for (JsonElement e : root.getAsJsonArray("notices")) {
                    JsonObject o = e.getAsJsonObject();
                    Notice n = new Notice();
                    n.to = UUID.fromString(o.get("to").getAsString());
                    n.text = o.get("text").getAsString();
                    n.time = o.has("time") ? o.get("time").getAsLong() : 0L;
                    notices.add(n);
                }
            }
            if (root.has("limits")) {
                for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("limits").entrySet()) {
                    // Keys are seller UUID strings, matching how save writes them.
                    limits.put(UUID.fromString(en.getKey()), en.getValue().getAsInt());
                }
            }
        }, () -> {
            // The file could not be read: start with an empty market.
            listings.clear();
            claims.clear();
            history.clear();
            notices.clear();
            markets.clear();
            limits.clear();
            nextId = 1;
            // The main market is re-added so it exists even when nothing could be loaded.
            markets.add(MAIN);
        });
    }

    /**
     * Builds one object with the same keys load reads and hands the text to Store.write. Any
     * exception is logged and swallowed, so callers go on with their in-memory changes even if the
     * file was not updated.
     */
    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("nextId", nextId);
            JsonArray mk = new JsonArray();
            for (String m : markets) {
                mk.add(m);
            }
            root.add("markets", mk);
            JsonArray lst = new JsonArray();
            for (Listing l : listings.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("id", l.id);
                o.addProperty("seller", l.seller.toString());
                o.addProperty("sellerName", l.sellerName);
                // The stored item element is added as it is; the item JSON is written without any
                // conversion.
                o.add("item", l.item);
                o.addProperty("price", l.price);
                o.addProperty("created", l.created);
                o.addProperty("expires", l.expires);
                o.addProperty("market", l.market);
                lst.add(o);
            }
            root.add("listings", lst);
            JsonArray cl = new JsonArray();
            for (Claim c : claims) {
                JsonObject o = new JsonObject();
                o.addProperty("id", c.id);
                o.addProperty("owner", c.owner.toString());
                o.addProperty("ownerName", c.ownerName);
                o.add("item", c.item);
                o.addProperty("reason", c.reason);
                o.addProperty("time", c.time);
                cl.add(o);
            }
            root.add("claims", cl);
            JsonArray hs = new JsonArray();
            for (Sale s : history) {
                JsonObject o = new JsonObject();
                o.addProperty("id", s.id);
                o.addProperty("market", s.market);
                o.addProperty("seller", s.seller.toString());
                o.addProperty("sellerName", s.sellerName);
                o.addProperty("buyer", s.buyer.toString());
                o.addProperty("buyerName", s.buyerName);
                // Written under "item" as a plain id string, the form load expects for history.
                o.addProperty("item", s.itemId);
                o.addProperty("count", s.count);
                o.addProperty("price", s.price);
                o.addProperty("tax", s.tax);
                o.addProperty("time", s.time);
                hs.add(o);
            }
            root.add("history", hs);
            JsonArray nf = new JsonArray();
            for (Notice n : notices) {
                JsonObject o = new JsonObject();
                o.addProperty("to", n.to.toString());
                o.addProperty("text", n.text);
                o.addProperty("time", n.time);
                nf.add(o);
            }
            root.add("notices", nf);
            JsonObject lim = new JsonObject();
            for (Map.Entry<UUID, Integer> en : limits.entrySet()) {
                lim.addProperty(en.getKey().toString(), en.getValue());
            }
            root.add("limits", lim);
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            // Logged only; the in-memory state is left as it is.
            Mc.LOG.error("market.json could not be written", e);
        }
    }

    /**
     * Each call appends one line to LOG; failures only produce a warning, so a market action never
     * fails because of this log.
     */
    static void log(String type, String detail) {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("time", System.currentTimeMillis());
            o.addProperty("type", type);
            o.addProperty("detail", detail);
            // Creates the directory first so the very first append works on a fresh setup.
            Files.createDirectories(Store.DIR);
            Files.writeString(LOG, o + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            Mc.LOG.warn("market log could not be written: {}", e.toString());
        }
    }

    /** Last {@code lines} market log entries, newest last. */
    static List<String> tailLog(int lines) {
        // Reads the whole file and keeps the last entries: with 500 lines and lines = 20, from is
        // 480. A line that is not valid JSON, or that lacks type or detail, is returned as raw
        // text.
        List<String> out = new ArrayList<>();
        try {
            if (!Files.exists(LOG)) {
                return out;
            }
            List<String> all = Files.readAllLines(LOG, StandardCharsets.UTF_8);
            int from = Math.max(0, all.size() - lines);
            for (int i = from; i < all.size(); i++) {
                try {
                    JsonObject o = JsonParser.parseString(all.get(i)).getAsJsonObject();
                    out.add(o.get("type").getAsString() + ": " + o.get("detail").getAsString());
                } catch (Exception e) {
                    out.add(all.get(i));
                }
            }
        } catch (Exception e) {
            Mc.LOG.warn("market log could not be read: {}", e.toString());
        }
        return out;
    }

    /**
     * Post-increment: returns the current value and moves the counter on, so the first id after a
     * fresh start is "1".
     */
    static String newId() {
        return Long.toString(nextId++);
    }

    /**
     * Counts listings across every market, so the cap checked in sell applies to a seller's total,
     * not to each market separately.
     */
    static List<Listing> mine(UUID uuid) {
        List<Listing> out = new ArrayList<>();
        for (Listing l : listings.values()) {
            if (l.seller.equals(uuid)) {
                out.add(l);
            }
        }
        return out;
    }

    static List<Claim> claimsOf(UUID uuid) {
        List<Claim> out = new ArrayList<>();
        for (Claim c : claims) {
            if (c.owner.equals(uuid)) {
                out.add(c);
            }
        }
        return out;
    }

    /** Listing cap for one seller (override or the global default). */
    static int maxListingsFor(UUID uuid) {
        // An override of any value, including 0, takes precedence over Settings.maxListings.
        Integer override = limits.get(uuid);
        return override != null ? override : Settings.maxListings;
    }

    /** Average price per unit of every item sold in the last 300 sales. */
    static Map<String, Long> avgUnit() {
        // Per item id, accumulates the sum of per-sale unit prices and the number of sales. For
        // two sales, 90 for 3 and 20 for 1, the unit prices are 30 and 20, so the result is 50 / 2
        // = 25; every division truncates, and a count below 1 is treated as 1.
        Map<String, long[]> acc = new HashMap<>();
        int from = Math.max(0, history.size() - 300);
        for (int i = from; i < history.size(); i++) {
            Sale s = history.get(i);
            long[] v = acc.computeIfAbsent(s.itemId, k -> new long[2]);
            v[0] += s.price / Math.max(1, s.count);
            v[1]++;
        }
        Map<String, Long> out = new HashMap<>();
        for (Map.Entry<String, long[]> e : acc.entrySet()) {
            out.put(e.getKey(), e.getValue()[0] / Math.max(1, e.getValue()[1]));
        }
        return out;
    }

    /**
     * Whole minutes only. For example, 90,060,000 ms left is 1501 minutes: 1 day, 61 % 60... more
     * exactly 1501 % 1440 = 61 minutes, which is 1 hour, so the result is "1d 1h". Anything above
     * zero but under a minute shows as "1m".
     */
    static String timeLeft(long expire) {
        long ms = expire - System.currentTimeMillis();
        if (ms <= 0) {
            return "expired";
        }
        long min = ms / 60000;
        long d = min / 1440;
        long h = min % 1440 / 60;
        long m = min % 60;
        if (d > 0) {
            return d + "d " + h + "h";
        }
        if (h > 0) {
            return h + "h " + m + "m";
        }
        return Math.max(1, m) + "m";
    }

    // ===== notifications =====

    /** Tells an online player directly, otherwise queues the text; keeps at most NOTICE_MAX per player. */
    private static void notice(MinecraftServer server, UUID uuid, String name, String text, boolean ping) {
        // An online player gets the text at once, plus a sound when ping is set, and nothing is
        // queued.
        class_3222 p = Mc.playerByUuid(server, uuid);
        if (p != null) {
            Mc.tell(p, OmniCommand.P + text);
            if (ping) {
                Mc.sound(server, p, "minecraft:entity.experience_orb.pickup");
            }
            return;
        }
        Notice n = new Notice();
        n.to = uuid;
        n.text = text;
        n.time = System.currentTimeMillis();
        notices.add(n);
        // Counts only this player's queued notices; other players' backlogs are not affected.
        int own = 0;
        for (Notice old : notices) {
            if (old.to.equals(uuid)) {
                own++;
            }
        }
        if (own > NOTICE_MAX) {
            // The first match in the list is this player's oldest notice, because new ones are
            // appended at the end.
            for (Iterator<Notice> it = notices.iterator(); it.hasNext(); ) {
                if (it.next().to.equals(uuid)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    // ===== claims =====

    static void addClaim(UUID uuid, String name, JsonElement item, String reason) {
        // No cap is applied here; buy checks Settings.maxClaims itself before adding, while the
        // other callers add without checking it.
        Claim c = new Claim();
        c.id = newId();
        c.owner = uuid;
        c.ownerName = name;
        c.item = item;
        c.reason = reason;
        c.time = System.currentTimeMillis();
        claims.add(c);
    }

    // ===== actions =====

    private static boolean validMarket(String id) {
        return markets.contains(id);
    }

    /** Null on success, otherwise an error message for the player. */
    static String sell(MinecraftServer server, class_3222 sp, class_1799 held, int count, long price, String marketId) {
        // Checks run in order: market, held stack, count, price range, listing cap, encoding,
        // blacklist, then the fee. Only after all of them pass is the held stack touched.
        if (!validMarket(marketId)) {
            return "That market does not exist.";
        }
        if (Mc.empty(held)) {
            return "You are not holding anything to sell.";
        }
        if (count < 1 || count > Mc.count(held)) {
            return "You only have " + Mc.count(held) + " of that item.";
        }
        if (price < Settings.minPrice) {
            return "The minimum price is " + Settings.money(Settings.minPrice) + ".";
        }
        if (price > Settings.maxPrice) {
            return "The maximum price is " + Settings.money(Settings.maxPrice) + ".";
        }
        UUID uuid = Mc.uuid(sp);
        if (mine(uuid).size() >= maxListingsFor(uuid)) {
            return "You already have " + maxListingsFor(uuid) + " active listings (the limit).";
        }
        // Only the chosen count is encoded, so a partial stack can be listed; the blacklist check
        // below uses this encoded id.
        JsonElement stored = Mc.encode(server, Mc.copy(held, count));
        if (stored == null) {
            return "That item could not be listed.";
        }
        if (Settings.blacklisted(itemId(stored))) {
            return "That item cannot be sold on the market.";
        }
        long fee = Settings.listingFee;
        // The balance is checked first, and Eco.take's own result is still checked below.
        if (fee > 0 && Eco.bal(uuid) < fee) {
            return "The listing fee is " + Settings.money(fee) + " and you do not have enough.";
        }
        if (fee > 0 && !Eco.take(uuid, Mc.nameOf(sp), fee, "market_list_fee")) {
            return "The listing fee is " + Settings.money(fee) + " and you do not have enough.";
        }
        // Runs only after every check and the fee have passed, so any refusal leaves the held
        // stack as it was.
        held.method_7934(count);
        Mc.sync(sp);
        Listing l = new Listing();
        l.id = newId();
        l.seller = uuid;
        l.sellerName = Mc.nameOf(sp);
        l.item = stored;
        l.price = price;
        l.created = System.currentTimeMillis();
        // With durationHours = 48 the listing expires 172,800,000 ms after creation.
        l.expires = l.created + Settings.durationHours * 3_600_000L;
        l.market = marketId;
        listings.put(l.id, l);
        log("list", "#" + l.id + " " + l.sellerName + " " + label(stored) + " for " + price);
        JsonObject d = Audit.data();
        d.addProperty("listing", l.id);
        d.addProperty("item", label(stored));
        d.addProperty("price", price);
        d.addProperty("fee", fee);
        Audit.log("market_list", uuid, l.sellerName, d);
        save();
        // Economy data is saved only when a fee was actually charged.
        if (fee > 0) {
            Eco.save();
        }
        return null;
    }

    /** Buys a listing. Null on success, otherwise a message for the player. */
    static String buy(MinecraftServer server, class_3222 buyer, String listingId) {
        // A listing past its expiry is refused even if sweep has not yet moved it to the claim
        // box.
        Listing l = listings.get(listingId);
        if (l == null || l.expires <= System.currentTimeMillis()) {
            return "That listing is no longer available.";
        }
        UUID uuid = Mc.uuid(buyer);
        if (l.seller.equals(uuid)) {
            return "You cannot buy your own listing.";
        }
        if (Eco.bal(uuid) < l.price) {
            return "You need " + Settings.money(l.price) + " but only have " + Settings.money(Eco.bal(uuid)) + ".";
        }
        // Decode and verify the item before any money moves.
        class_1799 item = Mc.decode(server, l.item);
        if (Mc.empty(item)) {
            return "That item is damaged and cannot be bought. Ask an operator.";
        }
        // Integer division rounds the tax down: price 1000 at 5% gives tax 50 and payout 950,
        // while price 19 at 5% gives tax 0.
        long tax = l.price * Settings.taxPercent / 100;
        long payout = l.price - tax;
        // Refuse when the seller's balance cannot take the payout.
        if (!Eco.canHold(l.seller, payout)) {
            return "The seller's balance is full, so this purchase is not possible right now.";
        }
        int count = Mc.count(item);
        int fits = Mc.fitCount(buyer, item); // stow whatever fits first; only the overflow becomes a claim
        boolean overflow = fits < count;
        JsonElement overflowItem = null;
        if (overflow) {
            // The overflow needs one free slot in the claim box, checked before anything moves.
            if (claimsOf(uuid).size() >= Settings.maxClaims) {
                return "Your inventory is full and your claim box is full (" + Settings.maxClaims
                        + " items). Free some space first.";
            }
            overflowItem = Mc.encode(server, Mc.copy(item, count - fits));
            if (overflowItem == null) {
                // Checked before anything moves.
                return "That item could not be split safely. Free some inventory space and try again.";
            }
        }
        // All checks passed: take the money, then move the item.
        if (!Eco.take(uuid, Mc.nameOf(buyer), l.price, "market_buy")) {
            return "You need " + Settings.money(l.price) + " but only have " + Settings.money(Eco.bal(uuid)) + ".";
        }
        // Removed right after the charge, so a later buy of the same id finds nothing.
        listings.remove(listingId);
        // The seller gets only the payout; the tax is deducted from the price and is not credited
        // to anyone here.
        Eco.add(l.seller, l.sellerName, payout, "market_sale");
        if (fits > 0) {
            class_1799 leftover = Mc.insert(buyer, Mc.copy(item, fits));
            // A leftover that cannot be encoded is not added as a claim.
            if (!Mc.empty(leftover)) { // cannot happen after fitCount, but never drop: claim it
                JsonElement back = Mc.encode(server, leftover);
                if (back != null) {
                    addClaim(uuid, Mc.nameOf(buyer), back, "Inventory was full when you bought it");
                }
            }
        }
        if (overflowItem != null) {
            addClaim(uuid, Mc.nameOf(buyer), overflowItem, "Inventory was full when you bought it");
        }
        Mc.sync(buyer);
        JsonObject d = Audit.data();
        d.addProperty("listing", l.id);
        d.addProperty("seller", l.seller.toString());
        d.addProperty("price", l.price);
        d.addProperty("tax", tax);
        d.addProperty("item", label(l.item));
        Audit.log("market_buy", uuid, Mc.nameOf(buyer), d);
        // The sale keeps the listing's id, market and item data even though the listing itself is
        // already gone.
        Sale sale = new Sale();
        sale.id = l.id;
        sale.market = l.market;
        sale.seller = l.seller;
        sale.sellerName = l.sellerName;
        sale.buyer = uuid;
        sale.buyerName = Mc.nameOf(buyer);
        sale.itemId = itemId(l.item);
        sale.count = itemCount(l.item);
        sale.price = l.price;
        sale.tax = tax;
        sale.time = System.currentTimeMillis();
        history.add(sale);
        // Drops the oldest entries so only the newest HISTORY_MAX sales remain.
        while (history.size() > HISTORY_MAX) {
            history.remove(0);
        }
        log("sale", "#" + l.id + " " + l.sellerName + " -> " + sale.buyerName + " " + label(l.item)
                + " for " + l.price + " (tax " + tax + ")");
        // The seller is pinged if online; otherwise the text waits in the notice queue.
        notice(server, l.seller, l.sellerName,
                "\u00A7aSold \u00A7f" + label(l.item) + "\u00A7a to \u00A7e" + sale.buyerName
                        + "\u00A7a for \u00A76" + Settings.money(payout)
                        + (tax > 0 ? " \u00A77(tax " + Settings.money(tax) + ")" : ""), true);
        // Both the market and the economy are saved because money and items changed.
        save();
        Eco.save();
        if (overflow) {
            return "Bought, but your inventory was full. The rest is waiting in your claim box (/" + Settings.cmd("claim") + ").";
        }
        return null;
    }

    /** Removes a listing (seller) or takes it down (operator): the item goes into the seller's inventory or claim box. */
    static String cancel(MinecraftServer server, class_3222 requester, String listingId, boolean admin) {
        // An operator may remove any listing, and requester may be null in that case. When the
        // requester is the seller, the seller path is taken even with admin set, so the item goes
        // straight back to them.
        Listing l = listings.get(listingId);
        if (l == null) {
            return "That listing does not exist.";
        }
        boolean own = requester != null && l.seller.equals(Mc.uuid(requester));
        if (!own && !admin) {
            return "That is not your listing.";
        }
        // The listing is removed before the item is returned, so it cannot be bought while it is
        // being handed back.
        listings.remove(listingId);
        log("cancel", "#" + l.id + " " + l.sellerName + " " + label(l.item) + (own ? "" : " (by operator)"));
        if (own) {
            class_1799 back = Mc.decode(server, l.item);
            // An item that cannot be decoded is kept in its stored form as a claim rather than
            // being lost.
            if (Mc.empty(back)) {
                addClaim(l.seller, l.sellerName, l.item, "Listing cancelled");
            } else {
                class_1799 left = Mc.insert(requester, back);
                if (!Mc.empty(left)) {
                    JsonElement sLeft = Mc.encode(server, left);
                    // If the leftover cannot be encoded, the full original item is claimed
                    // instead.
                    addClaim(l.seller, l.sellerName, sLeft != null ? sLeft : l.item, "Listing cancelled, inventory was full");
                }
                Mc.sync(requester);
            }
        } else {
            // Removals by others always go to the claim box, with a notice to the seller.
            addClaim(l.seller, l.sellerName, l.item, "Removed by an operator");
            notice(server, l.seller, l.sellerName,
                    "\u00A7eYour listing of \u00A7f" + label(l.item) + "\u00A7e was removed by an operator. Check your claim box.", false);
        }
        save();
        return null;
    }

    /**
     * Uses the same price bounds as sell, but charges no fee and leaves the expiry unchanged.
     */
    static String setPrice(class_3222 requester, String listingId, long price, boolean admin) {
        Listing l = listings.get(listingId);
        if (l == null) {
            return "That listing does not exist.";
        }
        if (!admin && (requester == null || !l.seller.equals(Mc.uuid(requester)))) {
            return "That is not your listing.";
        }
        if (price < Settings.minPrice) {
            return "The minimum price is " + Settings.money(Settings.minPrice) + ".";
        }
        if (price > Settings.maxPrice) {
            return "The maximum price is " + Settings.money(Settings.maxPrice) + ".";
        }
        l.price = price;
        log("price", "#" + l.id + " now " + price);
        save();
        return null;
    }

    /**
     * Only the seller may renew, and only presence in listings is checked, so a listing past its
     * expiry that sweep has not yet removed can still be renewed.
     */
    static String renew(class_3222 requester, String listingId) {
        Listing l = listings.get(listingId);
        if (l == null) {
            return "That listing does not exist.";
        }
        UUID uuid = Mc.uuid(requester);
        if (!l.seller.equals(uuid)) {
            return "That is not your listing.";
        }
        long fee = Settings.listingFee;
        // There is no separate balance check here; a failed charge refuses the renewal before the
        // expiry changes.
        if (fee > 0 && !Eco.take(uuid, Mc.nameOf(requester), fee, "market_renew_fee")) {
            return "Renewing costs " + Settings.money(fee) + " and you do not have enough.";
        }
        // The new expiry counts from now, not from the old expiry, so unused time is not carried
        // over.
        l.expires = System.currentTimeMillis() + Settings.durationHours * 3_600_000L;
        log("renew", "#" + l.id);
        save();
        if (fee > 0) {
            Eco.save();
        }
        return null;
    }

    /** Moves expired listings into the seller's claim box. Returns the number. */
    static int sweep(MinecraftServer server) {
        // All listings are compared against one timestamp, taken once at the start.
        long now = System.currentTimeMillis();
        int n = 0;
        for (Iterator<Listing> it = listings.values().iterator(); it.hasNext(); ) {
            Listing l = it.next();
            if (l.expires > now) {
                continue;
            }
            // Removal through the iterator is what allows deleting while walking the map.
            it.remove();
            addClaim(l.seller, l.sellerName, l.item, "Listing expired");
            notice(server, l.seller, l.sellerName,
                    "\u00A7eYour listing of \u00A7f" + label(l.item) + "\u00A7e expired. It is in your claim box (/"
                            + Settings.cmd("claim") + ").", false);
            log("expire", "#" + l.id + " " + l.sellerName + " " + label(l.item));
            n++;
        }
        // Saves only when at least one listing was moved.
        if (n > 0) {
            save();
        }
        return n;
    }

    /** Gives items from the claim box, as many as the inventory can take. */
    static String takeClaim(MinecraftServer server, class_3222 sp, String claimId) {
        // The scan does not stop at the first match, so the last claim with this id wins; ids from
        // newId are unique in any case.
        Claim c = null;
        for (Claim x : claims) {
            if (x.id.equals(claimId)) {
                c = x;
            }
        }
        // A claim owned by someone else gets the same answer as a missing one.
        if (c == null || !c.owner.equals(Mc.uuid(sp))) {
            return "That claim no longer exists.";
        }
        class_1799 item = Mc.decode(server, c.item);
        if (Mc.empty(item)) {
            return "That item is damaged. Ask an operator.";
        }
        int count = Mc.count(item);
        int fit = Mc.fitCount(sp, item);
        if (fit <= 0) {
            return "Your inventory is full.";
        }
        // The remainder is encoded before anything is inserted, so a failure leaves both the claim
        // and the inventory untouched.
        JsonElement rest = null;
        if (fit < count) {
            rest = Mc.encode(server, Mc.copy(item, count - fit));
            if (rest == null) {
                return "That stack could not be split safely. Free some inventory space and try again.";
            }
        }
        class_1799 leftover = Mc.insert(sp, Mc.copy(item, fit));
        Mc.sync(sp);
        // Leftover items are only logged; the claim is still updated below as if every item fit.
        if (!Mc.empty(leftover)) {
            Mc.LOG.error("[OmniTools] claim {}: {} items did not fit although fitCount said they would",
                    c.id, Mc.count(leftover));
        }
        // A full hand-over deletes the claim; a partial one keeps its id and place in the box and
        // just replaces the item with the remainder.
        if (rest == null) {
            claims.remove(c);
        } else {
            c.item = rest;
        }
        JsonObject d = Audit.data();
        d.addProperty("claim", c.id);
        d.addProperty("given", fit);
        d.addProperty("remaining", count - fit);
        Audit.log("market_claim", Mc.uuid(sp), Mc.nameOf(sp), d);
        save();
        return null;
    }

    /**
     * Delivers every queued notice for the joining player in queue order and removes them, then
     * reminds them of any open claims. Eco.account is called on every join, before the notices are
     * handled.
     */
    static void onJoin(MinecraftServer server, class_3222 sp) {
        UUID uuid = Mc.uuid(sp);
        Eco.account(uuid, Mc.nameOf(sp));
        boolean changed = false;
        for (Iterator<Notice> it = notices.iterator(); it.hasNext(); ) {
            Notice n = it.next();
            if (n.to.equals(uuid)) {
                Mc.tell(sp, OmniCommand.P + n.text);
                it.remove();
                changed = true;
            }
        }
        int open = claimsOf(uuid).size();
        if (open > 0) {
            Mc.tell(sp, OmniCommand.P + "\u00A7eYou have \u00A7f" + open
                    + "\u00A7e item(s) in your claim box. Use \u00A7f/" + Settings.cmd("claim") + "\u00A7e.");
        }
        // Saves and plays a sound only when notices were delivered; the claim reminder alone
        // changes nothing on disk.
        if (changed) {
            save();
            Mc.sound(server, sp, "minecraft:entity.experience_orb.pickup");
        }
    }
}
