// Stand-in for the Paper server API (not the real server): base of entity events (the entity, and the cancel flag of the cancellable ones).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
    protected Entity entity;
    private boolean cancelled;
    public EntityEvent(Entity what) { entity = what; }
    public Entity getEntity() { return entity; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
