/*
 * Starts the server main class as a separate Java process in its own folder, feeds it a script on
 * standard input and returns everything it prints. The single test runs three such processes one
 * after another in the same folder. The first sets a value, creates a data pack dimension and
 * stops through a scheduled restart; the second checks both after the new start and deletes the
 * dimension; the third purges its world files.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * J41 and J46 across a restart: each run is the start command (the stand-in server's main class) in its own process,
 * one after the other in the same server folder.
 */
class AdminRestartTest {
    /**
     * Absolute, since it serves both as the child process's working directory and as the base for
     * the file checks.
     */
    static final Path DIR = Path.of("restart").toAbsolutePath();

    /** One server run in DIR with the typed lines; returns what it printed. */
    static String server(String... lines) throws Exception {
        // Uses the same java binary and class path as the test JVM; stderr is merged so one stream
        // holds all output.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "net.minecraft.server.Main")
                .directory(DIR.toFile()).redirectErrorStream(true).start();
        // All lines are written at once and the stream is closed, so the server sees the end of
        // its input after the last line.
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Reading to the end before waitFor drains the pipe, so the child cannot block on a full
        // output buffer.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A run that has not ended within 60 seconds fails with what it printed so far.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        return out;
    }

    @Test
    void aSetValueAndADataPackDimensionAreThereAfterARestart() throws Exception {
        // A leftover folder from an earlier run is removed first; reverse order deletes each file
        // before its parent folder.
        if (Files.exists(DIR)) {
            try (Stream<Path> files = Files.walk(DIR)) {
                for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
            }
        }
        Files.createDirectories(DIR);
        Path pack = DIR.resolve("world/datapacks/omnitools_dims");
        // Datapack mode makes arena wait for a restart, so load, unload and tick are all refused;
        // apply 5 confirm then schedules the stop that ends this process.
        String first = server("join Alice op", "Alice /omni admin settings set smp.maxHomes 9",
                "Alice /omni admin dim mode datapack", "Alice /omni admin dim create arena flat",
                "Alice /omni admin dim set arena pvp false", "Alice /omni admin dim load arena",
                "Alice /omni admin dim unload arena", "Alice /omni admin dim tick arena true", "Alice /omni admin dim list",
                "Alice /omni admin dim apply 5 confirm", "wait 6", "Alice /omni about");
        assertTrue(first.contains("[Alice] §eomnitools:arena§7 (flat) §6waiting for a restart"), first);
        // A data pack dimension cannot be loaded, unloaded or ticked before the restart.
        for (String s : new String[] {"That dimension is a data pack dimension. It loads at the next restart.",
                "Only runtime dimensions can be unloaded.", "Only runtime dimensions have this option."}) {
            assertTrue(first.contains("[Alice] §c" + s), first);
        }
        assertTrue(first.contains("[Alice] §8[§bOmni§8] §7§eRestart in 1s.\n[server] /stop"), first);
        // The about command after the wait gets no reply because the server has already stopped.
        assertFalse(first.contains("OmniTools§7 v2.2.0"), first); // the server had stopped
        assertTrue(Files.readString(pack.resolve("data/omnitools/dimension/arena.json")).contains("\"type\":\"minecraft:flat\""));
        assertTrue(Files.readString(pack.resolve("pack.mcmeta")).contains("\"pack_format\":"));

        String second = server("join Alice op", "Alice /omni admin settings get smp.maxHomes", "Alice /omni admin dim list",
                "Alice /omni admin dim tp arena", "Alice /omni admin dim delete arena", "stop");
        // On the next start the dimension comes from the data pack, and the pvp rule set before
        // the restart is still attached.
        assertTrue(second.contains("[OmniTools] 1 data pack dimension(s) loaded"), second);
        assertTrue(second.contains("[Alice] §8[§bOmni§8] §7smp.maxHomes = §f9§7 (number 0..100)"), second);
        assertTrue(second.contains("[Alice] §fomnitools:arena§7 loaded, chunks 0, players 0, rules: no-pvp , §acustom"), second);
        assertTrue(second.contains("[Alice] §8[§bOmni§8] §7Teleported to omnitools:arena."), second);
        // Delete only removes the dimension from the pack; its world folder stays until a purge on
        // a later start.
        assertTrue(second.contains("Dimension omnitools:arena removed from the data pack."), second);
        assertFalse(Files.exists(pack.resolve("data/omnitools/dimension/arena.json")));

        // arena must be absent from the list after the restart.
        String third = server("join Alice op", "Alice /omni admin dim list", "Alice /omni admin dim purge arena", "stop");
        assertFalse(third.contains("omnitools:arena"), third);
        assertTrue(third.contains("[Alice] §8[§bOmni§8] §7World files of arena deleted."), third);
        assertFalse(Files.exists(DIR.resolve("world/dimensions/omnitools/arena")));
    }
}
