// Stand-in for the Paper server API (not the real server): an entity's value of one attribute (modifiers are not kept: value = base).
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    default double getValue() { return getBaseValue(); }
}
