// Stand-in for Minecraft's registry key: here only the key of a world, holding its id.
package net.minecraft;

public final class class_5321 {
    private final class_2960 id;

    public class_5321(class_2960 id) {
        this.id = id;
    }

    public class_2960 method_29177() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
