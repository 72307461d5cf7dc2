// Stand-in for Minecraft's score reset packet: a holder's score is removed.
package net.minecraft;

public final class class_9006 implements class_2596 {
    private final String holder;
    private final String objective;

    public class_9006(String holder, String objective) {
        this.holder = holder;
        this.objective = objective;
    }

    @Override
    public String toString() {
        return "reset " + objective + " " + holder;
    }
}
