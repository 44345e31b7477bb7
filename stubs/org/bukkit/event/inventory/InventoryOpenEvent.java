// Stand-in for the Paper server API (not the real server): a player is about to open an inventory window.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public InventoryOpenEvent(HumanEntity player, Inventory inventory) { super(player, inventory); }
    public HumanEntity getPlayer() { return who; }
}
