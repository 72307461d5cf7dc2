package com.example.omni_tools;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Defeats "pay the same player back and forth to farm money". For each payer and receiver
 * it remembers when money last went from the one to the other. The faster the payments
 * repeat, the smaller the payment the receiver actually gets:
 *
 *   - another payment within {@link #ZERO_MS}  -> 0  (pure ping-pong, nothing arrives)
 *   - another payment within {@link #HALF_MS}  -> 50% of what was sent
 *   - otherwise                                -> 100%
 *
 * The first payment in a direction is always full.
 */
final class AntiFarm {
    static final long ZERO_MS = 30_000L;
    static final long HALF_MS = 60_000L;

    /** "from>to" -> epoch-millis of the last payment in that direction. */
    private final Map<String, Long> last = new HashMap<>();

    /**
     * Record a payment from {@code from} to {@code to} at time {@code now} and return the
     * fraction of the amount the receiver should actually be credited, in {@code [0..1]}.
     */
    synchronized double multiplier(UUID from, UUID to, long now) {
        String key = from + ">" + to;          // payments are directional, one key per direction
        // put returns the previous time and stores now in one step, so even a payment that pays 0
        // restarts the clock. Paying every 20 s therefore stays at 0 indefinitely.
        Long prev = last.put(key, now);
        if (last.size() > 5000) {              // keep memory bounded; stale entries are meaningless
            // Pruned entries are older than HALF_MS and would give 1.0, the same as a missing key,
            // so pruning never changes a result.
            last.values().removeIf(t -> now - t > HALF_MS);
        }
        if (prev == null) return 1.0;          // first payment in this direction
        long gap = now - prev;
        if (gap < ZERO_MS) return 0.0;
        if (gap < HALF_MS) return 0.5;
        return 1.0;
    }
}
