// Stand-in for the Paper server API (not the real server): an entity explodes; blockList() is the mutable list of blocks the explosion will break.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Location location;
    private final List<Block> blocks;
    private float yield;
    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) { super(what); this.location = location; this.blocks = new ArrayList<>(blocks); this.yield = yield; }
    public Location getLocation() { return location; }
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
    public void setYield(float yield) { this.yield = yield; }
}
