// Stand-in for the Paper server API (not the real server): AbstractHorse.
package org.bukkit.entity;

public interface AbstractHorse extends Mob, Ageable {
    void setTamed(boolean tame);
}
