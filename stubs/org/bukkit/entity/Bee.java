// Stand-in for the Paper server API (not the real server): Bee.
package org.bukkit.entity;

public interface Bee extends Mob, Ageable {
    int getAnger();
    void setAnger(int anger);
    void setHasStung(boolean stung);
}
