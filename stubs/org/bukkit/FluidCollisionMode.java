// Stand-in for the Paper server API (not the real server): how ray traces treat fluids.
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
