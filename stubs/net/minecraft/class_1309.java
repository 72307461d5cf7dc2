// Stand-in for Minecraft's living entity: health, death and the last attacker; damage fires the Fabric damage and death events.
package net.minecraft;

import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1309 extends class_1297 {
    protected float health = 20;
    protected boolean dead;
    private class_1309 lastAttacker;

    public class_1309(String type, String name, UUID uuid, class_3218 world, double x, double y, double z) {
        super(type, name, uuid, world, x, y, z);
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0, Math.min(health, method_6063()));
    }

    public float method_6063() {
        return 20;
    }

    public boolean method_29504() {
        return dead;
    }

    public class_1309 method_6065() {
        return lastAttacker;
    }

    /**
     * Damages the entity unless an ALLOW_DAMAGE listener says no; at 0 health it dies unless an
     * ALLOW_DEATH listener says no.
     *
     * @return true if the damage was done
     */
    public boolean damage(class_1282 source, float amount) {
        if (dead) return false;
        for (ServerLivingEntityEvents.AllowDamage l : ServerLivingEntityEvents.ALLOW_DAMAGE.listeners())
            if (!l.allowDamage(this, source, amount)) return false;
        if (source.method_5529() instanceof class_1309 attacker) lastAttacker = attacker;
        health = Math.max(0, health - amount);
        if (health > 0) return true;
        for (ServerLivingEntityEvents.AllowDeath l : ServerLivingEntityEvents.ALLOW_DEATH.listeners())
            if (!l.allowDeath(this, source, amount)) return true;
        dead = true;
        die(source);
        return true;
    }

    /** After the death: fires AFTER_DEATH. */
    protected void die(class_1282 source) {
        for (ServerLivingEntityEvents.AfterDeath l : ServerLivingEntityEvents.AFTER_DEATH.listeners())
            l.afterDeath(this, source);
    }
}
