// Stand-in for the Paper server API (not the real server): a double chest (two chest halves).
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface DoubleChest extends InventoryHolder {
    InventoryHolder getLeftSide(boolean snapshot);
    InventoryHolder getRightSide(boolean snapshot);
}
