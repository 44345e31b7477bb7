// Stand-in for the Paper server API (not the real server): a block is set on fire.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Keeps the igniting entity but offers no getIgnitingEntity() or getIgnitingBlock(), both of which
 * Paper has.
 */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public enum IgniteCause { LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING, FIREBALL, ENDER_CRYSTAL, EXPLOSION, ARROW }
    private final IgniteCause cause;
    private final Entity ignitingEntity;
    public BlockIgniteEvent(Block block, IgniteCause cause, Entity ignitingEntity) { super(block); this.cause = cause; this.ignitingEntity = ignitingEntity; }
    public IgniteCause getCause() { return cause; }
    public Player getPlayer() { return ignitingEntity instanceof Player p ? p : null; }
}
