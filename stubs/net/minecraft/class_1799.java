// Stand-in for Minecraft's item stack: an id, a count and components as JSON.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class class_1799 {
    private static final String AIR = "minecraft:air";

    /** The shared empty stack; its count never changes. */
    public static final class_1799 field_8037 = new class_1799(AIR, 0);

    /** Reads and writes {"id", "count", "components"}; the ops are JSON ops. */
    public static final Codec<class_1799> field_24671 = new Codec<class_1799>() {
        // The codec ignores the ops it is given and treats values as Gson JSON, so parsing with
        // non-JSON ops fails with a ClassCastException, unlike the game's codec, which works with
        // any ops.
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 input) {
            if (input == null || input.method_7960()) return DataResult.error(() -> "Cannot encode an empty item stack");
            JsonObject o = new JsonObject();
            o.addProperty("id", input.id);
            o.addProperty("count", input.count);
            if (input.components.size() > 0) o.add("components", input.components.deepCopy());
            return DataResult.success((T) o);
        }

        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            return decode((JsonElement) input);
        }
    };

    private final String id;
    private int count;
    private final JsonObject components;

    /** A stack of {@code count} items of {@code id} ("diamond" means "minecraft:diamond"). */
    public class_1799(String id, int count) {
        this(id.contains(":") ? id : "minecraft:" + id, count, new JsonObject());
    }

    private class_1799(String id, int count, JsonObject components) {
        this.id = id;
        this.count = count;
        this.components = components;
    }

    private static DataResult<class_1799> decode(JsonElement in) {
        if (in == null || !in.isJsonObject()) return DataResult.error(() -> "Not an item stack object: " + in);
        JsonObject o = in.getAsJsonObject();
        JsonElement idEl = o.get("id");
        if (idEl == null || !idEl.isJsonPrimitive() || !idEl.getAsJsonPrimitive().isString())
            return DataResult.error(() -> "No key id in " + in);
        String raw = idEl.getAsString();
        String id = raw.contains(":") ? raw : "minecraft:" + raw;
        String ns = id.substring(0, id.indexOf(':'));
        String path = id.substring(id.indexOf(':') + 1);
        // Only the game's own items exist here, so another namespace is an unknown item.
        if (!ns.equals("minecraft") || !path.matches("[a-z0-9_.\\-/]+") || id.equals(AIR))
            return DataResult.error(() -> "Unknown item id: " + raw);
        int count = 1;
        JsonElement c = o.get("count");
        if (c != null) {
            if (!c.isJsonPrimitive() || !c.getAsJsonPrimitive().isNumber())
                return DataResult.error(() -> "Not a number: " + c);
            double d = c.getAsDouble();
            if (d != Math.floor(d) || d < 1 || d > 99)
                return DataResult.error(() -> "Count out of range [1-99]: " + c);
            count = (int) d;
        }
        // The components are kept as raw JSON without checking their keys or values, unlike the
        // game, which rejects unknown or malformed components.
        JsonElement comps = o.get("components");
        if (comps != null && !comps.isJsonObject())
            return DataResult.error(() -> "Components are not an object: " + comps);
        return DataResult.success(new class_1799(id, count,
                comps == null ? new JsonObject() : comps.getAsJsonObject().deepCopy()));
    }

    private String item() {
        return method_7960() ? AIR : id;
    }

    public boolean method_7960() {
        return this == field_8037 || id.equals(AIR) || count <= 0;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** Max stack size: tools, armour, weapons and shulker boxes 1; pearls, snowballs, eggs, signs 16; else 64. */
    public int method_7914() {
        // The max stack size is guessed from the id, so items such as potions or buckets get 64
        // here, unlike the game, which reads it from the item's data.
        String p = item().substring(item().indexOf(':') + 1);
        if (p.endsWith("_pickaxe") || p.endsWith("_axe") || p.endsWith("_shovel") || p.endsWith("_hoe")
                || p.endsWith("_sword") || p.endsWith("_helmet") || p.endsWith("_chestplate")
                || p.endsWith("_leggings") || p.endsWith("_boots") || p.endsWith("shulker_box")
                || p.equals("bow") || p.equals("crossbow") || p.equals("trident") || p.equals("mace")
                || p.equals("shield") || p.equals("elytra") || p.equals("shears") || p.equals("fishing_rod")
                || p.equals("flint_and_steel")) return 1;
        if (p.equals("ender_pearl") || p.equals("snowball") || p.equals("egg") || p.endsWith("_sign")) return 16;
        return 64;
    }

    public void method_7933(int n) {
        if (this != field_8037) count += n;
    }

    public void method_7934(int n) {
        if (this != field_8037) count -= n;
    }

    public class_1799 method_7972() {
        return method_46651(method_7947());
    }

    public class_1799 method_46651(int n) {
        return method_7960() ? field_8037 : new class_1799(id, n, components.deepCopy());
    }

    /** True when both stacks hold the same item with the same components (two empty stacks match). */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (!a.item().equals(b.item())) return false;
        return a.method_7960() && b.method_7960() || a.components.equals(b.components);
    }

    /** The custom_name component's text when set, else a name made from the id. */
    public class_2561 method_7964() {
        JsonElement custom = components.get("minecraft:custom_name");
        if (custom != null) return class_2561.method_43470(plain(custom));
        // Without a custom name, the name is the id's words capitalised (minecraft:diamond_sword
        // gives "Diamond Sword") rather than the game's translated name.
        StringBuilder b = new StringBuilder();
        for (String w : item().substring(item().indexOf(':') + 1).split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return class_2561.method_43470(b.toString());
    }

    /** The plain text of a text component in JSON: a string, an object with text/extra, or an array. */
    private static String plain(JsonElement e) {
        if (e.isJsonPrimitive()) return e.getAsString();
        StringBuilder b = new StringBuilder();
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) b.append(plain(x));
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("text")) b.append(o.get("text").getAsString());
            else if (o.has("translate")) b.append(o.get("translate").getAsString());
            if (o.has("extra")) b.append(plain(o.get("extra")));
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return method_7947() + " " + item() + (method_7960() || components.size() == 0 ? "" : " " + components);
    }
}
