// Stand-in for the Paper server API (not the real server): TNTPrimed.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    int getFuseTicks();
    void setFuseTicks(int ticks);
    float getYield();
    void setYield(float yield);
    Entity getSource();
    void setSource(Entity source);
}
