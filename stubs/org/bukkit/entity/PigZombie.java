// Stand-in for the Paper server API (not the real server): PigZombie.
package org.bukkit.entity;

public interface PigZombie extends Zombie {
    void setAnger(int level);
    void setAngry(boolean angry);
}
