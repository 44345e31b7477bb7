// Stand-in for the Paper server API (not the real server): boss bar colours.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
