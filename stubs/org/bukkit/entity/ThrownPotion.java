// Stand-in for the Paper server API (not the real server): ThrownPotion.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ThrownPotion extends Projectile {
    ItemStack getItem();
    void setItem(ItemStack item);
}
