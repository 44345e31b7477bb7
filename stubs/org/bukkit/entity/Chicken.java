// Stand-in for the Paper server API (not the real server): Chicken.
package org.bukkit.entity;

public interface Chicken extends Mob, Ageable {
}
