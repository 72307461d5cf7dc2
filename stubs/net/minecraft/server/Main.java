// Stand-in for the server's main class and the Fabric loader's part: loads the mod, starts the server, runs typed lines.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

public final class Main {
    private static final Map<String, class_1713> ACTIONS = Map.of("pickup", class_1713.field_7790,
            "quick_move", class_1713.field_7794, "swap", class_1713.field_7791, "throw", class_1713.field_7795,
            "pickup_all", class_1713.field_7793);
    private static final String HAND = "MAIN_HAND";
    private static MinecraftServer server;

    private Main() {
    }

    /** A chat message as the chat event gets it: its one text method is {@link #text()}. */
    public record ChatMessage(String text) {
    }

    /** Starts, then runs the lines of standard input until "stop" or the end of the input. */
    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) line(line);
        stop();
    }

    /**
     * The loader's part (the "main" entrypoints of fabric.mod.json get onInitialize()), then the server's: worlds,
     * command registration, the server thread with SERVER_STARTED.
     */
    public static MinecraftServer start() throws Exception {
        JsonObject mod;
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Each entry is read as a class name and built with its no-argument constructor. Fabric
        // Loader also accepts object entries with an adapter and a value, and those fail here.
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main"))
            ((ModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitialize();
        server = new MinecraftServer();
        CommandDispatcher<class_2168> dispatcher = server.method_3734().dispatcher();
        for (CommandRegistrationCallback l : CommandRegistrationCallback.EVENT.listeners())
            l.register(dispatcher, server.method_30611(), "DEDICATED");
        server.start();
        server.runAndWait(() -> { });
        return server;
    }

    /** Stops the server (SERVER_STOPPING fires) and waits for it. */
    public static void stop() throws InterruptedException {
        server.stopServer();
        server.awaitStop();
    }

    /**
     * Runs one input line on the server thread and waits for it ("wait" sleeps here, "stop" stops).
     *
     * @return false once the server has stopped
     */
    public static boolean line(String line) throws InterruptedException {
        // A trailing space stays: "tab" completes after it.
        String text = line.strip().startsWith("tab ", line.strip().indexOf(' ') + 1) ? line.stripLeading() : line.strip();
        if (text.startsWith("wait ")) {
            Thread.sleep((long) (Double.parseDouble(text.substring(5).trim()) * 1000));
        } else if (text.equals("stop")) {
            stop();
        } else if (!text.isEmpty()) {
            server.runAndWait(() -> {
                try {
                    run(text);
                } catch (RuntimeException e) {
                    System.out.println("[server] Could not run '" + text + "': " + e);
                }
            });
        }
        return server.isRunning();
    }

    private static void run(String line) {
        // A dead player's client presses Respawn before the next typed line (so the ticks of a "wait" see them dead).
        for (class_3222 dead : new ArrayList<>(server.method_3760().method_14571())) dead.respawn();
        String[] w = line.split(" +");
        String rest = w.length > 1 ? line.substring(line.indexOf(' ') + 1).stripLeading() : "";
        if (w[0].equals("join")) {
            if (w.length > 2 && w[2].equals("op")) server.setOp(w[1], true);
            server.method_3760().join(w[1]);
            return;
        }
        if (w[0].equals("console")) {
            server.method_3734().method_44252(server.method_3739(), rest);
            return;
        }
        class_3222 p = server.method_3760().byName(w[w[0].equals("leave") ? 1 : 0]);
        if (p == null) {
            System.out.println("[server] No player is online by that name: " + line);
            return;
        }
        if (w[0].equals("leave")) {
            server.method_3760().leave(p, null);
        } else if (rest.startsWith("/")) {
            server.method_3734().method_44252(p.method_64396(), rest.substring(1));
        } else {
            player(p, w, w[1].equals("tab") ? rest.substring(w[1].length()).stripLeading() : rest.substring(w[1].length()).trim());
        }
    }

    /** The lines "<name> <what> ...". */
    private static void player(class_3222 p, String[] w, String args) {
        String name = p.method_5477().getString();
        class_3218 world = p.method_51469();
        switch (w[1]) {
            case "say" -> {
                for (ServerMessageEvents.AllowChatMessage l : ServerMessageEvents.ALLOW_CHAT_MESSAGE.listeners())
                    if (!l.allowChatMessage(new ChatMessage(args), p, null)) return;
                server.method_3760().broadcast("<" + name + "> " + args);
            }
            case "click" -> p.field_7512.method_7593(Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0,
                    w.length > 4 ? ACTIONS.get(w[4]) : class_1713.field_7790, p);
            case "close" -> p.closeScreen(false);
            case "screen" -> {
                class_1703 screen = p.field_7512;
                if (screen == p.field_7498) {
                    System.out.println("[" + name + " screen] no screen is open");
                    return;
                }
                System.out.println("[" + name + " screen] " + p.screenTitle + " (" + screen.field_7761.size() + " slots)");
                for (int i = 0; i < screen.field_7761.size(); i++) print(name + " screen", i, screen.field_7761.get(i).method_7677());
                print(name + " screen", "cursor", screen.method_34255());
            }
            case "inv" -> {
                class_1661 inv = p.method_31548();
                System.out.println("[" + name + " inv] " + inv.method_5439() + " slots, main hand " + inv.selected);
                for (int i = 0; i < inv.method_5439(); i++) print(name + " inv", i, inv.method_5438(i));
            }
            case "use" -> {
                class_3965 hit = new class_3965(pos(w));
                for (UseBlockCallback l : UseBlockCallback.EVENT.listeners())
                    if (l.interact(p, world, HAND, hit) != class_1269.field_5811) return;
            }
            case "useentity" -> {
                class_1297 near = null;
                for (class_1297 e : world.method_27909()) {
                    if (e.tags.contains(w[2]) && (near == null || dist(p, e) < dist(p, near))) near = e;
                }
                if (near == null) {
                    System.out.println("[server] No entity tagged " + w[2] + " in " + name + "'s world");
                    return;
                }
                // When every listener passes, nothing more happens here, whereas the game would go
                // on to the entity's own interaction.
                for (UseEntityCallback l : UseEntityCallback.EVENT.listeners())
                    if (l.interact(p, world, HAND, near, null) != class_1269.field_5811) return;
            }
            case "break" -> {
                class_2338 pos = pos(w);
                class_2680 state = world.method_8320(pos);
                // Only BEFORE fires here. Fabric also fires CANCELED when a listener refuses, or
                // AFTER once the block is gone, and the game drops the block's items.
                for (PlayerBlockBreakEvents.Before l : PlayerBlockBreakEvents.BEFORE.listeners())
                    if (!l.beforeBlockBreak(world, p, pos, state, null)) return;
                world.setBlock(pos, class_2680.AIR);
            }
            case "attack" -> {
                class_3222 by = w[2].equals("world") ? null : server.method_3760().byName(w[2]);
                if (by == null && !w[2].equals("world")) {
                    System.out.println("[server] No player is online by that name: " + w[2]);
                    return;
                }
                p.damage(new class_1282(by), Float.parseFloat(w[3]));
            }
            case "move" -> {
                class_3218 to = w.length > 5 ? server.world(w[5]) : world;
                if (to == null) {
                    System.out.println("[server] No world " + w[5]);
                    return;
                }
                p.method_48105(to, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Set.of(),
                        p.method_36454(), p.method_36455(), false);
            }
            case "hold" -> p.method_31548().method_5447(p.method_31548().selected,
                    new class_1799(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "tab" -> {
                String typed = args.startsWith("/") ? args.substring(1) : args;
                var dispatcher = server.method_3734().dispatcher();
                List<String> texts = new ArrayList<>();
                for (Suggestion s : dispatcher.getCompletionSuggestions(dispatcher.parse(typed, p.method_64396())).join().getList())
                    texts.add(s.getText());
                System.out.println("[" + name + " tab] " + String.join(" ", texts));
            }
            default -> System.out.println("[server] Unknown input: " + name + " " + w[1]);
        }
    }

    private static void print(String who, Object slot, class_1799 stack) {
        if (!stack.method_7960()) System.out.println("[" + who + "] " + slot + ": " + stack);
    }

    private static class_2338 pos(String[] w) {
        return new class_2338(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private static double dist(class_1297 a, class_1297 b) {
        double x = a.method_23317() - b.method_23317(), y = a.method_23318() - b.method_23318(), z = a.method_23321() - b.method_23321();
        return x * x + y * y + z * z;
    }
}
