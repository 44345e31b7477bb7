// Stand-in for the Paper server API (not the real server): damage types.
package org.bukkit.damage;

public enum DamageType { GENERIC, PLAYER_ATTACK, MOB_ATTACK, LIGHTNING_BOLT, SONIC_BOOM, EXPLOSION }
