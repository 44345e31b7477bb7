// Stand-in for the Paper server API (not the real server): a potion effect on an entity changes (newEffect null when removed).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    public enum Cause { AREA_EFFECT_CLOUD, ARROW, ATTACK, BEACON, COMMAND, CONDUIT, DEATH, EXPIRATION, FOOD, MILK, PLUGIN, POTION_DRINK, POTION_SPLASH, TOTEM, UNKNOWN }
    private final PotionEffect newEffect;
    private final Cause cause;
    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, PotionEffect newEffect, Cause cause) { super(livingEntity); this.newEffect = newEffect; this.cause = cause; }
    public PotionEffect getNewEffect() { return newEffect; }
    public Cause getCause() { return cause; }
}
