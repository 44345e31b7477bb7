// Stand-in for the Paper server API (not the real server): a mob's worn and held items (drop chances are plain properties).
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    ItemStack getHelmet();
    void setHelmet(ItemStack item);
    ItemStack getChestplate();
    void setChestplate(ItemStack item);
    ItemStack getLeggings();
    void setLeggings(ItemStack item);
    ItemStack getBoots();
    void setBoots(ItemStack item);
    void setItemInMainHandDropChance(float chance);
    void setItemInOffHandDropChance(float chance);
    void setHelmetDropChance(float chance);
    void setChestplateDropChance(float chance);
    void setLeggingsDropChance(float chance);
    void setBootsDropChance(float chance);
}
