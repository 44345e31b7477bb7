// Stand-in for the Paper server API (not the real server): a living entity is about to spawn.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    static final HandlerList H = new HandlerList(); public static HandlerList getHandlerList() { return H; }
    /**
     * Lists only some spawn reasons; the Bukkit enum has more, such as SLIME_SPLIT and
     * NETHER_PORTAL, so code that switches on them sees fewer cases here.
     */
    public enum SpawnReason { NATURAL, CHUNK_GEN, SPAWNER, SPAWNER_EGG, EGG, JOCKEY, MOUNT, TRAP, PATROL, RAID, VILLAGE_INVASION, REINFORCEMENTS, BUILD_IRONGOLEM, BUILD_SNOWMAN, BUILD_WITHER, BREEDING, LIGHTNING, TRIAL_SPAWNER, COMMAND, CUSTOM, DEFAULT }
    private final SpawnReason reason;
    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) { super(spawnee); reason = spawnReason; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return reason; }
}
