package com.example.omni_tools;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory-only combat timers: "player is IN COMBAT for N more seconds". An expired tag
 * is removed the next time it is checked.
 */
final class CombatTag {

    private final Map<UUID, Long> until = new HashMap<>();

    /** Tag {@code id} for {@code durationMs} from {@code now}. A later hit extends the timer. */
    synchronized void tag(UUID id, long now, long durationMs) {
        if (durationMs <= 0) return;
        // Keeps the later end time, so a shorter new tag never cuts an existing longer one.
        until.merge(id, now + durationMs, Math::max);
    }

    synchronized boolean tagged(UUID id, long now) {
        Long t = until.get(id);
        if (t == null) return false;
        // Expiry is inclusive: a tag ending exactly at now counts as expired.
        if (t <= now) { until.remove(id); return false; }
        return true;
    }

    synchronized long remainingMs(UUID id, long now) {
        Long t = until.get(id);
        // Does not remove expired entries. They stay until tagged or clear is called.
        return t == null ? 0 : Math.max(0, t - now);
    }

    /** Drop a tag early. */
    synchronized void clear(UUID id) {
        until.remove(id);
    }
}
