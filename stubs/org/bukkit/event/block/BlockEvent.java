// Stand-in for the Paper server API (not the real server): base of block events (the block, and the cancel flag of the cancellable ones).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected Block block;
    private boolean cancelled;
    public BlockEvent(Block block) { this.block = block; }
    public final Block getBlock() { return block; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
