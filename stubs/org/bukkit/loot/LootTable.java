// Stand-in for the Paper server API (not the real server): a loot table (objects from LootTables.getLootTable(); base standin.Inventarios.Botin).
package org.bukkit.loot;

import java.util.Collection;
import java.util.Random;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface LootTable {
    Collection<ItemStack> populateLoot(Random random, LootContext context);
    void fillInventory(Inventory inventory, Random random, LootContext context);
}
