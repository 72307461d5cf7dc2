/*
 * Keeps kits, chests, arenas and aliases in static sorted maps and mirrors them to pretty-printed
 * JSON files under config/omnitools. reload clears the maps and loads Settings first. It then
 * parses each file through loadFile, which moves an unreadable file aside and sets safeMode. After
 * that it calls the other modules' load methods, runs the one-time layout migration and audits
 * console alias steps. Each save method rebuilds a JSON tree from its map and passes it to write,
 * which stages a temp file and keeps a .bak copy. reload, ensure and the save and write methods
 * synchronize on the class, so a load and a save never interleave.
 */
package com.example.omni_tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/** Persists kits, chests, arenas and aliases to config/omnitools as JSON, and reads them back.
 * Older chest command layouts are folded into steps on load. */
final class Store {

    /**
     * A relative path, so it resolves against the working directory of the server process.
     */
    static final Path DIR = Path.of("config", "omnitools");
    static final Path KITS = DIR.resolve("kits.json");
    static final Path CHESTS = DIR.resolve("chests.json");
    static final Path ARENAS = DIR.resolve("arenas.json");
    static final Path ALIASES = DIR.resolve("aliases.json");
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** key "small:name" / "large:name" */
    static final Map<String, Map<Integer, JsonElement>> kits = new TreeMap<>();
    /** keys are normalised ("small:name") so lookups are case-insensitive */
    static final Map<String, Chest> chests = new TreeMap<>();
    /**
     * Arena keys are stored exactly as given; unlike chests, nothing here normalises them.
     */
    static final Map<String, Arena> arenas = new TreeMap<>();
    /**
     * Seeded aliases are keyed by whatever Settings.cmd returns for the seed name.
     */
    static final Map<String, Alias> aliases = new TreeMap<>();
    /**
     * Guards the lazy first load in ensure; reload sets it.
     */
    private static boolean loaded;
    /** set when a store file could not be read and defaults are in use */
    static volatile boolean safeMode;

    /** One call inside a command or alias: a "cmd" step runs a command line, a "slot" step
     * clicks a kit-room command slot. */
    static final class Step {
        String name = "";
        /**
         * Only "slot" is treated specially on save; any other value is written like a "cmd" step.
         */
        String type = "cmd";
        String cmd = "";
        boolean console;
        /**
         * Stored in JSON under "delay"; a missing value reads back as 0.
         */
        long delayMs;
        /** slot steps: kit key + slot to click */
        String ref = "";
        int slot;
        /** run this console step even if it contains @-selectors (opt-in) */
        boolean allowSelector;
        /** run this console step even if its root is dangerous (opt-in) */
        boolean allowDangerous;

        /**
         * Field-by-field copy; a field added to Step must also be added here, or copies silently
         * reset it to its default.
         */
        Step copy() {
            Step s = new Step();
            s.name = name;
            s.type = type;
            s.cmd = cmd;
            s.console = console;
            s.delayMs = delayMs;
            s.ref = ref;
            s.slot = slot;
            s.allowSelector = allowSelector;
            s.allowDangerous = allowDangerous;
            return s;
        }
    }

    /** A kit-room command slot: a sequence of steps plus the close flag. */
    static final class Cmd {
        final List<Step> steps = new ArrayList<>();
        boolean close;
    }

    /** A virtual chest. rows = 3/6 to match kits. Ordinary items live in {@link #items};
     * slots hosting a command live in {@link #cmds}. */
    static final class Chest {
        /**
         * Not written to chests.json; on load it is derived from the map key, where "small:" gives
         * 3 and anything else gives 6.
         */
        int rows = 6;
        /**
         * Slot index to the item's JSON, kept as an opaque tree and never interpreted here.
         */
        final Map<Integer, JsonElement> items = new TreeMap<>();
        final Map<Integer, Cmd> cmds = new TreeMap<>();
        /** per-slot shop prices */
        final Map<Integer, Long> prices = new TreeMap<>();
    }

    static final class Alias {
        final List<Step> steps = new ArrayList<>();
        boolean opOnly;
        /**
         * Persisted under "cooldown"; it defaults to 0 when absent.
         */
        long cooldownMs;
        /**
         * Left out of the JSON when empty; in SEEDS, alternative usage forms are separated by ";".
         */
        String usage = "";
    }

    /** A game arena: its world plus up to two spawn points. */
    static final class Arena {
        String world = "minecraft:overworld";
        /**
         * Tell whether the matching x/y/z/yaw fields hold a real spawn; coordinates are saved only
         * when their flag is set.
         */
        boolean has1, has2;
        double x1, y1, z1, x2, y2, z2;
        float yaw1, yaw2;

        boolean ready() { return has1 && has2; }
    }

    private Store() {}

    /**
     * Locale.ROOT keeps the lowercasing independent of the server's default locale.
     */
    static String norm(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Case-insensitive, e.g. "Large" gives 6; any other text gives -1, which callers must check
     * before using it as a row count.
     */
    static int rowsOf(String size) {
        if ("large".equalsIgnoreCase(size)) return 6;
        if ("small".equalsIgnoreCase(size)) return 3;
        return -1;
    }

    /**
     * Any value of 6 or more maps to "large", and everything else to "small", so rows 4 gives
     * "small".
     */
    static String sizeName(int rows) {
        return rows >= 6 ? "large" : "small";
    }

    /** Composite key: a chest and a kit may share a name. */
    static String key(int rows, String name) {
        // Example: key(3, "Foo") gives "small:foo", so lookups are case-insensitive and a small
        // and a large entry may share a name.
        return sizeName(rows) + ":" + norm(name);
    }

    /** Writes via a same-directory temp file + move, keeping the previous content as .bak.
     * A crash mid-save leaves either the old file or the new one, never a truncated mix. */
    static synchronized void write(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        // The temp file sits beside the target, e.g. kits.json.tmp, so the move is a rename within
        // one directory.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        if (Files.exists(path)) {
            // The backup copy is taken before the replace, so the .bak holds the last good content
            // even if the move then fails.
            try { Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING); }
            catch (IOException ignored) { /* best-effort backup */ }
        }
        try {
            // If the atomic move throws for any reason, the plain replacing move below is tried
            // instead.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static synchronized void ensure() {
        // Only the first call loads anything; later calls are no-ops unless reload is called
        // directly.
        if (!loaded) reload();
    }

    /** Writes every store file back to disk. */
    static synchronized void saveAll() {
        // This class's four files go first, then each other module writes its own state in the
        // order listed.
        saveKits();
        saveChests();
        saveArenas();
        saveAliases();
        Eco.save(); Market.save(); SmpData.save();
        Ranks.save(); Dims.save(); Board.save(); AdminCmd.saveState(); PvpCore.saveBounties();
        GameDef.save();
        SignShops.save(); PvpStats.save(); Social.save(); Land.save();
    }

    /** Renames the old {@code omni chest kitroom} subcommand to {@code omni chest open};
     * other commands pass through untouched. */
    static String fixCmd(String cmd) {
        if (cmd == null) return "";
        // Anchored, case-insensitive match on an optional slash, "omni chest " and the word
        // "kitroom". $1 keeps the original spelling of the prefix. Example: "/Omni Chest kitroom
        // foo" becomes "/Omni Chest open foo". \b leaves "kitrooms" alone.
        return cmd.replaceFirst("(?i)^(/?\\s*omni\\s+chest\\s+)kitroom\\b", "$1open");
    }

    private static Step readStep(JsonObject o, int fallbackNum) {
        Step s = new Step();
        // Unnamed steps get positional names, so the third step read becomes "c3".
        s.name = o.has("name") ? o.get("name").getAsString() : ("c" + fallbackNum);
        s.type = o.has("type") ? o.get("type").getAsString() : "cmd";
        // Every command read from disk passes through fixCmd; a value of the wrong JSON type
        // throws, which sends the whole file to quarantine.
        s.cmd = fixCmd(o.has("cmd") ? o.get("cmd").getAsString() : "");
        s.console = o.has("console") && o.get("console").getAsBoolean();
        s.delayMs = o.has("delay") ? o.get("delay").getAsLong() : 0L;
        s.ref = o.has("ref") ? o.get("ref").getAsString() : "";
        s.slot = o.has("slot") ? o.get("slot").getAsInt() : 0;
        s.allowSelector = o.has("allowSelector") && o.get("allowSelector").getAsBoolean();
        s.allowDangerous = o.has("allowDangerous") && o.get("allowDangerous").getAsBoolean();
        return s;
    }

    private static JsonObject writeStep(Step s) {
        JsonObject o = new JsonObject();
        o.addProperty("name", s.name);
        o.addProperty("type", s.type);
        // Slot steps save only ref and slot, and command steps only cmd and console, so the other
        // pair is lost on a save and reload.
        if ("slot".equals(s.type)) {
            o.addProperty("ref", s.ref);
            o.addProperty("slot", s.slot);
        } else {
            o.addProperty("cmd", s.cmd);
            o.addProperty("console", s.console);
            // The opt-in flags are written only when true; readStep defaults absent flags to
            // false, so the round trip is unchanged.
            if (s.allowSelector) o.addProperty("allowSelector", true);
            if (s.allowDangerous) o.addProperty("allowDangerous", true);
        }
        o.addProperty("delay", s.delayMs);
        return o;
    }

    private static Cmd readCmd(JsonObject o) {
        Cmd c = new Cmd();
        c.close = o.has("close") && o.get("close").getAsBoolean();
        // Layouts are tried newest first: "steps", then "entries", then a lone "cmd". An object
        // with none of them yields a Cmd with no steps.
        if (o.has("steps")) {
            int n = 1;
            for (JsonElement el : o.getAsJsonArray("steps")) c.steps.add(readStep(el.getAsJsonObject(), n++));
        } else if (o.has("entries")) { // older layout: a flat list of {cmd, console} entries
            int n = 1;
            for (JsonElement el : o.getAsJsonArray("entries")) {
                JsonObject eo = el.getAsJsonObject();
                Step s = new Step();
                // Converted entries get the default type "cmd" and a delay of 0, and are named c1,
                // c2 and so on.
                s.name = "c" + n++;
                s.cmd = fixCmd(eo.has("cmd") ? eo.get("cmd").getAsString() : "");
                s.console = eo.has("console") && eo.get("console").getAsBoolean();
                c.steps.add(s);
            }
        } else if (o.has("cmd")) { // oldest single-command layout
            Step s = new Step();
            s.name = "c1";
            s.cmd = fixCmd(o.get("cmd").getAsString());
            s.console = o.has("console") && o.get("console").getAsBoolean();
            c.steps.add(s);
        }
        return c;
    }

    /** Moves an unreadable store file aside, arms SAFE MODE and lets the caller fall back to
     * empty defaults — the server starts, guarded, instead of dying on bad JSON. */
    static synchronized void quarantine(Path f, String why) {
        safeMode = true;
        // The millisecond suffix gives each quarantine its own name, e.g.
        // chests.json.corrupt-<millis>.
        Path aside = f.resolveSibling(f.getFileName() + ".corrupt-" + System.currentTimeMillis());
        try {
            // Once the file is moved, the next reload sees it as missing and starts empty, and the
            // next save writes a fresh file.
            Files.move(f, aside, StandardCopyOption.REPLACE_EXISTING);
            Mc.LOG.error(
                    "[OmniTools] SAFE MODE: {} could not be read ({}). It was moved to {} and defaults are used. A previous copy may exist as {}.bak",
                    f.getFileName(), why, aside.getFileName(), f.getFileName());
        } catch (IOException e) {
            Mc.LOG.error(
                    "[OmniTools] SAFE MODE: {} could not be read ({}) and could not be moved aside: {}",
                    f.getFileName(), why, e.toString());
        }
    }

    /** Parses one section: a missing file starts empty, a broken file (or a bad entry) moves
     * the file aside via {@link #quarantine} and starts empty — startup never aborts. */
    static boolean loadFile(Path f, Consumer<JsonObject> body, Runnable reset) {
        // A missing file counts as success and leaves the already-cleared map empty.
        if (!Files.exists(f)) return true;
        try {
            // The root must be a JSON object; an array or primitive root throws and is
            // quarantined.
            JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            body.accept(root);
            return true;
        } catch (Exception e) {
            quarantine(f, e.toString());
            // Clears entries that the body added before it failed, so a half-read file leaves no
            // partial data behind.
            try { reset.run(); } catch (Exception ignored) { /* already empty */ }
            return false;
        }
    }

    static synchronized void reload() {
        // Cleared first, so safeMode reflects only failures from this load.
        safeMode = false;
        kits.clear(); chests.clear(); arenas.clear(); aliases.clear();
        // Set before loading, so a call to ensure made during loading returns at once instead of
        // recursing into reload.
        loaded = true;
        try { Files.createDirectories(DIR); }
        catch (IOException e) { Mc.LOG.error("OmniTools config folder could not be created", e); }
        Settings.load(); // before anything else — later migrations depend on the layout version

        loadFile(KITS, root -> {
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                Map<Integer, JsonElement> slots = new TreeMap<>();
                for (Map.Entry<String, JsonElement> s : e.getValue().getAsJsonObject().entrySet())
                    slots.put(Integer.parseInt(s.getKey()), s.getValue());
                kits.put(e.getKey(), slots);
            }
        }, kits::clear);

        loadFile(CHESTS, root -> {
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Chest ch = new Chest();
                // The size comes from the key prefix because rows is not stored in the file.
                ch.rows = e.getKey().startsWith("small:") ? 3 : 6;
                if (o.has("items"))
                    for (Map.Entry<String, JsonElement> s : o.getAsJsonObject("items").entrySet())
                        ch.items.put(Integer.parseInt(s.getKey()), s.getValue());
                if (o.has("cmds"))
                    for (Map.Entry<String, JsonElement> s : o.getAsJsonObject("cmds").entrySet())
                        ch.cmds.put(Integer.parseInt(s.getKey()), readCmd(s.getValue().getAsJsonObject()));
                if (o.has("prices"))
                    for (Map.Entry<String, JsonElement> s : o.getAsJsonObject("prices").entrySet())
                        ch.prices.put(Integer.parseInt(s.getKey()), s.getValue().getAsLong());
                chests.put(e.getKey(), ch);
            }
        }, chests::clear);

        loadFile(ARENAS, root -> {
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Arena a = new Arena();
                if (o.has("world")) a.world = o.get("world").getAsString();
                // The presence of x1 or x2 decides the flag. Once x1 is present, y1 and z1 must be
                // present too, or the missing lookup fails and quarantines the file. The yaw
                // values are optional and default to 0.
                a.has1 = o.has("x1"); a.has2 = o.has("x2");
                if (a.has1) {
                    a.x1 = o.get("x1").getAsDouble(); a.y1 = o.get("y1").getAsDouble();
                    a.z1 = o.get("z1").getAsDouble(); a.yaw1 = o.has("yaw1") ? o.get("yaw1").getAsFloat() : 0f;
                }
                if (a.has2) {
                    a.x2 = o.get("x2").getAsDouble(); a.y2 = o.get("y2").getAsDouble();
                    a.z2 = o.get("z2").getAsDouble(); a.yaw2 = o.has("yaw2") ? o.get("yaw2").getAsFloat() : 0f;
                }
                arenas.put(e.getKey(), a);
            }
        }, arenas::clear);

        loadFile(ALIASES, root -> {
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                Alias a = new Alias();
                a.opOnly = o.has("opOnly") && o.get("opOnly").getAsBoolean();
                a.usage = o.has("usage") ? o.get("usage").getAsString() : "";
                a.cooldownMs = o.has("cooldown") ? o.get("cooldown").getAsLong() : 0L;
                if (o.has("steps")) {
                    int n = 1;
                    for (JsonElement el : o.getAsJsonArray("steps")) a.steps.add(readStep(el.getAsJsonObject(), n++));
                }
                aliases.put(e.getKey(), a);
            }
        }, aliases::clear);
        // Seeding runs only when aliases.json is absent, including right after it was quarantined.
        // An existing file holding just {} stays empty.
        if (!Files.exists(ALIASES)) { seedAliases(); saveAliases(); }
        // The other modules load after the four maps, in this fixed order.
        Eco.load();
        Market.load();
        SmpData.load();
        Ranks.load();
        Dims.load();
        Returns.load();
        Board.load();
        AdminCmd.load();
        PvpCore.loadBounties();
        GameDef.load();
        GameX.load();
        SignShops.load();
        PvpStats.load();
        Session.loadVault();
        Social.load();
        Land.load();

        // Runs after every load because it rewrites aliases and chest slots; Settings was loaded
        // first so layoutVersion is known here.
        if (Settings.layoutVersion < 2) migrateLayout();
        auditSteps();
    }

    /** Report-only audit of console alias steps; nothing is rewritten. */
    private static void auditSteps() {
        for (Map.Entry<String, Alias> e : aliases.entrySet())
            for (Step s : e.getValue().steps) {
                // Only console command steps are checked. A warning needs a Guard note plus either
                // arguments or a blocked root.
                if ("cmd".equals(s.type) && s.console) {
                    String note = Guard.addTimeNote(s.cmd, true);
                    if (note != null && (Guard.hasArgs(s.cmd) || Guard.blockedRoot(s.cmd) != null))
                        Mc.LOG.warn("[OmniTools] alias /{} step '{}' (console): {}", e.getKey(), s.name, note);
                }
            }
    }

    /** Starter aliases created when aliases.json is missing: name, command, usage. */
    static final String[][] SEEDS = {
        {"tpa",    "omni smp tpa {args}",   "<player>;here <player>;accept;deny;cancel"},
        {"rtp",    "omni smp rtp {args}",        "[world] [min] [max]"},
        {"duel",   "omni pvp duel {args}", "request <player> <arena>;accept;deny;forfeit"},
        {"market", "omni smp market {args}", ""},
        {"sell",   "omni smp market sell {args}", "<price> [amount]"},
        {"mylistings","omni smp market mine", ""},
        {"claim",  "omni smp market claim", ""},
        {"balance","omni smp money balance {args}", "[player]"},
        {"pay",    "omni smp money pay {args}", "<player> <amount>"},
        {"baltop",    "omni smp money top", ""},
    };

    /**
     * Called only from reload when aliases.json is missing; it adds entries without clearing the
     * map.
     */
    private static void seedAliases() {
        for (String[] s : SEEDS) seed(s[0], s[1], s[2]);
    }

    private static void seed(String cmd, String typed, String usage) {
        Alias a = new Alias();
        Step s = new Step();
        // Each seed gets one step with the default type "cmd", console off and no delay.
        s.name = "run";
        s.cmd = typed;
        a.steps.add(s);
        a.usage = usage;
        aliases.put(Settings.cmd(cmd), a);
    }

    /** One-time migration to command layout 2.1: rewrites every stored command (aliases
     * and chest command slots) via {@link Migrate}, backfills the usage of seed aliases
     * that were never edited, and stamps the layout version so the migration runs once. */
    private static void migrateLayout() {
        int changed = 0;
        for (Alias a : aliases.values())
            for (Step s : a.steps) {
                // Slot steps carry no command text and are skipped.
                if (!"cmd".equals(s.type)) continue;
                String fixed = Migrate.command(s.cmd);
                // The count includes only steps whose text actually changed.
                if (!fixed.equals(s.cmd)) { s.cmd = fixed; changed++; }
            }
        for (Chest c : chests.values())
            for (Cmd cm : c.cmds.values())
                for (Step s : cm.steps) {
                    if (!"cmd".equals(s.type)) continue;
                    String fixed = Migrate.command(s.cmd);
                    if (!fixed.equals(s.cmd)) { s.cmd = fixed; changed++; }
                }
        for (String[] s : SEEDS) {
            Alias a = aliases.get(Settings.cmd(s[0]));
            // The usage is filled in only for a seed that still has one step with the original
            // command and no usage, so edited aliases keep their own text.
            if (a != null && a.usage.isEmpty() && a.steps.size() == 1 && a.steps.get(0).cmd.equals(s[1]))
                a.usage = s[2];
        }
        // The version is stamped and saved even when nothing changed, which keeps the migration
        // from running again.
        Settings.layoutVersion = 2;
        Settings.save();
        saveAliases();
        saveChests();
        Mc.LOG.info("[OmniTools] command layout 2.1: {} stored command(s) were moved to the new /omni paths", changed);
    }

    static synchronized void saveKits() {
        // Any failure is logged and swallowed; the maps in memory stay as they were, and the
        // previous file stays in place.
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Map<Integer, JsonElement>> e : kits.entrySet()) {
                JsonObject o = new JsonObject();
                for (Map.Entry<Integer, JsonElement> s : e.getValue().entrySet())
                    o.add(Integer.toString(s.getKey()), s.getValue());
                root.add(e.getKey(), o);
            }
            write(KITS, GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("kits.json could not be written", e);
        }
    }

    static synchronized void saveChests() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Chest> e : chests.entrySet()) {
                JsonObject itemsOut = new JsonObject();
                for (Map.Entry<Integer, JsonElement> s : e.getValue().items.entrySet())
                    itemsOut.add(Integer.toString(s.getKey()), s.getValue());
                JsonObject cmdsOut = new JsonObject();
                for (Map.Entry<Integer, Cmd> s : e.getValue().cmds.entrySet()) {
                    JsonObject co = new JsonObject();
                    JsonArray steps = new JsonArray();
                    for (Step st : s.getValue().steps) steps.add(writeStep(st));
                    // Commands are always written in the "steps" layout, so older "entries" or
                    // single "cmd" layouts are replaced on the next save.
                    co.add("steps", steps);
                    co.addProperty("close", s.getValue().close);
                    cmdsOut.add(Integer.toString(s.getKey()), co);
                }
                JsonObject pricesOut = new JsonObject();
                for (Map.Entry<Integer, Long> s : e.getValue().prices.entrySet())
                    pricesOut.addProperty(Integer.toString(s.getKey()), s.getValue());
                JsonObject o = new JsonObject();
                // items, cmds and prices are written even when empty; rows is omitted because the
                // key prefix carries it.
                o.add("items", itemsOut);
                o.add("cmds", cmdsOut);
                o.add("prices", pricesOut);
                root.add(e.getKey(), o);
            }
            write(CHESTS, GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("chests.json could not be written", e);
        }
    }

    static synchronized void saveArenas() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Arena> e : arenas.entrySet()) {
                Arena a = e.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("world", a.world);
                // Spawn coordinates are written only when set, so has1 and has2 read back from the
                // presence of x1 and x2.
                if (a.has1) { o.addProperty("x1", a.x1); o.addProperty("y1", a.y1); o.addProperty("z1", a.z1); o.addProperty("yaw1", a.yaw1); }
                if (a.has2) { o.addProperty("x2", a.x2); o.addProperty("y2", a.y2); o.addProperty("z2", a.z2); o.addProperty("yaw2", a.yaw2); }
                root.add(e.getKey(), o);
            }
            write(ARENAS, GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("arenas.json could not be written", e);
        }
    }

    static synchronized void saveAliases() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Alias> e : aliases.entrySet()) {
                JsonObject o = new JsonObject();
                JsonArray steps = new JsonArray();
                for (Step st : e.getValue().steps) steps.add(writeStep(st));
                o.add("steps", steps);
                o.addProperty("opOnly", e.getValue().opOnly);
                o.addProperty("cooldown", e.getValue().cooldownMs);
                // Omitted when empty; the loader defaults a missing usage to "".
                if (!e.getValue().usage.isEmpty()) o.addProperty("usage", e.getValue().usage);
                root.add(e.getKey(), o);
            }
            write(ALIASES, GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("aliases.json could not be written", e);
        }
    }

    /** Packs inventory slots (armor, offhand, hotbar, rest) into consecutive kit slots,
     * at most {@code size} of them. */
    static Map<Integer, JsonElement> layoutFromKit(Map<Integer, JsonElement> inv, int size) {
        List<Integer> order = new ArrayList<>();
        // Slots 39 down to 36, then 40, come first, ahead of the hotbar and the rest of the
        // inventory.
        order.add(39); order.add(38); order.add(37); order.add(36); order.add(40); // armor, offhand
        for (int i = 0; i <= 8; i++) order.add(i); // hotbar
        for (int i = 9; i <= 35; i++) order.add(i); // rest of the inventory
        Map<Integer, JsonElement> out = new TreeMap<>();
        int next = 0;
        for (int src : order) {
            JsonElement el = inv.get(src);
            // Empty source slots are skipped, so the output has no gaps. With items at 39, 0 and
            // 12 and size 27, the result is {0: item 39, 1: item 0, 2: item 12}. Items past size
            // are dropped, and size 0 yields an empty map.
            if (el != null && next < size) out.put(next++, el);
        }
        return out;
    }
}
