// Stand-in for the Paper server API (not the real server): a mob picks (or drops, target null) a living target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class EntityTargetLivingEntityEvent extends EntityTargetEvent {
    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target, TargetReason reason) { super(entity, target, reason); }
    @Override public LivingEntity getTarget() { return (LivingEntity) target; }
}
