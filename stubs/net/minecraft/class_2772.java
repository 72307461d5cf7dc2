// Stand-in for Minecraft's tab list header and footer packet.
package net.minecraft;

public final class class_2772 implements class_2596 {
    private final class_2561 header;
    private final class_2561 footer;

    public class_2772(class_2561 header, class_2561 footer) {
        this.header = header;
        this.footer = footer;
    }

    @Override
    public String toString() {
        return "tab \"" + header.getString() + "\" \"" + footer.getString() + "\"";
    }
}
