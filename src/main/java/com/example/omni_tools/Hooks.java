/*
 * Attaches server event listeners with no compile-time link to Fabric's event API. install() looks
 * up the event class, its callback interface and its static event field by name, wraps a Cb lambda
 * in a java.lang.reflect.Proxy for that interface and registers the proxy. Each outcome is
 * recorded in STATUS under the hook name, which ok() and status() read. installAll() wires nine
 * hooks to methods of Events, passing selected callback arguments by position.
 */
package com.example.omni_tools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_1269;

/**
 * Fabric event hooks resolved reflectively. A hook that is unavailable is logged and
 * the feature it powers stays off.
 */
final class Hooks {
    private Hooks() {}

    /**
     * Sorted by hook name; status() hands out this live map, not a copy.
     */
    private static final Map<String, String> STATUS = new TreeMap<>();

    /** All hook states by hook name. */
    static Map<String, String> status() {
        return STATUS;
    }

    /** Whether a specific hook installed successfully. */
    static boolean ok(String name) {
        // Only the exact value "installed" counts; a missing name or an "unavailable (...)" value
        // gives false.
        return "installed".equals(STATUS.get(name));
    }

    interface Cb {
        Object run(Object[] args) throws Throwable;
    }

    /**
     * Register a listener on a Fabric event object found by reflection.
     * Any failure leaves the hook off; it never throws.
     */
    static void install(String name, String eventClassName, String interfaceName,
                        String eventField, String methodName, Object fallback, Cb callback) {
        try {
            Class cls = Class.forName(eventClassName);
            Class iface = Class.forName(interfaceName);
            // The event is read as a static field, so null is passed as the receiver; a missing
            // field throws NoSuchFieldException into the catch below.
            Object event = cls.getField(eventField).get(null);
            Method register = Class.forName("net.fabricmc.fabric.api.event.Event")
                .getMethod("register", Object.class);
            InvocationHandler handler = (proxy, method, args) -> {
                String m = method.getName();
                if (m.equals(methodName)) {
                    try {
                        // Reflection passes null args for a method without parameters, so
                        // callbacks always get an array.
                        return callback.run(args == null ? new Object[0] : args);
                    } catch (Throwable t) {
                        Mc.LOG.error("[OmniTools] error in the " + name + " hook", t);
                        // An exception from the callback never reaches the event's caller, which
                        // instead gets the fallback given to install, for example true for the
                        // death and damage hooks.
                        return fallback;
                    }
                }
                // Object methods are answered here so the listener can be printed, hashed and
                // compared by identity wherever the event stores it.
                if (m.equals("toString") && method.getParameterCount() == 0) {
                    return "OmniTools-" + name;
                }
                if (m.equals("hashCode") && method.getParameterCount() == 0) {
                    return System.identityHashCode(proxy);
                }
                if (m.equals("equals") && method.getParameterCount() == 1) {
                    return proxy == args[0];
                }
                return null;
            };
            Object listener = Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, handler);
            register.invoke(event, listener);
            STATUS.put(name, "installed");
        } catch (Throwable t) {
            STATUS.put(name, "unavailable (" + t.getClass().getSimpleName() + ")");
            Mc.LOG.warn("[OmniTools] hook '{}' is not available, the feature that needs it is off: {}",
                name, t.toString());
        }
    }

    /** Install every hook OmniTools uses. */
    static void installAll() {
        final String L = "net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents";

        install("death", L, L + "$AllowDeath", "ALLOW_DEATH", "allowDeath", true,
            args -> Events.allowDeath(args[0], args[1]));

        install("damage", L, L + "$AllowDamage", "ALLOW_DAMAGE", "allowDamage", true,
            args -> Events.allowDamage(args[0], args[1], args[2]));

        install("after-death", L, L + "$AfterDeath", "AFTER_DEATH", "afterDeath", null,
            args -> {
                Events.afterDeath(args[0], args[1]);
                return null;
            });

        final String CF = "net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents";

        // Only the first callback argument reaches Events.onJoin, and the listener returns null.
        install("join", CF, CF + "$Join", "JOIN", "onPlayReady", null,
            args -> {
                Events.onJoin(args[0]);
                return null;
            });

        install("leave", CF, CF + "$Disconnect", "DISCONNECT", "onPlayDisconnect", null,
            args -> {
                Events.onLeave(args[0]);
                return null;
            });

        final String BB = "net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents";

        install("block-break", BB, BB + "$Before", "BEFORE", "beforeBlockBreak", true,
            args -> Events.allowBreak(args[0], args[1], args[2]));

        final String UB = "net.fabricmc.fabric.api.event.player.UseBlockCallback";

        // The third callback argument is not passed on, and if the callback fails this hook yields
        // class_1269.field_5811.
        install("use-block", UB, UB, "EVENT", "interact", class_1269.field_5811,
            args -> Events.use(args[0], args[1], args[3]));

        final String UE = "net.fabricmc.fabric.api.event.player.UseEntityCallback";

        install("use-entity", UE, UE, "EVENT", "interact", class_1269.field_5811,
            args -> Events.useEntity(args[0], args[1], args[3]));

        final String MSG = "net.fabricmc.fabric.api.message.v1.ServerMessageEvents";

        install("chat", MSG, MSG + "$AllowChatMessage", "ALLOW_CHAT_MESSAGE", "allowChatMessage", true,
            args -> Events.allowChat(args[0], args[1]));
    }
}
