package com.example.omni_tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pack format data: the built-in dimension templates, the dimension json that
 * each one generates, and pack.mcmeta handling for old and new pack formats.
 */
final class DimSpec {

    /**
     * LinkedHashMap keeps insertion order, so any listing shows templates in the order put here.
     * knownTemplate accepts exactly these keys, and dimensionJson needs a case for each one or it
     * returns null.
     */
    static final Map<String, String> TEMPLATES = new LinkedHashMap<>();
    static {
        TEMPLATES.put("overworld", "another normal overworld (own terrain, same world seed)");
        TEMPLATES.put("amplified", "overworld with amplified terrain");
        TEMPLATES.put("large_biomes", "overworld with large biomes");
        TEMPLATES.put("caves", "overworld with cave-style terrain and a ceiling");
        TEMPLATES.put("floating", "floating islands");
        TEMPLATES.put("nether", "another nether");
        TEMPLATES.put("end", "another end (islands, no dragon)");
        TEMPLATES.put("flat", "superflat (default: bedrock, 2 dirt, grass); give your own layers, e.g. stone*3,grass_block");
        TEMPLATES.put("void", "empty world with overworld sky (\"air\")");
        TEMPLATES.put("void_end", "empty world with the end sky");
        TEMPLATES.put("void_nether", "empty world with nether lighting");
    }

    /**
     * matches() tests the whole string, so a name is 1 to 24 lowercase letters, digits or
     * underscores; "My_Dim" or a 25-character name fails.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]{1,24}");
    /**
     * The namespace is optional, so "stone" and "minecraft:stone" both pass. A second colon,
     * uppercase letters or spaces fail.
     */
    private static final Pattern BLOCK = Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");

    private DimSpec() {}

    static boolean validName(String n) { return n != null && NAME.matcher(n).matches(); }
    static boolean knownTemplate(String t) { return TEMPLATES.containsKey(t); }

    /**
     * Only the nether, end and caves families get their own type. Every other key, including flat
     * and the plain void, falls through to the overworld type.
     */
    static String dimensionType(String template) {
        switch (template) {
            case "nether":
            case "void_nether":
                return "minecraft:the_nether";
            case "end":
            case "void_end":
                return "minecraft:the_end";
            case "caves":
                return "minecraft:overworld_caves";
            default:
                return "minecraft:overworld";
        }
    }

    /**
     * Parse a layer spec like "stone*3,grass_block" into the json array of
     * {block,height} objects a flat generator expects. Heights must be 1..384,
     * blocks get the minecraft: namespace if they have none. Null means the
     * spec is invalid.
     */
    static String layersJson(String spec) {
        // A blank spec gives an empty layer list rather than null. Callers that want defaults must
        // substitute them before calling, as dimensionJson does.
        if (spec == null || spec.trim().isEmpty()) return "[]";
        List<String> parts = new ArrayList<>();
        int total = 0;
        // A trailing or doubled comma leaves an empty part, which fails BLOCK below and makes the
        // whole spec null.
        String[] split = spec.trim().split(",");
        if (split.length > 64) return null;
        for (String p : split) {
            p = p.trim();
            int h = 1;
            int star = p.indexOf('*');
            if (star >= 0) {
                try {
                    // Text after the first star must be a whole int, so "stone*" or "stone*x" give
                    // null. Without a star the height stays 1.
                    h = Integer.parseInt(p.substring(star + 1).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
                p = p.substring(0, star).trim();
            }
            if (h < 1 || h > 384 || !BLOCK.matcher(p).matches()) return null;
            total += h;
            // This is a running sum. In "stone*200,dirt*200" each part passes alone, but the total
            // reaches 400 on the second part and the spec is rejected.
            if (total > 384) return null; // total height limit
            // For example, "stone*3,grass_block" becomes
            // [{"block":"minecraft:stone","height":3},{"block":"minecraft:grass_block","height":1}].
            if (!p.contains(":")) p = "minecraft:" + p;
            parts.add("{\"block\":\"" + p + "\",\"height\":" + h + "}");
        }
        return "[" + String.join(",", parts) + "]";
    }

    private static String flat(String biome, String layersJson) {
        return "{\"type\":\"minecraft:flat\",\"settings\":{\"biome\":\"" + biome
                + "\",\"features\":false,\"lakes\":false,\"layers\":" + layersJson
                + ",\"structure_overrides\":[]}}";
    }

    private static String noise(String preset, String biomeSource) {
        return "{\"type\":\"minecraft:noise\",\"settings\":\"" + preset
                + "\",\"biome_source\":" + biomeSource + "}";
    }

    private static final String OVERWORLD_BIOMES =
            "{\"type\":\"minecraft:multi_noise\",\"preset\":\"minecraft:overworld\"}";

    /**
     * The dimension json for a template, or null if the template is unknown
     * (or the flat layer spec is invalid).
     */
    static String dimensionJson(String template, String layersSpec) {
        String generator;
        switch (template) {
            case "overworld": generator = noise("minecraft:overworld", OVERWORLD_BIOMES); break;
            case "amplified": generator = noise("minecraft:amplified", OVERWORLD_BIOMES); break;
            case "large_biomes": generator = noise("minecraft:large_biomes", OVERWORLD_BIOMES); break;
            case "caves": generator = noise("minecraft:caves", OVERWORLD_BIOMES); break;
            case "floating": generator = noise("minecraft:floating_islands", OVERWORLD_BIOMES); break;
            case "nether": generator = noise("minecraft:nether",
                    "{\"type\":\"minecraft:multi_noise\",\"preset\":\"minecraft:nether\"}"); break;
            case "end": generator = noise("minecraft:end", "{\"type\":\"minecraft:the_end\"}"); break;
            case "flat": {
                // Null or blank layers give bedrock, 2 dirt and grass, so only an explicit spec
                // can make this template return null.
                String spec = (layersSpec == null || layersSpec.trim().isEmpty())
                        ? "bedrock,dirt*2,grass_block" : layersSpec;
                String layers = layersJson(spec);
                if (layers == null) return null;
                generator = flat("minecraft:plains", layers);
                break;
            }
            case "void":
            case "void_end":
            // All three void templates share this empty flat generator. Their sky and lighting
            // differ only through dimensionType.
            case "void_nether": generator = flat("minecraft:the_void", "[]"); break;
            default: return null;
        }
        // The type follows the template, not the generator, so void_end gets the end type over a
        // flat void generator.
        return "{\"type\":\"" + dimensionType(template) + "\",\"generator\":" + generator + "}";
    }

    // ---- pack.mcmeta ----

    /**
     * Pack version: either the modern data_major / data_minor pair or the old
     * "pack_version": {"data": N} format.
     */
    static final class PackVer {
        final int major, minor;
        final boolean modern; // false: old pack_version format
        PackVer(int major, int minor, boolean modern) {
            this.major = major; this.minor = minor; this.modern = modern;
        }
    }

    private static final Pattern DATA_MAJOR = Pattern.compile("\"data_major\"\\s*:\\s*(\\d+)");
    private static final Pattern DATA_MINOR = Pattern.compile("\"data_minor\"\\s*:\\s*(\\d+)");
    /**
     * "data" must appear before the first closing brace after pack_version, because [^}]* cannot
     * cross one.
     */
    private static final Pattern DATA_OLD = Pattern.compile(
            "\"pack_version\"\\s*:\\s*\\{[^}]*\"data\"\\s*:\\s*(\\d+)");

    /** Pack version from a version json, or null if none is found. */
    static PackVer parseVersionJson(String json) {
        if (json == null) return null;
        // data_major wins whenever it is present, even if an old pack_version block also appears.
        // A missing data_minor counts as 0.
        Matcher m = DATA_MAJOR.matcher(json);
        if (m.find()) {
            int major = Integer.parseInt(m.group(1));
            Matcher mi = DATA_MINOR.matcher(json);
            int minor = mi.find() ? Integer.parseInt(mi.group(1)) : 0;
            return new PackVer(major, minor, true);
        }
        m = DATA_OLD.matcher(json);
        return m.find() ? new PackVer(Integer.parseInt(m.group(1)), 0, false) : null;
    }

    private static String esc(String s) {
        // Backslashes are escaped first. Escaping quotes first would double the backslashes added
        // for them. Only these two characters are escaped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A pack.mcmeta for a datapack with the given version and description.
     * Modern versions also get min_format and max_format, both set to the
     * major version, or to [major, minor] when there is a minor version.
     */
    static String packMeta(PackVer v, String description) {
        StringBuilder sb = new StringBuilder("{\"pack\":{\"description\":\"").append(esc(description))
                .append("\",\"pack_format\":").append(v.major);
        if (v.modern) {
            // For example, major 48 with minor 0 gives 48, and minor 1 gives [48,1]. The old
            // format gets only pack_format.
            String range = v.minor == 0 ? String.valueOf(v.major)
                    : "[" + v.major + "," + v.minor + "]";
            sb.append(",\"min_format\":").append(range)
              .append(",\"max_format\":").append(range);
        }
        return sb.append("}}").toString();
    }

    /** datapack id for a dimension */
    static String id(String name) { return "omnitools:" + name; }

    /** inverse of {@link #id} */
    static String nameOf(String packId) {
        // Any id without the prefix gives null, and nameOf(id(n)) returns n.
        return packId != null && packId.startsWith("omnitools:") ? packId.substring("omnitools:".length()) : null;
    }
}
