// Stand-in for the Paper server API (not the real server): EvokerFangs.
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
    LivingEntity getOwner();
    void setOwner(LivingEntity owner);
}
