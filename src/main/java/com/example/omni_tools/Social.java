/*
 * Keeps per-player nicknames, mutes and chat channels, rebuilds chat messages, and registers the
 * chat, nickname and moderation commands. onChat is the chat hook. It checks MUTES, dropping an
 * expired entry and saving. It then reads the sender's channel from CHANNEL, builds one formatted
 * line with rank prefix, suffix and nickname, and sends it to each online player who passes the
 * channel filter. The commands edit NICK, MUTES and CHANNEL; save() writes only NICK and MUTES
 * into one JSON file keyed by uuid, load() reads them back, and CHANNEL lives in memory only.
 */
package com.example.omni_tools;

import static com.example.omni_tools.OmniCommand.arg;
import static com.example.omni_tools.OmniCommand.fail;
import static com.example.omni_tools.OmniCommand.line;
import static com.example.omni_tools.OmniCommand.lit;
import static com.example.omni_tools.OmniCommand.ok;
import static com.example.omni_tools.OmniCommand.str;
import static com.example.omni_tools.Store.norm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

final class Social {

    private Social() {}

    static final Path FILE = SmpData.DIR.resolve("social.json");
    /**
     * Whitelist for /chat and its tab suggestions; onChat recognises "staff", "trade" and "local"
     * by name, so any other value is handled like global.
     */
    static final String[] CHANNELS = {"global", "local", "staff", "trade"};

    /** uuid -> custom chat name. */
    static final Map<UUID, String> NICK = new HashMap<>();
    /** uuid -> mute. until = 0 means forever. */
    static final Map<UUID, Mute> MUTES = new HashMap<>();
    /** uuid -> active channel. */
    private static final Map<UUID, String> CHANNEL = new HashMap<>();

    /** A mute. */
    static final class Mute {
        /**
         * Epoch milliseconds from System.currentTimeMillis; onChat lifts a mute only when this is
         * nonzero and already past.
         */
        long until; // 0 = permanent
        String reason = "";
    }

    /**
     * Resolves an online or known player to a uuid plus the name
     * to show, so offline players can be targeted too.
     */
    static Map.Entry<UUID, String> resolve(MinecraftServer srv, String name) {
        // Lookup order is online player, then economy account, then PvP name table; the first hit
        // wins.
        class_3222 on = Mc.playerByName(srv, name);
        if (on != null) return Map.entry(Mc.uuid(on), Mc.nameOf(on)); // online always wins
        // Offline fallbacks let /mute and /unmute target absent players; a null result is reported
        // by the callers as unknown or not muted.
        Map.Entry<UUID, Eco.Account> acc = Eco.find(name);
        if (acc != null) return Map.entry(acc.getKey(), acc.getValue().name);
        for (Map.Entry<UUID, String> e : PvpStats.NAMES.entrySet())
            if (e.getValue().equalsIgnoreCase(name)) return Map.entry(e.getKey(), e.getValue());
        return null;
    }

    /** Display name for chat, respecting nicknames. */
    static String displayName(class_3222 player) {
        // Nickname if one is stored for the uuid, otherwise the real player name.
        return NICK.getOrDefault(Mc.uuid(player), Mc.nameOf(player));
    }

    /**
     * The one place that decides "may do X". Operators always may.
     * Without permission enforcement the fallback is returned, otherwise
     * the player's rank must grant the node.
     */
    static boolean can(class_3222 player, String node, boolean fallback) {
        // The operator check comes first, so operators skip both the enforcement switch and the
        // rank lookup.
        if (OmniCommand.op(player.method_64396())) return true;
        // With enforcement off the caller decides: chat colour passes false (denied) and /nick
        // passes true (allowed).
        if (!Settings.smpEnforcePerms) return fallback;
        return Ranks.has(Mc.uuid(player), node);
    }

    /** Whether a player sees the staff channel. */
    static boolean staff(class_3222 player) {
        // With enforcement off, can() returns its false fallback for non-operators, so only
        // operators and ranks with power 1 or more see staff chat.
        return OmniCommand.op(player.method_64396())
                || Ranks.power(Mc.uuid(player)) >= 1
                || can(player, "omni.chat.staff", false);
    }

    // ---- chat ---------------------------------------------------------

    /**
     * Rebuilds chat for ranks, colour, channels, local range and staff.
     * Returns false to suppress the vanilla broadcast.
     */
    static Object onChat(MinecraftServer srv, class_3222 player, String text) {
        UUID uuid = Mc.uuid(player);
        Mute mute = MUTES.get(uuid);
        if (mute != null) {
            // An expired timed mute is removed and saved, and the message then continues as
            // normal; until 0 or a future deadline blocks it.
            if (mute.until != 0 && mute.until < System.currentTimeMillis()) {
                MUTES.remove(uuid);
                save();
            } else {
                Mc.tell(player, OmniCommand.P + "§cYou are muted"
                        + (mute.reason.isEmpty() ? "." : ": " + mute.reason));
                return false;
            }
        }
        String channel = CHANNEL.getOrDefault(uuid, "global");
        // Unformatted global chat returns true and leaves the vanilla broadcast alone; the other
        // channels always take the custom path because they need per-recipient filtering.
        if (!Settings.smpChatFormat && channel.equals("global")) return true;
        String body = text;

        // Colour codes are converted only with the node or a positive chatcolor rank attribute;
        // otherwise the text is sent as typed.
        boolean color = can(player, "omni.chat.color", false) || Ranks.attr(uuid, "chatcolor", 0) > 0;
        if (color) body = RankLogic.colors(body);

        // The channel tag goes in front of the rank prefix, so a staff line starts with [Staff]
        // followed by the prefix.
        String tag = channel.equals("staff") ? "&c[Staff] "
                : channel.equals("trade") ? "&6[Trade] "
                : channel.equals("local") ? "&7[Local] " : "";
        String line = RankLogic.chatLine(tag + Ranks.prefix(uuid), Ranks.suffix(uuid),
                displayName(player), body);

        Mc.Loc here = Mc.loc(player);
        int sent = 0;
        for (class_3222 other : Mc.online(srv)) {
            if (channel.equals("staff") && !staff(other)) continue;
            // The sender always receives their own local message; others must be in the same world
            // and pass RankLogic.inRange on the coordinate differences against
            // Settings.smpLocalChat.
            if (channel.equals("local") && other != player) {
                Mc.Loc there = Mc.loc(other);
                if (!Mc.worldId(there.world).equals(Mc.worldId(here.world))) continue;
                if (!RankLogic.inRange(there.x - here.x, there.y - here.y, there.z - here.z,
                        Settings.smpLocalChat)) continue;
            }
            Mc.tell(other, line);
            sent++;
        }
        // sent includes the sender, so 1 means nobody else heard; a player alone on the server
        // gets sent = 1 and this notice.
        if (channel.equals("local") && sent <= 1) {
            Mc.tell(player, "§8Nobody is close enough to hear you (local chat).");
        }
        // Logs the raw text, before colour conversion and formatting.
        Mc.LOG.info("[chat/{}] {}: {}", channel, Mc.nameOf(player), text); // audit trail
        return false; // we sent it ourselves
    }

    static String channelOf(UUID uuid) {
        return CHANNEL.getOrDefault(uuid, "global");
    }

    // ---- commands -----------------------------------------------------

    /** Player side: /chat /nick. */
    static List<LiteralArgumentBuilder<class_2168>> playerNodes() {
        List<LiteralArgumentBuilder<class_2168>> nodes = new ArrayList<>();
        // Without an argument the command only reports the current channel.
        nodes.add(lit("chat").requires(OmniCommand::allowed)
                .executes(ctx -> {
                    ok(ctx.getSource(), "Your channel: §e"
                            + channelOf(Mc.uuid(ctx.getSource().method_9207()))
                            + "§7. Channels: global, local, staff, trade.");
                    return 1;
                })
                .then(arg("channel", StringArgumentType.word())
                        .suggests((c, b) -> {
                            // Suggests each channel whose name starts with the lower-cased text
                            // typed so far.
                            for (String ch : CHANNELS) if (ch.startsWith(b.getRemainingLowerCase())) b.suggest(ch);
                            return b.buildFuture();
                        })
                        .executes(ctx -> {
                            class_3222 m = ctx.getSource().method_9207();
                            // The input goes through Store.norm before it is compared with
                            // CHANNELS.
                            String ch = norm(str(ctx, "channel"));
                            boolean known = false;
                            for (String k : CHANNELS) if (k.equals(ch)) known = true;
                            if (!known) return fail(ctx.getSource(), "Channels: global, local, staff, trade.");
                            // The staff check is repeated at switch time; onChat also filters
                            // staff recipients on each message.
                            if (ch.equals("staff") && !staff(m))
                                return fail(ctx.getSource(), "You are not allowed to use the staff channel.");
                            // Not written by save(), so the choice lasts only while the server
                            // runs; channelOf falls back to global.
                            CHANNEL.put(Mc.uuid(m), ch);
                            ok(ctx.getSource(), "You now talk in §e" + ch + "§7.");
                            return 1;
                        })));

        nodes.add(lit("nick").requires(OmniCommand::allowed)
                .then(lit("off").executes(ctx -> {
                    NICK.remove(Mc.uuid(ctx.getSource().method_9207()));
                    save();
                    ok(ctx.getSource(), "Nickname removed.");
                    return 1;
                }))
                .then(arg("name", StringArgumentType.word()).executes(ctx -> {
                    class_3222 m = ctx.getSource().method_9207();
                    String nick = str(ctx, "name");
                    // Only 3 to 16 letters, digits or underscores are accepted.
                    if (!nick.matches("[A-Za-z0-9_]{3,16}"))
                        return fail(ctx.getSource(), "A nickname uses 3-16 letters, digits or _.");
                    // Allowed either by the node (granted by default while enforcement is off) or
                    // by a positive nick rank attribute.
                    if (!can(m, "omni.nick", true)
                            && Ranks.attr(Mc.uuid(m), "nick", 0) <= 0)
                        return fail(ctx.getSource(), "You are not allowed to use a nickname.");
                    // Case-insensitive uniqueness against other players' nicknames; the caller's
                    // own entry is skipped, so setting the same nickname again passes.
                    for (Map.Entry<UUID, String> e : NICK.entrySet())
                        if (e.getValue().equalsIgnoreCase(nick) && !e.getKey().equals(Mc.uuid(m)))
                            return fail(ctx.getSource(), "That nickname is taken.");
                    // against real usernames too, or two players show the same name
                    if (Mc.playerByName(ctx.getSource().method_9211(), nick) != null
                            && !Mc.nameOf(m).equalsIgnoreCase(nick))
                        return fail(ctx.getSource(), "A player has that name.");
                    NICK.put(Mc.uuid(m), nick);
                    save();
                    ok(ctx.getSource(), "Your chat name is now §e" + nick + "§7.");
                    return 1;
                })));
        return nodes;
    }

    /** Admin side: /mute /unmute /mutes plus the rank tree. */
    static List<LiteralArgumentBuilder<class_2168>> adminNodes() {
        List<LiteralArgumentBuilder<class_2168>> nodes = new ArrayList<>();
        // Player alone gives a permanent mute with no reason; minutes range from 0 to 525600 (a
        // year), and 0 is also permanent.
        nodes.add(lit("mute").requires(p -> Ranks.atLeast(p, 2))
                .then(arg("player", StringArgumentType.word()).executes(ctx -> mute(ctx, 0, ""))
                        .then(arg("minutes", IntegerArgumentType.integer(0, 525600))
                                .executes(ctx -> mute(ctx, IntegerArgumentType.getInteger(ctx, "minutes"), ""))
                                .then(arg("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> mute(ctx,
                                                IntegerArgumentType.getInteger(ctx, "minutes"),
                                                str(ctx, "reason")))))));

        nodes.add(lit("unmute").requires(p -> Ranks.atLeast(p, 2))
                .then(arg("player", StringArgumentType.word()).executes(ctx -> {
                    Map.Entry<UUID, String> t = resolve(ctx.getSource().method_9211(), str(ctx, "player"));
                    // remove returning null means there was no mute, so an unknown name and an
                    // unmuted player get the same reply.
                    if (t == null || MUTES.remove(t.getKey()) == null)
                        return fail(ctx.getSource(), "That player is not muted.");
                    save();
                    ok(ctx.getSource(), t.getValue() + " can talk again.");
                    return 1;
                })));

        nodes.add(lit("mutes").requires(p -> Ranks.atLeast(p, 2)).executes(ctx -> {
            if (MUTES.isEmpty()) return fail(ctx.getSource(), "Nobody is muted.");
            for (Map.Entry<UUID, Mute> e : MUTES.entrySet()) {
                // Shows the economy account name when one exists, otherwise the raw uuid.
                String n = Eco.accounts.containsKey(e.getKey()) ? Eco.accounts.get(e.getKey()).name
                        : e.getKey().toString();
                // Remaining minutes are the integer division plus one: 90 s left gives 90000 /
                // 60000 = 1, plus 1, shown as 2 min.
                line(ctx.getSource(), "§e" + n + "§7 until "
                        + (e.getValue().until == 0 ? "never"
                        : (e.getValue().until - System.currentTimeMillis()) / 60_000 + 1 + " min")
                        + " " + e.getValue().reason);
            }
            // The number of listed mutes becomes the command result.
            return MUTES.size();
        }));

        nodes.add(Ranks.tree());
        return nodes;
    }

    private static int mute(CommandContext<class_2168> ctx, int minutes, String reason) {
        Map.Entry<UUID, String> t = resolve(ctx.getSource().method_9211(), str(ctx, "player"));
        if (t == null) return fail(ctx.getSource(), "Unknown player.");
        Mute mute = new Mute();
        // The long literal keeps the product from overflowing: 525600 × 60000 = 31,536,000,000,
        // beyond int range.
        mute.until = minutes == 0 ? 0 : System.currentTimeMillis() + minutes * 60_000L;
        mute.reason = reason;
        MUTES.put(t.getKey(), mute);
        save();
        // Each mute is also recorded through Audit with its minutes and reason.
        JsonObject d = Audit.data();
        d.addProperty("minutes", minutes);
        d.addProperty("reason", reason);
        Audit.log("mute", t.getKey(), t.getValue(), d);
        ok(ctx.getSource(), t.getValue() + " is muted"
                + (minutes == 0 ? " permanently." : " for " + minutes + " min."));
        return 1;
    }

    // ---- persistence --------------------------------------------------

    static synchronized void load() {
        // Both maps are cleared first so a reload replaces the data; the second callback passed to
        // Store.loadFile clears them again.
        NICK.clear(); MUTES.clear();
        Store.loadFile(FILE, root -> {
            // A file without a players object leaves both maps empty.
            if (!root.has("players")) return;
            for (Map.Entry<String, JsonElement> p : root.getAsJsonObject("players").entrySet()) {
                JsonObject o = p.getValue().getAsJsonObject();
                UUID uuid = UUID.fromString(p.getKey());
                if (o.has("nick")) NICK.put(uuid, o.get("nick").getAsString());
                // A mute exists only when muteUntil is present; a missing reason becomes the empty
                // string.
                if (o.has("muteUntil")) {
                    Mute mute = new Mute();
                    mute.until = o.get("muteUntil").getAsLong();
                    mute.reason = o.has("muteReason") ? o.get("muteReason").getAsString() : "";
                    MUTES.put(uuid, mute);
                }
            }
        }, () -> {
            NICK.clear();
            MUTES.clear();
        });
    }

    /**
     * Merges both maps by uuid, so a player with a nickname and a mute gets one object with nick,
     * muteUntil and muteReason; the whole file is rewritten on each call.
     */
    static synchronized void save() {
        try {
            // collect everything per player, one file
            Map<UUID, JsonObject> byPlayer = new HashMap<>();
            for (Map.Entry<UUID, String> e : NICK.entrySet())
                byPlayer.computeIfAbsent(e.getKey(), k -> new JsonObject()).addProperty("nick", e.getValue());
            for (Map.Entry<UUID, Mute> e : MUTES.entrySet()) {
                JsonObject o = byPlayer.computeIfAbsent(e.getKey(), k -> new JsonObject());
                o.addProperty("muteUntil", e.getValue().until);
                o.addProperty("muteReason", e.getValue().reason);
            }
            JsonObject players = new JsonObject();
            for (Map.Entry<UUID, JsonObject> e : byPlayer.entrySet()) players.add(e.getKey().toString(), e.getValue());
            JsonObject root = new JsonObject();
            root.add("players", players);
            // Any failure is logged and swallowed, so the calling command still reports success.
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) { Mc.LOG.error("social.json could not be written", e); }
    }
}
