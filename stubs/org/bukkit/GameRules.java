// Stand-in for the Paper server API (not the real server): the game rules the plug-in sets.
package org.bukkit;

public final class GameRules {
    private GameRules() { }
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", Boolean.class, true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", Boolean.class, true);
}
