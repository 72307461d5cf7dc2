package com.example.omni_tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Run-length coding for block palettes: each distinct block state is named once, then
 *  runs of cells refer to it by its palette index. */
final class SnapCodec {
    private SnapCodec() {}

    /**
     * Turns text such as "Block{minecraft:oak_log}[axis=y]" into "minecraft:oak_log[axis=y]", and
     * returns null for null or any text not in that shape.
     */
    static String stateOf(String s) {
        if (s == null || !s.startsWith("Block{")) return null;
        int close = s.indexOf('}');
        if (close < 0) return null;
        // 6 is the length of "Block{".
        String id = s.substring(6, close);
        // Anything off-format is dropped.
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return null;
        String props = s.substring(close + 1);
        if (props.isEmpty()) return id;
        // Properties must be a bracketed list of lowercase keys and values.
        if (!props.startsWith("[") || !props.endsWith("]")
                || !props.matches("\\[[a-z0-9_=,.-]*\\]")) return null;
        return id + props;
    }

    /**
     * Prefix tests let air states with a property suffix still count. s must not be null.
     */
    static boolean isAir(String s) {
        return s.startsWith("minecraft:air") || s.startsWith("minecraft:cave_air")
                || s.startsWith("minecraft:void_air");
    }

    /** Run-length encode into `P <paletteSize>` followed by the palette lines, then `R <runLen> <index>`
     *  runs that reference palette indices (not repeated names). */
    static List<String> encode(List<String> names) {
        // Palette indices follow the order of first appearance. For [stone, stone, dirt, stone]
        // the output is P 2, stone, dirt, R 2 0, R 1 1, R 1 0, and an empty list gives just P 0.
        Map<String, Integer> index = new LinkedHashMap<>();
        for (String n : names) index.putIfAbsent(n, index.size());
        List<String> out = new ArrayList<>();
        out.add("P " + index.size());
        out.addAll(index.keySet());
        int i = 0, n = names.size();
        while (i < n) {
            // id is a plain int, so == compares values rather than Integer identity.
            int id = index.get(names.get(i)), j = i;
            while (j < n && index.get(names.get(j)) == id) j++;
            out.add("R " + (j - i) + " " + id);
            i = j;
        }
        return out;
    }

    static List<String> decode(List<String> lines) {
        // This skips the "P " prefix, and the next size lines form the palette. After the palette,
        // any line not starting with R is ignored.
        int size = Integer.parseInt(lines.get(0).substring(2).trim());
        List<String> palette = new ArrayList<>(lines.subList(1, 1 + size));
        List<String> names = new ArrayList<>();
        for (int k = 1 + size; k < lines.size(); k++) {
            String[] p = lines.get(k).split(" ");
            if (p[0].equals("R")) {
                int run = Integer.parseInt(p[1]), id = Integer.parseInt(p[2]);
                String n = palette.get(id);
                for (int c = 0; c < run; c++) names.add(n);
            }
        }
        return names;
    }

}
