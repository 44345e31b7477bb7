// Stand-in for the Paper server API (not the real server): a player has moved to another world.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChangedWorldEvent extends PlayerEvent {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final World from;
    public PlayerChangedWorldEvent(Player player, World from) { super(player); this.from = from; }
    public World getFrom() { return from; }
}
