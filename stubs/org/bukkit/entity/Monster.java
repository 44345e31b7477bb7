// Stand-in for the Paper server API (not the real server): Monster.
package org.bukkit.entity;

public interface Monster extends Mob {
}
