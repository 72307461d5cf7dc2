// Stand-in for Minecraft's server player: command source, world, teleport, game mode, screens and connection.
package net.minecraft;

import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final class_3244 field_13987;
    private final MinecraftServer server;
    public String gameMode = "survival";
    /** The title of the open screen. */
    public String screenTitle = "";
    private int syncId;

    public class_3222(MinecraftServer server, String name, UUID uuid, class_3218 world, double x, double y, double z) {
        super(name, uuid, world, x, y, z);
        this.server = server;
        field_13987 = new class_3244(this);
    }

    /** A command source for this player, at their op level. */
    public class_2168 method_64396() {
        return class_2168.of(server, this, server.opLevel(name));
    }

    public class_3218 method_51469() {
        return world;
    }

    public boolean method_48105(class_3218 world, double x, double y, double z, Set<?> flags, float yaw, float pitch,
            boolean resetCamera) {
        setPos(world, x, y, z);
        this.yaw = yaw;
        this.pitch = pitch;
        return true;
    }

    /** Opens the factory's screen (closing the open one first). */
    public OptionalInt method_17355(class_3908 factory) {
        if (field_7512 != field_7498) closeScreen(true);
        syncId = syncId % 100 + 1;
        class_1703 handler = factory.createMenu(syncId, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        screenTitle = factory.method_5476().getString();
        field_13987.send(class_2596.of("open screen " + syncId + " " + handler.type + " " + screenTitle));
        return OptionalInt.of(syncId);
    }

    /** The server closes the open screen. */
    public void method_7346() {
        closeScreen(true);
    }

    /** Closes the open screen; the server tells the player, a player who closed it knows. */
    public void closeScreen(boolean byServer) {
        if (byServer) field_13987.send(class_2596.of("close screen " + field_7512.syncId));
        field_7512.method_7595(this);
        field_7512 = field_7498;
        screenTitle = "";
    }

    /** After the death: AFTER_DEATH and the death message to everyone; the player stays dead until {@link #respawn()}. */
    @Override
    protected void die(class_1282 source) {
        super.die(source);
        class_1297 killer = source.method_5529();
        server.method_3760().broadcast(name + (killer == null ? " died" : " was slain by " + killer.method_5477().getString()));
    }

    /** The client's Respawn button: a dead player comes back at the world spawn with full health. */
    public void respawn() {
        if (!dead) return;
        health = method_6063();
        dead = false;
        setPos(server.overworld(), 0.5, 64, 0.5);
    }
}
