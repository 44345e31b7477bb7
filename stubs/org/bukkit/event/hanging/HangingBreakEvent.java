// Stand-in for the Paper server API (not the real server): a hanging entity (painting, item frame) is about to break.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class HangingBreakEvent extends Event implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public enum RemoveCause { ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT }
    private final Hanging hanging;
    private boolean cancelled;
    public HangingBreakEvent(Hanging hanging, RemoveCause cause) { this.hanging = hanging; }
    public Hanging getEntity() { return hanging; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
