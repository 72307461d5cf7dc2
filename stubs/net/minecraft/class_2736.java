// Stand-in for Minecraft's scoreboard display packet: which objective a display slot shows.
package net.minecraft;

public final class class_2736 implements class_2596 {
    private final class_8646 slot;
    private final class_266 objective;

    public class_2736(class_8646 slot, class_266 objective) {
        this.slot = slot;
        this.objective = objective;
    }

    @Override
    public String toString() {
        return "display " + slot.method_15434() + " " + (objective == null ? "-" : objective.name());
    }
}
