// Stand-in for the Paper server API (not the real server): AbstractArrow.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }
    void setPickupStatus(PickupStatus status);
    void setCritical(boolean critical);
    boolean isInBlock();
    void setDamage(double damage);
}
