// Stand-in for the Paper server API (not the real server): an entity gets on a mount.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityMountEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Entity mount;
    public EntityMountEvent(Entity what, Entity mount) { super(what); this.mount = mount; }
    public Entity getMount() { return mount; }
}
