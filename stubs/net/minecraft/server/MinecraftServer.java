// Stand-in for Minecraft's server: one server thread draining a task queue, the worlds, the players, the commands.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5455;

public class MinecraftServer implements Executor {
    private static final long TICK_NS = 50_000_000L;

    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private final Map<String, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 players = new class_3324(this);
    private final class_269 scoreboard = new class_269();
    private final class_5455.class_6890 registries = new class_5455.class_6890();
    /** Names (lower case) of the operators; they have permission level 4. */
    private final Set<String> ops = new HashSet<>();
    private final long[] tickTimes = new long[100];
    private int ticks;
    private final class_2168 console;
    private final class_2170 commands;

    /** The three vanilla worlds and one for each dimension file of the world's data packs. */
    public MinecraftServer() {
        for (String path : new String[] {"overworld", "the_nether", "the_end"})
            addWorld(class_2960.method_60655("minecraft", path));
        console = class_2168.console(this);
        commands = new class_2170();
        Path datapacks = Path.of(levelName(), "datapacks");
        try {
            Files.createDirectories(Path.of(levelName())); // the game makes the world folder on start
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> files = Files.walk(datapacks)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path dir = f.getParent();
                    if (!f.toString().endsWith(".json") || !dir.getFileName().toString().equals("dimension")) continue;
                    String ns = dir.getParent().getFileName().toString();
                    String name = f.getFileName().toString();
                    if (dir.getParent().getParent().getFileName().toString().equals("data"))
                        addWorld(class_2960.method_60655(ns, name.substring(0, name.length() - 5)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** level-name from server.properties, "world" by default. */
    private static String levelName() {
        Properties p = new Properties();
        try (var in = Files.newInputStream(Path.of("server.properties"))) {
            p.load(in);
        } catch (IOException missing) {
            // no server.properties: the default
        }
        return p.getProperty("level-name", "world").trim();
    }

    // ---------------------------------------------------------------- the server thread

    /** Starts the server thread: it fires SERVER_STARTED, then runs tasks until stopped, then fires SERVER_STOPPING. */
    public void start() {
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        for (ServerLifecycleEvents.ServerStarted l : ServerLifecycleEvents.SERVER_STARTED.listeners())
            l.onServerStarted(this);
        while (running) {
            long start = System.nanoTime(), busy = 0;
            try {
                for (Runnable task; running && (task = tasks.poll(start + TICK_NS - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
                    long t = System.nanoTime();
                    try {
                        task.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    busy += System.nanoTime() - t;
                }
            } catch (InterruptedException e) {
                running = false;
            }
            tickTimes[ticks++ % tickTimes.length] = busy;
        }
        for (ServerLifecycleEvents.ServerStopping l : ServerLifecycleEvents.SERVER_STOPPING.listeners())
            l.onServerStopping(this);
    }

    /** Queues a task for the server thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the task on the server thread and waits until it is done (or the server is gone). */
    public void runAndWait(Runnable task) {
        FutureTask<Void> f = new FutureTask<>(task, null);
        execute(f);
        while (!f.isDone() && thread.isAlive()) {
            try {
                f.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException later) {
                // still running
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public boolean isRunning() {
        return running && thread.isAlive();
    }

    /** Stops the server after the running task; SERVER_STOPPING fires on the server thread. */
    public void stopServer() {
        running = false;
    }

    /** Waits until the server thread has ended. */
    public void awaitStop() throws InterruptedException {
        if (Thread.currentThread() != thread) thread.join();
    }

    /** The average time of the last 100 ticks, in milliseconds. */
    public float method_54832() {
        long sum = 0;
        for (long t : tickTimes) sum += t;
        return sum / (float) tickTimes.length / 1_000_000f;
    }

    /** The times of the last 100 ticks, in nanoseconds. */
    public long[] method_54835() {
        return tickTimes.clone();
    }

    // ---------------------------------------------------------------- worlds, players, commands

    public Iterable<class_3218> method_3738() {
        return new ArrayList<>(worlds.values());
    }

    public class_3218 overworld() {
        return worlds.get("minecraft:overworld");
    }

    /** The world with that id ("minecraft:" may be left out), or null. */
    public class_3218 world(String id) {
        return worlds.get(id.contains(":") ? id : "minecraft:" + id);
    }

    /** Adds a world; one outside the minecraft namespace gets its save folder, as the game writes it. */
    public class_3218 addWorld(class_2960 id) {
        if (!id.toString().startsWith("minecraft:")) {
            try {
                Files.createDirectories(dimensionFolder(id));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return worlds.computeIfAbsent(id.toString(), k -> new class_3218(this, id));
    }

    /** Where a world outside the minecraft namespace is saved: <level-name>/dimensions/<namespace>/<path>. */
    public Path dimensionFolder(class_2960 id) {
        String[] ns = id.toString().split(":", 2);
        return Path.of(levelName(), "dimensions", ns[0], ns[1]);
    }

    public void removeWorld(class_2960 id) {
        worlds.remove(id.toString());
    }

    public class_269 scoreboard() {
        return scoreboard;
    }

    public class_3324 method_3760() {
        return players;
    }

    public class_2168 method_3739() {
        return console;
    }

    public class_2170 method_3734() {
        return commands;
    }

    public class_5455.class_6890 method_30611() {
        return registries;
    }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    /** 4 for operators, else 0. */
    public int opLevel(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT)) ? 4 : 0;
    }
}
