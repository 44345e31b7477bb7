// Stand-in for the Paper server API (not the real server): a copy of a block's type/data; update writes it back (see standin.Mundo).
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Block getBlock();
    Material getType();
    boolean update(boolean force, boolean applyPhysics);
}
