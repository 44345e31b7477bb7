// Stand-in for the Paper server API (not the real server): a chest block state.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container {
    default Inventory getBlockInventory() { return getInventory(); }
}
