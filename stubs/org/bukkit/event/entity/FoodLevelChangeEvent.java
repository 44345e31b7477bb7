// Stand-in for the Paper server API (not the real server): a player's food level is about to change to getFoodLevel().
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final int level;
    public FoodLevelChangeEvent(HumanEntity what, int level) { super(what); this.level = level; }
    @Override public HumanEntity getEntity() { return (HumanEntity) entity; }
    public int getFoodLevel() { return level; }
}
