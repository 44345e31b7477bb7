// Stand-in for the Paper server API (not the real server): attributes, with their default base values.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ATTACK_DAMAGE(2), FOLLOW_RANGE(32), MAX_ABSORPTION(0), MOVEMENT_SPEED(0.1), SCALE(1);

    public final double base;
    Attribute(double base) { this.base = base; }
}
