package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

/**
 * The live settings. {@link SettingsReg} reads and writes these fields directly; the settings file
 * holds every registry key, the market blacklist and the command layout version.
 */
final class Settings {
    private Settings() {}

    static final Path FILE = Store.DIR.resolve("settings.json");

    // ---- Economy ----
    static long startingBalance = 100;
    static long maxBalance = 1_000_000_000_000L;
    // ---- Market ----
    static long listingFee = 0;
    static int taxPercent = 5;
    static long minPrice = 1;
    static long maxPrice = 1_000_000_000L;
    static int maxListings = 10;
    static int durationHours = 48;
    static boolean confirmPurchase = true;
    /** Size of a player's market claim box. */
    static int maxClaims = 100;
    static boolean blockShulkerInShopChests = true;
    /** Item ids ("minecraft:tnt") the market refuses; edited by /omni admin market blacklist. */
    static final Set<String> blacklist = new TreeSet<>();
    // ---- Safety ----
    static int stepsPerSecond = 10;
    // ---- SMP ----
    static int smpMaxHomes = 3;
    /** Seconds. */
    static int smpWarmup = 3;
    /** Seconds. */
    static int smpCooldown = 0;
    /** Land claims per player. */
    static int smpMaxClaims = 3;
    static long smpMaxClaimArea = 10_000;
    /** Blocks. */
    static int smpLocalChat = 100;
    static boolean smpEnforcePerms = false;
    static boolean smpChatFormat = true;
    // ---- PvP ----
    static long pvpKillReward = 10;
    static long pvpDeathPenalty = 5;
    static long pvpAssistReward = 5;
    static long pvpStreakBonus = 5;
    /** Length of the combat tag in seconds. */
    static int pvpCombatSeconds = 15;
    static boolean pvpCombatLogKill = true;
    static int pvpBountyTaxPct = 10;
    static long pvpBountyMin = 10;
    /** Open-world kills count as free-for-all (assists are paid). */
    static boolean pvpWild = true;
    static long snapshotMaxBlocks = 1_000_000;
    static String pvpTiers = PvpTier.DEFAULT;
    // ---- Admin ----
    static int rankAdminPower = 4;
    static boolean autoClear = false;
    static int autoClearMinutes = 10;
    /** 0 turns the scheduled backup off. */
    static int backupHours = 24;
    static int backupKeep = 5;
    /** Command layout of the stored data; 2 is current. A file without it is layout 1. */
    static int layoutVersion = 2;

    /** Taken after every field above has its default, so a reload starts from the defaults. */
    private static final JsonObject DEFAULTS = toJson();

    /**
     * Called first in every reload. A missing file keeps the defaults; an unreadable one is
     * quarantined by Store and the defaults are used.
     */
    static synchronized void load() {
        read(DEFAULTS);
        Store.loadFile(FILE, Settings::read, () -> read(DEFAULTS));
    }

    static synchronized void save() {
        try {
            Store.write(FILE, Store.GSON.toJson(toJson()));
        } catch (Exception e) {
            Mc.LOG.error("settings.json could not be written", e);
        }
    }

    /** Each value goes through the registry's setter, so a value out of range keeps the default. */
    private static void read(JsonObject root) {
        for (SettingsReg.E e : SettingsReg.ALL.values()) {
            JsonElement v = root.get(e.key);
            if (v == null) continue;
            String err = e.set.apply(v.getAsString());
            if (err != null) Mc.LOG.warn("[OmniTools] settings.json: {} = {} was not applied: {}", e.key, v, err);
        }
        blacklist.clear();
        if (root.has("market.blacklist"))
            for (JsonElement el : root.getAsJsonArray("market.blacklist")) blacklist.add(el.getAsString());
        layoutVersion = root.has("layoutVersion") ? root.get("layoutVersion").getAsInt() : 1;
    }

    private static JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("layoutVersion", layoutVersion);
        for (SettingsReg.E e : SettingsReg.ALL.values()) {
            String v = e.get.get();
            if (e.kind.startsWith("number")) root.addProperty(e.key, Long.parseLong(v));
            else if (e.kind.equals("true/false")) root.addProperty(e.key, Boolean.parseBoolean(v));
            else root.addProperty(e.key, v);
        }
        JsonArray list = new JsonArray();
        for (String id : blacklist) list.add(id);
        root.add("market.blacklist", list);
        return root;
    }

    /** Whole units with the currency word, e.g. "1,250 coins". */
    static String money(long amount) {
        return Placeholders.number(amount) + (amount == 1 ? " coin" : " coins");
    }

    /** The name a built-in player command is installed under: its own name. */
    static String cmd(String name) {
        return name;
    }

    /** Names of the built-in player commands: SmpCmd's install list and Store's seeds. */
    static Set<String> builtinNames() {
        Set<String> names = new TreeSet<>();
        for (String[] a : SmpCmd.ALIASES) names.add(cmd(a[0]));
        for (String[] s : Store.SEEDS) names.add(cmd(s[0]));
        return names;
    }

    static boolean blacklisted(String itemId) {
        return blacklist.contains(itemId);
    }
}
