package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** In-memory PvP state: bounties, kill streaks, combat tagging and damage assists. */
final class PvpCore {
    static final Path BOUNTIES = PvpStats.DIR.resolve("bounties.json");

    /** An open bounty on a player's head. */
    static final class Bounty {
        long amount;
        UUID by;
        String byName = "";
        String name = ""; // the target's
    }

    /**
     * Keyed by target, so a player carries at most one bounty; later placements add to it.
     */
    static final Map<UUID, Bounty> BOUNTY = new HashMap<>(); // target -> bounty
    static final Map<UUID, Integer> STREAK = new HashMap<>(); // kills since last death
    static final DamageLog DAMAGE = new DamageLog();
    static final CombatTag COMBAT = new CombatTag();
    static final long ASSIST_WINDOW_MS = 10_000;
    static final double ASSIST_MIN_DAMAGE = 4.0;

    private static final Map<UUID, long[]> LAST_HIT = new HashMap<>();

    private static List<PvpTier.T> tiers;

    private PvpCore() {
    }

    /** The configured ELO tiers; falls back to the default ladder if the config is invalid. */
    static List<PvpTier.T> tiers() {
        // Parsed once and cached until resetTiers; the shipped default ladder is used when the
        // configured spec is rejected.
        if (tiers == null) {
            tiers = PvpTier.parse(Settings.pvpTiers);
            if (tiers == null)
                tiers = PvpTier.parse(PvpTier.DEFAULT);
        }
        return tiers;
    }

    /** Forces the tiers to be re-read on next use. */
    static void resetTiers() {
        tiers = null;
    }

    static String tierOf(UUID id, String mode) {
        return PvpTier.of(tiers(), PvpStats.get(id, mode).elo).name;
    }

    // ----- combat tagging & assists --------------------------------------

    /** Records damage between two players and (re)tags both sides. */
    static void onDamage(UUID target, UUID attacker, double amount) {
        // Self-damage neither logs damage nor tags anyone.
        if (target.equals(attacker))
            return;
        long now = System.currentTimeMillis();
        DAMAGE.hit(target, attacker, amount, now);
        LAST_ATTACKER.put(target, attacker);
        // Both sides get the same tag length, converted from seconds; 15 seconds gives 15000 ms.
        long combatMs = Settings.pvpCombatSeconds * 1000L;
        COMBAT.tag(target, now, combatMs);
        COMBAT.tag(attacker, now, combatMs);
    }

    private static final Map<UUID, UUID> LAST_ATTACKER = new HashMap<>();

    /** Who hit this player most recently, while still tagged. */
    static UUID lastAttacker(UUID id) {
        UUID attacker = LAST_ATTACKER.get(id);
        // A stale attacker entry is ignored once the tag has run out, so it needs no separate
        // expiry.
        return attacker != null && COMBAT.tagged(id, System.currentTimeMillis()) ? attacker : null;
    }

    static boolean inCombat(UUID id) {
        return COMBAT.tagged(id, System.currentTimeMillis());
    }

    static long combatSeconds(UUID id) {
        long ms = COMBAT.remainingMs(id, System.currentTimeMillis());
        // For example, 1001 ms gives 2 and 0 ms gives 0.
        return (ms + 999) / 1000; // round up: 1 ms still means 1 second
    }

    /** Clears all combat state for a player. */
    static void clearCombat(UUID id) {
        COMBAT.clear(id);
        LAST_ATTACKER.remove(id);
        DAMAGE.forget(id);
    }

    /** Chat broadcast to every player (server-wide events like streaks). */
    private static void broadcast(MinecraftServer server, String text) {
        for (var p : Mc.online(server))
            Mc.tell(p, OmniCommand.P + text);
    }

    /**
     * A player died to another player: income for the killer, loss for the victim,
     * bounty claims, kill streaks and damage assists.
     */
    static void onKill(MinecraftServer server, class_3222 killer, class_3222 victim, String mode,
            boolean freeForAll) {
        UUID kid = Mc.uuid(killer), vid = Mc.uuid(victim);
        String kName = Mc.nameOf(killer), vName = Mc.nameOf(victim);
        long now = System.currentTimeMillis();

        // --- streaks: the killer's streak grows, the victim's resets --------
        int streak = STREAK.merge(kid, 1, Integer::sum);
        int ended = STREAK.getOrDefault(vid, 0);
        STREAK.remove(vid);

        // A multiplier of 0 blocks both the kill reward and the bounty claim below.
        double mult = Session.FARM.multiplier(kid, vid, now);

        if (ended >= 5)
            broadcast(server, "§e" + kName + "§7 ended the " + ended + " kill streak of §e" + vName + "§7!");
        // Announces at 3, 5, 10, 15 and so on.
        if ((streak >= 3 && streak % 5 == 0) || streak == 3)
            broadcast(server, "§6" + kName + "§7 is on a §c" + streak + " kill streak§7!");

        if (freeForAll && mult > 0) {
            // Kill reward (scaled by diminishing returns) + streak bonus.
            long bonus = streak >= 3 ? Math.min(50, (long) (streak - 2) * Settings.pvpStreakBonus) : 0;
            long reward = Math.round(Settings.pvpKillReward * mult)
                    + (Settings.pvpStreakBonus > 0 ? bonus : 0);
            if (reward > 0) {
                Eco.add(kid, kName, reward, "pvp_kill");
                Mc.tell(killer, OmniCommand.P + "§a+" + Settings.money(reward) + "§7 for killing " + vName
                        + (bonus > 0 ? " (streak bonus " + Settings.money(bonus) + ")" : ""));
            }
            // Death penalty, capped by the victim's balance.
            long loss = Math.min(Eco.bal(vid), Settings.pvpDeathPenalty);
            if (loss > 0)
                Eco.take(vid, vName, loss, "pvp_death");
        } else if (freeForAll && mult == 0) {
            Mc.tell(killer, OmniCommand.P + "§7No reward: you killed the same player again too quickly.");
        }

        // --- bounty claim: the first eligible kill collects ----------------
        Bounty b = BOUNTY.get(vid);
        // Claims do not depend on freeForAll. Only the most recent placer is excluded, so earlier
        // placers on the same target can still collect.
        if (b != null && mult > 0 && !b.by.equals(kid)) {
            BOUNTY.remove(vid);
            // Integer division rounds the tax down: 999 at 10 % gives a cut of 99 and a payout of
            // 900.
            long cut = b.amount * Settings.pvpBountyTaxPct / 100;
            long payout = b.amount - cut;
            Eco.add(kid, kName, payout, "bounty_claim");
            broadcast(server, "§6" + kName + "§7 collected the §a" + Settings.money(payout)
                    + "§7 bounty on §e" + vName + "§7!");
            saveBounties();
        }

        // --- damage assists ------------------------------------------------
        if (freeForAll && Settings.pvpAssistReward > 0) {
            // This must run before clearCombat below, which forgets the victim's damage log.
            for (UUID assistId : DAMAGE.assists(vid, kid, now, ASSIST_WINDOW_MS, ASSIST_MIN_DAMAGE)) {
                var assister = Mc.playerByUuid(server, assistId);
                // Assisters who are offline get nothing.
                if (assister == null)
                    continue;
                Eco.add(assistId, Mc.nameOf(assister), Settings.pvpAssistReward, "pvp_assist");
                Mc.tell(assister, OmniCommand.P + "§a+" + Settings.money(Settings.pvpAssistReward)
                        + "§7 for helping to kill " + vName);
            }
        } else {
            DAMAGE.forget(vid);
        }

        // --- stats & audit ---------------------------------------------------
        PvpStats.get(kid, mode).kills++;
        PvpStats.get(vid, mode).deaths++;
        // This also wipes the victim's damage log and last attacker.
        clearCombat(vid);
        Audit.log("pvp_kill", kid, kName, null);
    }

    /** Places (or adds to) a bounty. Returns an error message or null on success. */
    static String placeBounty(UUID by, String byName, UUID target, String targetName, long amount) {
        if (by.equals(target))
            return "You cannot put a bounty on yourself.";
        if (amount < Settings.pvpBountyMin)
            return "The minimum bounty is " + Settings.money(Settings.pvpBountyMin) + ".";
        // The money is taken before the bounty is recorded; on failure nothing changes.
        if (!Eco.take(by, byName, amount, "bounty_place"))
            return "You do not have " + Settings.money(amount) + ".";
        Bounty b = BOUNTY.computeIfAbsent(target, k -> new Bounty());
        b.amount += amount;
        // Each new placement overwrites the placer, while the amount keeps adding up.
        b.by = by;
        b.byName = byName;
        b.name = targetName;
        saveBounties();
        Eco.save();
        return null;
    }

    // --- persistence --------------------------------------------------------

    static synchronized void loadBounties() {
        BOUNTY.clear();
        Store.loadFile(BOUNTIES, root -> {
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Bounty b = new Bounty();
                b.amount = o.get("amount").getAsLong();
                b.by = UUID.fromString(o.get("by").getAsString());
                b.byName = o.get("byName").getAsString();
                if (o.has("name")) b.name = o.get("name").getAsString();
                BOUNTY.put(UUID.fromString(e.getKey()), b);
            }
        }, BOUNTY::clear);
    }

    static synchronized void saveBounties() {
        try {
            JsonObject root = new JsonObject();
            for (var e : BOUNTY.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("amount", e.getValue().amount);
                o.addProperty("by", e.getValue().by.toString());
                o.addProperty("byName", e.getValue().byName);
                o.addProperty("name", e.getValue().name);
                root.add(e.getKey().toString(), o);
            }
            Store.write(BOUNTIES, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("bounties.json could not be written", e);
        }
    }

    /** Open bounties sorted by amount, descending. */
    static List<Map.Entry<UUID, Bounty>> topBounties(int max) {
        List<Map.Entry<UUID, Bounty>> list = new ArrayList<>(BOUNTY.entrySet());
        list.sort((a, b) -> Long.compare(b.getValue().amount, a.getValue().amount));
        // Copying the sublist detaches the result from the full sorted list.
        return list.size() > max ? new ArrayList<>(list.subList(0, max)) : list;
    }

    // ----- seasons ---------------------------------------------------------

    /** Pulls every rating towards 1000, keeping keepPct percent of the distance (at least 100),
     *  and clears the records. Returns the number of players reset. */
    static int newSeason(int keepPct) {
        int count = 0;
        for (Map<String, PvpStats.S> modes : PvpStats.STAT.values()) {
            for (PvpStats.S s : modes.values()) {
                // Integer arithmetic: with keepPct 50, 1400 becomes 1200, 600 becomes 800 and 1333
                // becomes 1166; keepPct 0 sets everyone to 1000.
                s.elo = Math.max(Elo.FLOOR, Elo.START + (s.elo - Elo.START) * keepPct / 100);
                s.wins = s.losses = s.draws = 0;
                s.streak = s.best = 0;
                s.kills = s.deaths = 0;
            }
            // Counted once per player, not once per mode.
            count++;
        }
        // Only kill streaks are cleared here; the win streaks inside the stats were zeroed above.
        STREAK.clear();
        PvpStats.save();
        return count;
    }
}
