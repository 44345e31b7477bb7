// Stand-in for the Paper server API (not the real server): a projectile hits a block or an entity.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Entity hitEntity;
    private final Block hitBlock;
    public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock) { super(projectile); this.hitEntity = hitEntity; this.hitBlock = hitBlock; }
    @Override public Projectile getEntity() { return (Projectile) entity; }
    public Entity getHitEntity() { return hitEntity; }
    public Block getHitBlock() { return hitBlock; }
}
