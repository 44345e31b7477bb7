// Stand-in for the Paper server API (not the real server): an entity gets off its mount.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDismountEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Entity dismounted;
    private final boolean cancellable;
    public EntityDismountEvent(Entity what, Entity dismounted) { this(what, dismounted, true); }
    public EntityDismountEvent(Entity what, Entity dismounted, boolean isCancellable) { super(what); this.dismounted = dismounted; cancellable = isCancellable; }
    public Entity getDismounted() { return dismounted; }
    public boolean isCancellable() { return cancellable; }
}
