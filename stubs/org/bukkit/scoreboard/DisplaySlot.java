// Stand-in for the Paper server API (not the real server): where an objective is shown.
package org.bukkit.scoreboard;

public enum DisplaySlot { BELOW_NAME, PLAYER_LIST, SIDEBAR }
