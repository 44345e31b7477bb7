// Stand-in for the Paper server API (not the real server): a block fades, melts or decays into newState.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockFadeEvent extends BlockEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public BlockFadeEvent(Block block, BlockState newState) { super(block); }
}
