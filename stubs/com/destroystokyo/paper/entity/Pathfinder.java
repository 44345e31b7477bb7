// Stand-in for the Paper server API (not the real server): a mob's path finder (walking is done by standin.Entidades.tick).
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {
    boolean hasPath();
    boolean moveTo(Location loc, double speed);
    void stopPathfinding();
}
