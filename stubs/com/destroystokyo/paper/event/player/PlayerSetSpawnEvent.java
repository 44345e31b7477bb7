// Stand-in for the Paper server API (not the real server): a player's respawn point is about to be set (bed, anchor, command...).
package com.destroystokyo.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class PlayerSetSpawnEvent extends PlayerEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Location location;
    private final boolean forced;
    public PlayerSetSpawnEvent(Player player, Location location, boolean forced) { super(player); this.location = location; this.forced = forced; }
    public Location getLocation() { return location; }
    public boolean isForced() { return forced; }
}
