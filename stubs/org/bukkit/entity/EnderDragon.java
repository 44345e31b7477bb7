// Stand-in for the Paper server API (not the real server): EnderDragon.
package org.bukkit.entity;

public interface EnderDragon extends Mob {
    enum Phase { CIRCLING, STRAFING, FLY_TO_PORTAL, LAND_ON_PORTAL, LEAVE_PORTAL, BREATH_ATTACK, SEARCH_FOR_BREATH_ATTACK_TARGET, ROAR_BEFORE_ATTACK, CHARGE_PLAYER, DYING, HOVER }
    Phase getPhase();
    void setPhase(Phase phase);
}
