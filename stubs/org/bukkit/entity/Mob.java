// Stand-in for the Paper server API (not the real server): a mob with AI.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
    Pathfinder getPathfinder();
}
