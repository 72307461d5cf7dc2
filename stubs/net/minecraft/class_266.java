// Stand-in for Minecraft's scoreboard objective: a name, a criterion and a title.
package net.minecraft;

public class class_266 {
    private final String name;
    private final class_274 criterion;
    private class_2561 title;
    private final class_9022 numberFormat;

    public class_266(class_269 scoreboard, String name, class_274 criterion, class_2561 title,
            class_274.class_275 renderType, boolean autoUpdate, class_9022 numberFormat) {
        // The scoreboard, render type and auto-update flag are ignored here; the game keeps them.
        this.name = name;
        this.criterion = criterion;
        this.title = title;
        this.numberFormat = numberFormat;
    }

    public void method_1121(class_2561 title) {
        this.title = title;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + criterion + " \"" + title.getString() + "\"" + (numberFormat == null ? "" : " " + numberFormat);
    }
}
