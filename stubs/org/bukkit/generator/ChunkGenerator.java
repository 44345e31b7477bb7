// Stand-in for the Paper server API (not the real server): base of a plug-in's terrain generator (a subclass that sets no blocks gives a void world).
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.World;

public abstract class ChunkGenerator {
    public Location getFixedSpawnLocation(World world, Random random) { return null; }
}
