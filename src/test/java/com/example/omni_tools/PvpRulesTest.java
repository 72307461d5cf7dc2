/*
 * Unit tests of the rule classes, called directly with plain millisecond times instead of through
 * the server. Ids A to D are random and shared by all tests, while each test makes its own
 * CombatTag, DamageLog or AntiFarm, so no state carries between tests.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules under the PvP jobs: Elo after a match, the league ladder, combat tags, assists and repeat-kill rewards. */
class PvpRulesTest {
    static final UUID A = UUID.randomUUID(), B = UUID.randomUUID(), C = UUID.randomUUID(), D = UUID.randomUUID();

    @Test
    void eloSettlesWinsLossesDrawsAndTheFloor() {
        // The second argument is the winner's index, and -1 (below) marks a draw. Among three
        // players at 1000, the winner gains 16 and each loser loses 16.
        assertArrayEquals(new int[] {1016, 984, 984}, Elo.multi(new int[] {1000, 1000, 1000}, 0));
        // The favourite gains little, an upset a lot.
        assertArrayEquals(new int[] {997, 1403}, Elo.multi(new int[] {1000, 1400}, 1));
        // The upset gains 29. This fits 32 × (1 − 1/11) for a player expected to score 1/11
        // against someone 400 points higher.
        assertArrayEquals(new int[] {1029, 1371}, Elo.multi(new int[] {1000, 1400}, 0));
        // In a draw the 1200 favourite loses 8 and the 1000 player gains 8.
        assertArrayEquals(new int[] {1192, 1008}, Elo.multi(new int[] {1200, 1000}, -1));
        // The loser stays at 100 instead of dropping to 84, so 100 is a floor.
        assertArrayEquals(new int[] {116, 100}, Elo.multi(new int[] {100, 100}, 0));
    }

    @Test
    void tiersParseSortAndPlaceRatings() {
        // Spaces around entries are trimmed, and tiers given out of order are sorted by threshold.
        List<PvpTier.T> t = PvpTier.parse("Gold:1200, Bronze:0 ,Silver:1000");
        // Thresholds are inclusive. Any rating below the lowest threshold, such as -50, still gets
        // the lowest tier.
        assertEquals("Silver", PvpTier.of(t, 1199).name);
        assertEquals("Gold", PvpTier.of(t, 1200).name);
        assertEquals("Bronze", PvpTier.of(t, -50).name);
        assertEquals("Gold", PvpTier.next(t, 1199).name);
        // At or above the top threshold there is no next tier.
        assertNull(PvpTier.next(t, 1200));
        // One bad entry voids the whole string. NameOfSeventeen17 has 17 characters and is
        // refused.
        for (String bad : new String[] {"", "Gold", "Gold:x", "Bad*Name:5", "NameOfSeventeen17:5", "Gold:1,Silver"})
            assertNull(PvpTier.parse(bad), bad);
    }

    @Test
    void combatTagsKeepTheLaterEndAndExpireOnTime() {
        CombatTag tag = new CombatTag();
        // A 15 s tag at 0 ends at 15000. The later 5 s tag at 1000 would end at 6000, so the 15000
        // end is kept.
        tag.tag(A, 0, 15_000);
        tag.tag(A, 1_000, 5_000);
        assertEquals(14_000, tag.remainingMs(A, 1_000));
        assertTrue(tag.tagged(A, 14_999));
        // The end moment itself is no longer tagged.
        assertFalse(tag.tagged(A, 15_000));
        // A zero-length tag never counts.
        tag.tag(B, 0, 0);
        assertFalse(tag.tagged(B, 0));
    }

    @Test
    void assistsNeedEnoughRecentDamageAndLeaveOutTheKiller() {
        DamageLog log = new DamageLog();
        // hit takes the victim, the attacker, the damage and the time.
        log.hit(A, B, 10, 0);        // the killer
        log.hit(A, C, 2, 0);
        log.hit(A, C, 2, 1_000);     // adds up to the minimum
        log.hit(A, D, 3.9, 0);       // too little
        log.hit(A, A, 9, 0);         // self-damage is not logged
        UUID old = UUID.randomUUID();
        log.hit(A, old, 9, -6_000);  // outside the window
        // From now 5000 with a 10000 window, the hit at -6000 is too old. C's 2 + 2 = 4 reaches
        // the 4.0 minimum, D's 3.9 does not, and B is the killer.
        assertEquals(List.of(C), log.assists(A, B, 5_000, 10_000, 4.0));
        // The second call is empty, so reading assists uses up that victim's log.
        assertTrue(log.assists(A, B, 5_000, 10_000, 4.0).isEmpty());
        // Damage older than 30 s is dropped before new damage is added.
        log.hit(B, C, 3, 0);
        log.hit(B, C, 3, 40_000);
        assertTrue(log.assists(B, A, 40_000, 10_000, 4.0).isEmpty());
        log.hit(D, C, 3, 0);
        log.hit(D, C, 3, 20_000);
        // These hits are 20 s apart, so both are kept for a total of 6. The hit at 0 lies outside
        // the 10 s window yet still counts, so the window here bounds the helper's latest hit.
        assertEquals(List.of(C), log.assists(D, A, 20_000, 10_000, 4.0));
    }

    @Test
    void repeatKillsOfTheSamePlayerPayLess() {
        AntiFarm farm = new AntiFarm();
        // A first kill pays in full, a repeat after 10 s pays nothing, after 50 s half, and after
        // 120 s in full again. The reverse pair B→A is tracked on its own.
        assertEquals(1.0, farm.multiplier(A, B, 0));
        assertEquals(0.0, farm.multiplier(A, B, 10_000));
        assertEquals(0.5, farm.multiplier(A, B, 50_000));
        assertEquals(1.0, farm.multiplier(A, B, 120_000));
        assertEquals(1.0, farm.multiplier(B, A, 120_000));
    }
}
