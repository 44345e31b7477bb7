// Stand-in for the Paper server API (not the real server): sculk shrieker block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface SculkShrieker extends BlockData {
    void setCanSummon(boolean canSummon);
    void setShrieking(boolean shrieking);
}
