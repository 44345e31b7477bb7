// Stand-in for the Paper server API (not the real server): an entity changes a block into the given block data.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Block block;
    private final BlockData to;
    public EntityChangeBlockEvent(Entity what, Block block, BlockData to) { super(what); this.block = block; this.to = to; }
    public Block getBlock() { return block; }
    public Material getTo() { return to.getMaterial(); }
}
