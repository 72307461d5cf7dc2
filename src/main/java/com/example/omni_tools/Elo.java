package com.example.omni_tools;

/** Pure Elo math (K = 32, floor = 100). */
final class Elo {
    private Elo() {}

    static final int START = 1000;
    static final int FLOOR = 100;
    static final int K = 32;

    /**
     * Logistic curve on a 400-point scale. Equal ratings give 0.5. Being 400 points higher gives
     * 10/11, about 0.909.
     */
    static double expected(int mine, int theirs) {
        return 1.0 / (1.0 + Math.pow(10.0, (theirs - mine) / 400.0));
    }

    /** Rating change for {@code mine} vs {@code theirs}; {@code score} 1 = win, 0 = loss, 0.5 = draw. */
    static int delta(int mine, int theirs, double score, double kMultiplier) {
        // For example, a win between two players at 1000 with a multiplier of 1 gives 32 * (1 -
        // 0.5) = +16.
        return (int) Math.round(K * kMultiplier * (score - expected(mine, theirs)));
    }

    static int apply(int mine, int delta) {
        return Math.max(FLOOR, mine + delta);
    }

    /**
     * Multi-opponent (N-player) update. Each player's expected score is the average against every other
     * player; a negative {@code winner} counts as a draw for everyone. Returns the new ratings.
     */
    static int[] multi(int[] ratings, int winner) {
        int n = ratings.length;
        int[] updated = new int[n];
        for (int i = 0; i < n; i++) {
            double sum = 0.0;
            for (int j = 0; j < n; j++) if (j != i) sum += expected(ratings[i], ratings[j]);
            // A lone player compares against 0.5, so a draw leaves the rating unchanged. With
            // three players at 1000 and winner 0, the winner gets +16 and each of the others gets
            // -16. No K multiplier is applied here.
            double average = n > 1 ? sum / (n - 1) : 0.5;
            double score = winner < 0 ? 0.5 : (i == winner ? 1 : 0);
            updated[i] = apply(ratings[i], (int) Math.round(K * (score - average)));
        }
        return updated;
    }
}
