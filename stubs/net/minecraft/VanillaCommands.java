// Stand-in for the vanilla commands the mod runs as text: printed "[server] /<command>", applied where the mod reads back.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;

final class VanillaCommands {
    private static final List<String> NAMES = Arrays.asList("execute", "setblock", "fill", "summon", "kill", "team",
            "scoreboard", "gamemode", "op", "deop", "kick", "effect", "playsound", "data", "item", "tp", "give", "stop");
    private static final Pattern TAGS = Pattern.compile("Tags:\\[([^\\]]*)\\]");
    private static final class_12087 LEVEL_2 = new class_12087.class_12089(class_12094.field_63198);

    private VanillaCommands() {
    }

    /** Each command takes the rest of the line as it is, at permission level 2. */
    static void register(CommandDispatcher<class_2168> dispatcher) {
        for (String name : NAMES) {
            dispatcher.register(LiteralArgumentBuilder.<class_2168>literal(name)
                    .requires(s -> s.method_75037().hasPermission(LEVEL_2))
                    .executes(c -> run(c.getSource(), name))
                    .then(RequiredArgumentBuilder.<class_2168, String>argument("args", StringArgumentType.greedyString())
                            .executes(c -> run(c.getSource(), name + " " + StringArgumentType.getString(c, "args")))));
        }
    }

    private static int run(class_2168 s, String line) throws CommandSyntaxException {
        System.out.println("[server] /" + line);
        apply(s, line);
        // Always 1, where vanilla commands return a result such as the number of entities
        // affected.
        return 1;
    }

    private static CommandSyntaxException error(String message) {
        return new CommandSyntaxException(class_2561.method_43470(message));
    }

    private static void apply(class_2168 s, String line) throws CommandSyntaxException {
        MinecraftServer server = s.method_9211();
        String[] a = line.split(" ");
        class_3218 world = s.world();
        try {
            switch (a[0]) {
                case "execute" -> {
                    int run = line.indexOf(" run ");
                    // Only the "in <world> run" form is understood here; vanilla execute also
                    // takes as, at, positioned, if and other subcommands.
                    if (a.length < 5 || !a[1].equals("in") || run < 0) throw error("Only 'execute in <world> run <command>' is known here");
                    class_3218 in = server.world(a[2]);
                    if (in == null) throw error("Unknown dimension: " + a[2]);
                    String rest = line.substring(run + 5);
                    if (NAMES.contains(rest.split(" ")[0])) apply(s.inWorld(in), rest);
                    else server.method_3734().dispatcher().execute(rest, s.inWorld(in));
                }
                case "setblock" -> world.setBlock(pos(a, 1), class_2680.parse(a[4]));
                case "fill" -> {
                    class_2338 from = pos(a, 1), to = pos(a, 4);
                    class_2680 state = class_2680.parse(a[7]);
                    // No volume limit is checked here, whereas vanilla fill refuses regions larger
                    // than its block limit.
                    for (int x = Math.min(from.method_10263(), to.method_10263()); x <= Math.max(from.method_10263(), to.method_10263()); x++)
                        for (int y = Math.min(from.method_10264(), to.method_10264()); y <= Math.max(from.method_10264(), to.method_10264()); y++)
                            for (int z = Math.min(from.method_10260(), to.method_10260()); z <= Math.max(from.method_10260(), to.method_10260()); z++)
                                world.setBlock(new class_2338(x, y, z), state);
                }
                case "summon" -> {
                    // Any id is accepted here; vanilla rejects an entity type that does not exist.
                    String type = a[1].contains(":") ? a[1] : "minecraft:" + a[1];
                    class_1297 e = new class_1297(type, type.substring(type.indexOf(':') + 1), UUID.randomUUID(), world,
                            Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                    Matcher tags = TAGS.matcher(line);
                    if (tags.find()) {
                        for (String t : tags.group(1).split(",")) if (!t.isBlank()) e.tags.add(t.trim().replace("\"", ""));
                    }
                    world.entities.add(e);
                }
                case "kill" -> {
                    for (class_1297 e : targets(s, a.length > 1 ? a[1] : "@s")) {
                        if (e instanceof class_1309 living) living.damage(new class_1282(null), Float.MAX_VALUE);
                        else e.world().entities.remove(e);
                    }
                }
                case "team" -> team(server.scoreboard(), a);
                case "scoreboard" -> scoreboard(server.scoreboard(), line.split(" ", 6));
                case "gamemode" -> {
                    // The mode text is stored unchecked here; vanilla rejects an unknown game
                    // mode.
                    for (class_1297 e : targets(s, a.length > 2 ? a[2] : "@s"))
                        if (e instanceof class_3222 p) p.gameMode = a[1];
                }
                case "op", "deop" -> server.setOp(a[1], a[0].equals("op"));
                case "kick" -> {
                    class_3222 p = server.method_3760().byName(a[1]);
                    if (p == null) throw error("No player was found");
                    String[] b = line.split(" ", 3);
                    server.method_3760().leave(p, b.length > 2 ? b[2] : "Kicked by an operator");
                }
                case "stop" -> server.stopServer();
                default -> {
                    // effect, playsound, data, item, tp, give: nothing here reads their effect back
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw error("Incorrect argument for command: " + line);
        }
    }

    private static class_2338 pos(String[] a, int i) {
        return new class_2338(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    /**
     * A player name, @s, or @e / @a with type, tag and x, y, z, dx, dy, dz; a position or a distance keeps the
     * selection to the source's world (any distance counts).
     */
    private static List<class_1297> targets(class_2168 s, String selector) throws CommandSyntaxException {
        List<class_1297> out = new ArrayList<>();
        if (selector.equals("@s")) {
            if (s.entity() != null) out.add(s.entity());
            return out;
        }
        // @p and @r are not treated as selectors here and fall through to a player-name lookup,
        // unlike vanilla.
        if (!selector.startsWith("@e") && !selector.startsWith("@a")) {
            class_3222 p = s.method_9211().method_3760().byName(selector);
            if (p == null) throw error("No player was found");
            out.add(p);
            return out;
        }
        Map<String, String> args = new HashMap<>();
        int open = selector.indexOf('[');
        if (open > 0) {
            for (String kv : selector.substring(open + 1, selector.lastIndexOf(']')).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) args.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        boolean here = args.containsKey("distance") || args.containsKey("x") || args.containsKey("dx");
        String type = args.get("type");
        if (type != null && !type.contains(":")) type = "minecraft:" + type;
        for (class_3218 w : s.method_9211().method_3738()) {
            if (here && w != s.world()) continue;
            for (class_1297 e : w.method_27909()) {
                if (selector.startsWith("@a") && !(e instanceof class_3222)) continue;
                if (type != null && !e.type.equals(type)) continue;
                if (args.containsKey("tag") && !e.tags.contains(args.get("tag"))) continue;
                if (!inBox(e.method_23317(), args, "x", "dx") || !inBox(e.method_23318(), args, "y", "dy")
                        || !inBox(e.method_23321(), args, "z", "dz")) continue;
                out.add(e);
            }
        }
        return out;
    }

    private static boolean inBox(double v, Map<String, String> args, String at, String size) {
        if (!args.containsKey(at) || !args.containsKey(size)) return true;
        double from = Double.parseDouble(args.get(at));
        // Only the entity's position is tested here, and a negative size matches nothing; vanilla
        // tests the entity's hitbox against the box.
        return v >= from && v <= from + Double.parseDouble(args.get(size));
    }

    /** team add|remove|join|leave|modify. */
    private static void team(class_269 board, String[] a) throws CommandSyntaxException {
        switch (a[1]) {
            case "add" -> {
                if (board.teams.containsKey(a[2])) throw error("A team already exists by that name");
                board.teams.put(a[2], new class_268(a[2]));
            }
            case "remove" -> {
                if (board.teams.remove(a[2]) == null) throw error("Unknown team '" + a[2] + "'");
            }
            case "join" -> {
                class_268 team = board.teams.get(a[2]);
                if (team == null) throw error("Unknown team '" + a[2] + "'");
                // With no names given, nobody joins here; vanilla team join without members adds
                // the command source.
                for (int i = 3; i < a.length; i++) {
                    for (class_268 t : board.teams.values()) t.members.remove(a[i]);
                    team.members.add(a[i]);
                }
            }
            case "leave" -> {
                for (int i = 2; i < a.length; i++) for (class_268 t : board.teams.values()) t.members.remove(a[i]);
            }
            case "modify" -> {
                class_268 team = board.teams.get(a[2]);
                if (team == null) throw error("Unknown team '" + a[2] + "'");
                team.options.put(a[3], String.join(" ", Arrays.copyOfRange(a, 4, a.length)));
            }
            default -> throw error("Unknown team command: " + a[1]);
        }
    }

    /** scoreboard objectives add|remove|modify|setdisplay, scoreboard players set. */
    private static void scoreboard(class_269 board, String[] a) throws CommandSyntaxException {
        String what = a[1] + " " + a[2];
        switch (what) {
            case "objectives add" -> {
                if (board.objectives.containsKey(a[3])) throw error("An objective already exists by that name");
                class_274 criterion = class_274.method_1224(a[4]).orElseThrow(() -> error("Unknown criterion '" + a[4] + "'"));
                // The title is taken as plain text here; vanilla parses the display name as a text
                // component.
                class_2561 title = class_2561.method_43470(a.length > 5 ? a[5] : a[3]);
                board.objectives.put(a[3], new class_266(board, a[3], criterion, title, criterion.method_1227(), false, null));
            }
            case "objectives remove" -> {
                if (board.objectives.remove(a[3]) == null) throw error("Unknown scoreboard objective '" + a[3] + "'");
                board.scores.remove(a[3]);
                board.display.values().remove(a[3]);
            }
            case "objectives modify" -> {
                class_266 o = board.objectives.get(a[3]);
                if (o == null) throw error("Unknown scoreboard objective '" + a[3] + "'");
                if (a[4].equals("displayname")) o.method_1121(class_2561.method_43470(a[5]));
            }
            case "objectives setdisplay" -> {
                if (a.length > 4) board.display.put(a[3], a[4]);
                else board.display.remove(a[3]);
            }
            case "players set" -> {
                if (!board.objectives.containsKey(a[4])) throw error("Unknown scoreboard objective '" + a[4] + "'");
                board.scores.computeIfAbsent(a[4], k -> new LinkedHashMap<>()).put(a[3], Integer.parseInt(a[5]));
            }
            default -> {
                // other scoreboard commands are only printed
            }
        }
    }
}
