// Stand-in for the Paper server API (not the real server): an open inventory window: the top inventory and the player's own below.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
}
