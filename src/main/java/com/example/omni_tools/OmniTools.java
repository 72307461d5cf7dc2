/*
 * Wires the mod into the server at startup by registering the command tree and listeners for
 * server start and stop. It then sets up the default ticker jobs, the mod's hooks and a duel tick
 * job. The Fabric events are attached by reflection through the hook helper, which wraps each
 * callback in a proxy. The helper logs any failure instead of rethrowing it, so one missing or
 * broken event leaves the rest of the initialisation running. The started listener hands the
 * server to Ticker, Ranks and Dims and calls Store.ensure, while the stopping listener saves all
 * stores before Ticker.stop.
 */
package com.example.omni_tools;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.api.ModInitializer;
import net.minecraft.server.MinecraftServer;

/**
 * Mod entry point: registers commands and server lifecycle hooks, then the
 * ticker jobs and hooks of the mod.
 */
public class OmniTools implements ModInitializer {


    @Override
    public void onInitialize() {
        // The first listener argument is the command dispatcher; any further arguments the event
        // passes are ignored.
        hook("command registration", "net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback",
                "net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback", "EVENT", "register",
                args -> OmniCommand.register((CommandDispatcher) args[0]));
        hook("server started", "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents$ServerStarted", "SERVER_STARTED",
                "onServerStarted", args -> {
            // These calls run inside the server-started callback, so Scheduler.markServerThread is
            // called on whichever thread fires that event, and Store.ensure comes before
            // Ranks.syncAll and Dims.afterStart.
            MinecraftServer server = (MinecraftServer) args[0];
            Ticker.touch(server);
            Scheduler.markServerThread();
            Store.ensure();
            Ranks.syncAll(server);
            Dims.afterStart(server);
        });
        hook("server stopping", "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents$ServerStopping", "SERVER_STOPPING",
                "onServerStopping", args -> {
            // Stores are saved first, before FantasyBridge is reset and the ticker stops.
            Store.saveAll();
            FantasyBridge.reset();
            Ticker.stop();
        });
        Ticker.registerDefaults();
        Hooks.installAll();
        Ticker.job("duel", 1, DuelCmd::tick);
        Mc.LOG.info("[OmniTools] {} initialized (build {}, {})", VERSION, BUILD_NUMBER, BUILD_ID);
    }
    public static final String MOD_ID = "omnitools";
    public static final String VERSION = "2.2.0";

    public static final int BUILD_NUMBER = 7;
    public static final String BUILD_ID = "44d99c14-c90d-4717-88d5-01d0e75d419a";


    /**
     * Registers a listener on a Fabric API event through reflection and a
     * proxy, so no compile-time reference to the Fabric API is needed. A
     * failure is logged and the rest of the mod keeps working.
     */
    private static void hook(String name,
            String eventContainer, String listenerType,
            String eventField, String method, Handler handler) {
        try {
            Class<?> event = Class.forName(eventContainer);
            Class<?> listener = Class.forName(listenerType);
            Object ev = event.getField(eventField).get(null);
            Method register = Class.forName(
                    "net.fabricmc.fabric.api.event.Event")
                    .getMethod("register", Object.class);
            // Only the method whose name equals the method parameter reaches the handler, with
            // null arguments replaced by an empty array; a Throwable from the handler is logged
            // and swallowed so the event caller never sees it.
            InvocationHandler ih = (proxy, m, args) -> {
                String mn = m.getName();
                if (mn.equals(method)) {
                    try {
                        handler.handle(args == null ? new Object[0] : args);
                    } catch (Throwable t) {
                        Mc.LOG.error("[OmniTools] error in the " + name + " hook", t);
                    }
                    return null;
                }
                // A proxy routes toString, hashCode and equals through this same handler, so they
                // are answered here; equality is identity of the proxy, which matches
                // identityHashCode.
                if (mn.equals("toString") && m.getParameterCount() == 0)
                    return "OmniTools-" + name;
                if (mn.equals("hashCode") && m.getParameterCount() == 0)
                    return System.identityHashCode(proxy);
                if (mn.equals("equals") && m.getParameterCount() == 1)
                    return proxy == args[0];
                // Any other interface method returns null.
                return null;
            };
            // The proxy is defined in the listener interface's own class loader and implements
            // only that interface, and that instance is what Event.register receives.
            Object inst = Proxy.newProxyInstance(listener.getClassLoader(),
                    new Class<?>[] {listener}, ih);
            register.invoke(ev, inst);
        } catch (Throwable t) {
            Mc.LOG.error("[OmniTools] could not hook into: " + name
                    + " (the rest of the mod keeps working)", t);
        }
    }

    /**
     * Receives the raw argument array of the listener call; the casts inside each handler must
     * match the event's parameter order.
     */
    @FunctionalInterface
    private interface Handler {
        void handle(Object[] args);
    }

}
