// Stand-in for the Paper server API (not the real server): a block entity holding an inventory.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends TileState, InventoryHolder {
}
