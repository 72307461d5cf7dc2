// Stand-in for Minecraft's chunk generator: its type and settings as JSON (worlds here keep the plain ground).
package net.minecraft;

import com.google.gson.JsonObject;

public final class class_2794 {
    private final JsonObject json;

    public class_2794(JsonObject json) {
        this.json = json;
    }

    public JsonObject json() {
        return json;
    }

    @Override
    public String toString() {
        return json.get("type").getAsString();
    }
}
