// Stand-in for the Paper server API (not the real server): a player swaps the items of the two hands (the items given are where they would end up).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final ItemStack main, off;
    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHandItem, ItemStack offHandItem) { super(player); main = mainHandItem; off = offHandItem; }
    public ItemStack getMainHandItem() { return main; }
    public ItemStack getOffHandItem() { return off; }
}
