// Stand-in for the Paper server API (not the real server): an item's meta (objects from standin.Inventarios.meta; base standin.Inventarios.Meta).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    boolean removeEnchant(Enchantment ench);
    Map<Enchantment, Integer> getEnchants();
    void setUnbreakable(boolean unbreakable);
    boolean isUnbreakable();
    void setEnchantmentGlintOverride(Boolean override);
    void setMaxStackSize(Integer max);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
