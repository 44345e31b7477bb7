// Stand-in for the Paper server API (not the real server): an axis-aligned box (plain class).
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) { resize(x1, y1, z1, x2, y2, z2); }

    public static BoundingBox of(org.bukkit.Location c, double dx, double dy, double dz) {
        return new BoundingBox(c.getX() - dx, c.getY() - dy, c.getZ() - dz, c.getX() + dx, c.getY() + dy, c.getZ() + dz);
    }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        return this;
    }
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    @Override public BoundingBox clone() { return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
    /**
     * Prints a shorter form than Bukkit's BoundingBox, which names each field.
     */
    @Override public String toString() { return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]"; }
}
