// Stand-in for Minecraft's entity: a type, a name, a UUID, a world, a position and rotation, and tags.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class class_1297 {
    /** The type id, e.g. "minecraft:villager". */
    public final String type;
    public final Set<String> tags = new LinkedHashSet<>();
    protected final UUID uuid;
    protected final String name;
    protected class_3218 world;
    protected double x, y, z;
    protected float yaw, pitch;

    public class_1297(String type, String name, UUID uuid, class_3218 world, double x, double y, double z) {
        this.type = type;
        this.name = name;
        this.uuid = uuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** The type's text, "entity.minecraft.villager". */
    public String method_5864() {
        return "entity." + type.replace(':', '.');
    }

    public class_3218 world() {
        return world;
    }

    /** Moves the entity, into another world too. */
    public void setPos(class_3218 world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
