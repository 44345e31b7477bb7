// Stand-in for the Paper server API (not the real server): Warden.
package org.bukkit.entity;

public interface Warden extends Monster {
    @SuppressWarnings("unchecked") private java.util.Map<Entity, Integer> anger() { return (java.util.Map<Entity, Integer>) standin.Proxies.props(this).computeIfAbsent("Angers", k -> new java.util.HashMap<Entity, Integer>()); }
    default int getAnger(Entity entity) { return anger().getOrDefault(entity, 0); }
    /**
     * Levels here never decay, while a real warden's anger wears off.
     */
    default void setAnger(Entity entity, int anger) { anger().put(entity, Math.max(0, Math.min(150, anger))); }
    default void increaseAnger(Entity entity, int increase) { setAnger(entity, getAnger(entity) + increase); }
    default void clearAnger(Entity entity) { anger().remove(entity); }
}
