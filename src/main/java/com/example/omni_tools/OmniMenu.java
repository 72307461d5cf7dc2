package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_3917;
import net.minecraft.server.MinecraftServer;

/**
 * Chest-shaped inventory with two behaviours:
 *
 * {@link Mode#ROOM}: menu for players. A click on a slot with a configured
 * command runs it; a priced slot sells its item; any other filled slot hands
 * out a copy. The chest contents never change.
 *
 * {@link Mode#EDIT}: template editor. Placed items overwrite slots, clicked
 * items are copied, and the contents are saved into the {@link Store.Chest}
 * when the menu closes.
 */
final class OmniMenu extends class_1707 {
    enum Mode { ROOM, EDIT }

    interface Maker { class_1703 make(int syncId, class_1661 inv); }

    private final Mode mode;
    private final class_1277 box;
    private final int size;
    private final MinecraftServer server;
    // edit-only:
    private final Store.Chest chest;
    // used by room menus:
    private final Map<Integer, Store.Cmd> cmds;
    private final Map<Integer, Long> prices;          // slot -> price
    private final Map<Integer, class_1799> clean;      // the stack without price lore for sale slots

    private OmniMenu(int sync, class_1661 inv, class_1277 box, int rows, Mode mode,
                     MinecraftServer srv, Store.Chest chest, Map<Integer, Store.Cmd> cmds,
                     Map<Integer, Long> prices, Map<Integer, class_1799> clean) {
        // Six or more rows pick one screen type, fewer rows the other. The slot count still
        // follows rows * 9.
        super(rows >= 6 ? class_3917.field_17327 : class_3917.field_17326, sync, inv, box, rows);
        this.mode = mode;
        this.box = box;
        // Indices below size are chest slots and the rest belong to the player inventory.
        // method_7593 splits on this boundary.
        this.size = rows * 9;
        this.server = srv;
        this.chest = chest;
        this.cmds = cmds;
        this.prices = prices;
        this.clean = clean;
    }

    /** The screen factory {@link Mc#open} needs. */
    static class_3908 provider(String title, Maker m) {
        class_2561 t = Mc.text(title);
        return new class_3908() {
            @Override
            public class_2561 method_5476() {
                return t;
            }

            @Override
            public class_1703 createMenu(int sync, class_1661 inv, class_1657 player) {
                return m.make(sync, inv);
            }
        };
    }

    /** Fills the backing storage from encoded stacks, with slot boundary checks. */
    private static class_1277 fill(MinecraftServer srv, int rows, Map<Integer, JsonElement> items) {
        class_1277 box = new class_1277(rows * 9);
        for (var e : items.entrySet()) {
            // Keys outside the chest are skipped: with 3 rows only keys 0 to 26 are placed. Empty
            // decoded stacks leave the slot empty.
            if (e.getKey() < 0 || e.getKey() >= rows * 9) continue;
            class_1799 s = Mc.decode(srv, e.getValue());
            if (!Mc.empty(s)) box.method_5447(e.getKey(), s);
        }
        return box;
    }

    /**
     * Fills the backing storage of a {@link Mode#ROOM} chest. Priced slots show
     * the item with price lore; the stack without it is kept in {@code clean}.
     */
    private static class_1277 fillRoom(MinecraftServer srv, int rows, Map<Integer, JsonElement> items,
                                       Map<Integer, Long> prices, Map<Integer, class_1799> clean) {
        class_1277 box = new class_1277(rows * 9);
        for (var e : items.entrySet()) {
            int slot = e.getKey();
            if (slot < 0 || slot >= rows * 9) continue;
            class_1799 s = Mc.decode(srv, e.getValue());
            if (Mc.empty(s)) continue;
            Long price = prices.get(slot);
            if (price == null) {
                box.method_5447(slot, s);
                continue;
            }
            // buy hands out this copy, so the price lore never reaches the buyer.
            clean.put(slot, Mc.copy(s));
            List lore = Ui.lore(
                    Ui.line(" ", null),
                    Ui.line("Price: " + Settings.money(price), "gold"),
                    Ui.line("Click to buy", "green"));
            class_1799 priced = Mc.decodeQuiet(srv, Market.withLore(e.getValue(), lore));
            // If the stack with lore decodes empty, the plain stack is shown. The slot still
            // sells, because clean holds it.
            box.method_5447(slot, Mc.empty(priced) ? s : priced);
        }
        return box;
    }

    /** Open a ROOM chest on a player from a template */
    static boolean openRoom(MinecraftServer srv, class_3222 player, String title, int rows,
                            Map<Integer, JsonElement> items, Map<Integer, Store.Cmd> cmds,
                            Map<Integer, Long> prices) {
        // The maps are copied when the menu opens, so later changes to the caller's maps do not
        // reach this menu.
        final Map<Integer, JsonElement> it = new TreeMap<>(items);
        final Map<Integer, Store.Cmd> cm = new TreeMap<>(cmds);
        final Map<Integer, Long> pr = new TreeMap<>(prices);
        return Mc.open(player, provider(title, (sync, inv) -> {
            // Each menu instance gets its own clean map, and fillRoom fills it.
            Map<Integer, class_1799> clean = new TreeMap<>();
            class_1277 box = fillRoom(srv, rows, it, pr, clean);
            return new OmniMenu(sync, inv, box, rows, Mode.ROOM, srv, null, cm, pr, clean);
        }));
    }

    /** Opens the EDIT menu for a stored chest, which saves on close. */
    static boolean openEdit(MinecraftServer srv, class_3222 player, String title, Store.Chest chest) {
        final Map<Integer, JsonElement> it = new TreeMap<>(chest.items);
        // Edit menus share chest.cmds and chest.prices, so pruning prices on close changes the
        // stored chest.
        return Mc.open(player, provider(title, (sync, inv) -> new OmniMenu(sync, inv,
                fill(srv, chest.rows, it), chest.rows, Mode.EDIT, srv, chest,
                chest.cmds, chest.prices, new TreeMap<>())));
    }

    // shift-clicks are handled in method_7593, the default transfer does nothing
    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        return Mc.air();
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true;
    }

    @Override
    public void method_7593(int slot, int button, class_1713 action, class_1657 player) {
        // Chest slots only go through chestClick and never reach the default handler, so the
        // contents of a ROOM menu cannot be taken out.
        if (slot >= 0 && slot < size) {
            try {
                chestClick(slot, button, action, player);
            } catch (Exception e) {
                Mc.LOG.error("Chest click error", e);
            }
            // The resync happens only while this menu is still open, because runCmds may have
            // closed it.
            if (player.field_7512 == this) method_34252();
            return;
        }
        // drag-splitting is blocked in ROOM menus
        if (mode == Mode.ROOM && action == class_1713.field_7789) {
            method_34252();
            return;
        }
        // double-click collecting is blocked
        if (action == class_1713.field_7793) {
            method_34252();
            return;
        }
        // shift-click of own inventory into the chest: edit mode adds there
        if (action == class_1713.field_7794 && slot >= size) {
            if (mode == Mode.EDIT) moveIn(slot);
            method_34252();
            return;
        }
        // Other clicks in the player inventory use the default handling.
        super.method_7593(slot, button, action, player);
    }

    /** All top slot handling, see the class comment for the rules. */
    private void chestClick(int slot, int button, class_1713 action, class_1657 player) {
        class_1799 cur = box.method_5438(slot);
        if (mode == Mode.ROOM) {
            if (Mc.empty(cur)) return;
            // a configured command takes precedence over a price
            boolean withCmd = action == class_1713.field_7790 || action == class_1713.field_7794;
            if (withCmd) {
                Store.Cmd cmd = cmds.get(slot);
                if (cmd != null && !cmd.steps.isEmpty()) {
                    runCmds(player, cmd);
                    return;
                }
            }
            Long price = prices.get(slot);
            if (price != null && clean.containsKey(slot)) {
                // left click or shift-click buys, other clicks do nothing
                if (action == class_1713.field_7790 && button == 0 || action == class_1713.field_7794) buy(player, slot, price);
                return;
            }
            takeCopy(player, cur, action, button);
            return;
        }
        // edit mode: clicked items are copied, placed items overwrite the slot
        class_1661 inv = player.method_31548();
        if (action == class_1713.field_7790) {
            class_1799 held = method_34255();
            if (Mc.empty(held)) {
                // copy of one item (right click) or the whole stack
                if (!Mc.empty(cur)) method_34254(Mc.copy(cur, button == 1 ? 1 : Mc.count(cur)));
            } else if (button == 1) {
                // place one item
                if (Mc.empty(cur) || !Mc.same(cur, held) || Mc.count(cur) >= Mc.max(cur))
                    box.method_5447(slot, Mc.copy(held, 1));
                else cur.method_7933(1);
                // The cursor loses exactly one item on every branch.
                held.method_7934(1);
            } else {
                // place the whole cursor stack
                box.method_5447(slot, held);
                method_34254(Mc.air());
            }
        } else if (action == class_1713.field_7794) {
            if (!Mc.empty(cur)) Mc.give(player, Mc.copy(cur));
        } else if (action == class_1713.field_7795) {
            // drop key
            box.method_5447(slot, Mc.air());
        } else if (action == class_1713.field_7791) {
            // number key, button 40 = offhand
            int hb = button;
            // Only hotbar slots 0 to 8 and slot 40 are accepted, and they must lie inside the
            // inventory size.
            if (hb >= 0 && hb < inv.method_5439() && (hb < 9 || hb == 40)) {
                class_1799 h = inv.method_5438(hb);
                // An empty hotbar slot gets a copy of the chest item. A filled one moves its stack
                // into the chest and is emptied.
                if (Mc.empty(h)) {
                    if (!Mc.empty(cur)) inv.method_5447(hb, Mc.copy(cur));
                } else {
                    box.method_5447(slot, h);
                    inv.method_5447(hb, Mc.air());
                }
            }
        }
    }

    /** Hands items to the player. Free actions hand a copy without touching the stored stack. */
    private void takeCopy(class_1657 player, class_1799 cur, class_1713 action, int button) {
        if (action == class_1713.field_7790) {
            // Button 1 asks for one item and any other button for the full stack.
            int want = button == 1 ? 1 : Mc.count(cur);
            // empty cursor: gets the copy; same item on the cursor: topped up
            class_1799 held = method_34255();
            if (Mc.empty(held)) {
                method_34254(Mc.copy(cur, want));
            } else if (Mc.same(held, cur)) {
                // The top-up is capped by the room left on the cursor: 60 held of max 64, wanting
                // 16, adds 4.
                int n = Math.min(Mc.max(held) - Mc.count(held), want);
                if (n > 0) held.method_7933(n);
            }
        } else if (action == class_1713.field_7794) {
            Mc.give(player, Mc.copy(cur));
        } else if (action == class_1713.field_7791) {
            int hb = button;
            class_1661 inv = player.method_31548();
            if (hb >= 0 && hb < inv.method_5439() && (hb < 9 || hb == 40)
                    && Mc.empty(inv.method_5438(hb))) inv.method_5447(hb, Mc.copy(cur));
        }
    }

    /**
     * Buys the stack of a sale slot. When the inventory cannot hold all of it,
     * the claim box must have room first; the surplus is parked there after
     * the money is taken.
     */
    private void buy(class_1657 player, int slot, long price) {
        // Only server-side players can buy; any other player is ignored.
        if (!(player instanceof class_3222 pl)) return;
        class_1799 item = clean.get(slot);
        if (Mc.empty(item)) return;
        UUID u = Mc.uuid(pl);
        String name = Mc.nameOf(pl);
        int need = Mc.count(item);
        int fits = Mc.fitCount(pl, item);
        boolean overflow = fits < need;
        JsonElement parked = null;
        if (overflow) {
            // check the claim box and encode the surplus before the money moves
            if (Market.claimsOf(u).size() >= Settings.maxClaims) {
                Mc.tell(pl, OmniCommand.P + "§cYour inventory and your claim box are full. Free some space first.");
                return;
            }
            parked = Mc.encode(server, Mc.copy(item, need - fits));
            if (parked == null) {
                Mc.tell(pl, OmniCommand.P + "§cThat item could not be delivered. Free some inventory space and try again.");
                return;
            }
        }
        if (!Eco.take(u, name, price, "chest_shop")) {
            Mc.tell(pl, OmniCommand.P + "§cYou need " + Settings.money(price)
                    + " but only have " + Settings.money(Eco.bal(u)) + ".");
            return;
        }
        // With need 16 and fits 10, 10 items go to the inventory and the 6 encoded earlier go to
        // the claim box.
        if (fits > 0) Mc.insert(pl, Mc.copy(item, fits));
        if (parked != null) {
            Market.addClaim(u, name, parked, "Shop purchase (inventory was full)");
            Market.save();
        }
        Mc.sync(pl);
        JsonObject d = Audit.data();
        d.addProperty("item", Mc.itemName(item));
        d.addProperty("count", need);
        d.addProperty("price", price);
        d.addProperty("slot", slot);
        Audit.log("chest_shop_buy", u, name, d);
        Eco.save();
        Mc.tell(pl, OmniCommand.P + "§aBought §f" + Mc.itemName(item)
                + (Mc.count(item) > 1 ? " x" + Mc.count(item) : "") + "§a for §6"
                + Settings.money(price) + "§a."
                + (overflow ? " §eYour inventory was full: the rest is in your claim box (/"
                + Settings.cmd("claim") + ")." : ""));
        Mc.sound(server, pl, "minecraft:entity.experience_orb.pickup");
    }

    /** Edit mode shift-click from the player inventory, lands in the first free slot. */
    private void moveIn(int slot) {
        class_1735 s = method_7611(slot);
        class_1799 st = s.method_7677();
        if (Mc.empty(st)) return;
        // The stack lands in the first empty chest slot by index. With no empty slot it stays
        // where it is.
        for (int i = 0; i < size; i++) {
            if (Mc.empty(box.method_5438(i))) {
                box.method_5447(i, Mc.copy(st));
                s.method_7673(Mc.air());
                return;
            }
        }
    }

    /** Runs the configured steps, closing the chest first if the command asks for it. */
    private void runCmds(class_1657 player, Store.Cmd cmd) {
        if (!(player instanceof class_3222 pl)) return;
        // The chest is closed before the steps run.
        if (cmd.close) Mc.close(pl);
        Seq.run(server, pl, cmd.steps, "");
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        if (mode == Mode.EDIT && chest != null) {
            // keep holds the previous encoding of each slot for the fallback below.
            Map<Integer, JsonElement> keep = new TreeMap<>(chest.items);
            // This is read before the loop, from the prices as they were before this close.
            boolean pricing = !chest.prices.isEmpty();
            chest.items.clear();
            for (int i = 0; i < size; i++) {
                class_1799 s = box.method_5438(i);
                if (Mc.empty(s)) continue;
                JsonElement enc = Mc.encode(server, s);
                if (enc == null) {
                    // never let an item vanish here:
                    // keep whatever was saved before, or give it back right now.
                    if (keep.containsKey(i)) chest.items.put(i, keep.get(i));
                    else if (player instanceof class_3222 pl) Mc.give(pl, s);
                    Mc.LOG.warn("[OmniTools] chest edit: slot {} could not be encoded", i);
                    continue;
                }
                // a priced shop chest may not hold a shulker box with contents;
                // it is kept out of the chest and given back.
                if (pricing && Settings.blockShulkerInShopChests
                        && enc.toString().contains("shulker_box")
                        && enc.toString().contains("minecraft:container")) {
                    if (player instanceof class_3222 pl) {
                        Mc.give(pl, s);
                        Mc.tell(pl, OmniCommand.P + "§cA shulker box with contents cannot be "
                                + "saved in a shop chest (slot " + (i + 1) + "). It was returned to you.");
                    }
                    continue;
                }
                chest.items.put(i, enc);
            }
            // drop prices of slots that are empty now
            chest.prices.keySet().removeIf(sl -> !chest.items.containsKey(sl));
            Store.saveChests();
        }
    }
}
