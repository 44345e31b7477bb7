// Stand-in for the Paper server API (not the real server): a block spreads from source into block, becoming newState.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Block source;
    private final BlockState newState;
    public BlockSpreadEvent(Block block, Block source, BlockState newState) { super(block); this.source = source; this.newState = newState; }
    public Block getSource() { return source; }
    public BlockState getNewState() { return newState; }
}
