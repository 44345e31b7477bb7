// Stand-in for the Paper server API (not the real server): height map kinds.
package org.bukkit;

public enum HeightMap { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, WORLD_SURFACE, OCEAN_FLOOR }
