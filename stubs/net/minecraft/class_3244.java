// Stand-in for Minecraft's play network handler: a player's connection; it records and prints the packets sent.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3244 {
    private final class_3222 player;
    /** Every packet sent to the player, in order. */
    public final List<class_2596> sent = new ArrayList<>();

    public class_3244(class_3222 player) {
        this.player = player;
    }

    public class_3222 method_32311() {
        return player;
    }

    /** Sends a packet: prints "[Name packet] ...". */
    public void send(class_2596 packet) {
        sent.add(packet);
        System.out.println("[" + player.method_5477().getString() + " packet] " + packet);
    }
}
