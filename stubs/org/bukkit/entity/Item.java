// Stand-in for the Paper server API (not the real server): Item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    void setPickupDelay(int delay);
}
