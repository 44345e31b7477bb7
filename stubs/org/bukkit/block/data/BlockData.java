// Stand-in for the Paper server API (not the real server): a block's type and state properties (see standin.Mundo.blockData).
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockState;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    boolean matches(BlockData other);
    BlockState createBlockState();
    BlockData clone();
}
