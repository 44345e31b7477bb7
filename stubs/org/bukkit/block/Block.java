// Stand-in for the Paper server API (not the real server): a block of a world (same object for the same place; see standin.Mundo).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Material getType();
    void setType(Material type, boolean physics);
    default void setType(Material type) { setType(type, true); }
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean physics);
    default void setBlockData(BlockData data) { setBlockData(data, true); }
    BlockState getState(boolean snapshot);
    default BlockState getState() { return getState(true); }
    default Block getRelative(int dx, int dy, int dz) { return getWorld().getBlockAt(getX() + dx, getY() + dy, getZ() + dz); }
    default Block getRelative(BlockFace f, int n) { return getRelative(f.getModX() * n, f.getModY() * n, f.getModZ() * n); }
    default Location getLocation() { return new Location(getWorld(), getX(), getY(), getZ()); }
    default boolean isEmpty() { return getType().isAir(); }
    default boolean isSolid() { return getType().isSolid(); }
    default boolean isLiquid() { Material m = getType(); return m == Material.WATER || m == Material.LAVA; }
    /**
     * This stub derives passability from Material.isSolid, unlike Paper, which checks the block's
     * collision shape, so the two can disagree.
     */
    default boolean isPassable() { return !getType().isSolid(); }
    boolean applyBoneMeal(BlockFace face);
}
