// Stand-in for the Paper server API (not the real server): world generator types.
package org.bukkit;

public enum WorldType { NORMAL, FLAT, LARGE_BIOMES, AMPLIFIED }
