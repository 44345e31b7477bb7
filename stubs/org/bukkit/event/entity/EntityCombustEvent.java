// Stand-in for the Paper server API (not the real server): an entity catches fire for duration seconds.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public EntityCombustEvent(Entity combustee, float duration) { super(combustee); }
}
