package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_5455;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Mc {
	static final Logger LOG = LoggerFactory.getLogger("omnitools");

	private Mc() {}

	// ---------------------------------------------------------------- text / names

	static class_2561 text(String s) {
		return class_2561.method_43470(s);
	}

	static String nameOf(class_3222 p) {
		return p.method_5477().getString();
	}

	static void tell(class_3222 p, String s) {
		p.method_7353(text(s), false);
	}

	static void actionBar(class_3222 p, String s) {
		p.method_7353(text(s), true);
	}

	// ---------------------------------------------------------------- items

	static boolean empty(class_1799 s) {
		return s == null || s.method_7960();
	}

	static class_1799 air() {
		return class_1799.field_8037;
	}

	static class_1799 copy(class_1799 s) {
		return s.method_7972();
	}

	static class_1799 copy(class_1799 s, int amount) {
		return s.method_46651(amount);
	}

	static int count(class_1799 s) {
		return s.method_7947();
	}

	static int max(class_1799 s) {
		return s.method_7914();
	}

	static boolean same(class_1799 a, class_1799 b) {
		return class_1799.method_31577(a, b);
	}

	static String itemName(class_1799 s) {
		return s.method_7964().getString();
	}

	static class_1799 mainHand(class_3222 p) {
		return p.method_6047();
	}

	/**
	 * Puts an ItemStack into the player's inventory (merging stackable stacks first).
	 *
	 * @return the remaining stack that did not fit (empty stack when everything fit)
	 */
	static class_1799 insert(class_1657 player, class_1799 stack) {
		class_1661 inv = player.method_31548();
		// Works on a copy, so the caller's stack is never changed. This copy, reduced, is what
		// gets returned.
		class_1799 rest = stack.method_7972();
		// Only slots 0..35 are filled. The min guards against an inventory with fewer slots, and
		// the armor and offhand slots from 36 up are never touched here.
		int main = Math.min(36, inv.method_5439());
		// The first pass tops up existing matching stacks, so items merge before any empty slot is
		// used.
		for (int i = 0; i < main && !rest.method_7960(); i++) {
			class_1799 slot = inv.method_5438(i);
			if (slot.method_7960() || !same(slot, rest)) continue;
			int space = slot.method_7914() - slot.method_7947();
			if (space <= 0) continue;
			int moved = Math.min(space, rest.method_7947());
			slot.method_7933(moved);
			rest.method_7934(moved);
		}
		// place the rest into the first free main-inventory slot
		for (int i = 0; i < main && !rest.method_7960(); i++) {
			class_1799 slot = inv.method_5438(i);
			if (slot.method_7960()) {
				// An empty slot takes at most one full stack; the loop goes on with the rest.
				int put = Math.min(rest.method_7947(), rest.method_7914());
				inv.method_5447(i, copy(rest, put));
				rest.method_7934(put);
			}
		}
		// Non-empty only when the matching stacks and the empty main slots ran out of room.
		return rest;
	}

	/**
	 * Puts an ItemStack into the given armor/offhand slot (36..40) when it is empty, else falls
	 * back to {@link #insert}.
	 *
	 * @return the remaining stack that did not fit (empty stack when everything fit)
	 */
	static class_1799 insert(class_1657 player, class_1799 stack, int index) {
		class_1661 inv = player.method_31548();
		// The stack is placed directly only in an empty slot from 36 to 40 that exists in this
		// inventory. An occupied slot is never swapped; the stack goes to the main inventory
		// instead.
		if (index >= 36 && index <= 40 && index < inv.method_5439() && inv.method_5438(index).method_7960()) {
			inv.method_5447(index, stack.method_7972());
			return air();
		}
		return insert(player, stack);
	}

	/**
	 * @return true if the whole stack fit; false if something was left over
	 */
	static boolean give(class_1657 player, class_1799 stack) {
		// The leftover itself is dropped here; callers only learn whether everything fit.
		return insert(player, stack).method_7960();
	}

	/**
	 * Dry-run of {@link #insert}: how many items of {@code stack} would fit in the player's
	 * current main inventory (no items are moved).
	 */
	static int fitCount(class_1657 player, class_1799 stack) {
		class_1661 inv = player.method_31548();
		int main = Math.min(36, inv.method_5439());
		int want = stack.method_7947();
		int fit = 0;
		// Counting stops as soon as enough room is found.
		for (int i = 0; i < main && fit < want; i++) {
			class_1799 slot = inv.method_5438(i);
			// An empty slot counts as room for one full max-size stack. Example: wanting 70 of a
			// 64-stack, with one empty slot and one slot holding 60, gives 64 + 4 = 68, so canFit
			// is false.
			if (slot.method_7960()) fit += stack.method_7914();
			else if (same(slot, stack)) fit += Math.max(0, slot.method_7914() - slot.method_7947());
		}
		// Capped at the stack's count, so the result is never more than what was asked.
		return Math.min(fit, want);
	}

	/** @return true when the player's main inventory can hold every item of {@code stack}. */
	static boolean canFit(class_1657 player, class_1799 stack) {
		return fitCount(player, stack) >= stack.method_7947();
	}

	/** Pushes the current gui contents to the client (visual-sync glue after mutations). */
	static void sync(class_3222 p) {
		// Both handler fields are resynced so the change appears whatever screen is showing.
		p.field_7498.method_7623();
		p.field_7512.method_7623();
	}

	// ---------------------------------------------------------------- ItemStack codec

	private static java.lang.reflect.Method opsMethod;

	/** @return the DynamicOps of the server's registry snapshot. */
	static synchronized DynamicOps<JsonElement> ops(net.minecraft.server.MinecraftServer server) throws Exception {
		class_5455.class_6890 registries = server.method_30611();
		// The method is found once by its signature (one DynamicOps parameter,
		// DynamicOps-compatible return) and cached. The synchronized method keeps that lookup
		// single across threads.
		if (opsMethod == null) {
			for (java.lang.reflect.Method m : registries.getClass().getMethods()) {
				if (m.getParameterCount() == 1
						&& m.getParameterTypes()[0] == DynamicOps.class
						&& DynamicOps.class.isAssignableFrom(m.getReturnType())) {
					m.setAccessible(true);
					opsMethod = m;
					break;
				}
			}
			// With no match nothing is cached, so every later call throws again. Callers of encode
			// and decode then log and get null.
			if (opsMethod == null) throw new IllegalStateException("registry ops method not found");
		}
		return (DynamicOps<JsonElement>) opsMethod.invoke(registries, JsonOps.INSTANCE);
	}

	static JsonElement encode(net.minecraft.server.MinecraftServer server, class_1799 stack) {
		try {
			// An encode that fails without throwing yields an empty result and returns null
			// without any log.
			return class_1799.field_24671.encodeStart(ops(server), stack).result().orElse(null);
		} catch (Exception e) {
			LOG.error("Could not encode item", e);
			return null;
		}
	}

	static class_1799 decode(net.minecraft.server.MinecraftServer server, JsonElement data) {
		try {
			return class_1799.field_24671.parse(ops(server), data).result().orElse(null);
		} catch (Exception e) {
			LOG.error("Could not decode item", e);
			return null;
		}
	}

	private static boolean warnedDecode;

	/** Like {@link #decode} but logs the first failing JSON once (used for GUI display items). */
	static class_1799 decodeQuiet(net.minecraft.server.MinecraftServer server, JsonElement data) {
		try {
			class_1799 s = class_1799.field_24671.parse(ops(server), data).result().orElse(null);
			// Only the first null parse is logged; every later one returns null silently.
			if (s == null && !warnedDecode) {
				warnedDecode = true;
				LOG.warn("A GUI item could not be decoded (a fallback is used). "
						+ "First failing JSON: {}", data);
			}
			return s;
		} catch (Exception e) {
			// Exceptions, including a missing ops method, are swallowed without logging.
			return null;
		}
	}

	// ---------------------------------------------------------------- screens

	/**
	 * Opens a screen handler for the player.
	 *
	 * @return true if the screen was opened
	 */
	static boolean open(class_3222 p, class_3908 factory) {
		try {
			// An empty Optional means the screen was not opened; exceptions are logged and also
			// give false.
			return p.method_17355(factory).isPresent();
		} catch (Exception e) {
			LOG.error("Could not open menu", e);
			return false;
		}
	}

	static void close(class_3222 p) {
		try {
			p.method_7346();
		} catch (Exception e) {
			LOG.warn("Could not close menu: {}", e.toString());
		}
	}

	/** Runs a task on the server thread. */
	static void runOnServer(net.minecraft.server.MinecraftServer server, Runnable task) {
		((Executor) server).execute(task);
	}

	/**
	 * Runtime guard: server-touching helpers must be called on the server thread.
	 */
	static void assertServerThread() {
		Scheduler.assertServerThread("This operation");
	}

	// ---------------------------------------------------------------- command execution

	/**
	 * Executes a command either with the player's own command source or, when
	 * {@code useOutput} is set, with the console source acting as the player.
	 */
	static boolean exec(net.minecraft.server.MinecraftServer server, class_3222 player, String cmd, boolean useOutput) {
		try {
			class_2168 source = useOutput
					? server.method_3739().method_9217().method_9232(player)
					: player.method_64396();
			Trust.run(() -> server.method_3734().method_44252(source, cmd));
			// True means the command was dispatched without an exception, not that the command
			// itself succeeded.
			return true;
		} catch (Exception e) {
			LOG.warn("Command failed: {} ({})", cmd, e.toString());
			return false;
		}
	}

	/** Runs a command as the console. */
	static boolean consoleExec(net.minecraft.server.MinecraftServer server, String cmd) {
		try {
			class_2168 source = server.method_3739().method_9217();
			Trust.run(() -> server.method_3734().method_44252(source, cmd));
			return true;
		} catch (Exception e) {
			LOG.warn("Command failed: {} ({})", cmd, e.toString());
			return false;
		}
	}

	static void gamemode(net.minecraft.server.MinecraftServer server, class_3222 p, String mode) {
		// The mode and the player name are spliced into the command text unchecked.
		consoleExec(server, "gamemode " + mode + " " + nameOf(p));
	}

	// ---------------------------------------------------------------- world/entity helpers

	/** Stable registry id of a world's dimension, e.g. "minecraft:overworld". */
	static String worldIdOf(class_1937 world) {
		return world.method_27983().method_29177().toString();
	}

	static String stateAt(class_3218 world, int x, int y, int z) {
		return SnapCodec.stateOf(world.method_8320(new class_2338(x, y, z)).toString());
	}

	/** @return the item id of a stack, e.g. "minecraft:diamond_sword", or "". */
	static String itemId(net.minecraft.server.MinecraftServer server, class_1799 stack) {
		// A null or empty stack, a failed encode, and JSON without an "id" all give "".
		if (empty(stack)) return "";
		JsonElement el = encode(server, stack);
		return el != null && el.isJsonObject() && el.getAsJsonObject().has("id")
				? el.getAsJsonObject().get("id").getAsString() : "";
	}


	static void sound(net.minecraft.server.MinecraftServer server, class_3222 p, String soundId) {
		exec(server, p, "playsound " + soundId + " master " + nameOf(p), true);
	}

	/**
	 * Re-sends the command tree to all online players.
	 */
	static void refreshCommandTrees(net.minecraft.server.MinecraftServer server) {
		try {
			// The try wraps the whole loop, so an exception for one player skips every player
			// after them.
			for (class_3222 p : server.method_3760().method_14571()) {
				server.method_3734().method_9241(p);
			}
		} catch (Exception e) {
			LOG.warn("Could not refresh the command list: {}", e.toString());
		}
	}

	// ---------------------------------------------------------------- teleport / entity helpers

	/** A saved world position. */
	static final class Loc {
		final class_3218 world;
		final double x, y, z;
		final float yaw, pitch;

		Loc(class_3218 world, double x, double y, double z, float yaw, float pitch) {
			this.world = world;
			this.x = x;
			this.y = y;
			this.z = z;
			this.yaw = yaw;
			this.pitch = pitch;
		}
	}

	/** Captures the player's current position as a {@link Loc}. */
	static Loc loc(class_3222 p) {
		// Keeps the world object itself, not its id.
		return new Loc(p.method_51469(), p.method_23317(), p.method_23318(), p.method_23321(),
				p.method_36454(), p.method_36455());
	}

	static boolean tp(class_3222 p, Loc l) {
		return tp(p, l.world, l.x, l.y, l.z, l.yaw, l.pitch);
	}

	/** Teleports the player to the given world, position and rotation. */
	static boolean tp(class_3222 p, class_3218 world, double x, double y, double z, float yaw, float pitch) {
		try {
			// Exceptions are logged and reported as false.
			return p.method_48105(world, x, y, z, Set.of(), yaw, pitch, true);
		} catch (Exception e) {
			LOG.error("Teleport failed", e);
			return false;
		}
	}

	static UUID uuid(class_3222 p) {
		return p.method_5667();
	}

	static boolean dead(class_3222 p) {
		return p.method_29504();
	}

	static float health(class_3222 p) {
		return p.method_6032();
	}

	static void healFull(class_3222 p) {
		p.method_6033(p.method_6063());
	}

	// ---------------------------------------------------------------- player/world lookups

	static List<class_3222> online(net.minecraft.server.MinecraftServer server) {
		// Returns a new list, so changes to it leave the server's player list untouched.
		return new ArrayList<>(server.method_3760().method_14571());
	}

	static class_3222 playerByUuid(net.minecraft.server.MinecraftServer server, UUID id) {
		for (class_3222 c : server.method_3760().method_14571()) {
			if (c.method_5667().equals(id)) return c;
		}
		return null;
	}

	static class_3222 playerByName(net.minecraft.server.MinecraftServer server, String name) {
		for (class_3222 c : server.method_3760().method_14571()) {
			// The name match ignores case, and the first matching player wins.
			if (nameOf(c).equalsIgnoreCase(name)) return c;
		}
		return null;
	}

	// ---------------------------------------------------------------- world lookups

	/** @return the dimension id, e.g. "minecraft:the_nether". */
	static String worldId(class_3218 world) {
		return world.method_27983().method_29177().toString();
	}

	/**
	 * Resolves a dimension by name — accepts "overworld"/"nether"/"end" and full ids
	 * ("minecraft:the_nether", "mymod:space").
	 */
	static class_3218 worldByName(net.minecraft.server.MinecraftServer server, String input) {
		Scheduler.assertServerThread("Mc.worldByName");
		String want = input.toLowerCase(java.util.Locale.ROOT);
		// Short aliases map to vanilla paths. "overworld" and any other bare path match through
		// the ":" suffix test below, in any namespace; the first world in iteration order wins.
		if (want.equals("nether")) want = "the_nether";
		if (want.equals("end")) want = "the_end";
		for (class_3218 w : server.method_3738()) {
			String id = worldId(w).toLowerCase(java.util.Locale.ROOT);
			if (id.equals(want) || id.endsWith(":" + want)) return w;
		}
		return null;
	}

	// ---------------------------------------------------------------- world scanning (server thread only)

	private static boolean isAir(String state) {
		// Compares the block state's text form. startsWith ignores anything that follows the block
		// name.
		return state.startsWith("Block{minecraft:air}")
				|| state.startsWith("Block{minecraft:cave_air}")
				|| state.startsWith("Block{minecraft:void_air}");
	}

	private static boolean unsafe(String state) {
		final String[] bad = {
				"lava", "water", "fire", "magma", "cactus", "leaves", "powder_snow", "sweet_berry",
				"campfire", "wither_rose"
		};
		for (String b : bad) {
			// This is a substring test over the whole state text, with waterlogged=false taken out
			// so a dry slab or stair does not count as water.
			if (state.replace("waterlogged=false", "").contains(b)) return true;
		}
		return false;
	}

	/**
	 * Finds a safe standing spot at the given column: the topmost non-air block with two
	 * air blocks above it, provided that block is not a hazard.
	 * Scans top-down within a per-dimension height range.
	 *
	 * @return {x, standOnY, z} — y is the feet position on the ground — or null if the
	 *         column is unsafe (hazard ground or no room).
	 */
	static double[] safeSpot(class_3218 world, int x, int z) {
		Scheduler.assertServerThread("Mc.safeSpot");
		String dim = worldId(world);
		// The ranges are fixed per dimension, picked by a substring of the id. bottom is
		// exclusive, so y never reaches it.
		int top = 319;
		int bottom = -63;
		if (dim.contains("nether")) {
			top = 120;
			bottom = 33;
		} else if (dim.contains("the_end")) {
			top = 100;
			bottom = 1;
		}
		// The scan goes top-down. Ground with a blocked feet or head cell is skipped downward, for
		// example under a roof. If the first ground with room is a hazard, the column is rejected
		// rather than searched lower.
		for (int y = top; y > bottom; y--) {
			String ground = world.method_8320(new class_2338(x, y, z)).toString();
			if (isAir(ground)) continue;
			String feet = world.method_8320(new class_2338(x, y + 1, z)).toString();
			String head = world.method_8320(new class_2338(x, y + 2, z)).toString();
			if (isAir(feet) && isAir(head)) {
				if (unsafe(ground)) return null;
				// Centres on the block. Example: ground at y=64 in column x=10, z=-3 gives {10.5,
				// 65.0, -2.5}.
				return new double[]{x + 0.5, y + 1.0, z + 0.5};
			}
		}
		return null;
	}

}
