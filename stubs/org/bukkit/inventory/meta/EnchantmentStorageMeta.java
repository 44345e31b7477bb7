// Stand-in for the Paper server API (not the real server): meta of an enchanted book.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    boolean removeStoredEnchant(Enchantment ench);
    Map<Enchantment, Integer> getStoredEnchants();
}
