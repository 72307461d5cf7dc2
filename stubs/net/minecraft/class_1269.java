// Stand-in for Minecraft's action result of a use: pass it on, or stop it.
package net.minecraft;

public final class class_1269 {
    /** PASS: not handled, the use goes on. */
    public static final class_1269 field_5811 = new class_1269("PASS");
    /** FAIL: the use is stopped. */
    public static final class_1269 field_5814 = new class_1269("FAIL");

    private final String name;

    private class_1269(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
