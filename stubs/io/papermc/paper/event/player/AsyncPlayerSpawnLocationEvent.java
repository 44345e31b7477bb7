// Stand-in for the Paper server API (not the real server): where a joining player will first appear; whoever fires it reads getSpawnLocation() back.
package io.papermc.paper.event.player;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerSpawnLocationEvent extends Event {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private Location location;
    private final boolean newPlayer;
    public AsyncPlayerSpawnLocationEvent(Location spawnLocation, boolean newPlayer) { location = spawnLocation; this.newPlayer = newPlayer; }
    public Location getSpawnLocation() { return location; }
    public void setSpawnLocation(Location location) { this.location = location; }
    public boolean isNewPlayer() { return newPlayer; }
}
