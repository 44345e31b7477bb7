// Stand-in for the Paper server API (not the real server): a living entity is about to be saved by a totem; cancelled unless it holds one.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public EntityResurrectEvent(LivingEntity what, EquipmentSlot hand) { super(what); setCancelled(hand == null); }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
}
