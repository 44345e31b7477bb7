// Stand-in for the Paper server API (not the real server): TNT block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface TNT extends BlockData {
    void setUnstable(boolean unstable);
}
