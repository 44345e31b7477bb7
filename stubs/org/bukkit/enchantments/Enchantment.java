// Stand-in for the Paper server API (not the real server): an enchantment (constants with their vanilla maximum level).
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only these listed enchantments exist here, each fixed to its vanilla maximum level; Paper reads
 * enchantments from its registry, which includes more, such as silk touch.
 */
public abstract class Enchantment {
    private static final Map<String, Enchantment> ALL = new LinkedHashMap<>();
    public static final Enchantment AQUA_AFFINITY = of("aqua_affinity", 1), BINDING_CURSE = of("binding_curse", 1),
        DEPTH_STRIDER = of("depth_strider", 3), EFFICIENCY = of("efficiency", 5), FEATHER_FALLING = of("feather_falling", 4),
        FIRE_ASPECT = of("fire_aspect", 2), FLAME = of("flame", 1), FORTUNE = of("fortune", 3), IMPALING = of("impaling", 5),
        INFINITY = of("infinity", 1), KNOCKBACK = of("knockback", 2), LOOTING = of("looting", 3), MENDING = of("mending", 1),
        POWER = of("power", 5), PROTECTION = of("protection", 4), PUNCH = of("punch", 2), QUICK_CHARGE = of("quick_charge", 3),
        RESPIRATION = of("respiration", 3), SHARPNESS = of("sharpness", 5), SWEEPING_EDGE = of("sweeping_edge", 3),
        THORNS = of("thorns", 3), UNBREAKING = of("unbreaking", 3), VANISHING_CURSE = of("vanishing_curse", 1);

    private final String name;
    private final int max;

    private Enchantment(String name, int max) { this.name = name; this.max = max; }

    private static Enchantment of(String name, int max) {
        Enchantment e = new Enchantment(name, max) { };
        ALL.put(name, e);
        return e;
    }

    public int getMaxLevel() { return max; }

    public boolean isCursed() { return name.endsWith("_curse"); }

    public static Enchantment[] values() { return ALL.values().toArray(new Enchantment[0]); }

    @Override public String toString() { return "minecraft:" + name; }
}
