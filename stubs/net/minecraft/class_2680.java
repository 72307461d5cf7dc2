// Stand-in for Minecraft's block state: a block id and its properties, printed "Block{ns:id}[k=v,...]".
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2680 {
    public static final class_2680 AIR = parse("minecraft:air");
    public static final class_2680 STONE = parse("minecraft:stone");

    private final String id;
    private final Map<String, String> properties;

    private class_2680(String id, Map<String, String> properties) {
        this.id = id;
        this.properties = properties;
    }

    /** Reads "stone", "minecraft:oak_sign[rotation=4]" and the like; block entity data in {} is left out. */
    public static class_2680 parse(String text) {
        // Minecraft's block state parser rejects unknown blocks and unknown properties, but this
        // stub takes any id and any key=value pair.
        int nbt = text.indexOf('{');
        if (nbt >= 0) text = text.substring(0, nbt);
        int open = text.indexOf('[');
        String id = open < 0 ? text : text.substring(0, open);
        Map<String, String> properties = new LinkedHashMap<>();
        if (open >= 0) {
            for (String kv : text.substring(open + 1, text.lastIndexOf(']')).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) properties.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        return new class_2680(id.contains(":") ? id : "minecraft:" + id, properties);
    }

    @Override
    public String toString() {
        if (properties.isEmpty()) return "Block{" + id + "}";
        StringBuilder sb = new StringBuilder();
        properties.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ",").append(k).append('=').append(v));
        return "Block{" + id + "}[" + sb + "]";
    }
}
