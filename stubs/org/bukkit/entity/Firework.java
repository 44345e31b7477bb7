// Stand-in for the Paper server API (not the real server): a firework rocket (goes off after 30 ticks).
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends Projectile {
    default FireworkMeta getFireworkMeta() {
        return (FireworkMeta) ((FireworkMeta) standin.Proxies.props(this).computeIfAbsent("Meta", k -> standin.Inventarios.meta(org.bukkit.Material.FIREWORK_ROCKET))).clone();
    }
    default void setFireworkMeta(FireworkMeta meta) { standin.Proxies.props(this).put("Meta", meta.clone()); }
}
