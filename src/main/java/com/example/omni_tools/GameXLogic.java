package com.example.omni_tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

/** Pure logic of the loot/generator/shop systems, free of engine calls. */
final class GameXLogic {

    /**
     * Optional namespace, a path that may contain '/', and at most one bracket group of up to 200
     * characters with no ']' or whitespace inside. Uppercase never matches.
     */
    private static final Pattern ITEM_SPEC =
            Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?(\\[[^\\]\\s]{0,200}\\])?");
    /**
     * Same id shape as ITEM_SPEC, but brackets are not allowed.
     */
    private static final Pattern BLOCK_ID = Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");

    private GameXLogic() {}

    /** Normalized block id from user input/a held block item: no state, no namespace. */
    static String blockId(String raw) {
        if (raw == null) {
            return "";
        }
        String id = raw;
        final int bracket = id.indexOf('[');
        if (bracket >= 0) {
            id = id.substring(0, bracket);
        }
        if (id.startsWith("minecraft:")) {
            id = id.substring(10);
        }
        return id;
    }

    /** "instabreak+honey_block" / "honey_block,slime_block" → normalized ids; null = invalid. */
    static Set<String> parseBlockSet(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        final Set<String> out = new HashSet<>();
        for (String part : raw.trim().toLowerCase(Locale.ROOT).split("[+,]")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            if (!BLOCK_ID.matcher(part).matches()) {
                return null;
            }
            out.add(blockId(part));
        }
        return out.isEmpty() ? null : out;
    }

    /** An item id, optionally carrying one bracketed component string. */
    static boolean validItemSpec(String spec) {
        return spec != null && ITEM_SPEC.matcher(spec).matches();
    }

    /**
     * The namespace is added only when the part before '[' has no colon. null returns "".
     */
    static String fullItemId(String spec) {
        if (spec == null) {
            return "";
        }
        final int bracket = spec.indexOf('[');
        final String id = bracket >= 0 ? spec.substring(0, bracket) : spec;
        final String extra = bracket >= 0 ? spec.substring(bracket) : "";
        return (id.contains(":") ? id : "minecraft:" + id) + extra;
    }

    /** Namespaced id without components; null-safe. */
    static String idOf(String spec) {
        final String full = fullItemId(spec);
        final int bracket = full.indexOf('[');
        return bracket >= 0 ? full.substring(0, bracket) : full;
    }

    /** 36 = feet … 39 = head, -1 = not armor. */
    static int armorSlot(String itemId) {
        if (itemId == null) {
            return -1;
        }
        if (itemId.endsWith("_boots")) {
            return 36;
        }
        if (itemId.endsWith("_leggings")) {
            return 37;
        }
        if (itemId.endsWith("_chestplate")) {
            return 38;
        }
        if (itemId.endsWith("_helmet")) {
            return 39;
        }
        return -1;
    }

    /** `count` distinct random indices below `size`. */
    static List<Integer> pickSlots(Random rnd, int count, int size) {
        final List<Integer> free = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            free.add(i);
        }
        final List<Integer> out = new ArrayList<>();
        final int n = Math.max(0, Math.min(count, size));
        for (int i = 0; i < n; i++) {
            out.add(free.remove(rnd.nextInt(free.size())));
        }
        return out;
    }

    /** Index pick weighted by weights[i]; -1 for an empty table. */
    static int weightedIndex(Random rnd, int[] weights) {
        if (weights.length == 0) {
            return -1;
        }
        long total = 0;
        for (int w : weights) {
            total += Math.max(1, w);
        }
        long roll = (long) (rnd.nextDouble() * total);
        for (int i = 0; i < weights.length; i++) {
            roll -= Math.max(1, weights[i]);
            if (roll < 0) {
                return i;
            }
        }
        // Only reached if the double roll rounds up to total.
        return weights.length - 1;
    }

    /** Inclusive integer between a and b (either order). */
    static int between(Random rnd, int a, int b) {
        final int lo = Math.min(a, b);
        final int hi = Math.max(a, b);
        return lo + rnd.nextInt(hi - lo + 1);
    }

    static final class Cost {
        final String item;
        final int amount;

        Cost(String item, int amount) {
            this.item = item;
            this.amount = amount;
        }
    }

    /**
     * Insertion order decides which alias currencyName returns when searching.
     */
    static final Map<String, String> CURRENCY = new LinkedHashMap<>();

    static {
        CURRENCY.put("iron", "minecraft:iron_ingot");
        CURRENCY.put("gold", "minecraft:gold_ingot");
        CURRENCY.put("diamond", "minecraft:diamond");
        CURRENCY.put("emerald", "minecraft:emerald");
    }

    /** "iron:4" with a currency alias, or any single item id with a price; null = invalid. */
    static Cost parseCost(String raw) {
        if (raw == null) {
            return null;
        }
        final String s = raw.trim().toLowerCase(Locale.ROOT);
        final int colon = s.lastIndexOf(':');
        // Rejects ":4" and "iron:", which have an empty key or an empty amount.
        if (colon <= 0 || colon == s.length() - 1) {
            return null;
        }
        final int amount;
        try {
            amount = Integer.parseInt(s.substring(colon + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (amount < 1 || amount > 64 * 36) {
            return null;
        }
        final String key = s.substring(0, colon);
        String item = CURRENCY.get(key);
        if (item == null) {
            // Any other item id works as currency, but only without components.
            if (!BLOCK_ID.matcher(key).matches()) {
                return null;
            }
            item = fullItemId(key);
        }
        return new Cost(item, amount);
    }

    /** Inverse of parseCost's alias set, for writing shop rows back out. */
    static String currencyName(String item) {
        for (Map.Entry<String, String> e : CURRENCY.entrySet()) {
            if (e.getValue().equals(item)) {
                return e.getKey();
            }
        }
        return item.startsWith("minecraft:") ? item.substring(10) : item;
    }

    /** every (seconds) → ticks at 10 per second, at least 1. */
    static int intervalTicks(double every) {
        return (int) Math.max(1L, Math.round(every * 10));
    }

    /** Whether something with the given interval fires on this tick; never on tick 0. */
    static boolean due(long tick, int interval) {
        return interval > 0 && tick > 0 && tick % interval == 0;
    }

    /** Within radius horizontally, and from one below to `height` above cy vertically. */
    static boolean near(
            double x, double y, double z, double cx, double cy, double cz, double radius,
            double height) {
        return Math.abs(x - cx) <= radius
                && Math.abs(z - cz) <= radius
                && y >= cy - 1.0 && y <= cy + height;
    }

    /** Never moves backwards. */
    static int advance(int current, int target) {
        return Math.max(current, target);
    }

    /** Ticks (10 per second) → "m:ss.t". */
    static String timeText(long ticks) {
        final long t = Math.max(0, ticks);
        final long seconds = t / 10;
        final long m = seconds / 60;
        final long s = seconds % 60;
        return m + ":" + (s < 10 ? "0" : "") + s + "." + (t % 10);
    }

    /** Identity of one sign block: world + position. */
    static String signKey(String world, int x, int y, int z) {
        // "|" separates the parts so that different positions never produce the same key.
        return world + "|" + x + "|" + y + "|" + z;
    }

    /**
     * One sign line: quotes and backslashes dropped, newlines turned into spaces, trimmed
     * and cut to 15 characters.
     */
    static String signLine(String text) {
        if (text == null) {
            return "";
        }
        final String s =
                text.replace("\"", "").replace("\\", "").replace("'", "").replace("\n", " ")
                        .trim();
        return s.length() > 15 ? s.substring(0, 15) : s;
    }
}
