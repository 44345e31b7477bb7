// Stand-in for the Paper server API (not the real server): an entity catches fire from another entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityCombustByEntityEvent extends EntityCombustEvent {
    private final Entity combuster;
    public EntityCombustByEntityEvent(Entity combuster, Entity combustee, float duration) { super(combustee, duration); this.combuster = combuster; }
    public Entity getCombuster() { return combuster; }
}
