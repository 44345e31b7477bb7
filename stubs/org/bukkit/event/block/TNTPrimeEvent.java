// Stand-in for the Paper server API (not the real server): a TNT block is about to be primed.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class TNTPrimeEvent extends BlockEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public TNTPrimeEvent(Block block, Entity primingEntity) { super(block); }
}
