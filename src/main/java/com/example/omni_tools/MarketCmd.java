/*
 * Builds Brigadier subtrees for money and the market and maps each command onto Eco, Market,
 * Settings and MarketGui, reporting back to the command source. ecoTree and marketTree each take a
 * literal and two switches: player adds the player commands, and admin adds operator ones and puts
 * OmniCommand::admin on the root. Most handlers start with Store.ensure, resolve player names
 * through Social.resolve, treat a non-null String returned by Eco or Market as an error for fail,
 * and save the changed store after a success. Returns are 1 or a count and serve as the command
 * result.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Money and market commands. The same builders give the player part (under /omni smp) and the
 * operator part (under /omni admin); Eco and Market hold the logic.
 */
final class MarketCmd {
    private MarketCmd() {}

    // ---- Money ----------------------------------------------------------------------------

    static LiteralArgumentBuilder<class_2168> ecoTree(String literal, boolean player, boolean admin) {
        // When both flags are true, the admin requirement also covers the player commands, since
        // it is set on the shared root.
        LiteralArgumentBuilder<class_2168> root = OmniCommand.lit(literal);
        if (player) {
            // balance with no name reads the caller's own account; pay takes an amount of at least
            // 1, so the parser rejects zero or negatives.
            root.then(OmniCommand.lit("balance")
                            .executes(c -> balance(c, null))
                            .then(OmniCommand.arg("player", StringArgumentType.word())
                                    .executes(c -> balance(c, OmniCommand.str(c, "player")))))
                    .then(OmniCommand.lit("pay")
                            .then(OmniCommand.arg("player", StringArgumentType.word())
                                    .then(OmniCommand.arg("amount", LongArgumentType.longArg(1))
                                            .executes(MarketCmd::pay))))
                    .then(OmniCommand.lit("top").executes(MarketCmd::top));
        }
        if (admin) {
            // The /omni admin root only asks rank 1, so money changes need an operator here.
            root.requires(OmniCommand::admin);
            // Builds give, take and set the same way; op is a new variable each pass, so each
            // lambda keeps its own operation name. Amounts may be 0.
            for (String op : new String[] {"give", "take", "set"}) {
                root.then(OmniCommand.lit(op)
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .then(OmniCommand.arg("amount", LongArgumentType.longArg(0))
                                        .executes(c -> change(c, op, LongArgumentType.getLong(c, "amount"))))));
            }
            // reset goes back to the starting balance, or to the amount given.
            root.then(OmniCommand.lit("reset")
                    .then(OmniCommand.arg("player", StringArgumentType.word())
                            .executes(c -> change(c, "reset", Settings.startingBalance))
                            .then(OmniCommand.arg("amount", LongArgumentType.longArg(0))
                                    .executes(c -> change(c, "reset", LongArgumentType.getLong(c, "amount"))))));
        }
        return root;
    }

    /**
     * A null name means the caller's own balance through Eco.account; otherwise the named player's
     * balance through Eco.bal.
     */
    private static int balance(CommandContext<class_2168> c, String who) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        if (who == null) {
            class_3222 p = src.method_9207();
            OmniCommand.ok(src, "Balance: §6" + Settings.money(Eco.account(Mc.uuid(p), Mc.nameOf(p)).bal));
            return 1;
        }
        Map.Entry<UUID, String> t = Social.resolve(src.method_9211(), who);
        if (t == null) return OmniCommand.fail(src, "Unknown player.");
        OmniCommand.ok(src, "§e" + t.getValue() + "§7 has §6" + Settings.money(Eco.bal(t.getKey())));
        return 1;
    }

    private static int pay(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        MinecraftServer server = src.method_9211();
        class_3222 p = src.method_9207();
        Map.Entry<UUID, String> t = Social.resolve(server, OmniCommand.str(c, "player"));
        if (t == null) return OmniCommand.fail(src, "Unknown player.");
        long amount = LongArgumentType.getLong(c, "amount");
        // transfer returns null on success or an error message, and only a success is saved.
        String err = Eco.transfer(Mc.uuid(p), Mc.nameOf(p), t.getKey(), t.getValue(), amount, "pay");
        if (err != null) return OmniCommand.fail(src, err);
        Eco.save();
        OmniCommand.ok(src, "You paid §e" + t.getValue() + " §6" + Settings.money(amount) + "§7.");
        // The recipient is told only when playerByUuid finds them, i.e. when they are online.
        class_3222 to = Mc.playerByUuid(server, t.getKey());
        if (to != null) {
            Mc.tell(to, OmniCommand.P + "§e" + Mc.nameOf(p) + "§7 paid you §6" + Settings.money(amount) + "§7.");
        }
        return 1;
    }

    private static int top(CommandContext<class_2168> c) {
        Store.ensure();
        class_2168 src = c.getSource();
        // At most 10 rows from Eco.top; an account with an empty name prints as "?".
        List<Map.Entry<UUID, Eco.Account>> rows = Eco.top(10);
        if (rows.isEmpty()) return OmniCommand.fail(src, "Nobody has money yet.");
        OmniCommand.ok(src, "Richest players:");
        int rank = 1;
        for (Map.Entry<UUID, Eco.Account> row : rows) {
            String name = row.getValue().name.isEmpty() ? "?" : row.getValue().name;
            // Post-increment numbers the first row #1.
            OmniCommand.line(src, "§e#" + rank++ + " §f" + name + " §6" + Settings.money(row.getValue().bal));
        }
        return rows.size();
    }

    /** give, take, set and reset of one player's balance. */
    private static int change(CommandContext<class_2168> c, String op, long amount) {
        Store.ensure();
        class_2168 src = c.getSource();
        Map.Entry<UUID, String> t = Social.resolve(src.method_9211(), OmniCommand.str(c, "player"));
        if (t == null) return OmniCommand.fail(src, "Unknown player.");
        UUID id = t.getKey();
        String name = t.getValue();
        switch (op) {
            case "give" -> {
                // add returns what was really added; giving 500 when only 200 fits reports "Only
                // 200" but still succeeds.
                long added = Eco.add(id, name, amount, "eco_give");
                if (added < amount) OmniCommand.line(src, "§eOnly " + Settings.money(added)
                        + " fit under the balance cap.");
            }
            case "take" -> {
                // A false from take leaves the balance as it was and reports the current amount.
                if (!Eco.take(id, name, amount, "eco_take")) {
                    return OmniCommand.fail(src, name + " only has " + Settings.money(Eco.bal(id)) + ".");
                }
            }
            // Covers set and reset, so the reason becomes "eco_set" or "eco_reset".
            default -> Eco.set(id, name, amount, "eco_" + op);
        }
        Eco.save();
        OmniCommand.ok(src, "§e" + name + "§7 now has §6" + Settings.money(Eco.bal(id)) + "§7.");
        return 1;
    }

    // ---- Market ---------------------------------------------------------------------------

    static LiteralArgumentBuilder<class_2168> marketTree(String literal, boolean player, boolean admin) {
        LiteralArgumentBuilder<class_2168> root = OmniCommand.lit(literal);
        if (player) {
            root.executes(MarketCmd::browse)
                    .then(OmniCommand.lit("sell")
                            .then(OmniCommand.arg("price", LongArgumentType.longArg(1))
                                    .executes(c -> sell(c, -1))
                                    .then(OmniCommand.arg("amount", IntegerArgumentType.integer(1))
                                            .executes(c -> sell(c, IntegerArgumentType.getInteger(c, "amount"))))))
                    .then(OmniCommand.lit("mine")
                            .executes(MarketCmd::mine)
                            .then(OmniCommand.lit("cancel")
                                    .then(OmniCommand.arg("id", StringArgumentType.word())
                                            .executes(c -> own(c, false))))
                            .then(OmniCommand.lit("renew")
                                    .then(OmniCommand.arg("id", StringArgumentType.word())
                                            .executes(c -> own(c, true)))))
                    .then(OmniCommand.lit("claim").executes(MarketCmd::claim));
        }
        if (admin) {
            root.requires(OmniCommand::admin)
                    .then(OmniCommand.lit("list").executes(MarketCmd::list))
                    .then(OmniCommand.lit("remove")
                            .then(OmniCommand.arg("id", StringArgumentType.word()).executes(MarketCmd::remove)))
                    .then(OmniCommand.lit("log")
                            .executes(c -> log(c, 10))
                            .then(OmniCommand.arg("n", IntegerArgumentType.integer(1, 100))
                                    .executes(c -> log(c, IntegerArgumentType.getInteger(c, "n")))))
                    .then(OmniCommand.lit("create")
                            .then(OmniCommand.arg("market", StringArgumentType.word())
                                    .executes(c -> market(c, true))))
                    .then(OmniCommand.lit("delete")
                            .then(OmniCommand.arg("market", StringArgumentType.word())
                                    .executes(c -> market(c, false))))
                    .then(OmniCommand.lit("blacklist")
                            .then(OmniCommand.lit("add")
                                    .then(OmniCommand.arg("item", StringArgumentType.greedyString())
                                            .executes(c -> blacklist(c, true))))
                            .then(OmniCommand.lit("remove")
                                    .then(OmniCommand.arg("item", StringArgumentType.greedyString())
                                            .executes(c -> blacklist(c, false))))
                            .then(OmniCommand.lit("list").executes(MarketCmd::blacklistList)))
                    .then(OmniCommand.lit("set")
                            .then(OmniCommand.arg("id", StringArgumentType.word())
                                    .then(OmniCommand.arg("price", LongArgumentType.longArg(1))
                                            .executes(MarketCmd::setPrice))))
                    .then(OmniCommand.lit("settings").executes(MarketCmd::settings))
                    .then(OmniCommand.lit("limit")
                            .then(OmniCommand.arg("player", StringArgumentType.word())
                                    .then(OmniCommand.arg("n", IntegerArgumentType.integer(0, 1000))
                                            .executes(MarketCmd::limit))))
                    .then(OmniCommand.lit("sweep").executes(MarketCmd::sweep));
        }
        return root;
    }

    private static int browse(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        // Opens the browse screen with a fresh State; a null result means it did not open.
        if (MarketGui.openBrowse(src.method_9211(), src.method_9207(), new MarketGui.State()) == null) {
            return OmniCommand.fail(src, "The market could not be opened.");
        }
        return 1;
    }

    /** Lists the held stack; amount -1 means the whole stack. */
    private static int sell(CommandContext<class_2168> c, int amount) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        class_1799 held = Mc.mainHand(p);
        long price = LongArgumentType.getLong(c, "price");
        // -1 becomes the held count (16 for a stack of 16); with an empty hand the -1 is passed to
        // Market.sell as is.
        int count = amount < 0 && !Mc.empty(held) ? Mc.count(held) : amount;
        // The name is read before Market.sell shrinks the held stack.
        String what = Mc.empty(held) ? "" : Mc.itemName(held) + (count > 1 ? " x" + count : "");
        // Every listing from this command goes to the main market.
        String err = Market.sell(src.method_9211(), p, held, count, price, Market.MAIN);
        if (err != null) return OmniCommand.fail(src, err);
        OmniCommand.ok(src, "Listed §f" + what + "§7 for §6" + Settings.money(price) + "§7 ("
                + Settings.durationHours + "h). See /" + Settings.cmd("mylistings") + ".");
        return 1;
    }

    private static int mine(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        UUID u = Mc.uuid(src.method_9207());
        // Reply shows count against Market.maxListingsFor; the market name is added only for
        // listings outside MAIN.
        List<Market.Listing> own = Market.mine(u);
        if (own.isEmpty()) return OmniCommand.fail(src, "You have no listings. Hold an item and use /"
                + Settings.cmd("sell") + " <price> [amount].");
        OmniCommand.ok(src, "Your listings (§f" + own.size() + "/" + Market.maxListingsFor(u) + "§7):");
        for (Market.Listing l : own) {
            OmniCommand.line(src, "§8#" + l.id + " §f" + Market.label(l.item) + " §6" + Settings.money(l.price)
                    + " §7" + Market.timeLeft(l.expires) + (l.market.equals(Market.MAIN) ? "" : " (" + l.market + ")"));
        }
        String base = "/" + Settings.cmd("market") + " mine ";
        OmniCommand.line(src, "§7Take one back: §e" + base + "cancel <id>§7, extend it: §e" + base + "renew <id>");
        return own.size();
    }

    /** cancel or renew one of the caller's listings. */
    private static int own(CommandContext<class_2168> c, boolean renew) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        String id = OmniCommand.str(c, "id");
        // cancel passes the player and false, the non-operator form; renew needs only the player
        // and id.
        String err = renew ? Market.renew(p, id) : Market.cancel(src.method_9211(), p, id, false);
        if (err != null) return OmniCommand.fail(src, err);
        OmniCommand.ok(src, renew ? "Listing #" + id + " runs for another " + Settings.durationHours + "h."
                : "Listing #" + id + " cancelled. The item is back in your inventory"
                        + " (or in your claim box if it was full).");
        return 1;
    }

    /** Takes back everything from the claim box that fits, then lists what is left. */
    private static int claim(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        List<Market.Claim> box = Market.claimsOf(Mc.uuid(p));
        if (box.isEmpty()) return OmniCommand.fail(src, "Your claim box is empty.");
        int taken = 0;
        String last = null;
        for (Market.Claim cl : box) {
            // The label is read before takeClaim, so it can still be shown after the item is
            // taken.
            String label = Market.label(cl.item);
            String err = Market.takeClaim(src.method_9211(), p, cl.id);
            if (err == null) {
                taken++;
                OmniCommand.line(src, "§a+ §f" + label);
            } else {
                // Only the most recent error is kept and shown in the summary.
                last = err;
            }
        }
        // Read again after taking, so the list shows only what is still waiting.
        List<Market.Claim> left = Market.claimsOf(Mc.uuid(p));
        OmniCommand.ok(src, "Took §f" + taken + "§7 item(s) from your claim box"
                + (left.isEmpty() ? "." : ", §f" + left.size() + "§7 still waiting" + (last != null ? " (" + last + ")" : "") + ":"));
        for (Market.Claim cl : left) {
            OmniCommand.line(src, "§8#" + cl.id + " §f" + Market.label(cl.item) + " §7" + cl.reason);
        }
        return taken;
    }

    // ---- Market admin ---------------------------------------------------------------------

    private static int list(CommandContext<class_2168> c) {
        Store.ensure();
        class_2168 src = c.getSource();
        // Lists every listing of every market, including its market and seller.
        if (Market.listings.isEmpty()) return OmniCommand.fail(src, "There are no listings.");
        OmniCommand.ok(src, "Listings (§f" + Market.listings.size() + "§7):");
        for (Market.Listing l : Market.listings.values()) {
            OmniCommand.line(src, "§8#" + l.id + " §7[" + l.market + "] §e" + l.sellerName + " §f"
                    + Market.label(l.item) + " §6" + Settings.money(l.price) + " §7" + Market.timeLeft(l.expires));
        }
        return Market.listings.size();
    }

    private static int remove(CommandContext<class_2168> c) {
        Store.ensure();
        class_2168 src = c.getSource();
        String id = OmniCommand.str(c, "id");
        // As an operator removal the item goes to the seller's claim box.
        String err = Market.cancel(src.method_9211(), null, id, true);
        if (err != null) return OmniCommand.fail(src, err);
        OmniCommand.ok(src, "Listing #" + id + " removed; the item is in the seller's claim box.");
        return 1;
    }

    /**
     * n is 1 to 100, default 10; this handler reads only the log and skips Store.ensure.
     */
    private static int log(CommandContext<class_2168> c, int n) {
        class_2168 src = c.getSource();
        List<String> lines = Market.tailLog(n);
        if (lines.isEmpty()) return OmniCommand.fail(src, "The market log is empty.");
        OmniCommand.ok(src, "Market log (last " + lines.size() + "):");
        for (String l : lines) OmniCommand.line(src, "§7" + l);
        return lines.size();
    }

    /** create or delete a market. Listings of a deleted market go back to their sellers' claim boxes. */
    private static int market(CommandContext<class_2168> c, boolean create) {
        Store.ensure();
        class_2168 src = c.getSource();
        // The name passes through Store.norm, so create, delete and the MAIN check all compare
        // normalized names.
        String name = Store.norm(OmniCommand.str(c, "market"));
        if (create) {
            if (!Market.markets.add(name)) return OmniCommand.fail(src, "That market already exists.");
            Market.log("create", name);
            Market.save();
            OmniCommand.ok(src, "Market §e" + name + "§7 created. Open it with a sign: /omni admin sign market " + name);
            return 1;
        }
        if (name.equals(Market.MAIN)) return OmniCommand.fail(src, "The main market cannot be deleted.");
        if (!Market.markets.contains(name)) return OmniCommand.fail(src, "No such market.");
        List<String> ids = new ArrayList<>();
        // Ids are collected first, so the cancels do not run while Market.listings is being
        // iterated; cancel's results are not checked and all collected ids are counted.
        for (Market.Listing l : Market.listings.values()) if (l.market.equals(name)) ids.add(l.id);
        for (String id : ids) Market.cancel(src.method_9211(), null, id, true);
        // The market is removed only after its listings were sent back.
        Market.markets.remove(name);
        Market.log("delete", name + " (" + ids.size() + " listing(s) returned)");
        Market.save();
        OmniCommand.ok(src, "Market §e" + name + "§7 deleted; §f" + ids.size() + "§7 listing(s) went to the claim boxes.");
        return 1;
    }

    /** "diamond" and "minecraft:diamond" name the same item. */
    private static String itemId(String in) {
        // "Diamond" becomes "minecraft:diamond"; an id with a namespace, like "mod:thing", is only
        // lowercased.
        String id = in.toLowerCase(Locale.ROOT);
        return id.contains(":") ? id : "minecraft:" + id;
    }

    private static int blacklist(CommandContext<class_2168> c, boolean add) {
        Store.ensure();
        class_2168 src = c.getSource();
        String id = itemId(OmniCommand.str(c, "item"));
        // add and remove report whether the set changed; no change fails without saving or
        // logging.
        boolean changed = add ? Settings.blacklist.add(id) : Settings.blacklist.remove(id);
        if (!changed) return OmniCommand.fail(src, add ? id + " is already blacklisted." : id + " is not blacklisted.");
        Settings.save();
        Market.log("blacklist", (add ? "add " : "remove ") + id);
        OmniCommand.ok(src, add ? "§f" + id + "§7 can no longer be sold." : "§f" + id + "§7 can be sold again.");
        return 1;
    }

    private static int blacklistList(CommandContext<class_2168> c) {
        Store.ensure();
        class_2168 src = c.getSource();
        if (Settings.blacklist.isEmpty()) return OmniCommand.fail(src, "No items are blacklisted.");
        OmniCommand.ok(src, "Blacklisted: §f" + String.join("§7, §f", Settings.blacklist));
        return Settings.blacklist.size();
    }

    private static int setPrice(CommandContext<class_2168> c) {
        Store.ensure();
        class_2168 src = c.getSource();
        String id = OmniCommand.str(c, "id");
        long price = LongArgumentType.getLong(c, "price");
        // Same null-player, true form as operator removal.
        String err = Market.setPrice(null, id, price, true);
        if (err != null) return OmniCommand.fail(src, err);
        OmniCommand.ok(src, "Listing #" + id + " now costs §6" + Settings.money(price) + "§7.");
        return 1;
    }

    private static int settings(CommandContext<class_2168> c) {
        Store.ensure();
        class_2168 src = c.getSource();
        OmniCommand.ok(src, "§6Market settings §7(change with /omni admin settings set <key> <value>):");
        // Shows only registry entries whose key starts with "market.".
        for (SettingsReg.E e : SettingsReg.ALL.values()) {
            if (e.key.startsWith("market.")) OmniCommand.line(src, "§e" + e.key + " §7= §f" + e.get.get());
        }
        OmniCommand.line(src, "§7Markets: §f" + String.join("§7, §f", Market.markets)
                + "§7; blacklisted items: §f" + Settings.blacklist.size()
                + "§7; seller limits: §f" + Market.limits.size());
        return 1;
    }

    private static int limit(CommandContext<class_2168> c) {
        Store.ensure();
        class_2168 src = c.getSource();
        Map.Entry<UUID, String> t = Social.resolve(src.method_9211(), OmniCommand.str(c, "player"));
        if (t == null) return OmniCommand.fail(src, "Unknown player.");
        // n is 0 to 1000; put replaces any earlier limit for that player.
        int n = IntegerArgumentType.getInteger(c, "n");
        Market.limits.put(t.getKey(), n);
        Market.log("limit", t.getValue() + " " + n);
        Market.save();
        OmniCommand.ok(src, "§e" + t.getValue() + "§7 may now have §f" + n + "§7 listings.");
        return 1;
    }

    private static int sweep(CommandContext<class_2168> c) {
        Store.ensure();
        // The moved count is both reported and returned as the command result.
        int n = Market.sweep(c.getSource().method_9211());
        OmniCommand.ok(c.getSource(), "Moved §f" + n + "§7 expired listing(s) to the claim boxes.");
        return n;
    }
}
