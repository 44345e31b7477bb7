// Stand-in for the Paper server API (not the real server): potion effect types.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

public class PotionEffectType {
    public enum Category { BENEFICIAL, HARMFUL, NEUTRAL }

    public static final PotionEffectType SPEED = new PotionEffectType("speed", Category.BENEFICIAL),
        SLOWNESS = new PotionEffectType("slowness", Category.HARMFUL), HASTE = new PotionEffectType("haste", Category.BENEFICIAL),
        STRENGTH = new PotionEffectType("strength", Category.BENEFICIAL), JUMP_BOOST = new PotionEffectType("jump_boost", Category.BENEFICIAL),
        NAUSEA = new PotionEffectType("nausea", Category.HARMFUL), REGENERATION = new PotionEffectType("regeneration", Category.BENEFICIAL),
        RESISTANCE = new PotionEffectType("resistance", Category.BENEFICIAL), NIGHT_VISION = new PotionEffectType("night_vision", Category.BENEFICIAL),
        ABSORPTION = new PotionEffectType("absorption", Category.BENEFICIAL), SLOW_FALLING = new PotionEffectType("slow_falling", Category.BENEFICIAL);

    private final String key;
    private final Category category;

    private PotionEffectType(String key, Category category) { this.key = key; this.category = category; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
    /**
     * Upper-cases the key, so slowness gives SLOWNESS, while Bukkit's getName returns older names
     * for some types, such as SLOW.
     */
    public String getName() { return key.toUpperCase(java.util.Locale.ROOT); }
    public Category getEffectCategory() { return category; }
    @Override public String toString() { return getName(); }
}
