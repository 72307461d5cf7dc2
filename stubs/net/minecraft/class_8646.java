// Stand-in for Minecraft's scoreboard display slots.
package net.minecraft;

public enum class_8646 {
    LIST("list"), SIDEBAR("sidebar"), BELOW_NAME("below_name");

    private final String name;

    class_8646(String name) {
        this.name = name;
    }

    public String method_15434() {
        return name;
    }
}
