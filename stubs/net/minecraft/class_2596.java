// Stand-in for Minecraft's network packet: what the server sends to a player; printed when sent.
package net.minecraft;

public interface class_2596 {
    /** A packet known here only by its printed text. */
    static class_2596 of(String text) {
        return new class_2596() {
            @Override
            public String toString() {
                return text;
            }
        };
    }
}
