// Stand-in for the Paper server API (not the real server): an inventory (objects from standin.Inventarios.create).
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    void clear();
    InventoryType getType();
    InventoryHolder getHolder();
    InventoryHolder getHolder(boolean useSnapshot);
}
