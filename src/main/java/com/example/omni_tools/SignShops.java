/*
 * Turns sign blocks into clickable shops and saves them in signs.json, keyed by world and
 * position. An admin command stores either a pending Sign or a remove flag for the player, and
 * that player's next right-click goes through onPick, which saves or removes the entry and writes
 * the sign text. Later clicks go through click, which ignores rapid repeats and then opens a chest
 * menu, runs a command, or opens the market browser. allowBreak stops non-ops from breaking
 * registered signs, and forget clears a player's pick and click state. load and save rebuild SIGNS
 * from the file and write it back.
 */
package com.example.omni_tools;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Server shop signs: any block whose id ends _sign can be made a shop. */
final class SignShops {
    private SignShops() {}

    static final Path FILE = Store.DIR.resolve("signs.json");

    /**
     * type is "menu", "market", "cmd" or "console". arg holds "size chest" for menu, a market name
     * (which may be empty) for market, or a command with its leading slash removed.
     */
    static final class Sign { String world = ""; String type = "cmd"; String arg = ""; }
    /**
     * Keyed by signKey, and the TreeMap keeps list output and the saved file in key order.
     */
    static final Map<String, Sign> SIGNS = new TreeMap<>();
    /** Players between /omni admin sign X and the next right-click. */
    private static final Map<UUID, Sign> PENDING = new HashMap<>();
    /**
     * Time of each player's last shop click, in milliseconds, used to drop clicks that come within
     * 400 ms.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Players whose next right-click unregisters a sign. Only the presence of the key matters.
     */
    private static final Map<UUID, Boolean> REMOVING = new HashMap<>();

    /**
     * Accepts any id ending in "_sign", which includes wall and hanging variants such as
     * "oak_wall_sign".
     */
    static boolean isSign(String blockId) {
        return blockId != null && blockId.endsWith("_sign");
    }

    static Sign at(String world, int x, int y, int z) {
        return SIGNS.get(GameXLogic.signKey(world, x, y, z));
    }

    /** @return true when the click was consumed as pick-mode. */
    static boolean onPick(MinecraftServer s, class_3222 p, class_3218 w, int x, int y, int z) {
        UUID id = Mc.uuid(p);
        // Remove mode is tested first. start and remove each clear the other mode, so only one of
        // the two is set through these commands.
        boolean remove = REMOVING.containsKey(id);
        Sign sign = PENDING.get(id);
        if (!remove && sign == null) return false;
        String key = GameXLogic.signKey(Mc.worldId(w), x, y, z);
        // Removal works from the saved key alone and does not look at the block, so an entry whose
        // sign block is gone can still be unregistered.
        if (remove) {
            REMOVING.remove(id);
            if (SIGNS.remove(key) == null) {
                Mc.tell(p, OmniCommand.P + "§cThat block is not a shop sign.");
            } else {
                save();
                Mc.tell(p, OmniCommand.P + "§eShop sign removed.");
            }
            return true;
        }
        // A click on something that is not a sign keeps the pending entry, so the player can click
        // again.
        if (!isSign(GameXLogic.blockId(Mc.stateAt(w, x, y, z)))) {
            Mc.tell(p, OmniCommand.P + "§cThat is not a sign. Place a sign first, "
                    + "then right-click it.");
            return true;
        }
        PENDING.remove(id);
        // The world id is filled in only here, once the block has been confirmed as a sign.
        sign.world = Mc.worldId(w);
        SIGNS.put(key, sign);
        save();
        writeText(s, sign.world, x, y, z, sign);
        Audit.log("sign_add", id, null, null);
        Mc.tell(p, OmniCommand.P + "§aShop sign saved (" + sign.type
                + "). Right-click it to try.");
        return true;
    }

    /** Writes the sign text through data merge and waxes the sign. */
    private static void writeText(MinecraftServer s, String world, int x, int y, int z,
                                  Sign sign) {
        // For menu signs the label is the chest name after the first space, so "large tools" shows
        // "tools". Market signs show "Market" and all others show "Click me".
        String label = sign.type.equals("menu") ? sign.arg.substring(sign.arg.indexOf(' ') + 1)
                : sign.type.equals("market") ? "Market" : "Click me";
        // An SNBT list of the four front lines, with the last one left empty.
        String messages = "[{text:\"" + "[Shop]" + "\",color:\"dark_blue\",bold:true},"
                + "{text:\"" + GameXLogic.signLine(label) + "\"},"
                + "{text:\"Right-click\",color:\"dark_gray\"},"
                + "{text:\"\"}]";
        // Runs through the console in the sign's own dimension, and also sets is_waxed.
        Mc.consoleExec(s, "execute in " + world + " run data merge block " + x + " " + y + " "
                + z + " {front_text:{messages:" + messages + "},is_waxed:1b}");
    }

    /** @return true when the block is a registered sign. */
    static boolean click(MinecraftServer s, class_3222 p, String world, int x, int y, int z) {
        // Returns false only for positions that are not registered. Every other path, including
        // dropped repeats, in-game players and failures, consumes the click.
        Sign sign = at(world, x, y, z);
        if (sign == null) return false;
        UUID id = Mc.uuid(p);
        long now = System.currentTimeMillis();
        Long last = LAST.get(id);
        // A second click within 400 ms of the last recorded one is swallowed and does not refresh
        // the timestamp.
        if (last != null && now - last < 400) return true;
        LAST.put(id, now);
        if (Session.of(id) != null) {
            Mc.tell(p, OmniCommand.P + "§cNot while you are in a game.");
            return true;
        }
        try {
            switch (sign.type) {
                // The menu arg is split into size and chest name, which are passed to the chest
                // open command.
                case "menu" -> Mc.exec(s, p, "omni tools chest open "
                        + sign.arg.split(" ")[0] + " " + sign.arg.split(" ")[1], false);
                // {player} in the stored command is replaced with the clicking player's name. This
                // branch differs from the default branch only in the final exec flag.
                case "console" -> Mc.exec(s, p, sign.arg.replace("{player}", Mc.nameOf(p)), true);
                case "market" -> {
                    Store.ensure();
                    MarketGui.State st = new MarketGui.State();
                    // An empty or unknown market name leaves st.market at its default.
                    if (!sign.arg.isEmpty() && Market.markets.contains(sign.arg)) {
                        st.market = sign.arg;
                    }
                    if (MarketGui.openBrowse(s, p, st) == null) {
                        Mc.tell(p, OmniCommand.P + "§cThe market could not be opened.");
                    }
                }
                default -> Mc.exec(s, p, sign.arg.replace("{player}", Mc.nameOf(p)), false);
            }
        } catch (RuntimeException e) {
            // A failing command is logged, and the click still counts as consumed.
            Mc.LOG.warn("[OmniTools] shop sign failed: {}", e.toString());
        }
        return true;
    }

    /** Breaking a shop sign needs op and unregisters it. */
    static boolean allowBreak(class_3222 p, String world, int x, int y, int z) {
        String key = GameXLogic.signKey(world, x, y, z);
        // Blocks that are not registered signs can always be broken.
        if (!SIGNS.containsKey(key)) return true;
        // A non-op is refused with an action-bar message. An op's break goes through and also
        // unregisters the sign.
        if (!OmniCommand.op(p.method_64396())) {
            Mc.actionBar(p, "§cThis is a shop sign.");
            return false;
        }
        SIGNS.remove(key);
        save();
        Mc.tell(p, OmniCommand.P + "§eShop sign removed.");
        return true;
    }

    static void forget(UUID id) {
        PENDING.remove(id);
        REMOVING.remove(id);
        LAST.remove(id);
    }

    // ---- Commands ----
    static LiteralArgumentBuilder<class_2168> tree() {
        // Every subcommand needs admin. The market name is optional, and a leading slash is
        // stripped from cmd commands.
        return OmniCommand.lit("sign")
                .requires(OmniCommand::admin)
                .then(OmniCommand.lit("menu")
                        .then(OmniCommand.arg("size", StringArgumentType.word())
                                .then(OmniCommand.arg("chest", StringArgumentType.word())
                                        .executes(SignShops::menu))))
                .then(OmniCommand.lit("market")
                        .executes(c -> start(c, "market", ""))
                        .then(OmniCommand.arg("name", StringArgumentType.word())
                                .executes(c -> start(c, "market", OmniCommand.str(c, "name")))))
                .then(OmniCommand.lit("cmd")
                        .then(OmniCommand.arg("command", StringArgumentType.greedyString())
                                .executes(c -> start(c, "cmd",
                                        OmniCommand.str(c, "command").replaceFirst("^/", "")))))
                .then(OmniCommand.lit("console")
                        .then(OmniCommand.arg("command", StringArgumentType.greedyString())
                                .executes(SignShops::console)))
                .then(OmniCommand.lit("remove").executes(SignShops::remove))
                .then(OmniCommand.lit("cancel").executes(SignShops::cancel))
                .then(OmniCommand.lit("list").executes(SignShops::list));
    }

    private static int menu(CommandContext<class_2168> c) {
        String size = Store.norm(OmniCommand.str(c, "size"));
        String chest = Store.norm(OmniCommand.str(c, "chest"));
        Store.ensure();
        // rowsOf returns a negative value for a size it does not recognise, and the chest must
        // already exist under that size's key.
        if (Store.rowsOf(size) < 0) {
            return OmniCommand.fail(c.getSource(), "Size: large or small.");
        }
        if (!Store.chests.containsKey(Store.key(Store.rowsOf(size), chest))) {
            return OmniCommand.fail(c.getSource(), "No such chest menu. See /omni tools chest list");
        }
        // Stored as "size chest", which writeText and click later split on the space.
        return start(c, "menu", size + " " + chest);
    }

    private static int console(CommandContext<class_2168> c) {
        String cmd = OmniCommand.str(c, "command").replaceFirst("^/", "");
        // Only console-type signs are screened through Guard.blockedRoot.
        String blocked = Guard.blockedRoot(cmd);
        if (blocked != null) {
            return OmniCommand.fail(c.getSource(),
                    "The command '" + blocked + "' is not allowed in a sign.");
        }
        return start(c, "console", cmd);
    }

    private static int start(CommandContext<class_2168> c, String type, String arg) {
        class_3222 p;
        try { p = c.getSource().method_9207(); }
        catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            return OmniCommand.fail(c.getSource(), "Only players can do this.");
        }
        // Args longer than 200 characters are rejected before any state changes.
        if (arg.length() > 200) return OmniCommand.fail(c.getSource(), "That is too long.");
        Sign s = new Sign();
        s.type = type;
        s.arg = arg;
        PENDING.put(Mc.uuid(p), s);
        // Starting an add cancels any pending remove mode for the same player.
        REMOVING.remove(Mc.uuid(p));
        OmniCommand.ok(c.getSource(), "Right-click the sign now "
                + "(cancel: /omni admin sign cancel).");
        return 1;
    }

    private static int remove(CommandContext<class_2168> c) {
        try {
            UUID id = Mc.uuid(c.getSource().method_9207());
            REMOVING.put(id, true);
            PENDING.remove(id);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            return OmniCommand.fail(c.getSource(), "Only players can do this.");
        }
        OmniCommand.ok(c.getSource(), "Right-click the shop sign to unregister it.");
        return 1;
    }

    private static int cancel(CommandContext<class_2168> c) {
        try { forget(Mc.uuid(c.getSource().method_9207())); }
        catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            return OmniCommand.fail(c.getSource(), "Only players can do this.");
        }
        OmniCommand.ok(c.getSource(), "Cancelled.");
        return 1;
    }

    private static int list(CommandContext<class_2168> c) {
        OmniCommand.ok(c.getSource(), SIGNS.size() + " shop sign(s)");
        int n = 0;
        for (var e : SIGNS.entrySet()) {
            // At most 40 entries are printed, but the return value is the full count. The '|'
            // separators in keys are shown as spaces.
            if (++n > 40) break;
            OmniCommand.line(c.getSource(), "§7" + e.getKey().replace('|', ' ') + " §f"
                    + e.getValue().type + " §8" + e.getValue().arg);
        }
        return SIGNS.size();
    }

    // ---- Persistence ----
    static synchronized void load() {
        // The map is cleared before reading so removed entries do not linger, and the failure
        // callback clears it as well.
        SIGNS.clear();
        Store.loadFile(FILE, root -> {
            for (var e : root.entrySet()) {
                // Each stored entry must be an object with string world, type and arg fields.
                JsonObject o = e.getValue().getAsJsonObject();
                Sign s = new Sign();
                s.world = o.get("world").getAsString();
                s.type = o.get("type").getAsString();
                s.arg = o.get("arg").getAsString();
                SIGNS.put(e.getKey(), s);
            }
        }, SIGNS::clear);
    }

    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            for (var e : SIGNS.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("world", e.getValue().world);
                o.addProperty("type", e.getValue().type);
                o.addProperty("arg", e.getValue().arg);
                root.add(e.getKey(), o);
            }
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("signs.json could not be written", e);
        }
    }
}
