// Stand-in for the Paper server API (not the real server): a block explodes; blockList() is the mutable list of blocks the explosion will break.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final List<Block> blocks;
    private float yield;
    public BlockExplodeEvent(Block what, List<Block> blocks, float yield) { super(what); this.blocks = new ArrayList<>(blocks); this.yield = yield; }
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
    public void setYield(float yield) { this.yield = yield; }
}
