// Stand-in for the Paper server API (not the real server): block data that can be powered.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
    void setPowered(boolean powered);
}
