// Stand-in for the Paper server API (not the real server): PiglinAbstract.
package org.bukkit.entity;

public interface PiglinAbstract extends Monster {
    void setImmuneToZombification(boolean flag);
}
