/*
 * Describes an axis-aligned block cuboid with inclusive bounds. The constructor sorts the two
 * corners into min and max values on every axis, so the containment, overlap and size methods can
 * assume min is at most max.
 */
package com.example.omni_tools;

/** Cuboid arithmetic detached from the server. */
final class Region {
    final int minX, minY, minZ, maxX, maxY, maxZ;

    Region(int x1, int y1, int z1, int x2, int y2, int z2) {
        minX = Math.min(x1, x2);
        maxX = Math.max(x1, x2);
        minY = Math.min(y1, y2);
        maxY = Math.max(y1, y2);
        minZ = Math.min(z1, z2);
        maxZ = Math.max(z1, z2);
    }

    boolean contains(double x, double y, double z) {
        // Flooring maps a position to its block: -0.5 gives block -1, whereas a plain cast would
        // give 0.
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        return bx >= minX && bx <= maxX && by >= minY && by <= maxY && bz >= minZ && bz <= maxZ;
    }

    boolean overlaps(Region o) {
        return minX <= o.maxX && maxX >= o.minX && minY <= o.maxY && maxY >= o.minY
                && minZ <= o.maxZ && maxZ >= o.minZ;
    }

    long volume() {
        // Each span adds 1 because the bounds are inclusive, and the long cast comes before the
        // multiplications. Example: 0..9 on each axis gives 10*10*10 = 1000.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    long areaXZ() {
        return (long) (maxX - minX + 1) * (maxZ - minZ + 1);
    }

    @Override
    public String toString() {
        return minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ;
    }
}
