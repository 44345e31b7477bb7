// Stand-in for the Paper server API (not the real server): a player respawns; whoever fires it places the player at getRespawnLocation().
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public enum RespawnReason { DEATH, END_PORTAL, PLUGIN }
    private Location location;
    private final boolean bed, anchor;
    private final RespawnReason reason;
    public PlayerRespawnEvent(Player respawnPlayer, Location respawnLocation, boolean isBedSpawn, boolean isAnchorSpawn, RespawnReason respawnReason) {
        super(respawnPlayer); location = respawnLocation; bed = isBedSpawn; anchor = isAnchorSpawn; reason = respawnReason;
    }
    public Location getRespawnLocation() { return location; }
    /**
     * Stores any value, null included, while Paper's setter rejects a null location or one without
     * a world.
     */
    public void setRespawnLocation(Location respawnLocation) { location = respawnLocation; }
    public boolean isBedSpawn() { return bed; }
    public boolean isAnchorSpawn() { return anchor; }
    public RespawnReason getRespawnReason() { return reason; }
}
