// Stand-in for the Paper server API (not the real server): DragonFireball.
package org.bukkit.entity;

import org.bukkit.util.Vector;

public interface DragonFireball extends Projectile {
    default void setDirection(Vector direction) { setVelocity(direction.clone().normalize()); }
    void setAcceleration(Vector acceleration);
}
