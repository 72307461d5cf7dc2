// Stand-in for Minecraft's scoreboard: teams, objectives, scores and the display slots.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_269 {
    public final Map<String, class_268> teams = new LinkedHashMap<>();
    public final Map<String, class_266> objectives = new LinkedHashMap<>();
    /** Scores by objective name, then by holder. */
    public final Map<String, Map<String, Integer>> scores = new LinkedHashMap<>();
    /** The objective name shown in each display slot. */
    public final Map<String, String> display = new LinkedHashMap<>();

    public class_269() {
    }

    public Collection<class_268> method_1159() {
        return teams.values();
    }
}
