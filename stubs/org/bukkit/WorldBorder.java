// Stand-in for the Paper server API (not the real server): a world's border (centre and size kept by standin.Mundo).
package org.bukkit;

public interface WorldBorder {
    Location getCenter();
    void setCenter(double x, double z);
    double getSize();
    void setSize(double size);
    void setWarningDistance(int distance);
    void reset();
    default boolean isInside(Location l) {
        Location c = getCenter();
        double r = getSize() / 2;
        return Math.abs(l.getX() - c.getX()) <= r && Math.abs(l.getZ() - c.getZ()) <= r;
    }
}
