/*
 * Static handlers take the server's untyped callback arguments, cast them, and decide whether
 * damage, death, block breaking, block and entity use, and chat may go ahead, returning a Boolean
 * or an action result. The decisions check in a fixed order: a Session the player is in gets the
 * first say, then blocks covered by a session, then dimension flags, then land claims. Operators
 * are let through at several of these steps. The join and leave handlers keep per-player data in
 * other classes in step with connections. SHOP_LAST and the cached chat-text getter are the only
 * state kept here.
 */
package com.example.omni_tools;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric event handlers. Handlers take raw Object parameters and cast to the concrete types they need.
 */
final class Events {
    private Events() {}

    /** Block id suffixes that count as containers for the use-block build check. */
    private static final Set<String> CONTAINERS = Set.of("chest", "barrel", "shulker_box", "furnace", "smoker", "blast_furnace", "hopper", "dropper", "dispenser", "brewing_stand", "lectern", "jukebox", "crafter", "decorated_pot", "chiseled_bookshelf");

    /**
     * Strips block-state properties after "[" before matching, so "minecraft:chest[facing=north]"
     * becomes "minecraft:chest" and matches by suffix; a null id is not a container.
     */
    private static boolean isContainer(String blockId) {
        if (blockId == null) return false;
        String path = blockId.contains("[") ? blockId.substring(0, blockId.indexOf('[')) : blockId;
        for (String container : CONTAINERS) {
            if (path.endsWith(container) || path.contains("_" + container)) return true;
        }
        return false;
    }

    /**
     * Yields the damage source's method_5529 entity only when it is a server player, else null.
     */
    private static class_3222 attackerOf(Object damageSource) {
        return ((class_1282) damageSource).method_5529() instanceof class_3222 player ? player : null;
    }

    /** Lets the player's session handle the death; returns false when the session takes it over. */
    static Object allowDeath(Object entity, Object damageSource) {
        // Deaths pass through unchanged for non-players, when no server is running, and for
        // players not in a session.
        if (!(entity instanceof class_3222 player)) return Boolean.TRUE;
        MinecraftServer srv = Ticker.server();
        Session session = srv == null ? null : Session.of(Mc.uuid(player));
        if (session == null) return Boolean.TRUE;
        class_3222 killer = attackerOf(damageSource);
        // With no player attacker in the source, the player's method_6065 entity is used as the
        // killer when it is a server player.
        if (killer == null && player.method_6065() instanceof class_3222 lastHitter) killer = lastHitter;
        // Negated because onDeath returns true when the session takes over the death, and that
        // must cancel the normal one.
        return !session.onDeath(srv, player, killer);
    }

    /** Session rules + wilderness PvP flag + claim no-PvP. Also reports allowed player damage to
     * {@link PvpCore#onDamage}. */
    static Object allowDamage(Object entity, Object damageSource, Object amount) {
        Object allowed = allowDamage0(entity, damageSource);
        // Only damage that was allowed, dealt to a player by a different player, is reported; an
        // amount that is not a Float counts as 1.0.
        if (Boolean.TRUE.equals(allowed) && entity instanceof class_3222 target) {
            class_3222 attacker = attackerOf(damageSource);
            if (attacker != null && attacker != target) PvpCore.onDamage(Mc.uuid(target), Mc.uuid(attacker), amount instanceof Float f ? f.doubleValue() : 1.0);
        }
        return allowed;
    }

    private static Object allowDamage0(Object entity, Object damageSource) {
        if (!(entity instanceof class_3222 player)) return Boolean.TRUE;
        class_3222 attacker = attackerOf(damageSource);
        Session session = Session.of(Mc.uuid(player));
        Session attackerSession = attacker == null ? null : Session.of(Mc.uuid(attacker));
        // The victim's session decides alone; a victim outside any session cannot be hurt by an
        // attacker who is in one.
        if (session != null) return session.allowDamage(Mc.uuid(player), attacker == null ? null : Mc.uuid(attacker));
        if (attackerSession != null) return Boolean.FALSE; // busy outside their match
        if (attacker != null && attacker != player) {
            // Operator attackers skip both the dimension "pvp" flag and the claim check; damage
            // with no player attacker outside sessions is allowed.
            if (OmniCommand.op(attacker.method_64396())) return Boolean.TRUE;
            Mc.Loc loc = Mc.loc(player);
            if (!Dims.flag(Mc.worldId(loc.world), "pvp")) return Boolean.FALSE;
            if (Land.noPvpAt(Mc.worldId(loc.world), loc.x, loc.y, loc.z)) return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /** Outside a session: credits the killer (or last attacker) with a wilderness kill, else clears combat and streak. */
    static void afterDeath(Object entity, Object damageSource) {
        if (!(entity instanceof class_3222 player)) return;
        MinecraftServer srv = Ticker.server();
        if (srv == null) return;
        UUID victim = Mc.uuid(player);
        // Deaths inside a session are left to the session.
        if (Session.of(victim) != null) return;
        class_3222 killer = attackerOf(damageSource);
        // With no player in the damage source, this falls back to PvpCore's last attacker, who
        // must be online to be found.
        if (killer == null) {
            UUID lastHit = PvpCore.lastAttacker(victim);
            if (lastHit != null) killer = Mc.playerByUuid(srv, lastHit);
        }
        // Self-kills and deaths with no killer clear combat and the kill streak instead of
        // crediting anyone.
        if (killer != null && killer != player) PvpCore.onKill(srv, killer, player, "wild", Settings.pvpWild);
        else {
            PvpCore.clearCombat(victim);
            PvpCore.STREAK.remove(victim);
        }
    }

    /** Join: name cache, maintenance kick, rank sync. */
    static void onJoin(Object handler) {
        MinecraftServer srv = Ticker.server();
        if (srv == null || !(handler instanceof class_3244 network)) return;
        class_3222 player = network.method_32311();
        // The name is recorded before the maintenance check, so players who are kicked are still
        // named.
        PvpStats.name(Mc.uuid(player), Mc.nameOf(player));
        if (AdminCmd.maintenanceBlocks(player)) {
            // Returns right after the kick, so a blocked player gets no rank sync.
            Mc.consoleExec(srv, "kick " + Mc.nameOf(player) + " " + AdminCmd.maintenanceMessage());
            return;
        }
        Ranks.forget(Mc.uuid(player));
        Ranks.syncPlayer(srv, player);
    }

    /** Disconnect: combat-log punishment, membership/per-player-state cleanup. */
    static void onLeave(Object handler) {
        MinecraftServer srv = Ticker.server();
        if (srv == null || !(handler instanceof class_3244 network)) return;
        class_3222 player = network.method_32311();
        UUID id = Mc.uuid(player);
        // A logout is punished only when the setting is on, the player is in combat, is not in a
        // session and has no positive bypasscombat rank attribute; everyone online is told before
        // the console kill.
        if (Settings.pvpCombatLogKill && PvpCore.inCombat(id) && Session.of(id) == null && Ranks.attr(id, "bypasscombat", 0.0) <= 0) {
            for (class_3222 other : Mc.online(srv))
                Mc.tell(other, OmniCommand.P + "§c" + Mc.nameOf(player) + " logged out during combat!");
            Mc.consoleExec(srv, "kill " + Mc.nameOf(player));
        }
        // This cleanup runs for every player who leaves, punished or not.
        PvpCore.clearCombat(id);
        Session.leave(id);
        GameExtras.forget(id);
        SignShops.forget(id);
        Board.forget(id);
        Ranks.forget(id);
    }

    /** Block break: shop-sign lock, land claims, dimension build flag. */
    static Object allowBreak(Object worldAccess, Object entity, Object blockPos) {
        if (!(entity instanceof class_3222 player) || !(blockPos instanceof class_2338 pos)) return Boolean.TRUE;
        // A shop-sign lock refuses the break before any build rule is checked.
        if (!SignShops.allowBreak(player, Mc.worldIdOf((class_1937) worldAccess), pos.method_10263(), pos.method_10264(), pos.method_10260())) return Boolean.FALSE;
        return blockAllowed(player, Mc.worldIdOf((class_1937) worldAccess), pos.method_10263(), pos.method_10264(), pos.method_10260(), true, false);
    }

    /**
     * The first check that applies decides: the player's own session, then a block covered by
     * another session (operators only, with no message), then the dimension build flag (skipped
     * for operators and rank power 1 or more), then the claim at the block.
     */
    private static boolean blockAllowed(class_3222 player, String wid, int x, int y, int z, boolean breaking, boolean interacting) {
        UUID id = Mc.uuid(player);
        Session session = Session.of(id);
        if (session != null) return session.allowBlock(id, breaking, wid, x, y, z);
        if (Session.coveringBlock(wid, x, y, z) != null) return OmniCommand.op(player.method_64396());
        if (!Dims.flag(wid, "build") && !OmniCommand.op(player.method_64396()) && Ranks.power(id) < 1) {
            Mc.actionBar(player, "§cBuilding is not allowed in this dimension.");
            return false;
        }
        ClaimIndex.Claim claim = Land.INDEX.at(wid, x, y, z);
        if (claim != null && !claim.canBuild(id) && !OmniCommand.op(player.method_64396())) {
            Mc.actionBar(player, "§cThis land belongs to " + claim.ownerName + ".");
            return false;
        }
        return true;
    }

    /** Block use: sign shops, golden-shovel corner select, build rules. */
    static Object use(Object playerObj, Object worldObj, Object hitObj) {
        // field_5811 is returned where this handler does not act on the click, and field_5814
        // where it consumes or refuses it.
        if (!(playerObj instanceof class_3222 player) || !(hitObj instanceof class_3965 hit) || !(worldObj instanceof class_3218 world))
            return class_1269.field_5811;
        MinecraftServer srv = Ticker.server();
        if (srv == null) return class_1269.field_5811;
        class_2338 pos = hit.method_17777();
        int x = pos.method_10263();
        int y = pos.method_10264();
        int z = pos.method_10260();
        String wid = Mc.worldIdOf(world);
        // Each handler that claims the click ends processing, so sign-shop picking, GameExtras
        // selection and shop clicks win over golden-shovel claim selection and the build rules.
        if (SignShops.onPick(srv, player, world, x, y, z)) return class_1269.field_5814;
        if (GameExtras.onSelect(srv, player, world, x, y, z)) return class_1269.field_5814;
        if (SignShops.click(srv, player, wid, x, y, z)) return class_1269.field_5814;
        class_1799 main = Mc.mainHand(player);
        if (!Mc.empty(main) && Mc.itemId(srv, main).equals("minecraft:golden_shovel") && Land.select(player, wid, x, z)) return class_1269.field_5814;
        Session session = Session.of(Mc.uuid(player));
        // Spectators in a session cannot use any block.
        if (session != null && session.isSpectator(Mc.uuid(player))) return class_1269.field_5814;
        // Only a click with an item in hand or on a container goes through the build rules; an
        // empty hand on any other block passes.
        boolean interacting = !Mc.empty(main) || isContainer(Mc.stateAt(world, x, y, z));
        if (!interacting) return class_1269.field_5811;
        return blockAllowed(player, wid, x, y, z, false, true) ? class_1269.field_5811 : class_1269.field_5814;
    }

    // Last time each player opened a shop GUI, used to throttle repeated entity clicks.
    private static final Map<UUID, Long> SHOP_LAST = new HashMap<>();

    /** Entity use: opens a shop's GUI when a player in that shop's session right-clicks its entity.
     * Throttled to one open per 400 ms. */
    static Object useEntity(Object playerObj, Object worldObj, Object entityObj) {
        if (!(playerObj instanceof class_3222 player) || !(worldObj instanceof class_3218 world) || !(entityObj instanceof class_1297 entity))
            return class_1269.field_5811;
        // Player entities are never treated as shops.
        if (entity instanceof class_1657) return class_1269.field_5811;
        MinecraftServer srv = Ticker.server();
        if (srv == null) return class_1269.field_5811;
        Session shop = GameExtras.shopAt(Mc.worldIdOf(world), entity.method_23317(), entity.method_23318(), entity.method_23321());
        if (shop == null) return class_1269.field_5811;
        UUID pid = Mc.uuid(player);
        long now = System.currentTimeMillis();
        Long last = SHOP_LAST.get(pid);
        // The timestamp updates only when the GUI opens, so clicks 400 ms or less after an open do
        // nothing, and a player whose session is not this shop never opens it.
        if ((last == null || now - last > 400) && Session.of(pid) == shop) {
            SHOP_LAST.put(pid, now);
            ShopGui.open(srv, player, shop);
        }
        // Any click on a shop entity is consumed, even when throttled or refused.
        return class_1269.field_5814;
    }

    // The chat message's text accessor is discovered once by structure.
    private static Method TEXT_METHOD;
    /**
     * Set before the search, so a payload class with no matching getter is not searched again.
     */
    private static boolean TEXT_SEARCHED;

    /** Chat: hands the message text to {@link Social#onChat}. */
    static Object allowChat(Object payload, Object sender) {
        // Non-player senders, unreadable text or no running server all let the message through.
        if (!(sender instanceof class_3222 player)) return Boolean.TRUE;
        String text = textOf(payload);
        MinecraftServer srv = Ticker.server();
        if (text != null && srv != null) return Social.onChat(srv, player, text);
        return Boolean.TRUE;
    }

    /** The chat text inside a chat message: the first no-arg {@code String} getter other than {@code toString}. */
    private static String textOf(Object payload) {
        try {
            // The getter is found on the first payload's class and reused for every later payload.
            // Class.getMethods returns methods in no set order, so with several String getters the
            // choice is not fixed.
            if (!TEXT_SEARCHED) {
                TEXT_SEARCHED = true;
                for (Method m : payload.getClass().getMethods()) {
                    if (m.getParameterCount() != 0 || m.getReturnType() != String.class) continue;
                    if (m.getDeclaringClass() == Object.class || m.getName().equals("toString")) continue;
                    TEXT_METHOD = m;
                    break;
                }
            }
            // Any failure, including a cast or invocation error, yields null, which allowChat
            // treats as allowed.
            return TEXT_METHOD == null ? null : (String) TEXT_METHOD.invoke(payload);
        } catch (Throwable sink) { return null; }
    }
}
