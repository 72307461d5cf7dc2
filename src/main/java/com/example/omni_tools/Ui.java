package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.server.MinecraftServer;

/** Display items for chest screens: names, lore lines and icons. */
final class Ui {
    private Ui() {}

    /** One text component for a custom_name or lore line: never italic, colored when given. */
    static JsonObject line(String text, String color) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        if (color != null) o.addProperty("color", color);
        o.addProperty("italic", false);
        return o;
    }

    /** The lines as a list the caller may change. */
    static List<JsonObject> lore(JsonObject... lines) {
        return new ArrayList<>(Arrays.asList(lines));
    }

    /**
     * The item decoded from its stored form. When it does not decode, a barrier named after the
     * label (with the given lore, which may be null) is shown instead, so the slot is never blank.
     */
    static class_1799 stack(MinecraftServer server, JsonObject item, String label, List<JsonObject> lore) {
        class_1799 s = Mc.decodeQuiet(server, item);
        if (!Mc.empty(s)) return s;
        JsonObject comps = new JsonObject();
        comps.add("minecraft:custom_name", line(label, "red"));
        if (lore != null) {
            JsonArray a = new JsonArray();
            for (JsonObject l : lore) a.add(l);
            comps.add("minecraft:lore", a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", "minecraft:barrier");
        o.add("components", comps);
        s = Mc.decodeQuiet(server, o);
        return Mc.empty(s) ? Mc.air() : s;
    }
}
