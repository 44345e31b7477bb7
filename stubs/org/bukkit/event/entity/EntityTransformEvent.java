// Stand-in for the Paper server API (not the real server): an entity is about to turn into other entities.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTransformEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public enum TransformReason { CURED, FROZEN, INFECTION, DROWNED, SHEARED, LIGHTNING, SPLIT, PIGLIN_ZOMBIFIED, METAMORPHOSIS, UNKNOWN }
    private final TransformReason reason;
    public EntityTransformEvent(Entity original, List<Entity> convertedList, TransformReason transformReason) { super(original); reason = transformReason; }
    public TransformReason getTransformReason() { return reason; }
}
