/*
 * Checks the admin dim commands end to end by feeding scripted lines to TestServer.run and
 * matching the text it returns, plus the files left in the working directory. Server state carries
 * over between run calls, so later steps rely on what earlier ones made. The first test creates,
 * tunes, unloads, reloads and deletes dimensions in that order. The second sends one batch of
 * wrong commands and checks that each refusal appears.
 */
package com.example.omni_tools;

import static com.example.omni_tools.TestServer.run;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J46 dimensions opened at once through Fantasy, and the checks every dim subcommand makes. */
class AdminDimsTest {

    @Test
    void j46RuntimeDimensionsOpenUnloadLoadAndDeleteWithoutARestart() throws Exception {
        // Both tab lines complete the world argument of different commands and must give the same
        // list, so the expected text holds it twice; the two new names appear because they were
        // created earlier in the same batch.
        String made = run("join Alice op", "join Bob", "Alice /omni admin dim templates",
                "Alice /omni admin dim create mining flat stone*3,grass_block", "Alice /omni admin dim create sky void",
                "Alice /omni admin dim list", "Alice tab /omni admin dim tp ", "Alice tab /omni admin entities ",
                "Alice /omni admin dim tp sky");
        // World suggestions are names that the word argument takes back.
        assertTrue(made.contains("[Alice tab] mining overworld sky the_end the_nether\n[Alice tab] mining overworld sky the_end the_nether"), made);
        assertTrue(made.contains("[Alice] §evoid_end §7empty world with the end sky"), made);
        assertTrue(made.contains("Dimension §eomnitools:mining§7 (flat) is §aopen now§7, no restart needed."), made);
        // The list runs before the teleport, so sky still reports no players and no chunks.
        assertTrue(made.contains("[Alice] §fomnitools:sky§7 loaded, chunks 0, players 0, §acustom (runtime)"), made);
        // Teleporting into the void world makes the mod fill a 3 by 3 slab from -1 to 1 on x and z
        // at height 63, logged as a server command; the next message reports it as the platform at
        // 0 63 0.
        assertTrue(made.contains("[server] /execute in omnitools:sky run fill -1 63 -1 1 63 1 minecraft:stone"), made);
        assertTrue(made.contains("Teleported to omnitools:sky (a small stone platform was placed at 0 63 0)."), made);
        // The path is relative to the working directory, so the world folder must exist as soon as
        // the dimension is created.
        assertTrue(Files.isDirectory(Path.of("world/dimensions/omnitools/mining")));
        // The second player enters mining after build is set to false, so breaking the block under
        // him must be refused on his action bar.
        String rules = run("Alice /omni admin dim set mining build false", "Bob move 0 64 0 omnitools:mining",
                "Bob break 0 63 0", "Alice /omni admin dim tick mining true", "Alice /omni admin dim info mining");
        assertTrue(rules.contains("[Bob bar] §cBuilding is not allowed in this dimension."), rules);
        assertTrue(rules.contains("omnitools:mining: keeps ticking when empty = true"), rules);
        assertTrue(rules.contains("§eomnitools:mining§7 template flat, layers stone*3,grass_block, runtime, §aloaded"), rules);
        // Only build was changed; pvp and claims keep true.
        assertTrue(rules.contains("[Alice] §7rules: build false, pvp true, claims true"), rules);
        String closed = run("Alice /omni admin dim unload sky", "Alice /omni admin dim list", "Alice /omni admin dim doctor");
        // The operator is still in sky from the teleport in the first batch, and that is the one
        // player moved out.
        assertTrue(closed.contains("omnitools:sky saved and unloaded. 1 player(s) were moved to the spawn."), closed);
        assertTrue(closed.contains("[Alice] §eomnitools:sky§7 (void) §6unloaded - /omni admin dim load sky"), closed);
        // Doctor treats a deliberate unload as a note, not as a problem.
        assertTrue(closed.contains("[Alice] §7omnitools:sky: unloaded on purpose (dim load sky).\n[Alice] §aNo problems."), closed);
        String saved = Files.readString(Path.of("config/omnitools/dimensions.json"));
        // (?s) lets .* cross lines, and [^}]* keeps runtime and off inside the same sky object,
        // with runtime written first.
        assertTrue(saved.matches("(?s).*\"sky\": \\{[^}]*\"runtime\": true,[^}]*\"off\": true.*"), saved);
        assertTrue(saved.contains("\"omnitools:mining\": {\n      \"build\": false"), saved);
        // The second player is still in mining, so the forced delete moves one player.
        String gone = run("Alice /omni admin dim load sky", "Alice /omni admin dim delete mining force",
                "Alice /omni admin dim list");
        assertTrue(gone.contains("Dimension omnitools:sky is open."), gone);
        assertTrue(gone.contains("Dimension omnitools:mining deleted now (world files too). 1 player(s) were moved to the spawn."), gone);
        // The loaded form of a list line starts with §f, so its absence means mining is no longer
        // listed.
        assertFalse(gone.contains("§fomnitools:mining"), gone);
        assertFalse(Files.exists(Path.of("world/dimensions/omnitools/mining")));
    }

    /**
     * farm is created first so the second create of it hits the duplicate check; tp farm before
     * setwarp puts a warp inside farm, which is what makes the final unforced delete refuse.
     */
    @Test
    void dimCommandsRefuseWrongNamesValuesAndKinds() throws Exception {
        String out = run("join Alice op", "Alice /omni admin dim create farm flat",
                "Alice /omni admin dim create Bad-Name flat", "Alice /omni admin dim create other moon",
                "Alice /omni admin dim create farm flat", "Alice /omni admin dim create tall flat stone*400",
                "Alice /omni admin dim info nope", "Alice /omni admin dim tp nowhere", "Alice /omni admin dim set farm fly false",
                "Alice /omni admin dim set nowhere pvp false", "Alice /omni admin dim mode sometimes",
                "Alice /omni admin dim load farm", "Alice /omni admin dim purge farm", "Alice /omni admin dim purge ..",
                "Alice /omni admin dim apply 5", "Alice /omni admin dim cancel", "Alice /omni admin dim packmeta {\"nope\":1}",
                "Alice /omni admin dim packmeta not json", "Alice /omni admin dim tp farm", "Alice /omni admin setwarp farmwarp", "Alice /omni admin dim delete farm");
        // Each refusal is looked up on its own, so their order is not checked, and some entries
        // are only the start of a longer message.
        for (String s : new String[] {"§cNames use a-z 0-9 _ (max 24).", "§cTemplates: overworld, amplified,",
                "§cA dimension with that name exists.", "§cThe layers are not valid. Example: bedrock,dirt*2,grass_block",
                "§cNo such custom dimension.", "§cUnknown dimension.", "§cRules: build, pvp, claims.",
                "§cModes: auto (Fantasy when installed), datapack (always one restart).", "§cIt is already open.",
                "§cThe dimension is still loaded. Delete it, restart the server, then purge.", "§cNot a dimension name: ..",
                "§cThis STOPS the server in 5s (your host or script must start it again). Confirm: /omni admin dim apply 5 confirm",
                "§cNo restart is scheduled.", "§cThe JSON must have a \"pack\" object.", "§cThat is not valid JSON.",
                "§cStill used by: warp farmwarp. Use: /omni admin dim delete farm force"}) {
            assertTrue(out.contains(s), s + "\n" + out);
        }
        // A missing world folder is reported.
        String folder = run("Alice /omni admin dim folder /nonexistent/world", "Alice /omni admin dim rewrite",
                "Alice /omni admin dim folder auto");
        // The batch ends with folder auto so the missing path is not left set for later runs on
        // the same server.
        assertTrue(folder.contains("§cThe world folder /nonexistent/world was not found. Set it: /omni admin dim folder <path>"), folder);
    }
}
