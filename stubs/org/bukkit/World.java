// Stand-in for the Paper server API (not the real server): a world; objects come from standin.Mundo (proxy-backed).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    String getName();
    UUID getUID();
    Environment getEnvironment();
    long getSeed();
    File getWorldFolder();
    int getMinHeight();
    int getMaxHeight();
    int getSeaLevel();
    boolean hasCeiling();

    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z, HeightMap map);
    default int getHighestBlockYAt(int x, int z) { return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING); }
    default Block getHighestBlockAt(int x, int z, HeightMap map) { return getBlockAt(x, getHighestBlockYAt(x, z, map), z); }
    default Block getHighestBlockAt(int x, int z) { return getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING); }
    default Block getHighestBlockAt(Location l) { return getHighestBlockAt(l.getBlockX(), l.getBlockZ()); }
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable);

    Chunk getChunkAt(int x, int z);
    /**
     * The future is already complete when returned here, unlike Paper, which may complete it later
     * once the chunk has loaded.
     */
    default CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return CompletableFuture.completedFuture(getChunkAt(x, z)); }
    boolean isChunkLoaded(int x, int z);
    boolean isChunkGenerated(int x, int z);
    default boolean addPluginChunkTicket(int x, int z, Plugin plugin) { return getChunkAt(x, z).addPluginChunkTicket(plugin); }
    default boolean removePluginChunkTicket(int x, int z, Plugin plugin) { return getChunkAt(x, z).removePluginChunkTicket(plugin); }

    Location getSpawnLocation();
    boolean setSpawnLocation(Location l);
    default boolean setSpawnLocation(int x, int y, int z) { return setSpawnLocation(new Location(this, x, y, z)); }
    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    int getClearWeatherDuration();
    void setClearWeatherDuration(int ticks);
    Difficulty getDifficulty();
    void setDifficulty(Difficulty d);
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T value);
    WorldBorder getWorldBorder();

    List<Entity> getEntities();
    List<LivingEntity> getLivingEntities();
    List<Player> getPlayers();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> c);
    Collection<Entity> getNearbyEntities(Location at, double x, double y, double z);
    Collection<LivingEntity> getNearbyLivingEntities(Location at, double x, double y, double z);
    Entity getEntity(UUID id);
    <T extends Entity> T spawn(Location at, Class<T> c, Consumer<? super T> init);
    default <T extends Entity> T spawn(Location at, Class<T> c) { return spawn(at, c, e -> { }); }
    Entity spawnEntity(Location at, EntityType type);
    /**
     * The randomize flag is ignored in this stub, unlike Paper, where false skips the random
     * equipment, age and attribute setup.
     */
    default Entity spawnEntity(Location at, EntityType type, boolean randomize) { return spawnEntity(at, type); }
    Item dropItem(Location at, ItemStack item);
    /**
     * This stub drops the item exactly at the given point, unlike Bukkit, which adds a small
     * random offset to the location first.
     */
    default Item dropItemNaturally(Location at, ItemStack item) { return dropItem(at, item); }
    LightningStrike strikeLightning(Location at);
    LightningStrike strikeLightningEffect(Location at);
    boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks, Entity source);
    default boolean createExplosion(double x, double y, double z, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(new Location(this, x, y, z), power, setFire, breakBlocks, null);
    }

    void playSound(Location at, Sound sound, float volume, float pitch);
    void spawnParticle(Particle p, Location at, int count);
    void spawnParticle(Particle p, Location at, int count, double dx, double dy, double dz);
    void spawnParticle(Particle p, Location at, int count, double dx, double dy, double dz, double extra);
    <T> void spawnParticle(Particle p, Location at, int count, double dx, double dy, double dz, T data);
    <T> void spawnParticle(Particle p, Location at, int count, double dx, double dy, double dz, double extra, T data);
}
