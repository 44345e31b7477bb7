// Stand-in for the Paper server API (not the real server): a player drags items across slots of an open window.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public InventoryDragEvent(HumanEntity who, Inventory top) { super(who, top); }
    public HumanEntity getWhoClicked() { return who; }
}
