// Stand-in for the Paper server API (not the real server): ArmorStand.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
