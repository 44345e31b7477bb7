// Stand-in for the Paper server API (not the real server): a non-player entity goes through a portal; whoever fires it moves it to getTo() unless cancelled.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.PortalType;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityPortalEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Location from;
    private Location to;
    private final PortalType type;
    public EntityPortalEvent(Entity entity, Location from, Location to, PortalType portalType) { super(entity); this.from = from; this.to = to; type = portalType; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { this.to = to; }
    public PortalType getPortalType() { return type; }
}
