// Stand-in for Minecraft's blank number format: scores shown without numbers.
package net.minecraft;

public final class class_9020 implements class_9022 {
    public static final class_9020 field_47557 = new class_9020();

    private class_9020() {
    }

    @Override
    public String toString() {
        return "blank";
    }
}
