// Stand-in for the Paper server API (not the real server): a player drops an item (drop is the item entity).
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Item drop;
    public PlayerDropItemEvent(Player player, Item drop) { super(player); this.drop = drop; }
    public Item getItemDrop() { return drop; }
}
