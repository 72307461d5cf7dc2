// Stand-in for Minecraft's scoreboard criterion (only the ones that need no game statistics).
package net.minecraft;

import java.util.Optional;

public class class_274 {
    private final String name;
    private final class_275 renderType;

    private class_274(String name, class_275 renderType) {
        this.name = name;
        this.renderType = renderType;
    }

    public static Optional<class_274> method_1224(String name) {
        return switch (name) {
            case "dummy", "trigger" -> Optional.of(new class_274(name, class_275.INTEGER));
            case "health" -> Optional.of(new class_274(name, class_275.HEARTS));
            default -> Optional.empty();
        };
    }

    public class_275 method_1227() {
        return renderType;
    }

    @Override
    public String toString() {
        return name;
    }

    /** How the scores are shown. */
    public enum class_275 {
        INTEGER, HEARTS
    }
}
