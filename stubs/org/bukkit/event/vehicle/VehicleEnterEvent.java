// Stand-in for the Paper server API (not the real server): an entity is about to get into a vehicle.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class VehicleEnterEvent extends Event implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Entity entered;
    private boolean cancelled;
    public VehicleEnterEvent(Entity vehicle, Entity entered) { this.entered = entered; }
    public Entity getEntered() { return entered; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
