// Stand-in for Minecraft's score update packet: a holder's score, with an optional display text and number format.
package net.minecraft;

import java.util.Optional;

public final class class_2757 implements class_2596 {
    private final String holder;
    private final String objective;
    private final int score;
    private final Optional<class_2561> display;
    private final Optional<class_9022> numberFormat;

    public class_2757(String holder, String objective, int score, Optional<class_2561> display,
            Optional<class_9022> numberFormat) {
        this.holder = holder;
        this.objective = objective;
        this.score = score;
        this.display = display;
        this.numberFormat = numberFormat;
    }

    @Override
    public String toString() {
        // Prints a short line such as `score kills holder 3`, where the game's packet, a record,
        // prints its record form.
        return "score " + objective + " " + holder + " " + score + display.map(t -> " \"" + t.getString() + "\"").orElse("")
                + numberFormat.map(f -> " " + f).orElse("");
    }
}
