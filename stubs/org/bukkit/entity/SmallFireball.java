// Stand-in for the Paper server API (not the real server): SmallFireball.
package org.bukkit.entity;

import org.bukkit.util.Vector;

public interface SmallFireball extends Projectile {
    void setIsIncendiary(boolean incendiary);
    default void setDirection(Vector direction) { setVelocity(direction.clone().normalize()); }
    void setAcceleration(Vector acceleration);
}
