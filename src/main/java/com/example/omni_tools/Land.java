/*
 * Stores land claims in memory and in claims.json, and drives them from a command tree and
 * golden-shovel clicks. Corners are kept per player UUID in SEL, set by select or pos1/pos2
 * through mark. create checks that selection, the dimension flag, overlap, and the area and count
 * limits, then adds a full-height Claim to INDEX, drops the selection and saves. delete, trust,
 * untrust and flag pvp act on a claim the caller owns, or any claim for an operator; each of these
 * changes calls save and then writes an audit record. load rebuilds INDEX and nextId from the
 * file, and save writes both back.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

/** Land claims: corner selection, /landclaim, and the claims file. */
final class Land {

    private Land() {}

    /**
     * Path of the claims file under SmpData.DIR; load reads it and save rewrites it whole.
     */
    static final Path FILE = SmpData.DIR.resolve("claims.json");

    /** Every claim of the server. */
    static final ClaimIndex INDEX = new ClaimIndex();

    /**
     * Claims cover the full height: the widest range a dimension type may have, so every world
     * fits inside.
     */
    private static final int MIN_Y = -2032, MAX_Y = 2031;

    /** Next claim id; stored with the claims so ids are never reused after a restart. */
    private static long nextId = 1;

    /** A player's two marked corners. Kept in memory only. */
    private static final class Sel {
        /**
         * A world stays null until its corner is marked; create and mark use null to tell an
         * unmarked corner.
         */
        String world1, world2;
        /**
         * Block column coordinates only; height is not stored, since every claim spans MIN_Y to
         * MAX_Y.
         */
        int x1, z1, x2, z2;
        /** The corner the next golden-shovel click sets. */
        int next = 1;
    }

    /**
     * Selections keyed by player UUID; an entry is created on the first mark and stays until a
     * successful create removes it.
     */
    private static final Map<UUID, Sel> SEL = new HashMap<>();

    /** True when a claim covers the point and its pvp flag is off. */
    static boolean noPvpAt(String world, double x, double y, double z) {
        // INDEX.at gives null where no claim covers the point, so unclaimed ground returns false
        // here, the same as a claim with pvp on.
        ClaimIndex.Claim c = INDEX.at(world, x, y, z);
        return c != null && !c.pvp;
    }

    /** A golden-shovel right-click: sets the next corner at the clicked column. */
    static boolean select(class_3222 p, String world, int x, int z) {
        // Reuses or creates the player's selection and marks corner s.next, so clicks alternate 1,
        // 2, 1, and so on; the result is always true.
        Sel s = SEL.computeIfAbsent(Mc.uuid(p), k -> new Sel());
        mark(p, s, s.next, world, x, z);
        return true;
    }

    private static void mark(class_3222 p, Sel s, int corner, String world, int x, int z) {
        // Any corner number other than 1 is stored as corner 2.
        if (corner == 1) {
            s.world1 = world; s.x1 = x; s.z1 = z;
        } else {
            s.world2 = world; s.x2 = x; s.z2 = z;
        }
        // The shovel goes on with the other corner, so two clicks mark both.
        s.next = corner == 1 ? 2 : 1;
        String msg = OmniCommand.P + "Corner §f" + corner + "§7 set at §e" + x + ", " + z + "§7.";
        // The area is shown only when both corners are set in the same world; re-marking corner 1
        // while corner 2 exists there also shows it.
        if (s.world1 != null && s.world2 != null && s.world1.equals(s.world2)) {
            // Counts are inclusive: corners (0,0) and (9,4) give (9+1)*(4+1) = 50; the cast makes
            // the product a long, so large selections cannot overflow int.
            long area = (long) (Math.abs(s.x1 - s.x2) + 1) * (Math.abs(s.z1 - s.z2) + 1);
            msg += " Area §f" + area + "§7 blocks. Type §a/" + Settings.cmd("landclaim") + " create§7.";
        } else {
            // This prompt also appears when the other corner is set but lies in another world.
            msg += " Now mark corner §f" + (corner == 1 ? 2 : 1) + "§7.";
        }
        Mc.tell(p, msg);
    }

    /**
     * Each subcommand maps to one private handler; delete with no id acts on the claim the caller
     * stands in.
     */
    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("land").executes(c -> help(c.getSource()))
                .then(OmniCommand.lit("pos1").executes(c -> pos(c, 1)))
                .then(OmniCommand.lit("pos2").executes(c -> pos(c, 2)))
                .then(OmniCommand.lit("create").executes(Land::create))
                .then(OmniCommand.lit("delete").executes(c -> delete(c, null))
                        .then(OmniCommand.arg("id", StringArgumentType.word())
                                .executes(c -> delete(c, OmniCommand.str(c, "id")))))
                .then(OmniCommand.lit("list").executes(Land::list))
                .then(OmniCommand.lit("info").executes(Land::info))
                .then(OmniCommand.lit("trust")
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .executes(c -> trust(c, true))))
                .then(OmniCommand.lit("untrust")
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .executes(c -> trust(c, false))))
                .then(OmniCommand.lit("flag")
                        .then(OmniCommand.lit("pvp")
                                .then(OmniCommand.arg("value", BoolArgumentType.bool())
                                        .executes(Land::flagPvp))));
    }

    /**
     * The shown command name comes from Settings.cmd, which may differ from the literal this tree
     * registers.
     */
    private static int help(class_2168 src) {
        String n = Settings.cmd("landclaim");
        OmniCommand.ok(src, "/" + n + " pos1 | pos2 | create | delete [id] | list | info §7(a golden shovel right-click marks corners too)");
        OmniCommand.ok(src, "/" + n + " trust <player> | untrust <player> | flag pvp <true|false>");
        return 1;
    }

    private static int pos(CommandContext<class_2168> c, int corner) throws CommandSyntaxException {
        class_3222 p = c.getSource().method_9207();
        Mc.Loc l = Mc.loc(p);
        // Position is floored to the block column, so x = -0.5 gives -1 where a plain int cast
        // would give 0.
        mark(p, SEL.computeIfAbsent(Mc.uuid(p), k -> new Sel()), corner, Mc.worldId(l.world),
                (int) Math.floor(l.x), (int) Math.floor(l.z));
        return 1;
    }

    private static int create(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        UUID id = Mc.uuid(p);
        String world = Mc.worldId(p.method_51469());
        Sel s = SEL.get(id);
        // Both corners must be set before anything else is checked.
        if (s == null || s.world1 == null || s.world2 == null)
            return OmniCommand.fail(src, "Mark both corners first: /" + Settings.cmd("landclaim") + " pos1 and pos2, or a golden shovel.");
        // The corners must share one world and it must be the caller's current world, so marking
        // and then changing dimension fails here.
        if (!s.world1.equals(s.world2) || !s.world1.equals(world))
            return OmniCommand.fail(src, "Both corners must be in the world you are in.");
        // A dimension whose "claims" flag is off takes no claims at all.
        if (!Dims.flag(world, "claims")) return OmniCommand.fail(src, "Claims are not allowed in this dimension.");

        // The corners go into Region in the order they were marked, with the fixed full height
        // range.
        Region box = new Region(s.x1, MIN_Y, s.z1, s.x2, MAX_Y, s.z2);
        // A non-null result is a conflicting claim in this world; only its owner's name is
        // reported.
        ClaimIndex.Claim other = INDEX.overlapping(world, box, null);
        if (other != null) return OmniCommand.fail(src, "That area overlaps a claim of " + other.ownerName + ".");
        // The rank attribute overrides the server default; only the X/Z area counts, e.g. a
        // 101x100 box (10100) fails under a limit of 10000.
        long maxArea = (long) Ranks.attr(id, "claimarea", Settings.smpMaxClaimArea);
        if (box.areaXZ() > maxArea)
            return OmniCommand.fail(src, "That area is " + box.areaXZ() + " blocks; your limit is " + maxArea + ".");
        int max = (int) Ranks.attr(id, "claims", Settings.smpMaxClaims);
        // Uses >=, so a player already at the limit is refused: with a limit of 3 and 3 claims,
        // create fails.
        if (INDEX.countOf(id) >= max)
            return OmniCommand.fail(src, "You can only have " + max + " claim(s). Delete one first.");

        ClaimIndex.Claim cl = new ClaimIndex.Claim();
        // Post-increment: with nextId 5 the claim gets "5" and nextId becomes 6; save stores the
        // new counter with the claims.
        cl.id = Long.toString(nextId++);
        cl.owner = id;
        cl.ownerName = Mc.nameOf(p);
        cl.world = world;
        cl.box = box;
        // The selection is dropped, so the next claim needs fresh corners; the file is written
        // before the audit entry and reply.
        INDEX.claims.add(cl);
        SEL.remove(id);
        save();
        Audit.log("land_create", id, cl.ownerName, data(cl));
        OmniCommand.ok(src, "Claim §e#" + cl.id + "§7 created (" + size(cl) + "). Others can no longer build or open containers here.");
        return 1;
    }

    /** The claim the player stands in, when they own it or are an operator; else tells why and returns null. */
    private static ClaimIndex.Claim own(class_2168 src, class_3222 p) {
        Mc.Loc l = Mc.loc(p);
        ClaimIndex.Claim cl = INDEX.at(Mc.worldId(l.world), l.x, l.y, l.z);
        if (cl == null) {
            OmniCommand.fail(src, "You are not standing in a claim.");
            return null;
        }
        if (!cl.owner.equals(Mc.uuid(p)) && !OmniCommand.op(src)) {
            OmniCommand.fail(src, "This claim belongs to " + cl.ownerName + ".");
            return null;
        }
        return cl;
    }

    private static int delete(CommandContext<class_2168> c, String claimId) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        ClaimIndex.Claim cl;
        // A null id comes from "delete" typed without an argument.
        if (claimId == null) {
            cl = own(src, p);
            if (cl == null) return 0;
        } else {
            cl = null;
            // The loop does not stop at a match; if ids repeated, the last match would win.
            for (ClaimIndex.Claim x : INDEX.claims) if (x.id.equals(claimId)) cl = x;
            if (cl == null) return OmniCommand.fail(src, "No claim with id " + claimId + ".");
            if (!cl.owner.equals(Mc.uuid(p)) && !OmniCommand.op(src))
                return OmniCommand.fail(src, "That claim belongs to " + cl.ownerName + ".");
        }
        INDEX.claims.remove(cl);
        save();
        Audit.log("land_delete", Mc.uuid(p), Mc.nameOf(p), data(cl));
        OmniCommand.ok(src, "Claim §e#" + cl.id + "§7 deleted.");
        return 1;
    }

    /**
     * Lists only the caller's own claims; the command result is their count.
     */
    private static int list(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        UUID id = Mc.uuid(src.method_9207());
        List<ClaimIndex.Claim> mine = new ArrayList<>();
        for (ClaimIndex.Claim cl : INDEX.claims) if (cl.owner.equals(id)) mine.add(cl);
        if (mine.isEmpty()) return OmniCommand.fail(src, "You have no claims. Mark two corners, then use /" + Settings.cmd("landclaim") + " create");
        OmniCommand.ok(src, "Your claims (" + mine.size() + "/" + (int) Ranks.attr(id, "claims", Settings.smpMaxClaims) + "):");
        for (ClaimIndex.Claim cl : mine)
            OmniCommand.line(src, "§e#" + cl.id + " §7" + cl.world + " " + size(cl) + (cl.pvp ? " §cpvp" : ""));
        return mine.size();
    }

    /**
     * No ownership check: anyone standing in a claim can see its details.
     */
    private static int info(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        Mc.Loc l = Mc.loc(src.method_9207());
        ClaimIndex.Claim cl = INDEX.at(Mc.worldId(l.world), l.x, l.y, l.z);
        if (cl == null) return OmniCommand.fail(src, "You are not standing in a claim.");
        List<String> names = new ArrayList<>();
        // Trusted players are named from PvpStats.NAMES, falling back to the UUID text.
        for (UUID u : cl.trusted) names.add(PvpStats.NAMES.getOrDefault(u, u.toString()));
        OmniCommand.ok(src, "Claim §e#" + cl.id + "§7 of §e" + cl.ownerName + "§7 in " + cl.world + ": " + size(cl));
        OmniCommand.line(src, "§7Trusted: §f" + (names.isEmpty() ? "nobody" : String.join(", ", names))
                + "§7, pvp: " + (cl.pvp ? "§con" : "§aoff"));
        return 1;
    }

    private static int trust(CommandContext<class_2168> c, boolean add) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        ClaimIndex.Claim cl = own(src, p);
        if (cl == null) return 0;
        // Resolves the name to a UUID and display name, or null when the player is not known.
        Map.Entry<UUID, String> t = Social.resolve(src.method_9211(), OmniCommand.str(c, "player"));
        if (t == null) return OmniCommand.fail(src, "Unknown player.");
        if (add) {
            // A false result from add or remove is taken as no change, and nothing is saved or
            // logged.
            if (!cl.trusted.add(t.getKey())) return OmniCommand.fail(src, t.getValue() + " is already trusted here.");
        } else if (!cl.trusted.remove(t.getKey())) {
            return OmniCommand.fail(src, t.getValue() + " is not trusted here.");
        }
        save();
        JsonObject d = data(cl);
        d.addProperty("player", t.getKey().toString());
        Audit.log(add ? "land_trust" : "land_untrust", Mc.uuid(p), Mc.nameOf(p), d);
        OmniCommand.ok(src, "§e" + t.getValue() + "§7 " + (add ? "may now build" : "may no longer build")
                + " in claim §e#" + cl.id + "§7.");
        return 1;
    }

    private static int flagPvp(CommandContext<class_2168> c) throws CommandSyntaxException {
        Store.ensure();
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        ClaimIndex.Claim cl = own(src, p);
        if (cl == null) return 0;
        // The value is applied, saved and logged even when it equals the current flag.
        cl.pvp = BoolArgumentType.getBool(c, "value");
        save();
        JsonObject d = data(cl);
        d.addProperty("pvp", cl.pvp);
        Audit.log("land_flag", Mc.uuid(p), Mc.nameOf(p), d);
        OmniCommand.ok(src, "PvP in claim §e#" + cl.id + "§7 is now " + (cl.pvp ? "§con" : "§aoff") + "§7.");
        return 1;
    }

    /**
     * Width and depth are inclusive: min 0,0 and max 9,4 print "10x5", followed by the areaXZ
     * value.
     */
    private static String size(ClaimIndex.Claim cl) {
        Region b = cl.box;
        return b.minX + "," + b.minZ + " .. " + b.maxX + "," + b.maxZ + ", " + (b.maxX - b.minX + 1) + "x"
                + (b.maxZ - b.minZ + 1) + " = " + b.areaXZ() + " blocks";
    }

    /**
     * Base audit record with id, world and box; callers add their own fields to it.
     */
    private static JsonObject data(ClaimIndex.Claim cl) {
        JsonObject d = Audit.data();
        d.addProperty("id", cl.id);
        d.addProperty("world", cl.world);
        d.addProperty("box", cl.box.toString());
        return d;
    }

    // ---- persistence --------------------------------------------------

    static synchronized void load() {
        // Clearing first means a reload replaces the claims instead of adding duplicates.
        INDEX.claims.clear();
        nextId = 1;
        Store.loadFile(FILE, root -> {
            // Without a stored counter, nextId stays at 1.
            if (root.has("nextId")) nextId = root.get("nextId").getAsLong();
            if (!root.has("claims")) return;
            for (JsonElement e : root.getAsJsonArray("claims")) {
                JsonObject o = e.getAsJsonObject();
                ClaimIndex.Claim cl = new ClaimIndex.Claim();
                // id and owner are required; a claim without ownerName or world keeps its field
                // defaults.
                cl.id = o.get("id").getAsString();
                cl.owner = UUID.fromString(o.get("owner").getAsString());
                if (o.has("ownerName")) cl.ownerName = o.get("ownerName").getAsString();
                if (o.has("world")) cl.world = o.get("world").getAsString();
                // The corners are read back from x1..z2, which save writes as the box's min and
                // max.
                cl.box = new Region(o.get("x1").getAsInt(), o.get("y1").getAsInt(), o.get("z1").getAsInt(),
                        o.get("x2").getAsInt(), o.get("y2").getAsInt(), o.get("z2").getAsInt());
                if (o.has("trusted"))
                    for (JsonElement t : o.getAsJsonArray("trusted")) cl.trusted.add(UUID.fromString(t.getAsString()));
                // A missing pvp entry means pvp off.
                cl.pvp = o.has("pvp") && o.get("pvp").getAsBoolean();
                INDEX.claims.add(cl);
            }
        }, () -> {
            // This second callback resets the same state, so whatever case it handles ends with no
            // claims and nextId 1.
            INDEX.claims.clear();
            nextId = 1;
        });
    }

    /**
     * synchronized, like load, so a write cannot interleave with a reload.
     */
    static synchronized void save() {
        try {
            JsonArray arr = new JsonArray();
            for (ClaimIndex.Claim cl : INDEX.claims) {
                JsonObject o = new JsonObject();
                o.addProperty("id", cl.id);
                o.addProperty("owner", cl.owner.toString());
                o.addProperty("ownerName", cl.ownerName);
                o.addProperty("world", cl.world);
                o.addProperty("x1", cl.box.minX); o.addProperty("y1", cl.box.minY); o.addProperty("z1", cl.box.minZ);
                o.addProperty("x2", cl.box.maxX); o.addProperty("y2", cl.box.maxY); o.addProperty("z2", cl.box.maxZ);
                JsonArray t = new JsonArray();
                for (UUID u : cl.trusted) t.add(u.toString());
                o.add("trusted", t);
                o.addProperty("pvp", cl.pvp);
                arr.add(o);
            }
            JsonObject root = new JsonObject();
            root.addProperty("nextId", nextId);
            root.add("claims", arr);
            // Any failure is logged and not thrown, so the in-memory change stays even when the
            // file was not written.
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) { Mc.LOG.error("claims.json could not be written", e); }
    }
}
