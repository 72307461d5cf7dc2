package com.example.omni_tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Who damaged whom, and how much, recently. Used to award assists.
 */
final class DamageLog {
    /** Damage one attacker has dealt to one victim, and when it last landed. */
    private static final class Hit {
        double amount;
        long time;
    }

    /** victim UUID -> attacker UUID -> Hit */
    private final Map<UUID, Map<UUID, Hit>> log = new HashMap<>();

    synchronized void hit(UUID victim, UUID attacker, double amount, long time) {
        if (victim.equals(attacker) || amount <= 0) return;
        Map<UUID, Hit> m = log.computeIfAbsent(victim, k -> new HashMap<>());
        Hit h = m.computeIfAbsent(attacker, k -> new Hit());
        // Reset the rolling window if previous damage is stale.
        if (time - h.time > 30_000) h.amount = 0;
        h.amount += amount;
        h.time = time;
    }

    /** Return and then forget the set of assisters for {@code victim}, excluding the final killer. */
    synchronized List<UUID> assists(UUID victim, UUID killer, long now, long windowMs, double minDamage) {
        List<UUID> out = new ArrayList<>();
        // Removing first means one death consumes the victim's log. A second call returns an empty
        // list.
        Map<UUID, Hit> m = log.remove(victim);
        if (m == null) return out;
        for (Map.Entry<UUID, Hit> e : m.entrySet()) {
            if (e.getKey().equals(killer)) continue;
            // Counts only attackers whose last hit is within windowMs. Their amount is everything
            // since their last 30 s reset.
            if (now - e.getValue().time > windowMs) continue;
            if (e.getValue().amount >= minDamage) out.add(e.getKey());
        }
        return out;
    }

    synchronized void forget(UUID victim) {
        log.remove(victim);
    }
}
