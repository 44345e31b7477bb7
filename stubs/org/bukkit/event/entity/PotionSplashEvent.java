// Stand-in for the Paper server API (not the real server): a thrown potion splashes; getIntensity(e) is the share of the effect each affected entity gets.
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PotionSplashEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    private final Map<LivingEntity, Double> affected;
    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affectedEntities) { super(potion); affected = new LinkedHashMap<>(affectedEntities); }
    @Override public ThrownPotion getEntity() { return (ThrownPotion) entity; }
    public Collection<LivingEntity> getAffectedEntities() { return affected.keySet(); }
    public double getIntensity(LivingEntity entity) { return affected.getOrDefault(entity, 0.0); }
    public void setIntensity(LivingEntity entity, double intensity) { if (intensity <= 0) affected.remove(entity); else affected.put(entity, Math.min(intensity, 1)); }
}
