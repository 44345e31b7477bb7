// Stand-in for the Paper server API (not the real server): a world's thunder is about to start (true) or stop (false).
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ThunderChangeEvent extends Event implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final World world;
    private final boolean to;
    private boolean cancelled;
    public ThunderChangeEvent(World world, boolean to) { this.world = world; this.to = to; }
    public World getWorld() { return world; }
    public boolean toThunderState() { return to; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
