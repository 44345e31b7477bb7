// Stand-in for the Paper server API (not the real server): a block state of a block entity.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public interface TileState extends BlockState {
    PersistentDataContainer getPersistentDataContainer();
}
