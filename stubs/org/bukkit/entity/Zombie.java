// Stand-in for the Paper server API (not the real server): Zombie.
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {
    void setShouldBurnInDay(boolean flag);
    void setCanBreakDoors(boolean flag);
}
