package com.example.omni_tools;

/**
 * Marks commands the mod runs itself (aliases, chest menus, shop signs), so they pass the /omni
 * gate. Active per thread, only inside {@link #run}.
 */
final class Trust {
    private Trust() {}

    /** Nesting depth of run on each thread. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /** Runs the task at once with Trust active; an exception from the task passes on. */
    static void run(Runnable task) {
        int[] depth = DEPTH.get();
        depth[0]++;
        try {
            task.run();
        } finally {
            depth[0]--;
        }
    }

    static boolean active() {
        return DEPTH.get()[0] > 0;
    }
}
