package com.example.omni_tools;

/** Public named locations shared by every player on the server. */
final class Warps {

    private Warps() {}

    /** Sets (or replaces) a warp. Returns an error, or null on success. */
    static String set(String name, SmpData.Pos pos) {
        // An existing warp with the same name is overwritten without any warning.
        if (!SmpData.validName(name)) {
            return "Warp names may only use a-z 0-9 _ - (max 16).";
        }
        SmpData.warps.put(name, pos);
        SmpData.save();
        return null;
    }

    static boolean delete(String name) {
        // The data is saved only when something was actually removed.
        boolean had = SmpData.warps.remove(name) != null;
        if (had) {
            SmpData.save();
        }
        return had;
    }

    static SmpData.Pos get(String name) {
        return SmpData.warps.get(name);
    }

    static java.util.List<String> names() {
        // Returns a copy, so callers can't change the stored warps through it.
        return new java.util.ArrayList<>(SmpData.warps.keySet());
    }

    static void setSpawn(SmpData.Pos pos) {
        SmpData.spawn = pos;
        SmpData.save();
    }
}
