// Stand-in for the Paper server API (not the real server): the item factory (Bukkit.getItemFactory(), made by standin.Inventarios.itemFactory()).
package org.bukkit.inventory;

import java.util.Random;

public interface ItemFactory {
    default ItemStack enchantWithLevels(ItemStack item, int levels, boolean allowTreasure, Random random) {
        return standin.Inventarios.enchant(item, levels, allowTreasure, random);
    }
}
