// Stand-in for the Paper server API (not the real server): IronGolem.
package org.bukkit.entity;

public interface IronGolem extends Mob {
    void setPlayerCreated(boolean playerCreated);
}
