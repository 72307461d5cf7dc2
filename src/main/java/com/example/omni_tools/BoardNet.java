/*
 * Resolves, once and lazily, the shared objects and reflective constructors the sidebar and tab
 * packets need, along with a sender method, and caches the outcome in static flags. Each send
 * helper builds a packet through its cached constructor and passes it to send, which invokes the
 * sender on the player's field_13987. Failures in either step are logged and swallowed. Callers
 * must get true from init before using the builders or senders, apart from sendTab, which checks
 * tabOk itself.
 */
package com.example.omni_tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2736;
import net.minecraft.class_274;
import net.minecraft.class_2751;
import net.minecraft.class_2757;
import net.minecraft.class_2772;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8646;
import net.minecraft.class_9006;
import net.minecraft.class_9020;
import net.minecraft.class_9022;

/**
 * Low-level packet plumbing for the per-player sidebar and tab list. The packet
 * constructors and the send method are resolved reflectively by their type signature.
 *
 * <p>If any piece fails to resolve, {@link #init} returns false with a warning. Every
 * send catches and logs its own failure, so nothing here throws into login, tick or
 * command execution.
 */
final class BoardNet {
    private BoardNet() {}

    /**
     * After the first init call, even a failed one, later calls return the cached ok and never
     * retry resolution.
     */
    private static boolean tried;
    private static boolean ok;
    /**
     * Kept apart from ok because the tab constructor never adds to missing, so ok and tabOk can
     * differ in either direction.
     */
    private static boolean tabOk;
    private static String status = "not initialised";

    // Reused MC objects (built once in init()).
    private static Object scoreboard;
    private static Object criterion;      // dummy criterion
    private static Object renderType;     // the criterion's default render type
    private static Object sidebar;        // the sidebar display slot
    private static Object blank;          // invisible number format

    // Reused reflective constructors / sender.
    private static Constructor<?> cObjPkt, cDisplay, cScore, cReset, cTab;
    private static Method sendM;

    /**
     * Calling init first means a read always triggers resolution, giving for example "ready (tab
     * list missing)" instead of the initial placeholder.
     */
    static String status() { init(); return status; }

    /**
     * Requires the full path as well, even though sendTab itself only checks tabOk.
     */
    static boolean tabReady() { return init() && tabOk; }

    /** Resolve a constructor by parameter types, or null. */
    private static Constructor<?> ctor(Class<?> clazz, Class<?>... params) {
        // getDeclaredConstructor also finds non-public constructors, and setAccessible lets
        // newInstance call them. Any failure, including a signature that does not exist, yields
        // null, which init reports as missing.
        try {
            Constructor<?> c = clazz.getDeclaredConstructor(params);
            c.setAccessible(true);
            return c;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Find the single-arg, void, non-static packet sender on the play network handler,
    *  walking the superclass chain. */
    private static Method findSend() {
        for (Class<?> c = class_3244.class; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers())) continue;
                if (m.getParameterCount() != 1) continue;
                // The parameter type must match exactly, so a method taking a subtype or supertype
                // is skipped.
                if (m.getParameterTypes()[0] != class_2596.class) continue;
                if (m.getReturnType() != void.class) continue;
                m.setAccessible(true);
                return m;
            }
        }
        return null;
    }

    /** Resolve everything once. Returns true only if the full per-player path is usable. */
    static synchronized boolean init() {
        // Because init is synchronized and tried is set before any work, concurrent first callers
        // resolve only once, and an exception still leaves tried true.
        if (tried) return ok;
        tried = true;
        StringBuilder missing = new StringBuilder();
        try {
            scoreboard = new class_269();
            Optional<class_274> crit = class_274.method_1224("dummy");
            // An empty result leaves criterion and renderType null and marks the path unusable.
            if (crit.isEmpty()) { missing.append("criterion "); }
            else { criterion = crit.get(); renderType = crit.get().method_1227(); }
            // If no slot has that name, sidebar stays null, and if several do, the last one
            // scanned wins.
            for (class_8646 slot : class_8646.values()) {
                if ("sidebar".equals(slot.method_15434())) sidebar = slot;
            }
            if (sidebar == null) missing.append("sidebar-slot ");
            blank = class_9020.field_47557;

            cObjPkt = ctor(class_2751.class, class_266.class, int.class);
            cDisplay = ctor(class_2736.class, class_8646.class, class_266.class);
            // The parameter order is holder, objective, value, display text, then number format,
            // matching the order sendScore passes.
            cScore = ctor(class_2757.class, String.class, String.class, int.class,
                Optional.class, Optional.class);
            cReset = ctor(class_9006.class, String.class, String.class);
            cTab = ctor(class_2772.class, class_2561.class, class_2561.class);
            sendM = findSend();

            if (cObjPkt == null) missing.append("objective-packet ");
            if (cDisplay == null) missing.append("display-packet ");
            if (cScore == null) missing.append("score-packet ");
            if (cReset == null) missing.append("reset-packet ");
            if (sendM == null) missing.append("send-method ");
            // This is computed independently of missing, so the tab list never affects ok.
            tabOk = (cTab != null && sendM != null);
        } catch (Throwable t) {
            missing.append("error:").append(t.getClass().getSimpleName());
        }
        // If only the reset constructor failed, missing is "reset-packet ", ok is false, and
        // status becomes "unavailable, missing: reset-packet".
        ok = missing.length() == 0;
        status = ok ? ("ready (tab list " + (tabOk ? "ready" : "missing") + ")")
            : ("unavailable, missing: " + missing.toString().trim());
        if (!ok) Mc.LOG.warn("[OmniTools] per-player scoreboard is off: {}", status);
        return ok;
    }

    // ---- packet builders (only valid when init() == true) ----

    static class_266 newObjective(String name, String title, boolean showNumbers) {
        // A null number format is passed when numbers should show, and the shared blank format
        // when they should be hidden.
        return new class_266((class_269) scoreboard, name, (class_274) criterion, Mc.text(title),
            (class_274.class_275) renderType, false, showNumbers ? null : (class_9022) blank);
    }

    static void setTitle(class_266 o, String title) {
        o.method_1121(Mc.text(title));
    }

    private static void send(class_3222 p, Object pkt) {
        // Exceptions thrown by the invoked method are logged here too, so send never throws to its
        // callers.
        try { sendM.invoke(p.field_13987, pkt); }
        catch (Throwable t) { Mc.LOG.warn("[OmniTools] could not send a board packet: {}", t.toString()); }
    }

    static void sendObjective(class_3222 p, class_266 o, int mode) {
        // The outer catch covers newInstance failures, such as a null constructor after a failed
        // init, which surfaces as a logged exception instead of a thrown one.
        try { send(p, cObjPkt.newInstance(o, mode)); }
        catch (Throwable t) { Mc.LOG.warn("[OmniTools] objective packet failed: {}", t.toString()); }
    }

    static void sendDisplay(class_3222 p, class_266 o) {
        try { send(p, cDisplay.newInstance(sidebar, o)); }
        catch (Throwable t) { Mc.LOG.warn("[OmniTools] display packet failed: {}", t.toString()); }
    }

    static void sendScore(class_3222 p, String holder, String objective, int value, String display, boolean showNumbers) {
        try {
            // The display text is always present, while the number format mirrors newObjective:
            // empty when numbers show, blank when hidden.
            send(p, cScore.newInstance(holder, objective, value, Optional.of(Mc.text(display)),
                showNumbers ? Optional.empty() : Optional.of(blank)));
        } catch (Throwable t) { Mc.LOG.warn("[OmniTools] score packet failed: {}", t.toString()); }
    }

    static void sendReset(class_3222 p, String holder, String objective) {
        try { send(p, cReset.newInstance(holder, objective)); }
        catch (Throwable t) { Mc.LOG.warn("[OmniTools] reset packet failed: {}", t.toString()); }
    }

    static void sendTab(class_3222 p, String header, String footer) {
        // This is the only sender that guards itself; it returns silently when the tab constructor
        // or sender did not resolve.
        if (!tabOk) return;
        try { send(p, cTab.newInstance(Mc.text(header), Mc.text(footer))); }
        catch (Throwable t) { Mc.LOG.warn("[OmniTools] tab packet failed: {}", t.toString()); }
    }
}
