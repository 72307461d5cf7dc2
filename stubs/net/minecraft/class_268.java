// Stand-in for Minecraft's scoreboard team: a name, members and options (prefix, suffix, color, ...).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class class_268 {
    private final String name;
    public final Set<String> members = new LinkedHashSet<>();
    public final Map<String, String> options = new LinkedHashMap<>();

    public class_268(String name) {
        this.name = name;
    }

    public String method_1197() {
        return name;
    }
}
