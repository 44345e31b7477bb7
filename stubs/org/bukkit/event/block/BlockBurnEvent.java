// Stand-in for the Paper server API (not the real server): a block is destroyed by fire.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockBurnEvent extends BlockEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public BlockBurnEvent(Block block, Block ignitingBlock) { super(block); }
}
