package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.Main;

/**
 * Starts the program the way its start does (the stand-in server's Main: entrypoint from fabric.mod.json, events,
 * commands) in the working directory, which surefire sets to target/test-run and which is emptied first, and runs
 * typed lines such as "join Alice op" or "Alice /omni about".
 */
final class TestServer {
    private static final PrintStream CONSOLE = System.out;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static boolean started;

    private TestServer() {}

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        Path dir = Path.of("").toAbsolutePath();
        // Only the scratch folder is ever emptied.
        if (!dir.getFileName().toString().equals("test-run")) throw new IllegalStateException("Not in target/test-run: " + dir);
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                if (!f.equals(dir)) Files.delete(f);
            }
        }
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
        Main.start();
        flush();
    }

    /** Runs the lines, each on the server thread; returns what was printed meanwhile, one line each (also shown on the console). */
    static synchronized String run(String... lines) throws Exception {
        start();
        flush();
        for (String line : lines) Main.line(line);
        return String.join("\n", flush());
    }

    /** Asserts that the output holds each of the parts. */
    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + " in\n" + out);
    }

    /** What was printed since the last call, line by line. */
    private static List<String> flush() {
        String text;
        synchronized (OUT) {
            text = OUT.toString(StandardCharsets.UTF_8);
            OUT.reset();
        }
        CONSOLE.print(text);
        return new ArrayList<>(text.lines().toList());
    }
}
