/*
 * Tests the static Matchmaker.match(queue, size, now) and Matchmaker.window(waitedMs) with
 * hand-built queue entries. entry sets since to NOW minus the wait, so waiting times are exact
 * against the fixed NOW.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules of Matchmaker.match: exact group size, the Elo windows of both sides, longest waiting first. */
class MatchmakerTest {
    static final long NOW = 1_000_000;

    static Matchmaker.Entry entry(int elo, long waitedMs) {
        Matchmaker.Entry e = new Matchmaker.Entry();
        e.id = UUID.randomUUID();
        e.mode = "duel";
        e.elo = elo;
        e.since = NOW - waitedMs;
        return e;
    }

    @Test
    void groupsHaveExactlyTheSize() {
        // With three equal entries, size 2 makes one pair and the third is left unmatched, size 3
        // makes one group, and size 4 makes none.
        List<Matchmaker.Entry> q = List.of(entry(1000, 0), entry(1000, 0), entry(1000, 0));
        List<List<Matchmaker.Entry>> pairs = Matchmaker.match(q, 2, NOW);
        assertEquals(1, pairs.size());
        assertEquals(2, pairs.get(0).size());
        assertEquals(1, Matchmaker.match(q, 3, NOW).size());
        assertTrue(Matchmaker.match(q, 4, NOW).isEmpty());
    }

    @Test
    void eloMustFitBothWindows() {
        assertEquals(400, Matchmaker.window(3_600_000)); // the window stops widening at ±400
        // One wide window is not enough: the newcomer's ±50 must fit too.
        assertTrue(Matchmaker.match(List.of(entry(1000, 3_600_000), entry(1075, 0)), 2, NOW).isEmpty());
    }

    @Test
    void longestWaitingAreMatchedFirst() {
        Matchmaker.Entry newest = entry(1000, 1_000);
        Matchmaker.Entry oldest = entry(1000, 3_000);
        Matchmaker.Entry middle = entry(1000, 2_000);
        // Entries are given out of order. Oldest (3 s) and middle (2 s) are paired in that order,
        // and newest is left over.
        List<List<Matchmaker.Entry>> groups = Matchmaker.match(List.of(newest, oldest, middle), 2, NOW);
        assertEquals(1, groups.size());
        assertSame(oldest, groups.get(0).get(0));
        assertSame(middle, groups.get(0).get(1));
    }
}
