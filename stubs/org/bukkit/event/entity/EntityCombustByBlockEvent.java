// Stand-in for the Paper server API (not the real server): an entity catches fire from a block.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class EntityCombustByBlockEvent extends EntityCombustEvent {
    public EntityCombustByBlockEvent(Block combuster, Entity combustee, float duration) { super(combustee, duration); }
}
