// Stand-in for the Paper server API (not the real server): game modes.
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
