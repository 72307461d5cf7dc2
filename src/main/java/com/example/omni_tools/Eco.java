/*
 * Keeps every player's money in one in-memory map keyed by UUID. An account is created at
 * Settings.startingBalance the first time any method touches an unknown id. take, add, set and
 * transfer change balances, keep them between 0 and Settings.maxBalance, and pass the before and
 * after values to Audit.money. load replaces the map from economy.json and save writes the whole
 * map back, so changes made in between exist only in memory.
 */
package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Per-player money. Balances are whole units (no decimals) held as longs. */
final class Eco {
    private Eco() {}

    static final class Account {
        String name = "";
        long bal;
    }

    static final Map<UUID, Account> accounts = new HashMap<>();
    static final Path FILE = Store.DIR.resolve("economy.json");

    /**
     * Lookups create accounts as a side effect, so even bal or canHold on an unknown id adds an
     * entry that save will write. A null or empty name leaves the stored name untouched.
     */
    static Account account(UUID id, String name) {
        Account account = accounts.get(id);
        if (account == null) {
            account = new Account();
            account.bal = Settings.startingBalance;
            accounts.put(id, account);
        }
        if (name != null && !name.isEmpty()) account.name = name;
        return account;
    }

    static long bal(UUID id) {
        return account(id, null).bal;
    }

    static boolean canHold(UUID id, long amount) {
        // Written as bal <= max - amount instead of bal + amount <= max so the sum cannot
        // overflow; with a cap of 1000 and a balance of 900, 100 fits and 101 does not.
        return amount >= 0 && bal(id) <= Settings.maxBalance - amount;
    }

    static boolean take(UUID id, String name, long amount, String why) {
        Account account = account(id, name);
        // A negative amount or a short balance returns false without changing the balance or
        // writing an audit entry.
        if (amount < 0 || account.bal < amount) return false;
        long before = account.bal;
        account.bal -= amount;
        Audit.money(why, id, account.name, before, account.bal, "take " + amount);
        return true;
    }

    static boolean take(UUID id, String name, long amount) {
        return take(id, name, amount, "eco_take");
    }

    /** Adds money (clamped to the balance cap). Returns what was actually added. */
    static long add(UUID id, String name, long amount, String why) {
        Account account = account(id, name);
        long before = account.bal;
        // room stays at 0 when the balance is already above the cap. Example: cap 1000, balance
        // 950, amount 100 gives room 50, added 50, a warning, and the audit note "add 100 (capped
        // to 50)"; a negative amount adds 0.
        long room = Math.max(0, Settings.maxBalance - account.bal);
        long added = Math.min(Math.max(0, amount), room);
        account.bal += added;
        if (added != Math.max(0, amount)) Mc.LOG.warn("[OmniTools] {} could only receive {} of {} (balance cap)", account.name, added, amount);
        Audit.money(why, id, account.name, before, account.bal, "add " + amount + (added < amount ? " (capped to " + added + ")" : ""));
        return added;
    }

    static long add(UUID id, String name, long amount) {
        return add(id, name, amount, "eco_add");
    }

    static void set(UUID id, String name, long amount, String why) {
        Account account = account(id, name);
        long before = account.bal;
        // Clamps into 0..maxBalance, so -5 stores 0.
        account.bal = Math.max(0, Math.min(Settings.maxBalance, amount));
        Audit.money(why, id, account.name, before, account.bal, "set " + amount);
    }

    static void set(UUID id, String name, long amount) {
        set(id, name, amount, "eco_set");
    }

    /** Moves money between two players. Returns a failure reason or null. */
    static String transfer(UUID from, String fromName, UUID to, String toName, long amount, String why) {
        if (amount < 1) return "The amount must be at least 1.";
        if (from.equals(to)) return "You cannot pay yourself.";
        // Both accounts are created before the balance checks, so a refused transfer can still add
        // them.
        Account fromAcc = account(from, fromName);
        Account toAcc = account(to, toName);
        if (fromAcc.bal < amount) return "You only have " + Settings.money(fromAcc.bal) + ".";
        // Same overflow-free form as canHold. Both balances change before either audit entry is
        // written, and the entries carry the why + "_out" and why + "_in" suffixes.
        if (toAcc.bal > Settings.maxBalance - amount) return toAcc.name + " cannot hold that much money.";
        long fromBefore = fromAcc.bal;
        long toBefore = toAcc.bal;
        fromAcc.bal -= amount;
        toAcc.bal += amount;
        Audit.money(why + "_out", from, fromAcc.name, fromBefore, fromAcc.bal, "to " + to + " " + toAcc.name);
        Audit.money(why + "_in", to, toAcc.name, toBefore, toAcc.bal, "from " + from + " " + fromAcc.name);
        return null;
    }

    static Map.Entry<UUID, Account> find(String name) {
        // Case-insensitive linear scan; if two accounts share a name, HashMap iteration order
        // decides which one is returned.
        for (Map.Entry<UUID, Account> entry : accounts.entrySet()) if (entry.getValue().name.equalsIgnoreCase(name)) return entry;
        return null;
    }

    static List<Map.Entry<UUID, Account>> top(int n) {
        List<Map.Entry<UUID, Account>> all = new ArrayList<>(accounts.entrySet());
        all.sort((a, b) -> Long.compare(b.getValue().bal, a.getValue().bal));
        // Sorted highest balance first; the prefix is copied into a new list, and an n at or above
        // the size returns the full list.
        return all.size() > n ? new ArrayList<>(all.subList(0, n)) : all;
    }

    static synchronized void load() {
        // Missing fields load as "" and 0, not the starting balance.
        accounts.clear();
        Store.loadFile(FILE, root -> {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                JsonObject obj = entry.getValue().getAsJsonObject();
                Account account = new Account();
                account.name = obj.has("name") ? obj.get("name").getAsString() : "";
                account.bal = obj.has("balance") ? obj.get("balance").getAsLong() : 0L;
                accounts.put(UUID.fromString(entry.getKey()), account);
            }
        }, accounts::clear);
    }

    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<UUID, Account> entry : accounts.entrySet()) {
                JsonObject obj = new JsonObject();
                obj.addProperty("name", entry.getValue().name);
                obj.addProperty("balance", entry.getValue().bal);
                root.add(entry.getKey().toString(), obj);
            }
            // Any failure while building or writing the JSON is logged and swallowed; the caller
            // is not told.
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("economy.json could not be written", e);
        }
    }
}
