// Stand-in for Minecraft's scoreboard objective packet (mode 0 add, 1 remove, 2 update).
package net.minecraft;

public final class class_2751 implements class_2596 {
    private final class_266 objective;
    private final int mode;

    public class_2751(class_266 objective, int mode) {
        this.objective = objective;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "objective " + (mode == 0 ? "add " : mode == 1 ? "remove " : "update ") + objective;
    }
}
