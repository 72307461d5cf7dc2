/*
 * Keeps homes per player UUID, named warps and one spawn point in static fields and moves them to
 * and from two JSON files under the smp directory. load() empties all three, then fills them from
 * homes.json and warps.json; save() rebuilds both files from the current contents. Pos is the
 * record for every stored point and handles its own JSON form. Both load and save are synchronized
 * on the class, but the maps and spawn are package-visible fields that SmpCmd reads directly.
 */
package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_3222;

/** Homes, named warps and spawn. */
final class SmpData {

    private SmpData() {}

    static final Path DIR = Store.DIR.resolve("smp");
    static final Path HOMES = DIR.resolve("homes.json");
    static final Path WARPS = DIR.resolve("warps.json");

    /**
     * One to sixteen lowercase letters, digits, underscores or hyphens; "base_2" passes, "Base"
     * fails, and null is rejected before matching.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,16}");

    static boolean validName(String s) {
        return s != null && NAME.matcher(s).matches();
    }

    /** A point in the world, captured with dimension. */
    static final class Pos {
        /**
         * Defaults to the overworld id, so a Pos built without of() still names a world.
         */
        String world = "minecraft:overworld";
        double x, y, z;
        float yaw, pitch;

        /**
         * Captures position and facing together, so a teleport to it restores where the player was
         * looking.
         */
        static Pos of(class_3222 p) {
            Mc.Loc l = Mc.loc(p);
            Pos pos = new Pos();
            pos.world = Mc.worldId(l.world);
            pos.x = l.x;
            pos.y = l.y;
            pos.z = l.z;
            pos.yaw = l.yaw;
            pos.pitch = l.pitch;
            return pos;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("world", world);
            o.addProperty("x", x);
            o.addProperty("y", y);
            o.addProperty("z", z);
            o.addProperty("yaw", yaw);
            o.addProperty("pitch", pitch);
            return o;
        }

        static Pos fromJson(JsonObject o) {
            Pos p = new Pos();
            // world, x, y and z are required: when one is absent, o.get returns null and the call
            // throws NullPointerException; yaw and pitch default to 0.
            p.world = o.get("world").getAsString();
            p.x = o.get("x").getAsDouble();
            p.y = o.get("y").getAsDouble();
            p.z = o.get("z").getAsDouble();
            p.yaw = o.has("yaw") ? o.get("yaw").getAsFloat() : 0f;
            p.pitch = o.has("pitch") ? o.get("pitch").getAsFloat() : 0f;
            return p;
        }
    }

    /** uuid -> name -> position. */
    static final Map<UUID, Map<String, Pos>> homes = new HashMap<UUID, Map<String, Pos>>();

    /** name -> position. */
    static final Map<String, Pos> warps = new TreeMap<String, Pos>();

    /**
     * Null means no spawn is set; save() then leaves the key out of the file.
     */
    static Pos spawn;

    static synchronized void load() {
        // All three are reset before reading, and each loadFile call also gets a callback that
        // resets its own part.
        homes.clear();
        warps.clear();
        spawn = null;

        Store.loadFile(HOMES, o -> {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Each player's homes go into a TreeMap, so they iterate sorted by name.
                Map<String, Pos> m = new TreeMap<String, Pos>();
                for (Map.Entry<String, JsonElement> h : e.getValue().getAsJsonObject().entrySet())
                    m.put(h.getKey(), Pos.fromJson(h.getValue().getAsJsonObject()));
                // A key that is not a valid UUID makes UUID.fromString throw
                // IllegalArgumentException.
                homes.put(UUID.fromString(e.getKey()), m);
            }
        }, homes::clear);

        Store.loadFile(WARPS, o -> {
            // The warps object and the spawn entry are each optional in the file.
            if (o.has("warps"))
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("warps").entrySet())
                    warps.put(e.getKey(), Pos.fromJson(e.getValue().getAsJsonObject()));
            if (o.has("spawn")) spawn = Pos.fromJson(o.getAsJsonObject("spawn"));
        }, () -> {
            warps.clear();
            spawn = null;
        });
    }

    static synchronized void save() {
        // Homes are written before warps inside one try, so an exception in the first write skips
        // the second and is only logged.
        try {
            JsonObject h = new JsonObject();
            for (Map.Entry<UUID, Map<String, Pos>> e : homes.entrySet()) {
                // Players with no homes left are omitted from the file entirely.
                if (e.getValue().isEmpty()) continue;
                JsonObject o = new JsonObject();
                for (Map.Entry<String, Pos> home : e.getValue().entrySet()) o.add(home.getKey(), home.getValue().toJson());
                h.add(e.getKey().toString(), o);
            }
            Store.write(HOMES, Store.GSON.toJson(h));

            JsonObject w = new JsonObject();
            JsonObject wp = new JsonObject();
            for (Map.Entry<String, Pos> e : warps.entrySet()) wp.add(e.getKey(), e.getValue().toJson());
            // The warps key is always written, even when empty, while spawn appears only when set.
            w.add("warps", wp);
            if (spawn != null) w.add("spawn", spawn.toJson());
            Store.write(WARPS, Store.GSON.toJson(w));
        } catch (Exception e) {
            Mc.LOG.error("smp data could not be written", e);
        }
    }
}
