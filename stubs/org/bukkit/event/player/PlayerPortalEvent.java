// Stand-in for the Paper server API (not the real server): a player goes through a portal; whoever fires it teleports the player to getTo() unless cancelled.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerPortalEvent extends PlayerTeleportEvent {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public PlayerPortalEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to, cause); }
}
