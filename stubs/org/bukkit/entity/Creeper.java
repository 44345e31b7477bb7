// Stand-in for the Paper server API (not the real server): Creeper.
package org.bukkit.entity;

public interface Creeper extends Monster {
    boolean isPowered();
    void setPowered(boolean value);
}
