// Stand-in for the Paper server API (not the real server): a 16x16 column of a world.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean biomeTemp);
    default Entity[] getEntities() {
        return getWorld().getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == getX() && e.getLocation().getBlockZ() >> 4 == getZ()).toArray(Entity[]::new);
    }
    default boolean addPluginChunkTicket(Plugin plugin) { return true; }
    default boolean removePluginChunkTicket(Plugin plugin) { return true; }
}
