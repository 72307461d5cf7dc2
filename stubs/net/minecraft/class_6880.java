// Stand-in for Minecraft's registry entry: here the id of a dimension type.
package net.minecraft;

public final class class_6880 {
    private final String id;

    public class_6880(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
