/*
 * Handles the rtp command. The command tree turns zero to three arguments into one call to rtp,
 * filling in the default ring for any that are left out. The handler then picks random columns in
 * a ring around 0,0. It asks Mc.safeSpot for a point in each column and hands the first one it
 * gets to Tp.start.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Random teleport: /rtp [world] [min] [max], a safe spot in a ring around 0,0. */
final class RtpCmd {

    /** Default ring, in blocks from 0,0. */
    private static final int MIN = 500, MAX = 5000;
    /** Columns tried before giving up, since some are water or lava. */
    private static final int TRIES = 10;

    private RtpCmd() {}

    /**
     * Arguments can only be given in order: world, then min, then max. Giving min alone keeps the
     * default max. Both integers are held at 0 or more by IntegerArgumentType.integer(0).
     */
    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("rtp").executes(c -> rtp(c, null, MIN, MAX))
                .then(OmniCommand.arg("world", StringArgumentType.word())
                        .executes(c -> rtp(c, OmniCommand.str(c, "world"), MIN, MAX))
                        .then(OmniCommand.arg("min", IntegerArgumentType.integer(0))
                                .executes(c -> rtp(c, OmniCommand.str(c, "world"),
                                        IntegerArgumentType.getInteger(c, "min"), MAX))
                                .then(OmniCommand.arg("max", IntegerArgumentType.integer(0))
                                        .executes(c -> rtp(c, OmniCommand.str(c, "world"),
                                                IntegerArgumentType.getInteger(c, "min"),
                                                IntegerArgumentType.getInteger(c, "max"))))));
    }

    private static int rtp(CommandContext<class_2168> c, String worldName, int min, int max)
            throws CommandSyntaxException {
        class_2168 src = c.getSource();
        class_3222 p = src.method_9207();
        // This check can trip even when only min is given, because max falls back to 5000: a min
        // of 6000 would be rejected here.
        if (min > max) return OmniCommand.fail(src, "The minimum distance (" + min + ") is above the maximum (" + max + ").");
        // With no name the player's current world is used. A name that Mc.worldByName cannot
        // resolve gives null, which is reported below.
        class_3218 w = worldName == null ? p.method_51469() : Mc.worldByName(src.method_9211(), worldName);
        if (w == null) return OmniCommand.fail(src, "Unknown world: " + worldName);

        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int i = 0; i < TRIES; i++) {
            // A uniform angle and distance; the column is the block holding that point.
            double angle = rnd.nextDouble(2 * Math.PI);
            // The distance is spread evenly between min and max. With min 500, max 5000 and a draw
            // of 0.5 it is 2750. When min equals max every try lands on the same circle.
            double dist = min + rnd.nextDouble() * (max - min);
            // Math.floor is used rather than a bare int cast so negative points map to the block
            // that holds them. A value of -0.5 gives column -1, where the cast alone would give 0.
            int x = (int) Math.floor(Math.cos(angle) * dist);
            int z = (int) Math.floor(Math.sin(angle) * dist);
            double[] spot = Mc.safeSpot(w, x, z);
            if (spot == null) continue;
            SmpData.Pos pos = new SmpData.Pos();
            pos.world = Mc.worldId(w);
            pos.x = spot[0];
            pos.y = spot[1];
            pos.z = spot[2];
            // The player keeps their current facing at the destination.
            pos.yaw = Mc.loc(p).yaw;
            // The first safe spot ends the loop whether Tp.start succeeds or returns an error
            // text. A refused teleport is not retried at another spot.
            String err = Tp.start(src.method_9211(), p, pos, "a random spot (" + x + ", " + z + ")");
            return err == null ? 1 : OmniCommand.fail(src, err);
        }
        return OmniCommand.fail(src, "No safe spot was found after " + TRIES + " tries. Try again.");
    }
}
