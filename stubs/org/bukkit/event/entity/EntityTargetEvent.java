// Stand-in for the Paper server API (not the real server): a mob picks (or drops, target null) a target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public enum TargetReason { TARGET_DIED, CLOSEST_PLAYER, TARGET_ATTACKED_ENTITY, FORGOT_TARGET, CLOSEST_ENTITY, CUSTOM, UNKNOWN }
    protected Entity target;
    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) { super(entity); this.target = target; }
    public Entity getTarget() { return target; }
}
