// Stand-in for the Paper server API (not the real server): FallingBlock.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {
    BlockData getBlockData();
    void setBlockData(BlockData data);
    void setDropItem(boolean drop);
    void setHurtEntities(boolean hurt);
    void setDamagePerBlock(float damage);
    void setMaxDamage(int damage);
}
