package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The market browse screen: five rows of listings, and a bottom row with the page buttons and
 * the category switch. A click on a listing buys it (after a confirm screen when
 * Settings.confirmPurchase is on).
 */
final class MarketGui {
    private MarketGui() {}

    /** Listing slots per page: the top five rows. */
    private static final int PER_PAGE = 45;
    private static final int PREV = 45, CATEGORY = 49, NEXT = 53;

    /** What one player is looking at. Kept across the screens opened from it. */
    static final class State {
        String market = Market.MAIN;
        Market.Cat cat = Market.Cat.ALL;
        int page;
    }

    /** The live listings of the state's market and category, oldest first. */
    private static List<Market.Listing> shown(State st) {
        long now = System.currentTimeMillis();
        List<Market.Listing> out = new ArrayList<>();
        for (Market.Listing l : Market.listings.values()) {
            if (!l.market.equals(st.market) || l.expires <= now) continue;
            if (st.cat != Market.Cat.ALL && Market.catOf(Market.itemId(l.item)) != st.cat) continue;
            out.add(l);
        }
        return out;
    }

    static Gui openBrowse(MinecraftServer server, class_3222 player, State st) {
        List<Market.Listing> all = shown(st);
        int pages = Math.max(1, (all.size() + PER_PAGE - 1) / PER_PAGE);
        // Listings may have gone since the page was chosen.
        st.page = Math.max(0, Math.min(st.page, pages - 1));
        String title = "Market" + (st.market.equals(Market.MAIN) ? "" : " " + st.market)
                + " - " + st.cat.label + (pages > 1 ? " (" + (st.page + 1) + "/" + pages + ")" : "");
        return Gui.open(server, player, title, 6, g -> {
            int from = st.page * PER_PAGE;
            for (int i = from; i < Math.min(all.size(), from + PER_PAGE); i++) {
                Market.Listing l = all.get(i);
                String id = l.id;
                List<JsonObject> lore = Ui.lore(
                        Ui.line(" ", null),
                        Ui.line("Price: " + Settings.money(l.price), "gold"),
                        Ui.line("Seller: " + l.sellerName, "gray"),
                        Ui.line("Time left: " + Market.timeLeft(l.expires), "gray"),
                        Ui.line("Click to buy", "green"));
                g.btns.put(i - from, new Gui.Btn(
                        Ui.stack(server, Market.withLore(l.item, lore).getAsJsonObject(), Market.label(l.item), lore),
                        (p, ty, sl) -> pick(server, p, st, id)));
            }
            if (st.page > 0) {
                g.btns.put(PREV, new Gui.Btn(icon(server, "minecraft:arrow", "Previous page"), (p, ty, sl) -> {
                    st.page--;
                    openBrowse(server, p, st);
                }));
            }
            if (st.page < pages - 1) {
                g.btns.put(NEXT, new Gui.Btn(icon(server, "minecraft:arrow", "Next page"), (p, ty, sl) -> {
                    st.page++;
                    openBrowse(server, p, st);
                }));
            }
            Market.Cat next = Market.Cat.values()[(st.cat.ordinal() + 1) % Market.Cat.values().length];
            g.btns.put(CATEGORY, new Gui.Btn(icon(server, "minecraft:compass", "Category: " + st.cat.label,
                    Ui.line("Click for " + next.label, "gray")), (p, ty, sl) -> {
                st.cat = next;
                st.page = 0;
                openBrowse(server, p, st);
            }));
        });
    }

    /** A click on a listing: buy at once, or ask first on a confirm screen. */
    private static void pick(MinecraftServer server, class_3222 p, State st, String id) {
        Market.Listing l = Market.listings.get(id);
        if (l == null || !Settings.confirmPurchase) {
            buy(server, p, st, id);
            return;
        }
        Gui.open(server, p, "Buy for " + Settings.money(l.price) + "?", 3, g -> {
            List<JsonObject> lore = Ui.lore(Ui.line("Price: " + Settings.money(l.price), "gold"),
                    Ui.line("Seller: " + l.sellerName, "gray"));
            g.btns.put(11, new Gui.Btn(icon(server, "minecraft:lime_concrete", "Buy"), (q, ty, sl) -> buy(server, q, st, id)));
            g.btns.put(13, new Gui.Btn(Ui.stack(server, Market.withLore(l.item, lore).getAsJsonObject(),
                    Market.label(l.item), lore), null));
            g.btns.put(15, new Gui.Btn(icon(server, "minecraft:red_concrete", "Cancel"),
                    (q, ty, sl) -> openBrowse(server, q, st)));
        });
    }

    /** Buys through Market.buy, tells the result and shows the market again. */
    private static void buy(MinecraftServer server, class_3222 p, State st, String id) {
        Market.Listing l = Market.listings.get(id);
        String msg = Market.buy(server, p, id);
        // Market.buy also answers with a message when the rest of the stack went to the claim box.
        if (l != null && !Market.listings.containsKey(id)) {
            Mc.tell(p, OmniCommand.P + "§aBought §f" + Market.label(l.item) + "§a from §e" + l.sellerName
                    + "§a for §6" + Settings.money(l.price) + "§a." + (msg == null ? "" : " §e" + msg));
            Mc.sound(server, p, "minecraft:entity.experience_orb.pickup");
        } else {
            Mc.tell(p, OmniCommand.P + "§c" + msg);
        }
        openBrowse(server, p, st);
    }

    private static class_1799 icon(MinecraftServer server, String id, String name, JsonObject... lore) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        JsonObject comps = new JsonObject();
        comps.add("minecraft:custom_name", Ui.line(name, "yellow"));
        if (lore.length > 0) {
            JsonArray a = new JsonArray();
            for (JsonObject l : lore) a.add(l);
            comps.add("minecraft:lore", a);
        }
        o.add("components", comps);
        return Ui.stack(server, o, name, null);
    }
}
