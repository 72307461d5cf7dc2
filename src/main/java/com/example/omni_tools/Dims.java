package com.example.omni_tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Custom dimensions, created without admin console access.
 *
 * A custom dimension is either opened at runtime through Fantasy, or written as
 * a dimension file into a generated data pack in the world folder.
 *
 * A data pack dimension takes ONE server restart. The restart is done from the
 * game itself (/omni admin dim apply).
 */
final class Dims {
    private Dims() {}

    static final Path FILE = Store.DIR.resolve("dimensions.json");
    private static final String PACK = "omnitools_dims";

    /** Custom dimensions keyed by name (lower case). */
    static final Map<String, Def> DIMS = new TreeMap<>();

    static final class Def {
        String name = "";
        String template = "void";
        String layers = "";
        long created;
        /** True: opened through Fantasy, no restart. False: data pack. */
        boolean runtime;
        /** Seed when opened through Fantasy. */
        long seed;
        /** Runtime only: is the world kept ticking while nobody is in it. */
        boolean tickEmpty;
        /** Runtime only, not open right now. Set by /omni admin dim unload so the
         * next start leaves it closed instead of reopening it at boot. */
        boolean off;
    }

    /** Per-dimension rules. Only entries that differ from the defaults are stored. */
    static final Map<String, Flags> FLAGS = new TreeMap<>();

    static final class Flags {
        boolean build = true;
        boolean pvp = true;
        boolean claims = true;

        boolean any() { return !build || !pvp || !claims; }
    }

    /** World folder override, empty = taken from server.properties. */
    private static String folderOverride = "";
    /**
     * Full pack.mcmeta JSON, empty = automatic. Escape hatch for a server whose
     * data pack format this version does not yet know.
     */
    private static String packMetaOverride = "";

    /**
     * How a new custom dimension is created.
     * auto: through Fantasy when that mod is installed, otherwise a data pack.
     * datapack: always restart based, the only choice on a server without Fantasy.
     */
    private static String mode = "auto";

    /** When (System.currentTimeMillis) /omni admin dim apply stops the server; 0 = none. */
    private static long stopAt;
    private static int lastWarn = -1;

    // ---- In-memory lookups, for world protection ----

    /** Whether a rule allows something in a world; true when the world has no rules. */
    static boolean flag(String worldId, String which) {
        Flags f = FLAGS.get(worldId);
        if (f == null) return true;
        return switch (which) {
            case "build" -> f.build;
            case "pvp" -> f.pvp;
            default -> f.claims;
        };
    }

    // ---- Resolution ----

    /** World id for a dimension name, also accepting the full id. Null if unknown. */
    static String resolveId(MinecraftServer server, String name) {
        if (name == null || name.isEmpty()) return null;
        // A live world, e.g. overworld, the nether, or a data pack dimension.
        class_3218 w = Mc.worldByName(server, name);
        if (w != null) return Mc.worldId(w);
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("omnitools:")) n = n.substring(10);
        return DIMS.containsKey(n) ? DimSpec.id(n) : null;
    }

    /** Whether the dimension is actually reachable right now. */
    static boolean loaded(MinecraftServer server, String name) {
        return Mc.worldByName(server, DimSpec.id(name)) != null;
    }

    /** Suggestions for every loadable world, by name. */
    static SuggestionProvider<class_2168> worldSuggest() {
        return (ctx, b) -> {
            String p = b.getRemainingLowerCase();
            MinecraftServer s = ctx.getSource().method_9211();
            for (class_3218 w : s.method_3738()) {
                // The path alone, as a word argument takes no ':'; resolveId finds it again.
                String id = Mc.worldId(w), path = id.substring(id.indexOf(':') + 1);
                if (id.startsWith(p) || path.startsWith(p)) b.suggest(path);
            }
            for (String n : DIMS.keySet()) {
                if (DimSpec.id(n).startsWith(p) || n.startsWith(p)) b.suggest(n);
            }
            return b.buildFuture();
        };
    }

    // ---- Pack files ----

    /** The world save folder. */
    static Path worldFolder() {
        if (!folderOverride.isEmpty()) return Path.of(folderOverride);
        // level-name from server.properties, "world" by default.
        String level = "world";
        Path props = Path.of("server.properties");
        if (Files.exists(props)) {
            Properties p = new Properties();
            try (var in = Files.newInputStream(props)) {
                p.load(in);
                level = p.getProperty("level-name", "world").trim();
            } catch (IOException ignored) {}
        }
        return Path.of(level);
    }

    private static Path packRoot() {
        return worldFolder().resolve("datapacks").resolve(PACK);
    }

    private static Path dimFile(String name) {
        return packRoot().resolve("data").resolve("omnitools").resolve("dimension")
                .resolve(name + ".json");
    }

    // ---- The running game's pack format ----

    /** The pack format of the running game, read from version.json on the class path. Null if not found. */
    static DimSpec.PackVer packVer() {
        for (ClassLoader cl : new ClassLoader[]{
                Dims.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) {
            if (cl == null) continue;
            try (var in = cl.getResourceAsStream("version.json")) {
                if (in == null) continue;
                DimSpec.PackVer v = DimSpec.parseVersionJson(new String(in.readAllBytes(),
                        StandardCharsets.UTF_8));
                if (v != null) return v;
            } catch (IOException ignored) {}
        }
        return null;
    }

    /** The pack.mcmeta to write: a manual override if set, otherwise built from version.json. */
    private static String packMetaText() {
        if (!packMetaOverride.isEmpty()) return packMetaOverride;
        DimSpec.PackVer v = packVer();
        if (v == null) return null;
        return DimSpec.packMeta(v, "OmniTools custom dimensions (made by the mod, do not edit)");
    }

    /**
     * Write the whole data pack from the current list. Returns null on success,
     * otherwise a reason. Always rewrites everything, so a damaged folder heals.
     */
    static String writeFiles() {
        try {
            String packMeta = packMetaText();
            if (packMeta == null) {
                return "The data pack format of this game could not be read (version.json). "
                        + "Set it by hand: /omni admin dim packmeta <json>";
            }
            Path root = packRoot();
            if (!Files.isDirectory(worldFolder())) {
                return "The world folder " + worldFolder() + " was not found. "
                        + "Set it: /omni admin dim folder <path>";
            }
            Path dir = root.resolve("data").resolve("omnitools").resolve("dimension");
            Files.createDirectories(dir);
            Files.writeString(root.resolve("pack.mcmeta"), packMeta, StandardCharsets.UTF_8);

            for (Def d : DIMS.values()) {
                if (d.runtime) continue;
                String json = DimSpec.dimensionJson(d.template, d.layers);
                if (json == null) {
                    return "The dimension " + d.name + " has an invalid template or layers.";
                }
                Files.writeString(dimFile(d.name), json, StandardCharsets.UTF_8);
            }
            // Remove files of dimensions that no longer exist or are runtime ones,
            // so a deleted world does not come back after the next restart.
            try (var stream = Files.list(dir)) {
                for (Path f : (Iterable<Path>) stream::iterator) {
                    String n = f.getFileName().toString();
                    if (!n.endsWith(".json")) continue;
                    Def d = DIMS.get(n.substring(0, n.length() - 5));
                    if (d == null || d.runtime) Files.deleteIfExists(f);
                }
            }
            return null;
        } catch (IOException e) {
            return e.toString();
        }
    }

    // ---- Runtime creation through Fantasy ----

    /** True when new dimensions are created right now, without a restart. */
    static boolean useRuntime() {
        if (mode.equals("datapack")) return false;
        return FantasyBridge.available();
    }

    /** True for dimensions opened through Fantasy. */
    static boolean isRuntime(String name) {
        Def d = DIMS.get(name);
        return d != null && d.runtime;
    }

    /** Create a dimension. Returns null on success, otherwise a single user facing reason. */
    static String create(MinecraftServer server, String name, String template, String layers) {
        if (!DimSpec.validName(name)) return "Names use a-z 0-9 _ (max 24).";
        if (DIMS.containsKey(name) || loaded(server, name)) return "A dimension with that name exists.";
        if (!DimSpec.knownTemplate(template)) {
            return "Templates: " + String.join(", ", DimSpec.TEMPLATES.keySet());
        }
        if (DimSpec.dimensionJson(template, layers) == null) {
            return "The layers are not valid. Example: bedrock,dirt*2,grass_block";
        }
        Def d = new Def();
        d.name = name;
        d.template = template;
        d.layers = layers == null ? "" : layers;
        d.created = System.currentTimeMillis();
        d.seed = new Random().nextLong();

        if (useRuntime()) {
            d.runtime = true;
            String err = FantasyBridge.open(server, name, template, d.layers, d.seed, d.tickEmpty);
            if (err != null) return err;
            DIMS.put(name, d);
            save();
            Audit.log("dim_create", null, null, null);
            return null;
        }
        DIMS.put(name, d);
        String err = writeFiles();
        if (err != null) {
            DIMS.remove(name);
            return err;
        }
        save();
        Audit.log("dim_create", null, null, null);
        return null;
    }

    /** Move everyone out of a world before it is unloaded or removed. */
    static int evacuate(MinecraftServer server, String worldId) {
        int moved = 0;
        for (class_3222 p : Mc.online(server)) {
            if (!Mc.worldId(Mc.loc(p).world).equals(worldId)) continue;
            SmpData.Pos sp = SmpData.spawn;
            class_3218 target = sp != null && !sp.world.equals(worldId)
                    ? Mc.worldByName(server, sp.world) : null;
            if (target != null && Mc.tp(p, target, sp.x, sp.y, sp.z, sp.yaw, sp.pitch)) {
                moved++;
                continue;
            }
            class_3218 over = Mc.worldByName(server, "overworld");
            if (over == null || Mc.worldId(over).equals(worldId)) continue;
            double[] spot = Mc.safeSpot(over, 0, 0);
            if (spot != null && Mc.tp(p, over, spot[0], spot[1], spot[2], 0f, 0f)) moved++;
        }
        return moved;
    }

    /** Games running in a dimension by game name. */
    private static List<String> running(String worldId) {
        List<String> out = new ArrayList<>();
        for (Session s : Session.BY_GAME.values()) {
            if (s.d.world.equals(worldId)) out.add(s.d.name);
        }
        return out;
    }

    /**
     * Open every runtime dimension that is not unloaded on purpose and not open
     * yet. Used at startup, from load and from the doctor. Returns the number
     * that failed.
     */
    static int openRuntime(MinecraftServer server, String only) {
        int failed = 0;
        for (Def d : DIMS.values()) {
            if (!d.runtime || d.off) continue;
            if (only != null && !d.name.equals(only)) continue;
            if (FantasyBridge.isOpen(d.name) && loaded(server, d.name)) continue;
            String err = FantasyBridge.available()
                    ? FantasyBridge.open(server, d.name, d.template, d.layers, d.seed, d.tickEmpty)
                    : "The Fantasy library is not installed.";
            if (err != null) {
                failed++;
                Mc.LOG.warn("[OmniTools] dimension {} could not be opened: {}", DimSpec.id(d.name), err);
            }
        }
        return failed;
    }

    /** Anything that points at a dimension, used to warn before deleting it. */
    private static List<String> usedBy(String worldId) {
        List<String> out = new ArrayList<>();
        for (GameDef g : GameDef.ALL.values()) {
            if (g.world.equals(worldId)) out.add("arena/game " + g.name);
        }
        int homes = 0;
        for (Map<String, SmpData.Pos> m : SmpData.homes.values()) {
            for (SmpData.Pos p : m.values()) {
                if (p.world.equals(worldId)) homes++;
            }
        }
        if (homes > 0) out.add(homes + " home(s)");
        for (Map.Entry<String, SmpData.Pos> e : SmpData.warps.entrySet()) {
            if (e.getValue().world.equals(worldId)) out.add("warp " + e.getKey());
        }
        if (SmpData.spawn != null && SmpData.spawn.world.equals(worldId)) out.add("the spawn");
        int claims = 0;
        for (ClaimIndex.Claim c : Land.INDEX.claims) {
            if (c.world.equals(worldId)) claims++;
        }
        if (claims > 0) out.add(claims + " land claim(s)");
        return out;
    }

    // ---- Commands ----

    private static boolean lvl3(class_2168 s) { return Ranks.atLeast(s, 3); }

    private static RequiredArgumentBuilder<class_2168, String> dimArg() {
        return OmniCommand.arg("name", StringArgumentType.word()).suggests((ctx, b) -> {
            String p = b.getRemainingLowerCase();
            for (String n : DIMS.keySet()) {
                if (n.startsWith(p)) b.suggest(n);
            }
            return b.buildFuture();
        });
    }

    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("dim")
                .requires(Dims::lvl3)
                .executes(ctx -> list(ctx))
                .then(OmniCommand.lit("list").executes(ctx -> list(ctx)))
                .then(OmniCommand.lit("templates").executes(ctx -> templates(ctx)))
                .then(OmniCommand.lit("create")
                        .then(OmniCommand.arg("name", StringArgumentType.word())
                        .then(OmniCommand.arg("template", StringArgumentType.word()).suggests((ctx, b) -> {
                            for (String t : DimSpec.TEMPLATES.keySet()) {
                                if (t.startsWith(b.getRemainingLowerCase())) b.suggest(t);
                            }
                            return b.buildFuture();
                        })
                        .executes(ctx -> create(ctx, null))
                        .then(OmniCommand.arg("layers", StringArgumentType.greedyString())
                        .executes(ctx -> create(ctx, OmniCommand.str(ctx, "layers")))))))
                .then(OmniCommand.lit("info").then(dimArg().executes(ctx -> info(ctx))))
                .then(OmniCommand.lit("delete")
                        .then(dimArg().executes(ctx -> delete(ctx, false))
                        .then(OmniCommand.lit("force").executes(ctx -> delete(ctx, true)))))
                .then(OmniCommand.lit("purge").then(dimArg().executes(ctx -> purge(ctx))))
                .then(OmniCommand.lit("tp")
                        .then(OmniCommand.arg("dimension", StringArgumentType.word()).suggests(worldSuggest())
                        .executes(ctx -> tp(ctx))))
                .then(OmniCommand.lit("set")
                        .then(OmniCommand.arg("dimension", StringArgumentType.word()).suggests(worldSuggest())
                        .then(OmniCommand.arg("rule", StringArgumentType.word()).suggests((ctx, b) -> {
                            b.suggest("build"); b.suggest("pvp"); b.suggest("claims"); return b.buildFuture();
                        })
                        .then(OmniCommand.arg("value", BoolArgumentType.bool())
                        .executes(ctx -> setFlag(ctx))))))
                .then(OmniCommand.lit("apply")
                        .then(OmniCommand.arg("seconds", IntegerArgumentType.integer(5, 600))
                        .executes(ctx -> apply(ctx, false))
                        .then(OmniCommand.lit("confirm").executes(ctx -> apply(ctx, true)))))
                .then(OmniCommand.lit("cancel").executes(ctx -> cancelApply(ctx)))
                .then(OmniCommand.lit("status").executes(ctx -> status(ctx)))
                .then(OmniCommand.lit("load").then(dimArg().executes(ctx -> load(ctx))))
                .then(OmniCommand.lit("unload").then(dimArg().executes(ctx -> unload(ctx))))
                .then(OmniCommand.lit("doctor").executes(ctx -> doctor(ctx)))
                .then(OmniCommand.lit("mode")
                        .then(OmniCommand.arg("mode", StringArgumentType.word()).suggests((ctx, b) -> {
                            b.suggest("auto"); b.suggest("datapack"); return b.buildFuture();
                        }).executes(ctx -> setMode(ctx))))
                .then(OmniCommand.lit("tick")
                        .then(dimArg().then(OmniCommand.arg("value", BoolArgumentType.bool())
                        .executes(ctx -> setTick(ctx)))))
                .then(OmniCommand.lit("rewrite").executes(ctx -> rewrite(ctx)))
                .then(OmniCommand.lit("packmeta")
                        .then(OmniCommand.arg("json", StringArgumentType.greedyString())
                        .executes(ctx -> packMeta(ctx))))
                .then(OmniCommand.lit("folder")
                        .then(OmniCommand.arg("path", StringArgumentType.greedyString())
                        .executes(ctx -> folder(ctx))));
    }

    private static int list(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        OmniCommand.ok(ctx.getSource(), "Dimensions:");
        for (class_3218 w : server.method_3738()) {
            String id = Mc.worldId(w);
            Flags f = FLAGS.get(id);
            OmniCommand.line(ctx.getSource(), "§f" + id
                    + "§7 loaded, chunks " + Perf.loadedChunks(w)
                    + ", players " + playersIn(server, id)
                    + (f != null && f.any() ? ", rules: " + rules(f) : "")
                    + (DimSpec.nameOf(id) != null ? ", §acustom" + (isRuntime(DimSpec.nameOf(id)) ? " (runtime)" : "") : ""));
        }
        for (Def d : DIMS.values()) {
            if (loaded(server, d.name)) continue;
            OmniCommand.line(ctx.getSource(), "§e" + DimSpec.id(d.name) + "§7 (" + d.template + ") "
                    + (d.runtime
                        ? (d.off ? "§6unloaded - /omni admin dim load " + d.name
                        : "§cnot open - /omni admin dim doctor")
                        : "§6waiting for a restart"));
        }
        OmniCommand.line(ctx.getSource(), "§8/omni admin dim create <name> <template> | templates | tp | set | apply");
        return DIMS.size();
    }

    private static int playersIn(MinecraftServer server, String worldId) {
        int count = 0;
        for (class_3222 pl : Mc.online(server)) {
            if (Mc.worldId(Mc.loc(pl).world).equals(worldId)) count++;
        }
        return count;
    }

    private static String rules(Flags f) {
        return (f.build ? "" : "no-build ") + (f.pvp ? "" : "no-pvp ") + (f.claims ? "" : "no-claims");
    }

    private static int templates(CommandContext<class_2168> ctx) {
        OmniCommand.ok(ctx.getSource(), "Dimension templates:");
        for (var e : DimSpec.TEMPLATES.entrySet()) {
            OmniCommand.line(ctx.getSource(), "§e" + e.getKey() + " §7" + e.getValue());
        }
        return DimSpec.TEMPLATES.size();
    }

    private static int create(CommandContext<class_2168> ctx, String layers) {
        MinecraftServer server = ctx.getSource().method_9211();
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        String template = Store.norm(OmniCommand.str(ctx, "template"));
        String err = create(server, name, template, layers);
        if (err != null) return OmniCommand.fail(ctx.getSource(), err);
        if (isRuntime(name)) {
            OmniCommand.ok(ctx.getSource(), "Dimension §e" + DimSpec.id(name) + "§7 (" + template
                    + ") is §aopen now§7, no restart needed. Go there: /omni admin dim tp " + name);
        } else {
            OmniCommand.ok(ctx.getSource(), "Dimension §e" + DimSpec.id(name) + "§7 (" + template
                    + ") created. §6It appears after ONE server restart§7. "
                    + "Do it now with /omni admin dim apply 30 confirm."
                    + (FantasyBridge.available() ? ""
                    : " (Install the Fantasy mod to create dimensions without a restart.)"));
        }
        return 1;
    }

    private static int info(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        Def d = DIMS.get(Store.norm(OmniCommand.str(ctx, "name")));
        if (d == null) return OmniCommand.fail(ctx.getSource(), "No such custom dimension.");
        String id = DimSpec.id(d.name);
        OmniCommand.ok(ctx.getSource(), "§e" + id + "§7 template " + d.template
                + (d.layers.isEmpty() ? "" : ", layers " + d.layers)
                + ", " + (d.runtime ? "runtime, " : "data pack, ")
                + (loaded(server, d.name) ? "§aloaded"
                : (d.runtime ? "§6not open (dim load / dim doctor)" : "§6not loaded (restart needed)")));
        Flags f = FLAGS.get(id);
        OmniCommand.line(ctx.getSource(), "§7rules: build " + (f == null || f.build)
                + ", pvp " + (f == null || f.pvp) + ", claims " + (f == null || f.claims));
        List<String> used = usedBy(id);
        OmniCommand.line(ctx.getSource(), "§7used by: §f" + (used.isEmpty() ? "nothing" : String.join(", ", used)));
        OmniCommand.line(ctx.getSource(), "§8world files: " + worldFolder().resolve("dimensions")
                .resolve("omnitools").resolve(d.name));
        return 1;
    }

    private static int delete(CommandContext<class_2168> ctx, boolean force) {
        MinecraftServer server = ctx.getSource().method_9211();
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        if (!DIMS.containsKey(name)) return OmniCommand.fail(ctx.getSource(), "No such custom dimension.");
        List<String> used = usedBy(DimSpec.id(name));
        if (!used.isEmpty() && !force) {
            return OmniCommand.fail(ctx.getSource(), "Still used by: " + String.join(", ", used)
                    + ". Use: /omni admin dim delete " + name + " force");
        }
        Def d = DIMS.get(name);
        String id = DimSpec.id(name);
        List<String> running = running(id);
        if (!running.isEmpty()) {
            return OmniCommand.fail(ctx.getSource(), "A game is running in it: "
                    + String.join(", ", running) + ". Stop it first.");
        }
        // Open runtime dimensions are deleted right away: move people out, unload,
        // remove the world files. Everything else follows the restart flow.
        if (d.runtime && FantasyBridge.isOpen(name)) {
            int moved = evacuate(server, id);
            String err = FantasyBridge.delete(name);
            if (err != null) return OmniCommand.fail(ctx.getSource(), err);
            DIMS.remove(name);
            save();
            Audit.log("dim_delete", OmniCommand.auditActor(ctx.getSource()), null, null);
            OmniCommand.ok(ctx.getSource(), "Dimension " + id + " deleted now (world files too)."
                    + (moved > 0 ? " " + moved + " player(s) were moved to the spawn." : ""));
            return 1;
        }
        DIMS.remove(name);
        String err = writeFiles();
        save();
        Audit.log("dim_delete", null, null, null);
        OmniCommand.ok(ctx.getSource(), "Dimension " + id + " removed"
                + (d.runtime ? ". Its world files stay until you run /omni admin dim purge " + name + "." :
                " from the data pack. It is unloaded at the next restart; its world files stay on disk until "
                + "you run /omni admin dim purge " + name + " (after the restart)."));
        if (err != null) OmniCommand.line(ctx.getSource(), "§cWarning: " + err);
        return 1;
    }

    private static int purge(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        if (loaded(server, name)) {
            return OmniCommand.fail(ctx.getSource(), "The dimension is still loaded. Delete it, restart the server, then purge.");
        }
        if (DIMS.containsKey(name)) return OmniCommand.fail(ctx.getSource(), "It still exists. Delete it first.");
        Path base = worldFolder().resolve("dimensions").resolve("omnitools");
        Path folder = base.resolve(name);
        if (!base.normalize().equals(folder.normalize().getParent())) {
            return OmniCommand.fail(ctx.getSource(), "Not a dimension name: " + name);
        }
        if (!Files.isDirectory(folder)) return OmniCommand.fail(ctx.getSource(), "There is nothing to delete at " + folder);
        try (var stream = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) stream.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        } catch (IOException e) {
            return OmniCommand.fail(ctx.getSource(), "Could not delete: " + e);
        }
        Audit.log("dim_purge", null, null, null);
        OmniCommand.ok(ctx.getSource(), "World files of " + name + " deleted.");
        return 1;
    }

    private static int setFlag(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        String id = resolveId(server, OmniCommand.str(ctx, "dimension"));
        if (id == null) return OmniCommand.fail(ctx.getSource(), "Unknown dimension.");
        String rule = Store.norm(OmniCommand.str(ctx, "rule"));
        boolean value = BoolArgumentType.getBool(ctx, "value");
        Flags f = FLAGS.computeIfAbsent(id, k -> new Flags());
        switch (rule) {
            case "build" -> f.build = value;
            case "pvp" -> f.pvp = value;
            case "claims" -> f.claims = value;
            default -> { return OmniCommand.fail(ctx.getSource(), "Rules: build, pvp, claims."); }
        }
        if (!f.any()) FLAGS.remove(id);
        save();
        OmniCommand.ok(ctx.getSource(), id + ": " + rule + " = " + value
                + (rule.equals("build") ? " (staff and operators can still build)" : ""));
        return 1;
    }

    private static int tp(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().method_9211();
        class_3222 p = ctx.getSource().method_9207();
        String id = resolveId(server, OmniCommand.str(ctx, "dimension"));
        class_3218 world = id == null ? null : Mc.worldByName(server, id);
        if (world == null) {
            return OmniCommand.fail(ctx.getSource(), id == null ? "Unknown dimension."
                    : id + " is not loaded yet (" + (isRuntime(String.valueOf(DimSpec.nameOf(id)))
                    ? "/omni admin dim load " + DimSpec.nameOf(id) : "restart the server") + ").");
        }
        Def d = DIMS.get(DimSpec.nameOf(id) == null ? "" : DimSpec.nameOf(id));
        // Find a safe spot; void worlds get a platform instead of a fall.
        double[] spot = d != null && d.template.startsWith("void") ? null : Mc.safeSpot(world, 0, 0);
        if (spot == null) {
            Mc.consoleExec(server, "execute in " + id + " run fill -1 63 -1 1 63 1 minecraft:stone");
            spot = new double[]{0.5, 64, 0.5};
        }
        Mc.tp(p, world, spot[0], spot[1], spot[2], 0f, 0f);
        OmniCommand.ok(ctx.getSource(), "Teleported to " + id
                + (d != null && d.template.startsWith("void") ? " (a small stone platform was placed at 0 63 0)." : "."));
        return 1;
    }

    private static int status(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        DimSpec.PackVer pv = packVer();
        OmniCommand.ok(ctx.getSource(), "Dimension system");
        OmniCommand.line(ctx.getSource(), "§7World folder: §f" + worldFolder()
                + (Files.isDirectory(worldFolder()) ? "" : " §c(not found)"));
        OmniCommand.line(ctx.getSource(), "§7Data pack format of this game: §f"
                + (pv == null ? "unknown" : pv.major + (pv.modern ? "." + pv.minor + " (major.minor)" : "")));
        OmniCommand.line(ctx.getSource(), "§7pack.mcmeta: §f"
                + (Files.exists(packRoot().resolve("pack.mcmeta")) ? "present" : "missing")
                + (packMetaOverride.isEmpty() ? "" : " (your override)"));
        int restart = 0;
        for (Def d : DIMS.values()) {
            if (!d.runtime && !loaded(server, d.name)) restart++;
        }
        OmniCommand.line(ctx.getSource(), "§7Runtime creation (Fantasy): §f"
                + (FantasyBridge.available() ? "installed" : "not installed")
                + "§7, mode §f" + mode + "§7, new dimensions use: §f"
                + (useRuntime() ? "runtime (no restart)" : "data pack (one restart)"));
        OmniCommand.line(ctx.getSource(), "§7Custom dimensions: §f" + DIMS.size()
                + "§7, waiting for a restart: §f" + restart);
        if (restart > 0) {
            OmniCommand.line(ctx.getSource(), "§8If a dimension is still missing AFTER a restart, the data "
                    + "pack was probably rejected: check the server log for pack.mcmeta errors, "
                    + "/datapack list, and try /omni admin dim packmeta.");
        }
        return 1;
    }

    private static int rewrite(CommandContext<class_2168> ctx) {
        String err = writeFiles();
        if (err != null) return OmniCommand.fail(ctx.getSource(), err);
        OmniCommand.ok(ctx.getSource(), "Data pack files rewritten. Restart the server to load changes.");
        return 1;
    }

    private static int packMeta(CommandContext<class_2168> ctx) {
        String json = OmniCommand.str(ctx, "json").trim();
        if (json.equals("auto")) {
            packMetaOverride = "";
        } else {
            try {
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                if (!o.has("pack")) return OmniCommand.fail(ctx.getSource(), "The JSON must have a \"pack\" object.");
            } catch (Exception e) {
                return OmniCommand.fail(ctx.getSource(), "That is not valid JSON.");
            }
            packMetaOverride = json;
        }
        save();
        String err = writeFiles();
        if (err != null) return OmniCommand.fail(ctx.getSource(), err);
        OmniCommand.ok(ctx.getSource(), "pack.mcmeta " + (packMetaOverride.isEmpty() ? "is automatic again" : "replaced") + " and rewritten. Restart to apply.");
        return 1;
    }

    private static int folder(CommandContext<class_2168> ctx) {
        String path = OmniCommand.str(ctx, "path").trim();
        folderOverride = path.equals("auto") ? "" : path;
        save();
        OmniCommand.ok(ctx.getSource(), "World folder: " + worldFolder());
        return 1;
    }

    private static int apply(CommandContext<class_2168> ctx, boolean confirm) {
        MinecraftServer server = ctx.getSource().method_9211();
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        if (!confirm) {
            return OmniCommand.fail(ctx.getSource(), "This STOPS the server in " + seconds
                    + "s (your host or script must start it again). Confirm: /omni admin dim apply " + seconds + " confirm");
        }
        stopAt = System.currentTimeMillis() + seconds * 1000L;
        lastWarn = -1;
        Audit.log("dim_apply", OmniCommand.auditActor(ctx.getSource()), null, null);
        OmniCommand.ok(ctx.getSource(), "The server stops in " + seconds + "s. Cancel with /omni admin dim cancel.");
        for (class_3222 p : Mc.online(server)) {
            Mc.tell(p, OmniCommand.P + "§eThe server restarts in " + seconds + "s to load new dimensions.");
        }
        return 1;
    }

    private static int cancelApply(CommandContext<class_2168> ctx) {
        if (stopAt == 0) return OmniCommand.fail(ctx.getSource(), "No restart is scheduled.");
        stopAt = 0;
        for (class_3222 p : Mc.online(ctx.getSource().method_9211())) {
            Mc.tell(p, OmniCommand.P + "§aThe restart was cancelled.");
        }
        OmniCommand.ok(ctx.getSource(), "Cancelled.");
        return 1;
    }

    /** Called every tick; counts down a scheduled restart and stops the server at zero. */
    static void tick() {
        if (stopAt == 0) return;
        MinecraftServer server = Ticker.server();
        if (server == null) return;
        long left = (stopAt - System.currentTimeMillis() + 999) / 1000;
        if (left <= 0) {
            stopAt = 0;
            Store.saveAll();
            Mc.consoleExec(server, "stop");
            return;
        }
        if (left == 30 || left == 10 || left <= 5) {
            if (left != lastWarn) {
                lastWarn = (int) left;
                for (class_3222 p : Mc.online(server)) {
                    Mc.tell(p, OmniCommand.P + "§eRestart in " + left + "s.");
                }
            }
        }
    }

    /**
     * Runs once the server has started. Opens runtime dimensions, reports
     * dimensions that are still missing and rewrites the pack files if any of
     * them vanished.
     */
    static void afterStart(MinecraftServer server) {
        int runtime = 0;
        for (Def d : DIMS.values()) {
            if (d.runtime && !d.off) runtime++;
        }
        int failed = runtime == 0 ? 0 : openRuntime(server, null);
        if (runtime > 0) {
            if (failed == 0) {
                Mc.LOG.info("[OmniTools] {} runtime dimension(s) opened through Fantasy", runtime);
            } else {
                Mc.LOG.warn("[OmniTools] {} of {} runtime dimension(s) could not be opened. Run /omni admin dim doctor",
                        failed, runtime);
            }
        }

        int missing = 0;
        for (Def d : DIMS.values()) {
            if (d.runtime || loaded(server, d.name)) continue;
            missing++;
            Mc.LOG.warn("[OmniTools] custom dimension {} is not loaded. If you created it before this start, the data pack was rejected: check the log for pack.mcmeta errors and run /omni admin dim status.",
                    DimSpec.id(d.name));
        }
        int datapack = 0;
        for (Def d : DIMS.values()) {
            if (!d.runtime) datapack++;
        }
        if (datapack > 0 && missing == 0) {
            Mc.LOG.info("[OmniTools] {} data pack dimension(s) loaded", datapack);
        }
        // Rewrite the pack once if any data pack dimension file is missing.
        for (Def d : DIMS.values()) {
            if (d.runtime || Files.exists(dimFile(d.name))) continue;
            String err = writeFiles();
            Mc.LOG.warn("[OmniTools] dimension files were missing and were rewritten ({}). Restart once more.",
                    err == null ? "ok" : err);
            break;
        }
    }

    // ---- Runtime open and unload ----

    private static int load(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        Def d = DIMS.get(name);
        if (d == null) return OmniCommand.fail(ctx.getSource(), "No such custom dimension.");
        if (!d.runtime) {
            return OmniCommand.fail(ctx.getSource(), "That dimension is a data pack dimension. It loads at the next restart.");
        }
        d.off = false;
        if (FantasyBridge.isOpen(name) && loaded(server, name)) {
            return OmniCommand.fail(ctx.getSource(), "It is already open.");
        }
        int failed = openRuntime(server, name);
        save();
        if (failed > 0) return OmniCommand.fail(ctx.getSource(), "It could not be opened. "
                + "See logs/latest.log (the line starting with [OmniTools] dimension).");
        OmniCommand.ok(ctx.getSource(), "Dimension " + DimSpec.id(name) + " is open.");
        return 1;
    }

    private static int unload(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        Def d = DIMS.get(name);
        if (d == null) return OmniCommand.fail(ctx.getSource(), "No such custom dimension.");
        if (!d.runtime) {
            return OmniCommand.fail(ctx.getSource(), "Only runtime dimensions can be unloaded. "
                    + "A data pack dimension stays loaded until it is deleted and the server restarts.");
        }
        String id = DimSpec.id(name);
        List<String> running = running(id);
        if (!running.isEmpty()) {
            return OmniCommand.fail(ctx.getSource(), "A game is running in it: "
                    + String.join(", ", running) + ". Stop it first.");
        }
        if (!FantasyBridge.isOpen(name)) return OmniCommand.fail(ctx.getSource(), "It is not open.");
        int moved = evacuate(server, id);
        String err = FantasyBridge.unload(name);
        if (err != null) return OmniCommand.fail(ctx.getSource(), err);
        d.off = true;
        save();
        OmniCommand.ok(ctx.getSource(), "Dimension " + id + " saved and unloaded."
                + (moved > 0 ? " " + moved + " player(s) were moved to the spawn." : "")
                + " Open it again with /omni admin dim load " + name);
        return 1;
    }

    private static int setMode(CommandContext<class_2168> ctx) {
        String m = Store.norm(OmniCommand.str(ctx, "mode"));
        if (!m.equals("auto") && !m.equals("datapack")) {
            return OmniCommand.fail(ctx.getSource(), "Modes: auto (Fantasy when installed), datapack (always one restart).");
        }
        mode = m;
        save();
        OmniCommand.ok(ctx.getSource(), "New dimensions: " + (useRuntime() ? "runtime (no restart)" : "data pack (one restart)") + ".");
        return 1;
    }

    private static int setTick(CommandContext<class_2168> ctx) {
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        Def d = DIMS.get(name);
        if (d == null) return OmniCommand.fail(ctx.getSource(), "No such custom dimension.");
        if (!d.runtime) return OmniCommand.fail(ctx.getSource(), "Only runtime dimensions have this option.");
        d.tickEmpty = BoolArgumentType.getBool(ctx, "value");
        FantasyBridge.setTickWhenEmpty(name, d.tickEmpty);
        save();
        OmniCommand.ok(ctx.getSource(), DimSpec.id(name) + ": keeps ticking when empty = " + d.tickEmpty
                + " (false saves performance; crops and mobs only run while somebody is there).");
        return 1;
    }

    // ---- Doctor ----

    private static int doctor(CommandContext<class_2168> ctx) {
        MinecraftServer server = ctx.getSource().method_9211();
        OmniCommand.ok(ctx.getSource(), "Dimension check");
        OmniCommand.line(ctx.getSource(), "§7Fantasy: §f" + (FantasyBridge.available() ? "installed" : "not installed")
                + "§7, mode §f" + mode);
        int problems = 0, fixed = 0;
        for (Def d : DIMS.values()) {
            String id = DimSpec.id(d.name);
            boolean loaded = loaded(server, d.name);
            if (d.runtime) {
                if (!loaded && !d.off) {
                    if (!FantasyBridge.available()) {
                        problems++;
                        OmniCommand.line(ctx.getSource(), "§c" + id + ": runtime dimension but the Fantasy "
                                + "mod is missing. Install it, or the world stays closed.");
                    } else if (openRuntime(server, d.name) == 0) {
                        fixed++;
                        OmniCommand.line(ctx.getSource(), "§a" + id + ": was closed, opened again.");
                    } else {
                        problems++;
                        OmniCommand.line(ctx.getSource(), "§c" + id + ": could not be opened "
                                + "(see logs/latest.log).");
                    }
                } else if (!loaded) {
                    OmniCommand.line(ctx.getSource(), "§7" + id + ": unloaded on purpose "
                            + "(dim load " + d.name + ").");
                }
            } else if (!loaded) {
                problems++;
                OmniCommand.line(ctx.getSource(), "§6" + id + ": data pack dimension, waiting for a restart"
                        + (Files.exists(dimFile(d.name)) ? "." : " and its file is MISSING (run dim rewrite)."));
            }
            for (String user : usedBy(id)) {
                if (loaded || FantasyBridge.isOpen(d.name)) continue;
                problems++;
                OmniCommand.line(ctx.getSource(), "§e" + id + " is not loaded but used by " + user + ".");
            }
        }
        // Leftover world folders with no matching dimension.
        Path folder = worldFolder().resolve("dimensions").resolve("omnitools");
        if (Files.isDirectory(folder)) {
            try (var stream = Files.list(folder)) {
                for (Path p : (Iterable<Path>) stream::iterator) {
                    String n = p.getFileName().toString();
                    if (Files.isDirectory(p) && !DIMS.containsKey(n)) {
                        OmniCommand.line(ctx.getSource(), "§8Leftover world files without a dimension: "
                                + n + " (/omni admin dim purge " + n + ")");
                    }
                }
            } catch (IOException ignored) {}
        }
        OmniCommand.line(ctx.getSource(), problems == 0 ? "§aNo problems." + (fixed > 0 ? " " + fixed + " repaired." : "")
                : "§e" + problems + " problem(s)." + (fixed > 0 ? " " + fixed + " repaired." : ""));
        return 1;
    }

    // ---- Persistence ----

    static synchronized void load() {
        DIMS.clear();
        FLAGS.clear();
        folderOverride = "";
        packMetaOverride = "";
        mode = "auto";
        Store.loadFile(FILE, o -> {
            if (o.has("worldFolder")) folderOverride = o.get("worldFolder").getAsString();
            if (o.has("packMeta")) packMetaOverride = o.get("packMeta").getAsString();
            if (o.has("mode")) mode = o.get("mode").getAsString();
            for (var e : o.getAsJsonObject("dims").entrySet()) {
                JsonObject d = e.getValue().getAsJsonObject();
                Def def = new Def();
                def.name = e.getKey();
                def.template = d.get("template").getAsString();
                def.layers = d.get("layers").getAsString();
                def.created = d.get("created").getAsLong();
                def.runtime = d.has("runtime") && d.get("runtime").getAsBoolean();
                def.seed = d.has("seed") ? d.get("seed").getAsLong() : 0;
                def.tickEmpty = d.has("tickEmpty") && d.get("tickEmpty").getAsBoolean();
                def.off = d.has("off") && d.get("off").getAsBoolean();
                DIMS.put(def.name, def);
            }
            for (var e : o.getAsJsonObject("rules").entrySet()) {
                JsonObject r = e.getValue().getAsJsonObject();
                Flags f = new Flags();
                f.build = r.get("build").getAsBoolean();
                f.pvp = r.get("pvp").getAsBoolean();
                f.claims = r.get("claims").getAsBoolean();
                FLAGS.put(e.getKey(), f);
            }
        }, () -> { DIMS.clear(); FLAGS.clear(); });
    }

    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("worldFolder", folderOverride);
            root.addProperty("packMeta", packMetaOverride);
            root.addProperty("mode", mode);
            JsonObject dims = new JsonObject();
            for (Def d : DIMS.values()) {
                JsonObject v = new JsonObject();
                v.addProperty("template", d.template);
                v.addProperty("layers", d.layers);
                v.addProperty("created", d.created);
                v.addProperty("runtime", d.runtime);
                v.addProperty("seed", d.seed);
                v.addProperty("tickEmpty", d.tickEmpty);
                v.addProperty("off", d.off);
                dims.add(d.name, v);
            }
            root.add("dims", dims);
            JsonObject rules = new JsonObject();
            for (var e : FLAGS.entrySet()) {
                JsonObject r = new JsonObject();
                r.addProperty("build", e.getValue().build);
                r.addProperty("pvp", e.getValue().pvp);
                r.addProperty("claims", e.getValue().claims);
                rules.add(e.getKey(), r);
            }
            root.add("rules", rules);
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("dimensions.json could not be written", e);
        }
    }

}
