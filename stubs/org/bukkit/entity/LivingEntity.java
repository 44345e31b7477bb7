// Stand-in for the Paper server API (not the real server): a living entity (behaviour in standin.Vivo).
package org.bukkit.entity;

import java.util.Collection;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageSource;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Declares only part of Paper's LivingEntity methods, all abstract here.
 */
public interface LivingEntity extends Entity, org.bukkit.projectiles.ProjectileSource {
    AttributeInstance getAttribute(Attribute attribute);
    double getHealth();
    void setHealth(double health);
    double getAbsorptionAmount();
    void setAbsorptionAmount(double amount);
    void damage(double amount);
    void damage(double amount, Entity source);
    void damage(double amount, DamageSource source);
    void setNoDamageTicks(int ticks);
    void playHurtAnimation(float yaw);
    void swingMainHand();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    EntityEquipment getEquipment();
    Location getEyeLocation();
    boolean hasAI();
    void setAI(boolean ai);
    void setCollidable(boolean collidable);
    void setCanPickupItems(boolean pickup);
    void setRemoveWhenFarAway(boolean remove);
}
