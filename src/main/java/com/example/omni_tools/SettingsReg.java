/*
 * Keeps a sorted map from dotted setting keys to entries whose closures read and write the live
 * Settings fields. The static initializer fills the map once, mostly through the num and bool
 * helpers, plus one hand-built text entry for the PvP tier list. A caller looks an entry up by
 * key, shows its kind as a hint, reads the current value as text through get, and passes raw user
 * text to set. set either parses, checks and stores the value and returns null, or leaves the
 * field untouched and returns the error to show.
 */
package com.example.omni_tools;

/**
 * Central, validated settings registry. Every tunable reads and writes the live
 * {@link Settings} field directly, so the registry adds validation and discovery,
 * not a second copy of the data.
 */
final class SettingsReg {

    /**
     * One registry entry. min and max are filled only by num; boolean and text entries leave them
     * at 0.
     */
    static final class E {
        String key;
        /** Shown as the editor hint, e.g. "number 0..1000", "true/false". */
        String kind;
        /** Inclusive bounds for {@code number} entries (ignored otherwise). */
        long min, max;
        /**
         * Reads the live field on each call and renders it as text, e.g. "250" or "true".
         */
        java.util.function.Supplier<String> get;
        /** Validates + applies; returns null on success, else an error message. */
        java.util.function.Function<String, String> set;
    }

    /**
     * The TreeMap iterates keys alphabetically, so "admin.autoClear" is listed before
     * "economy.maxBalance". Registering the same key twice keeps only the later entry.
     */
    static final java.util.Map<String, E> ALL = new java.util.TreeMap<>();

    static {
        // ---- Economy ----
        num("economy.startingBalance", 0, 1_000_000_000_000_000L, () -> Settings.startingBalance, v -> Settings.startingBalance = v);
        num("economy.maxBalance", 1, 1_000_000_000_000_000L, () -> Settings.maxBalance, v -> Settings.maxBalance = v);
        // ---- Market ----
        num("market.listingFee", 0, 1_000_000_000_000L, () -> Settings.listingFee, v -> Settings.listingFee = v);
        // Int-backed fields are widened to long for the getter and narrowed with an int cast in
        // the setter. Every bound used with such a cast fits in an int, so a value that passed
        // validation keeps its value through the cast.
        num("market.salesTaxPercent", 0, 100, () -> (long) Settings.taxPercent, v -> Settings.taxPercent = (int) v);
        num("market.minPrice", 1, 1_000_000_000_000_000L, () -> Settings.minPrice, v -> Settings.minPrice = v);
        num("market.maxPrice", 1, 1_000_000_000_000_000L, () -> Settings.maxPrice, v -> Settings.maxPrice = v);
        num("market.maxListingsPerPlayer", 1, 1000, () -> (long) Settings.maxListings, v -> Settings.maxListings = (int) v);
        num("market.listingDurationHours", 1, 8760, () -> (long) Settings.durationHours, v -> Settings.durationHours = (int) v);
        bool("market.confirmPurchase", () -> Settings.confirmPurchase, v -> Settings.confirmPurchase = v);
        num("market.maxClaimsPerPlayer", 1, 10_000, () -> (long) Settings.maxClaims, v -> Settings.maxClaims = (int) v);
        bool("market.blockShulkerInShopChests", () -> Settings.blockShulkerInShopChests, v -> Settings.blockShulkerInShopChests = v);
        // ---- Safety ----
        num("safety.stepsPerSecond", 1, 100, () -> (long) Settings.stepsPerSecond, v -> Settings.stepsPerSecond = (int) v);
        // ---- SMP ----
        num("smp.maxHomes", 0, 100, () -> (long) Settings.smpMaxHomes, v -> Settings.smpMaxHomes = (int) v);
        num("smp.teleportWarmup", 0, 30, () -> (long) Settings.smpWarmup, v -> Settings.smpWarmup = (int) v);
        num("smp.teleportCooldown", 0, 3600, () -> (long) Settings.smpCooldown, v -> Settings.smpCooldown = (int) v);
        num("smp.maxClaims", 0, 1000, () -> (long) Settings.smpMaxClaims, v -> Settings.smpMaxClaims = (int) v);
        num("smp.maxClaimArea", 1, 100_000_000, () -> Settings.smpMaxClaimArea, v -> Settings.smpMaxClaimArea = v);
        num("smp.localChatRange", 1, 10_000, () -> (long) Settings.smpLocalChat, v -> Settings.smpLocalChat = (int) v);
        bool("smp.enforcePermissions", () -> Settings.smpEnforcePerms, v -> Settings.smpEnforcePerms = v);
        bool("smp.chatFormat", () -> Settings.smpChatFormat, v -> Settings.smpChatFormat = v);
        // ---- PvP ----
        num("pvp.killReward", 0, 1_000_000_000, () -> Settings.pvpKillReward, v -> Settings.pvpKillReward = v);
        num("pvp.deathPenalty", 0, 1_000_000_000, () -> Settings.pvpDeathPenalty, v -> Settings.pvpDeathPenalty = v);
        num("pvp.assistReward", 0, 1_000_000_000, () -> Settings.pvpAssistReward, v -> Settings.pvpAssistReward = v);
        num("pvp.streakBonus", 0, 1_000_000, () -> Settings.pvpStreakBonus, v -> Settings.pvpStreakBonus = v);
        num("pvp.combatSeconds", 0, 300, () -> (long) Settings.pvpCombatSeconds, v -> Settings.pvpCombatSeconds = (int) v);
        bool("pvp.combatLogKill", () -> Settings.pvpCombatLogKill, v -> Settings.pvpCombatLogKill = v);
        num("pvp.bountyTaxPercent", 0, 100, () -> (long) Settings.pvpBountyTaxPct, v -> Settings.pvpBountyTaxPct = (int) v);
        num("pvp.bountyMin", 1, 1_000_000_000, () -> Settings.pvpBountyMin, v -> Settings.pvpBountyMin = v);
        bool("pvp.openWorldPvp", () -> Settings.pvpWild, v -> Settings.pvpWild = v);
        // The lower bound is 1000, not 1, so input such as "500" is rejected.
        num("pvp.snapshotMaxBlocks", 1000, 5_000_000, () -> Settings.snapshotMaxBlocks, v -> Settings.snapshotMaxBlocks = v);
        // ---- Admin ----
        num("admin.rankAdminPower", 1, 4, () -> (long) Settings.rankAdminPower, v -> Settings.rankAdminPower = (int) v);
        bool("admin.autoClear", () -> Settings.autoClear, v -> Settings.autoClear = v);
        num("admin.autoClearMinutes", 1, 1440, () -> (long) Settings.autoClearMinutes, v -> Settings.autoClearMinutes = (int) v);
        num("admin.backupHours", 0, 720, () -> (long) Settings.backupHours, v -> Settings.backupHours = (int) v);
        num("admin.backupKeep", 1, 100, () -> (long) Settings.backupKeep, v -> Settings.backupKeep = (int) v);

        // ---- PvP ladder (text list, validated through the shared parser) ----
        E pv = new E();
        // Text entries get no min or max. The kind string doubles as a format hint.
        pv.key = "pvp.tiers";
        pv.kind = "text Name:elo,Name:elo";
        pv.get = () -> Settings.pvpTiers;
        // The value is stored only when PvpTier.parse accepts it. After that, resetTiers runs so
        // that tier state is rebuilt from the new string. On rejection, pvpTiers is left as it
        // was.
        pv.set = v -> {
            if (PvpTier.parse(v) == null) return "Format: Bronze:0,Silver:1000,Gold:1200";
            Settings.pvpTiers = v;
            PvpCore.resetTiers();
            return null;
        };
        ALL.put(pv.key, pv);
    }

    private SettingsReg() {}

    /**
     * Builds a number entry whose hint comes from its bounds: min 0 and max 100 give "number
     * 0..100".
     */
    private static void num(String key, long min, long max,
                            java.util.function.Supplier<Long> get,
                            java.util.function.LongConsumer set) {
        E e = new E();
        e.key = key;
        e.kind = "number " + min + ".." + max;
        e.min = min;
        e.max = max;
        e.get = () -> String.valueOf(get.get());
        e.set = v -> {
            try {
                // Long.parseLong rejects decimals, "1e3", blank input and anything outside the
                // long range; each of these falls through to the "whole number" message.
                // Surrounding spaces are trimmed first.
                long n = Long.parseLong(v.trim());
                // Bounds are inclusive. With 0..100, input "100" is stored, while " 250 " returns
                // "The value must be 0 to 100." and the setter is never called.
                if (n < min || n > max) return "The value must be " + min + " to " + max + ".";
                set.accept(n);
                return null;
            } catch (NumberFormatException ex) {
                return "A whole number is required.";
            }
        };
        ALL.put(key, e);
    }

    /**
     * Builds a true/false entry. The bounds stay unset and the hint is fixed.
     */
    private static void bool(String key, java.util.function.Supplier<Boolean> get,
                             java.util.function.Consumer<Boolean> set) {
        E e = new E();
        e.key = key;
        e.kind = "true/false";
        e.get = () -> String.valueOf(get.get());
        e.set = v -> {
            // The check ignores case and accepts four words, so "ON" is accepted. "yes" or "1"
            // returns the error and leaves the field unchanged.
            String s = v.trim().toLowerCase();
            if (!s.equals("true") && !s.equals("false") && !s.equals("on") && !s.equals("off"))
                return "Use true or false.";
            // Only "true" and "on" store true, and "false" and "off" both store false.
            set.accept(s.equals("true") || s.equals("on"));
            return null;
        };
        ALL.put(key, e);
    }
}
