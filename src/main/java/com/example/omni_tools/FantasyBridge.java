package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_5363;
import net.minecraft.class_6880;
import net.minecraft.server.MinecraftServer;

/**
 * Optional Fantasy bridge: opens a runtime dimension. The dimension is parsed from JSON and handed to
 * Fantasy's {@code RuntimeWorldConfig} through reflection, resolved against the installed version, so a
 * missing library or method yields a reason string instead of a crash.
 */
final class FantasyBridge {
    private FantasyBridge() {}

    private static final String FANTASY = "xyz.nucleoid.fantasy.Fantasy";
    private static final String CONFIG = "xyz.nucleoid.fantasy.RuntimeWorldConfig";

    /**
     * Keyed by dimension name and held in memory only.
     */
    private static final Map<String, Object> HANDLES = new HashMap<>();
    /**
     * null means not yet probed. The probe loads the class without initializing it, and the result
     * is cached.
     */
    private static Boolean present;

    static boolean available() {
        if (present == null) {
            try {
                Class.forName(FANTASY, false, FantasyBridge.class.getClassLoader());
                present = Boolean.TRUE;
            } catch (Throwable missing) {
                present = Boolean.FALSE;
            }
        }
        return present;
    }

    static boolean isOpen(String name) {
        return HANDLES.containsKey(name);
    }

    /** The first public method with the given name and one parameter that accepts {@code arg}. */
    private static Method find(Class<?> type, String name, Class<?> arg) {
        for (Method method : type.getMethods()) {
            // isAssignableFrom lets a setter declared with a supertype accept the runtime subclass
            // of the value.
            if (method.getName().equals(name) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(arg)) return method;
        }
        return null;
    }

    /** Turns a reflection failure into a short, useful reason (unwraps the invocation wrapper). */
    private static String why(Throwable e) {
        // For example, a wrapped failure reports as "IllegalStateException: message" instead of
        // the wrapper's name.
        Throwable real = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
        return real.getClass().getSimpleName() + (real.getMessage() == null ? "" : ": " + real.getMessage());
    }

    /**
     * Opens or creates the runtime world for {@code name}. Returns null on success, or a reason
     * string on failure. An already-open handle is kept.
     */
    static String open(MinecraftServer server, String name, String template, String layers, long seed, boolean tickEmpty) {
        if (!available()) return "The Fantasy library is not installed.";
        // An open world counts as success, and the seed and settings are not applied again.
        if (HANDLES.containsKey(name)) return null;
        try {
            String json = DimSpec.dimensionJson(template, layers);
            if (json == null) return "The template or layers are not valid.";
            JsonElement element = JsonParser.parseString(json);
            class_5363 options = class_5363.field_25411.parse(Mc.ops(server), element).result().orElse(null);
            if (options == null) {
                // Parsing is repeated only to fetch the error message.
                String decodeError = class_5363.field_25411.parse(Mc.ops(server), element).error().map(err -> err.message()).orElse("unknown error");
                return "The game could not read the dimension template: " + decodeError;
            }
            Class<?> configClass = Class.forName(CONFIG);
            Object config = configClass.getConstructor().newInstance();
            // Setters are resolved by name and a parameter type that accepts the parsed value.
            class_6880 dimensionType = options.comp_1012();
            class_2794 generator = options.comp_1013();
            Method typeSetter = find(configClass, "setDimensionType", dimensionType.getClass());
            if (typeSetter == null) return "Fantasy has no setDimensionType for this game version.";
            typeSetter.invoke(config, dimensionType);
            Method generatorSetter = find(configClass, "setGenerator", generator.getClass());
            if (generatorSetter == null) return "Fantasy has no setGenerator for this game version.";
            generatorSetter.invoke(config, generator);
            // setSeed is required. If it is missing, the call throws and the catch below turns
            // that into a reason.
            configClass.getMethod("setSeed", long.class).invoke(config, seed);
            // Optional setters; a build without them simply skips the call.
            optional(configClass, config, "setShouldTickTime", true);
            optional(configClass, config, "setMirrorOverworldGameRules", true);
            optional(configClass, config, "setMirrorOverworldDifficulty", true);
            Object fantasy = Class.forName(FANTASY).getMethod("get", MinecraftServer.class).invoke(null, server);
            Method open = null;
            for (Method method : fantasy.getClass().getMethods()) {
                // If several two-argument overloads exist, the last one listed wins.
                if (method.getName().equals("getOrOpenPersistentWorld") && method.getParameterCount() == 2) open = method;
            }
            if (open == null) return "Fantasy has no getOrOpenPersistentWorld.";
            // The name becomes the identifier path under "omnitools". An id that is not valid there
            // throws, and the catch reports it as a reason.
            Object handle = open.invoke(fantasy, class_2960.method_60655("omnitools", name), config);
            if (handle == null) return "Fantasy returned no world.";
            Object runtimeWorld = handle.getClass().getMethod("asWorld").invoke(handle);
            if (runtimeWorld == null) return "Fantasy opened the dimension but it has no world.";
            optional(handle.getClass(), handle, "setTickWhenEmpty", tickEmpty);
            // The handle is kept only once a world actually came back.
            HANDLES.put(name, handle);
            return null;
        } catch (Throwable failure) {
            // A Fantasy failure is logged and reported as a reason, never thrown.
            Mc.LOG.warn("[OmniTools] Fantasy could not open {}: {}", name, failure.toString());
            return "Fantasy could not open the dimension (" + why(failure) + "). See logs/latest.log.";
        }
    }

    private static void optional(Class<?> type, Object target, String name, boolean value) {
        try {
            type.getMethod(name, boolean.class).invoke(target, value);
        } catch (Throwable missing) {
            Mc.LOG.debug("[OmniTools] Fantasy option {} not available: {}", name, missing.toString());
        }
    }

    /** Pauses or resumes world ticking through Fantasy's own flag (no-op when absent). */
    static void setTickWhenEmpty(String name, boolean tick) {
        Object handle = HANDLES.get(name);
        if (handle != null) optional(handle.getClass(), handle, "setTickWhenEmpty", tick);
    }

    /** Closes the world. Null on success, a reason on failure. */
    static String unload(String name) {
        return finish(name, "unload");
    }

    /** Closes and deletes the world. Null on success, a reason on failure. */
    static String delete(String name) {
        return finish(name, "delete");
    }

    private static String finish(String name, String how) {
        Object handle = HANDLES.get(name);
        if (handle == null) return "That dimension is not open.";
        try {
            handle.getClass().getMethod(how).invoke(handle);
            // The handle is removed only after the call succeeds, so a failed unload or delete can
            // be retried.
            HANDLES.remove(name);
            return null;
        } catch (Throwable failure) {
            Mc.LOG.warn("[OmniTools] Fantasy {} of {} failed: {}", how, name, failure.toString());
            return "Fantasy could not " + how + " it (" + why(failure) + ").";
        }
    }

    /** Drops the in-memory handles. */
    static void reset() {
        // Handles are dropped without calling unload or delete on them.
        HANDLES.clear();
    }
}
