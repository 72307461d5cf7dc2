package com.example.omni_tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;

/**
 * Append-only audit log, written as JSON Lines to {@code audit.jsonl} in {@link Store#DIR}.
 * One line per event, never rewritten in place. When the file grows past
 * {@link #ROTATE_BYTES} it is moved aside as {@code audit-<timestamp>.jsonl} and a new
 * one is started.
 *
 * <p>This class only writes; it offers no way to read the log back.
 */
final class Audit {
    /** The live audit file. */
    static final Path FILE = Store.DIR.resolve("audit.jsonl");

    /** Rotate after this many bytes so the file can't grow without limit. */
    private static final long ROTATE_BYTES = 16L * 1024 * 1024;

    /** Single line per record — no pretty printing. */
    private static final Gson COMPACT = new GsonBuilder().disableHtmlEscaping().create();
    private static final Object LOCK = new Object();
    /**
     * Read and written only inside append, under LOCK.
     */
    private static long lastWarn;

    private Audit() {}

    /** A fresh, empty data payload for {@link #log}. */
    static JsonObject data() { return new JsonObject(); }

    static void log(String type, UUID uuid, String name, JsonObject data) {
        JsonObject line = new JsonObject();
        line.addProperty("ts", Instant.now().toString());
        line.addProperty("type", type);
        if (uuid != null) line.addProperty("uuid", uuid.toString());
        if (name != null) line.addProperty("name", name);
        if (data != null) line.add("data", data);
        // Compact Gson output keeps each record on one line, as JSON Lines requires.
        append(COMPACT.toJson(line));
    }

    /**
     * Balance change with before/after and the signed delta, plus an optional note.
     */
    static void money(String type, UUID uuid, String name, long before, long after, String extra) {
        JsonObject d = new JsonObject();
        d.addProperty("before", before);
        d.addProperty("after", after);
        // Signed change, e.g. before 500 and after 350 gives delta -150.
        d.addProperty("delta", after - before);
        if (extra != null && !extra.isEmpty()) d.addProperty("note", extra);
        log(type, uuid, name, d);
    }

    private static void append(String line) {
        // One lock covers both rotation and the write, so lines from different threads in this
        // process never interleave or land in a file being moved.
        synchronized (LOCK) {
            try {
                Files.createDirectories(FILE.getParent());
                // Size is checked before writing, so the live file can exceed ROTATE_BYTES by up
                // to one line.
                if (Files.exists(FILE) && Files.size(FILE) > ROTATE_BYTES) {
                    // Named by epoch millis, so rotated files sort by age.
                    Path rotated = FILE.resolveSibling("audit-" + System.currentTimeMillis() + ".jsonl");
                    Files.move(FILE, rotated);
                }
                // CREATE with APPEND starts a new file after rotation or on first use, and
                // otherwise adds to the end.
                Files.writeString(FILE, line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // Never let a failed write hurt the caller; log at most once a minute.
                long now = System.currentTimeMillis();
                if (now - lastWarn > 60_000) {
                    lastWarn = now;
                    Mc.LOG.warn("audit.jsonl could not be written: {}", e.toString());
                }
            }
        }
    }
}
