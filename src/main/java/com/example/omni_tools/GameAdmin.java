/*
 * Builds the admin command subtree for arenas of one kind: creating them, tying them to a world,
 * placing spawns, points and box corners, tuning settings, and taking snapshots, resetting,
 * starting and stopping them. tree wires each literal and argument to a private handler and passes
 * the kind along, so each handler looks up the named arena through def. Handlers that change an
 * arena edit a GameDef in the shared GameDef.ALL map, then call GameDef.save and report with ok.
 * When a check fails they return fail before saving. One world rule links the handlers: once an
 * arena is world-locked or has spawns, positions from other worlds are refused, and world and
 * newdim refuse arenas that already have spawns.
 */
package com.example.omni_tools;

import static com.example.omni_tools.OmniCommand.fail;
import static com.example.omni_tools.OmniCommand.line;
import static com.example.omni_tools.OmniCommand.lit;
import static com.example.omni_tools.OmniCommand.ok;
import static com.mojang.brigadier.arguments.StringArgumentType.word;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;
import java.util.TreeSet;
import java.util.function.LongConsumer;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Admin command subtree for creating and configuring the arenas of one kind (games or pvp).
 */
final class GameAdmin {
  private GameAdmin() {}

  /* ---------------- suggestion providers ---------------- */

  static SuggestionProvider<class_2168> names(String kind) {
    // Offers only names of arenas of the given kind that start with the typed text, lowercased, so
    // arenas of the other kind never appear in this subtree's suggestions.
    return (c, b) -> {
      for (GameDef g : GameDef.ALL.values()) {
        if (g.kind.equals(kind) && g.name.startsWith(b.getRemainingLowerCase()))
          b.suggest(g.name);
      }
      return b.buildFuture();
    };
  }

  /**
   * Suggests arena types from GameDef.TYPES by prefix. create checks against the same set, so
   * every suggestion is accepted there.
   */
  private static SuggestionProvider<class_2168> types() {
    return (c, b) -> {
      for (String t : GameDef.TYPES)
        if (t.startsWith(b.getRemainingLowerCase())) b.suggest(t);
      return b.buildFuture();
    };
  }

  /* ---------------- the tree ---------------- */

  private static RequiredArgumentBuilder<class_2168, String> name(String kind) {
    // The argument must be called "name" because def reads that exact key. Each subcommand that
    // targets an arena builds a fresh node from this.
    return OmniCommand.arg("name", word()).suggests(names(kind));
  }

  /**
   * Both the type node and the dimension node run create, so the dimension word is optional.
   * create tells the two paths apart by whether the dimension argument exists. Nodes from
   * GameExtras are added last, after the shared literals.
   */
  static LiteralArgumentBuilder<class_2168> tree(String kind, String word) {
    LiteralArgumentBuilder<class_2168> root =
        lit(word)
            .requires(OmniCommand::admin)
            // An optional dimension as the third word locks the arena to that world.
            .then(
                lit("create")
                    .then(
                        OmniCommand.arg("name", word())
                            .then(
                                OmniCommand.arg("type", word())
                                    .suggests(types())
                                    .executes(c -> create(c, kind))
                                    .then(
                                        OmniCommand.arg("dimension", word())
                                            .suggests(Dims.worldSuggest())
                                            .executes(c -> create(c, kind))))))
            // Re-point an existing arena at another world. The position data
            // belongs to the old world and is dropped.
            .then(
                lit("world")
                    .then(
                        name(kind)
                            .then(
                                OmniCommand.arg("dimension", word())
                                    .suggests(Dims.worldSuggest())
                                    .executes(c -> world(c, kind)))))
            // Give the arena a newly generated dimension built from a template.
            .then(
                lit("newdim")
                    .then(
                        name(kind)
                            .then(
                                OmniCommand.arg("template", word())
                                    .suggests(
                                        (c, b) -> {
                                          // Template names come from the keys of DimSpec.TEMPLATES
                                          // and are filtered by the lowercased prefix the admin
                                          // has typed.
                                          for (String t : DimSpec.TEMPLATES.keySet())
                                            if (t.startsWith(b.getRemainingLowerCase())) b.suggest(t);
                                          return b.buildFuture();
                                        })
                                    .executes(c -> newDim(c, kind)))))
            .then(lit("tp").then(name(kind).executes(c -> tp(c, kind))))
            .then(lit("delete").then(name(kind).executes(c -> delete(c, kind))))
            .then(lit("list").executes(c -> list(c, kind)))
            .then(lit("info").then(name(kind).executes(c -> info(c, kind))))
            .then(
                lit("spawn")
                    .then(
                        name(kind)
                            .then(lit("add").executes(c -> spawn(c, kind, true)))
                            .then(lit("clear").executes(c -> spawn(c, kind, false)))))
            .then(lit("lobby").then(name(kind).executes(c -> point(c, kind, "lobby"))))
            .then(lit("spec").then(name(kind).executes(c -> point(c, kind, "spec"))))
            .then(
                lit("region")
                    .then(
                        name(kind)
                            .then(lit("pos1").executes(c -> corner(c, kind, "c", 1)))
                            .then(lit("pos2").executes(c -> corner(c, kind, "c", 2)))))
            // Corners of the arena's zone box.
            .then(
                lit("zone")
                    .then(
                        name(kind)
                            .then(lit("pos1").executes(c -> corner(c, kind, "z", 1)))
                            .then(lit("pos2").executes(c -> corner(c, kind, "z", 2)))))
            // Corners of the arena's finish box.
            .then(
                lit("finish")
                    .then(
                        name(kind)
                            .then(lit("pos1").executes(c -> corner(c, kind, "f", 1)))
                            .then(lit("pos2").executes(c -> corner(c, kind, "f", 2)))))
            .then(
                lit("bed")
                    .then(
                        name(kind)
                            .then(
                                OmniCommand.arg("team", word())
                                    .executes(c -> bed(c, kind)))))
            .then(
                lit("set")
                    .then(
                        name(kind)
                            .then(
                                OmniCommand.arg("key", word())
                                    .then(
                                        OmniCommand.arg("value", word())
                                            .executes(c -> set(c, kind))))))
            .then(lit("snapshot").then(name(kind).executes(c -> snapshot(c, kind))))
            .then(lit("reset").then(name(kind).executes(c -> reset(c, kind))))
            .then(lit("start").then(name(kind).executes(c -> forceStart(c, kind))))
            .then(lit("stop").then(name(kind).executes(c -> stop(c, kind))));
    // Extra nodes specific to this kind.
    for (LiteralArgumentBuilder<class_2168> n : GameExtras.nodes(kind)) root.then(n);
    return root;
  }

  /**
   * Reads the "name" argument and asks GameDef.get for an arena of this kind. Every caller treats
   * null as an unknown arena and fails early.
   */
  private static GameDef def(CommandContext<class_2168> c, String kind) {
    return GameDef.get(OmniCommand.str(c, "name"), kind);
  }

  /* ---------------- builders ---------------- */

  private static int create(CommandContext<class_2168> c, String kind) {
    Store.ensure();
    String name = Store.norm(OmniCommand.str(c, "name"));
    String type = Store.norm(OmniCommand.str(c, "type"));
    // Name and type are normalised before they are checked, so the stored name is the normalised
    // form that later lookups will see.
    if (!SmpData.validName(name)) return fail(c.getSource(), "Names use a-z 0-9 _ - (max 16).");
    if (!GameDef.TYPES.contains(type))
      return fail(c.getSource(), "Types: " + String.join(", ", new TreeSet<>(GameDef.TYPES)));
    // GameDef.ALL is keyed by name alone, with no kind, so a games arena and a pvp arena can never
    // share a name.
    if (GameDef.ALL.containsKey(name)) return fail(c.getSource(), "That name is used.");
    // Optional dimension for the arena (the world id is then locked at creation).
    String dim = null;
    // When the command ended at the type word, there is no dimension argument. The str lookup then
    // throws IllegalArgumentException, which is swallowed and leaves dim null.
    try {
      dim = OmniCommand.str(c, "dimension");
    } catch (IllegalArgumentException ignored) {
    }
    String dimId = null;
    if (dim != null) {
      // Turns the typed dimension word into a world id. A null result means the world is unknown,
      // and creation stops before any GameDef exists.
      dimId = Dims.resolveId(c.getSource().method_9211(), dim);
      if (dimId == null) return fail(c.getSource(), "Unknown dimension. See /omni admin dim list");
    }
    // The arena goes into ALL only after every check has passed, so a failed create leaves nothing
    // behind. Without a dimension, the world stays unlocked and the first spawn sets it.
    GameDef d = GameDef.create(name, kind, type);
    if (dimId != null) {
      d.world = dimId;
      d.worldLocked = true;
    }
    GameDef.ALL.put(name, d);
    GameDef.save();
    ok(c.getSource(), "Created §e" + name + "§7 (" + type + "). Next: spawn add, region, spec, set ...");
    return 1;
  }

  /**
   * Gives the command path used in hint texts. "pvp" gives "pvp arena", and any other kind gives
   * "games game", as in "/omni pvp arena tp duel1".
   */
  static String kindPath(String kind) {
    return kind.equals("pvp") ? "pvp arena" : "games game";
  }

  /** Re-point an existing arena at another world. Refused while the arena has spawn points. */
  private static int world(CommandContext<class_2168> c, String kind) {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    // Spawns are positions in the current world. Moving the arena while they exist would leave
    // them pointing into the old world, so the admin must clear them first.
    if (!d.spawns.isEmpty())
      return fail(
          c.getSource(),
          "This arena already has spawn points in "
              + d.world
              + ". Clear them first (spawn "
              + d.name
              + " clear).");
    String dimId =
        Dims.resolveId(c.getSource().method_9211(), OmniCommand.str(c, "dimension"));
    if (dimId == null) return fail(c.getSource(), "Unknown dimension. See /omni admin dim list");
    // Setting worldLocked makes spawn, point and corner accept only positions in this new world
    // from now on.
    d.world = dimId;
    d.worldLocked = true;
    // Every position of the arena belongs to the old world, so they are dropped.
    d.lobby = null;
    d.spec = null;
    d.c1 = null;
    d.c2 = null;
    d.z1 = null;
    d.z2 = null;
    d.f1 = null;
    d.f2 = null;
    GameDef.save();
    // problem is checked against the new world. A non-null text, such as a missing requirement, is
    // added to the reply as a note, while the move itself still counts as a success.
    String warn = d.problem(c.getSource().method_9211());
    ok(
        c.getSource(),
        "Arena "
            + d.name
            + " now belongs to §e"
            + dimId
            + "§7. Region, zone and finish corners were cleared."
            + (warn == null ? "" : " Note: " + warn + "."));
    return 1;
  }

  /**
   * Creates a dimension for this arena from a template and locks the arena to it. If the dimension
   * cannot be opened at runtime, the server has to be restarted before it loads.
   */
  private static int newDim(CommandContext<class_2168> c, String kind) {
    GameDef src = def(c, kind);
    if (src == null) return fail(c.getSource(), "No such arena.");
    if (!src.spawns.isEmpty())
      return fail(
          c.getSource(),
          "This arena already has spawn points. Create a new arena, or clear the spawns first.");
    // Builds the dimension name from the arena name, with hyphens turned into underscores. For
    // example, arena "sky-wars" gives dimension "a_sky_wars".
    String dimName = ("a_" + src.name).replace('-', '_');
    String template = Store.norm(OmniCommand.str(c, "template"));
    // Dims.create returns an error text or null. Only on null is the arena pointed at the new
    // world id from DimSpec.id and locked to it.
    String err = Dims.create(c.getSource().method_9211(), dimName, template, null);
    if (err != null) return fail(c.getSource(), err);
    src.world = DimSpec.id(dimName);
    src.worldLocked = true;
    GameDef.save();
    // The reply depends on whether the dimension could be opened while the server runs, or only
    // loads after a restart.
    if (Dims.isRuntime(dimName))
      ok(
          c.getSource(),
          "Dimension §e"
              + src.world
              + "§7 created for "
              + src.name
              + " and §aopen now§7. Go there with /omni "
              + kindPath(kind)
              + " tp "
              + src.name
              + " and place spawns, lobby, spec.");
    else
      ok(
          c.getSource(),
          "Dimension §e"
              + src.world
              + "§7 created for "
              + src.name
              + ". §6Restart the server once§7 (/omni admin dim apply 30 confirm), then /omni "
              + kindPath(kind)
              + " tp "
              + src.name
              + " and place spawns, lobby, spec.");
    return 1;
  }

  private static int tp(CommandContext<class_2168> c, String kind)
      throws CommandSyntaxException {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    MinecraftServer server = c.getSource().method_9211();
    // A null world means d.world is not loaded. The message then suggests a load command for
    // runtime dimensions, a restart for other known dimensions, and nothing more for unknown ones.
    class_3218 w = Mc.worldByName(server, d.world);
    if (w == null)
      return fail(
          c.getSource(),
          "The world "
              + d.world
              + " is not loaded"
              + (Dims.DIMS.containsKey(String.valueOf(DimSpec.nameOf(d.world)))
                  ? (Dims.isRuntime(DimSpec.nameOf(d.world))
                      ? " (try /omni admin dim load " + DimSpec.nameOf(d.world) + ")."
                      : " (restart the server).")
                  : "."));
    // Picks where to land: the lobby first, then the first spawn, otherwise null, which leads to
    // the 0,0 fallback below.
    SmpData.Pos at = d.lobby != null ? d.lobby : !d.spawns.isEmpty() ? d.spawns.get(0) : null;
    class_3222 admin = c.getSource().method_9207();
    if (at != null) Mc.tp(admin, w, at.x, at.y, at.z, at.yaw, at.pitch);
    else {
      // No position set yet: look for a safe spot at 0,0, or lay a small stone platform there.
      double[] spot = Mc.safeSpot(w, 0, 0);
      // With no safe spot found, a 3x3 stone floor is filled at y 63 from -1 to 1 on x and z. The
      // admin is placed at 0.5, 64, 0.5, on top of the centre block.
      if (spot == null) {
        Mc.consoleExec(server, "execute in " + d.world + " run fill -1 63 -1 1 63 1 minecraft:stone");
        spot = new double[] {0.5, 64, 0.5};
      }
      Mc.tp(admin, w, spot[0], spot[1], spot[2], 0, 0);
    }
    ok(c.getSource(), "Teleported to " + d.name + " (" + d.world + ").");
    return 1;
  }

  private static int delete(CommandContext<class_2168> c, String kind) {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    // Refused while Session.BY_GAME holds a session under this name, so a running game never loses
    // its definition.
    if (Session.BY_GAME.containsKey(d.name)) return fail(c.getSource(), "It is in use. Stop it first.");
    GameDef.ALL.remove(d.name);
    GameDef.save();
    ok(c.getSource(), "Deleted.");
    return 1;
  }

  /**
   * The command result is the number of arenas listed. For example, three pvp arenas give 3, and
   * none gives the fail result instead.
   */
  private static int list(CommandContext<class_2168> c, String kind) {
    int n = 0;
    for (GameDef d : GameDef.ALL.values()) {
      if (!d.kind.equals(kind)) continue;
      n++;
      String problem = d.problem(c.getSource().method_9211());
      line(
          c.getSource(),
          "§e" + d.name + "§7 " + d.type + " " + (problem == null ? "§aready" : "§cnot ready: " + problem));
    }
    return n == 0 ? fail(c.getSource(), "None yet.") : n;
  }

  private static int info(CommandContext<class_2168> c, String kind) {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    ok(
        c.getSource(),
        "§e" + d.name + "§7 " + d.type + ", players " + d.min + "-" + d.max + ", spawns "
            + d.spawns.size() + ", teams " + d.teams + ", countdown " + d.countdown
            + "s, limit " + d.timeLimit + "s, lives " + d.lives + ", winScore " + d.winScore);
    // Shows the region from d.region(), whether Snapshot has data for the arena, and the flags
    // that set sets. The final line repeats the readiness check that list uses.
    line(
        c.getSource(),
        "§7region: " + (d.region() == null ? "none" : String.valueOf(d.region()))
            + ", snapshot: " + (Snapshot.has(d) ? "yes" : "no")
            + ", loadout: " + (d.loadout.isEmpty() ? "none" : d.loadout)
            + ", pvp " + d.pvp + ", build " + d.build + ", elo " + d.elo);
    String problem = d.problem(c.getSource().method_9211());
    line(c.getSource(), problem == null ? "§aReady." : "§cNot ready: " + problem);
    return 1;
  }

  private static int spawn(
      CommandContext<class_2168> c, String kind, boolean add)
      throws CommandSyntaxException {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    if (add) {
      // The position is taken from the executor and includes its world. That world is compared
      // with d.world below.
      SmpData.Pos here = SmpData.Pos.of(c.getSource().method_9207());
      // The first spawn sets the arena's world unless the world is locked; later spawns must be
      // placed in that world.
      if (d.spawns.isEmpty() && !d.worldLocked) d.world = here.world;
      else if (!d.world.equals(here.world))
        return fail(
            c.getSource(),
            "This arena belongs to " + d.world + ". Go there with /omni " + kindPath(kind) + " tp "
                + d.name + " and place the spawn there.");
      // Spawns are added in order, and the reply numbers them by list size. tp uses the first one
      // when no lobby is set.
      d.spawns.add(here);
    } else d.spawns.clear();
    GameDef.save();
    ok(c.getSource(), add ? "Spawn " + d.spawns.size() + " added." : "Spawns cleared.");
    return 1;
  }

  private static int point(
      CommandContext<class_2168> c, String kind, String which)
      throws CommandSyntaxException {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    SmpData.Pos here = SmpData.Pos.of(c.getSource().method_9207());
    // Once the world is locked or a spawn exists, the point must be in the arena's world.
    if (d.worldLocked || !d.spawns.isEmpty()) {
      if (!d.world.equals(here.world))
        return fail(c.getSource(), "This arena belongs to " + d.world + ". Stand inside it (/omni "
            + kindPath(kind) + " tp " + d.name + ").");
    }
    if (which.equals("lobby")) d.lobby = here;
    else d.spec = here;
    GameDef.save();
    ok(c.getSource(), which + " set here.");
    return 1;
  }

  private static int corner(
      CommandContext<class_2168> c, String kind, String which, int n)
      throws CommandSyntaxException {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    Mc.Loc at = Mc.loc(c.getSource().method_9207());
    // Same world rule as point. Here the world id is read from Mc.loc through Mc.worldId rather
    // than from a SmpData.Pos.
    if (d.worldLocked || !d.spawns.isEmpty()) {
      if (!Mc.worldId(at.world).equals(d.world))
        return fail(c.getSource(), "This arena belongs to " + d.world + ". Stand inside it (/omni "
            + kindPath(kind) + " tp " + d.name + ").");
    }
    // Math.floor gives the block that holds the position, including for negative coordinates. For
    // example, x = -3.2 becomes -4, where a plain cast would give -3.
    int[] pos = {(int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z)};
    // The box letter and corner number are joined into a key. For example, "z" and 2 give "z2".
    // Only "f2" reaches default.
    switch (which + n) {
      case "c1" -> d.c1 = pos;
      case "c2" -> d.c2 = pos;
      case "z1" -> d.z1 = pos;
      case "z2" -> d.z2 = pos;
      case "f1" -> d.f1 = pos;
      default -> d.f2 = pos;
    }
    GameDef.save();
    ok(c.getSource(), "Corner " + n + " set (" + pos[0] + ", " + pos[1] + ", " + pos[2] + ").");
    return 1;
  }

  private static int bed(CommandContext<class_2168> c, String kind)
      throws CommandSyntaxException {
    GameDef d = def(c, kind);
    // The team word is normalised before it is compared, and it must match one of GameDef.COLORS
    // exactly.
    String team = Store.norm(OmniCommand.str(c, "team"));
    if (d == null) return fail(c.getSource(), "No such arena.");
    boolean known = false;
    for (String t : GameDef.COLORS) if (t.equals(team)) known = true;
    if (!known) return fail(c.getSource(), "Teams: " + String.join(", ", GameDef.COLORS));
    // beds is a map, so a second bed for the same team replaces the first.
    d.beds.put(team, SmpData.Pos.of(c.getSource().method_9207()));
    GameDef.save();
    ok(c.getSource(), "Bed of team " + team + " set here (stand on the bed).");
    return 1;
  }

  /**
   * Returns 1 when the value was in range and applied. Otherwise it returns the result of fail (0),
   * which set passes back as is. Bounds are inclusive. For example, "countdown 300" is accepted
   * and "countdown 301" is not.
   */
  private static int num(CommandContext<class_2168> c, String text, long min, long max, LongConsumer apply) {
    try {
      // Long.parseLong also throws on values that do not fit in a long, such as
      // "99999999999999999999". These get the same "number required" reply as text.
      long v = Long.parseLong(text);
      if (v < min || v > max) return fail(c.getSource(), "The value must be " + min + " to " + max + ".");
      apply.accept(v);
      return 1;
    } catch (NumberFormatException e) {
      return fail(c.getSource(), "A number is required.");
    }
  }

  private static int set(CommandContext<class_2168> c, String kind) {
    Store.ensure();
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    String key = Store.norm(OmniCommand.str(c, "key"));
    String val = OmniCommand.str(c, "value");
    // Only true, on or yes, in any letter case, count as on. Any other value, such as "1" or
    // "false", sets a flag key to off.
    boolean on = val.equalsIgnoreCase("true") || val.equalsIgnoreCase("on") || val.equalsIgnoreCase("yes");
    // result starts at 1 so that flag and text keys, which never call num, go on to the save
    // below.
    int result = 1;
    switch (key) {
      // Each numeric key goes through num with its inclusive bounds. The setter runs only for
      // values in range, so a rejected value leaves the field as it was.
      case "min" -> result = num(c, val, 1, 64, v -> d.min = (int) v);
      case "max" -> result = num(c, val, 1, 64, v -> d.max = (int) v);
      case "countdown" -> result = num(c, val, 1, 300, v -> d.countdown = (int) v);
      case "timelimit" -> result = num(c, val, 0, 7200, v -> d.timeLimit = (int) v);
      case "teams" -> result = num(c, val, 0, 4, v -> d.teams = (int) v);
      case "reset" -> result = num(c, val, 1, 120, v -> d.resetDelay = (int) v);
      case "lives" -> result = num(c, val, 0, 50, v -> d.lives = (int) v);
      case "winscore" -> result = num(c, val, 1, 100000, v -> d.winScore = (int) v);
      // The reward fields take the long directly, with no int cast, so up to 1,000,000,000 is
      // stored as it is.
      case "rewardwin" -> result = num(c, val, 0, 1_000_000_000, v -> d.rewardWin = v);
      case "rewardlose" -> result = num(c, val, 0, 1_000_000_000, v -> d.rewardLose = v);
      case "rewardkit" -> {
        // "none" stores an empty kit name. Any other value must name a kit in Store.kits after
        // normalising, and the normalised form is what gets stored.
        if (val.equalsIgnoreCase("none")) d.rewardKit = "";
        else if (Store.kits.containsKey(Store.norm(val))) d.rewardKit = Store.norm(val);
        else return fail(c.getSource(), "No such kit.");
      }
      case "loadout" -> {
        if (val.equalsIgnoreCase("none")) d.loadout = "";
        else if (Store.kits.containsKey(Store.norm(val))) d.loadout = Store.norm(val);
        else return fail(c.getSource(), "No such kit.");
      }
      case "pvp" -> d.pvp = on;
      case "build" -> d.build = on;
      case "keepinv" -> d.keepInv = on;
      case "friendly" -> d.friendlyFire = on;
      case "sidebar" -> d.sidebar = on;
      case "elo" -> d.elo = on;
      case "killrewards" -> d.killRewards = on;
      case "floor" -> {
        // Reject floor strings that do not parse as a set of block ids.
        if (GameXLogic.parseBlockSet(val.replace('+', ',')) == null)
          return fail(c.getSource(), "Use block ids joined with +, for example sand+gravel");
        d.floor = val.toLowerCase(Locale.ROOT);
      }
      case "floordelay" -> result = num(c, val, 1, 100, v -> d.floorDelay = (int) v);
      case "refill" -> result = num(c, val, 0, 3600, v -> d.refill = (int) v);
      case "lootset" -> d.lootSet = Store.norm(val);
      default -> {
        return fail(
            c.getSource(),
            "Keys: min max countdown timelimit teams reset lives winscore rewardwin rewardlose "
                + "rewardkit loadout pvp build keepinv friendly sidebar elo killrewards "
                + "floor floordelay refill lootset");
      }
    }
    // A 0 from num means the value was rejected and nothing was applied, so the save and the reply
    // are skipped.
    if (result == 0) return result;
    // Keeps min at or below max after any change. For example, with min 10, setting max to 6 also
    // lowers min to 6.
    if (d.min > d.max) d.min = d.max;
    GameDef.save();
    ok(c.getSource(), key + " = " + val);
    return 1;
  }

  private static int snapshot(CommandContext<class_2168> c, String kind) {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    // Capturing while a session runs could record a half-played arena, so it is refused, just like
    // reset.
    if (Session.BY_GAME.containsKey(d.name))
      return fail(c.getSource(), "Not while it is in use.");
    // Snapshot.capture returns an error text at once when it cannot start. Otherwise the region is
    // read in the background, and the callback sends the "saved" message later.
    String err =
        Snapshot.capture(
            c.getSource().method_9211(), d, () -> ok(c.getSource(), "Snapshot of " + d.name + " saved."));
    if (err != null) return fail(c.getSource(), err);
    ok(c.getSource(), "Reading the region in the background...");
    return 1;
  }

  private static int reset(CommandContext<class_2168> c, String kind) {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    if (Session.BY_GAME.containsKey(d.name))
      return fail(c.getSource(), "Not while it is in use.");
    // Restoring needs a stored snapshot. The callback reports the end, while this command returns
    // as soon as the restore has started.
    if (!Snapshot.has(d)) return fail(c.getSource(), "There is no snapshot. Use snapshot first.");
    Snapshot.restore(
        c.getSource().method_9211(), d, () -> ok(c.getSource(), "Arena " + d.name + " restored."));
    ok(c.getSource(), "Restoring in the background...");
    return 1;
  }

  private static int forceStart(CommandContext<class_2168> c, String kind) {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    // Session.forceStart returns an error text or null. Only null leads to the "countdown started"
    // reply.
    String err = Session.forceStart(d.name);
    if (err != null) return fail(c.getSource(), err);
    ok(c.getSource(), "Countdown started.");
    return 1;
  }

  private static int stop(CommandContext<class_2168> c, String kind) {
    GameDef d = def(c, kind);
    if (d == null) return fail(c.getSource(), "No such arena.");
    // No check here that a session is running. The "Stopped" reply is sent after the Session.stop
    // call for the arena name.
    Session.stop(d.name);
    ok(c.getSource(), "Stopped.");
    return 1;
  }
}
