// Stand-in for Minecraft's player list: the online players; joining and leaving fire the Fabric connection events.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public final class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public int method_14592() {
        return 20;
    }

    public class_3222 byName(String name) {
        for (class_3222 p : players) if (p.method_5477().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player connects at the world spawn (an offline-mode UUID from the name); fires JOIN. */
    public class_3222 join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(server, name, uuid, server.overworld(), 0.5, 64, 0.5);
        players.add(player);
        broadcast(name + " joined the game");
        for (ServerPlayConnectionEvents.Join l : ServerPlayConnectionEvents.JOIN.listeners())
            l.onPlayReady(player.field_13987, null, server);
        return player;
    }

    /** A player disconnects (kicked when there is a reason); fires DISCONNECT. */
    public void leave(class_3222 player, String reason) {
        if (!players.contains(player)) return;
        if (reason != null) player.method_7353(class_2561.method_43470("Disconnected: " + reason), false);
        for (ServerPlayConnectionEvents.Disconnect l : ServerPlayConnectionEvents.DISCONNECT.listeners())
            l.onPlayDisconnect(player.field_13987, server);
        players.remove(player);
        broadcast(player.method_5477().getString() + " left the game");
    }

    /** A system message to every player. */
    public void broadcast(String text) {
        for (class_3222 p : new ArrayList<>(players)) p.method_7353(class_2561.method_43470(text), false);
    }
}
