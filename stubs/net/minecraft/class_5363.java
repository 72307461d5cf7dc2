// Stand-in for Minecraft's dimension options: a dimension type and a generator, read from a data pack's dimension JSON.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Set;

public record class_5363(class_6880 comp_1012, class_2794 comp_1013) {
    private static final Set<String> TYPES = Set.of("minecraft:overworld", "minecraft:overworld_caves",
            "minecraft:the_nether", "minecraft:the_end");
    private static final Set<String> GENERATORS = Set.of("minecraft:noise", "minecraft:flat");

    /** Reads and writes {"type": dimension type, "generator": {"type": ..., "settings": ...}}; the ops are JSON ops. */
    public static final Codec<class_5363> field_25411 = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_5363 input) {
            JsonObject o = new JsonObject();
            o.addProperty("type", input.comp_1012().toString());
            o.add("generator", input.comp_1013().json().deepCopy());
            return DataResult.success((T) o);
        }

        @Override
        public <T> DataResult<class_5363> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a JSON object: " + input);
            String type = text(o.get("type"));
            // Only these four type ids pass here, while Minecraft looks the type up in its
            // registry, so a data pack's own dimension types pass there.
            if (!TYPES.contains(type)) return DataResult.error(() -> "Unknown dimension type: " + type);
            if (!(o.get("generator") instanceof JsonObject generator))
                return DataResult.error(() -> "No key generator in " + o);
            String kind = text(generator.get("type"));
            // Minecraft also has a debug generator, which this stub rejects.
            if (!GENERATORS.contains(kind)) return DataResult.error(() -> "Unknown generator type: " + kind);
            if (!generator.has("settings")) return DataResult.error(() -> "No key settings in " + generator);
            return DataResult.success(new class_5363(new class_6880(type), new class_2794(generator)));
        }
    };

    private static String text(JsonElement e) {
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
