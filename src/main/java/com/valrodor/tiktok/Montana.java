/*
 * Runs a per-player climbing challenge inside one named world. A player there in adventure mode
 * gets a Run, a kit and a start position. A once-per-second tick then measures the distance to a
 * beacon goal, marks route checkpoints, runs an optional countdown, and declares a win after the
 * player stays inside the goal area long enough. Map data comes from montana.yml, which is created
 * from an embedded default and reread by loadSettings; the start and goal locations are cached
 * until the next load. Event handlers keep the map from changing and rewrite death and respawn for
 * players with a Run, while command() applies mobs, TNT, pushes and teleports to such a player.
 * All per-player state lives in the runs map, and a disconnected player's Run is paused through
 * PausaAusente until its limit ends it.
 */
package com.valrodor.tiktok;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Difficulty;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

/**
 * «Sube la montaña»: el jugador sube desde el hongo rojo del inicio hasta el
 * faro de la cima mientras le mandan mobs, TNT y empujones. Al aguantar en la
 * meta celebra con fuegos y empieza otra subida.
 */
final class Montana implements Listener {

  /** Mundo del mapa por defecto. */
  static final String DEFAULT_WORLD = "LlegaALaCima";

  /**
   * Static so that isClimbWorld and world() work without an instance; loadSettings overwrites it
   * with the configured name, and every comparison against it ignores case.
   */
  private static String worldName = DEFAULT_WORLD;

  /**
   * Cap on tracked mobs per run, checked before each spawn in the mob command; asking for n=5 with
   * 28 alive spawns only 2.
   */
  private static final int MAX_MOBS = 30;
  /**
   * Lifetime in seconds passed to plugin.temporary for every spawned mob.
   */
  private static final int MOB_SECONDS = 180;
  /**
   * Number of one-second ticks between a win and the automatic newClimb; tick decrements
   * run.celebrate once per call.
   */
  private static final int CELEBRATE = 10;

  private final FoxyPlugin plugin;
  /**
   * Its value is the owning player's UUID string; any entity carrying it counts as a summoned mob
   * for onTransform, onEntitiesLoad and onMobDeath.
   */
  private final NamespacedKey mobKey;
  /** Nombre de quien mandó el mob o la TNT. */
  private final NamespacedKey nickKey;
  /**
   * Keyed by player UUID; an entry lives from start until stop, shutdown or the end of the away
   * pause, so it survives a disconnect inside the climb world.
   */
  private final Map<UUID, Run> runs = new HashMap<>();

  /** montana.yml: mapa y recorrido. */
  private Settings settings;
  /**
   * Cached result of startSpot(); loadSettings clears it so the next call searches again.
   */
  private Location startSpot;
  /**
   * Cached beacon location from goalBlock(), cleared by loadSettings like startSpot.
   */
  private Location goalBlock;

  /**
   * Parsed montana.yml: int arrays are [x, y, z] block coordinates, hold and timeLimit are
   * seconds, and finish is null when neither finish nor any route point could be read.
   */
  private record Settings(
      int[] start,
      int[] goal,
      int goalRadius,
      int hold,
      int randomRadius,
      int randomMin,
      boolean respawnCheckpoint,
      List<int[]> route,
      int[] finish,
      /** «Cuenta regresiva» de la subida, en segundos; 0 = sin límite. */
      int timeLimit) {
  }

  /**
   * Written verbatim to montana.yml when the file is missing, and parsed again on every load as
   * the fallback for start, goal and route; the trailing empty element makes the joined text end
   * with a newline.
   */
  private static final String DEFAULT_SETTINGS = String.join("\n",
      "# Sube la montaña (FoxyTikTok): mapa y puntos del recorrido. Coordenadas \"x y z\".",
      "# Si cambias algo, se aplica al reiniciar el servidor (o con /foxy montana <jugador> setstart | setgoal).",
      "#",
      "# world: carpeta/mundo del mapa (cargado con Multiverse)",
      "world: " + DEFAULT_WORLD,
      "# start: el bloque de hongo rojo del inicio (el jugador aparece encima)",
      "start: 66 70 108",
      "# goal: el faro encendido de la aldea (la meta)",
      "goal: 12 229 -18",
      "# goal-radius: 3 = un cuadrado de 7x7 bloques alrededor del faro (2 = 5x5, 1 = 3x3)",
      "goal-radius: 3",
      "# hold-seconds: segundos seguidos en la meta para ganar",
      "hold-seconds: 10",
      "# time-limit-minutes: cuenta regresiva de cada subida; si llega a 0 el jugador muere y vuelve al inicio (0 = sin límite)",
      "time-limit-minutes: 10",
      "# random-radius: el teletransporte al azar cae a esta distancia como mucho de la meta (bloques)",
      "random-radius: 1000",
      "# random-min-distance: y nunca más cerca de la meta que esto (si no, sería ganar gratis)",
      "random-min-distance: 60",
      "# respawn: start = al morir se vuelve al inicio | checkpoint = al último punto del camino al que llegó",
      "respawn: start",
      "# route: puntos del camino en orden (para «volver atrás», «adelantar» y los puntos de control)",
      "route:",
      "  - 66 73 104",
      "  - 90 116 62",
      "  - 45 145 62",
      "  - -4 152 43",
      "  - -4 160 11",
      "  - -13 209 4",
      "  - -26 212 3",
      "  - -25 229 -36",
      "# finish: adonde lleva «teletransporte al final del camino» (la entrada de la aldea, a unos pasos del faro)",
      "finish: -25 229 -36",
      "");

  Montana(FoxyPlugin plugin) {
    this.plugin = plugin;
    this.mobKey = new NamespacedKey(plugin, "climb_mob");
    this.nickKey = new NamespacedKey(plugin, "climb_nick");
    // Settings are loaded before the timer is scheduled because tick reads them on every call.
    loadSettings();
    // First call after 20 server ticks, then every 20; the hold, celebration and countdown
    // counters all count these calls as seconds.
    Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
  }

  /** "x y z" (o "x,y,z") → [x,y,z]; null si no se entiende. */
  private static int[] xyz(String s) {
    if (s == null) return null;
    // Splits on runs of whitespace or commas, so "66 70 108", "66,70,108" and "66, 70, 108" all
    // give [66, 70, 108]; tokens after the third are ignored.
    String[] p = s.trim().split("[\\s,]+");
    if (p.length < 3) return null;
    try {
      return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private File settingsFile() {
    return new File(plugin.getDataFolder(), "montana.yml");
  }

  private void loadSettings() {
    File file = settingsFile();
    try {
      // The default file is only written when absent; a failed write is merely logged, the load
      // goes on with an empty configuration, and every value then falls back.
      if (!file.exists()) {
        plugin.getDataFolder().mkdirs();
        Files.writeString(file.toPath(), DEFAULT_SETTINGS, StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      plugin.getLogger().warning("montana: no se pudo escribir montana.yml: " + e);
    }
    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
    // Parsed separately from the file so that start, goal and route can fall back to the embedded
    // values when the file's entries are missing or unreadable; a parse failure leaves this empty.
    YamlConfiguration defaults = new YamlConfiguration();
    try {
      defaults.loadFromString(DEFAULT_SETTINGS);
    } catch (Exception ignored) {
    }
    worldName = cfg.getString("world", DEFAULT_WORLD);
    List<int[]> route = new ArrayList<>();
    // A route key that is absent or not a list uses the default route; inside a list, lines xyz
    // cannot read are skipped instead of failing the whole load.
    List<String> points = cfg.isList("route") ? cfg.getStringList("route") : defaults.getStringList("route");
    for (String line : points) {
      int[] p = xyz(line);
      if (p != null) route.add(p);
    }
    int[] s = xyz(cfg.getString("start"));
    int[] g = xyz(cfg.getString("goal"));
    int[] fin = xyz(cfg.getString("finish"));
    // Clamps: goal-radius 0..5, hold-seconds 1..120, random-radius 50..5000, random-min-distance
    // at least 0, and time-limit-minutes 0..180 turned into seconds (10 becomes 600). Only the
    // word checkpoint selects checkpoint respawn. finish falls back to the last route point, or
    // null with an empty route.
    settings = new Settings(
        s != null ? s : xyz(defaults.getString("start")),
        g != null ? g : xyz(defaults.getString("goal")),
        Math.max(0, Math.min(5, cfg.getInt("goal-radius", 3))),
        Math.max(1, Math.min(120, cfg.getInt("hold-seconds", 10))),
        Math.max(50, Math.min(5000, cfg.getInt("random-radius", 1000))),
        Math.max(0, cfg.getInt("random-min-distance", 60)),
        "checkpoint".equalsIgnoreCase(cfg.getString("respawn", "start")),
        route,
        fin != null ? fin : (route.isEmpty() ? null : route.get(route.size() - 1)),
        Math.max(0, Math.min(180, cfg.getInt("time-limit-minutes", 10))) * 60);
    // Both caches are dropped so the next startSpot() and goalBlock() calls search near the new
    // coordinates.
    startSpot = null;
    goalBlock = null;
  }

  /** Apunta en montana.yml la posición actual como inicio o meta y recarga los spots. */
  private void savePoint(String key, int x, int y, int z) {
    File file = settingsFile();
    try {
      String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
      String entry = key + ": " + x + " " + y + " " + z;
      // If any line starts with the key and a colon, every such line is replaced by the new entry
      // (for example "start: 66 70 108" becomes "start: 10 64 -5") and comments stay untouched;
      // otherwise the entry is appended at the end.
      content = content.matches("(?s).*(^|\\n)" + key + ":.*")
          ? content.replaceAll("(?m)^" + key + ":.*$", entry)
          : content + "\n" + entry + "\n";
      // Written to a sibling .tmp file and then moved over the original, so a failed write leaves
      // the old montana.yml in place.
      File tmp = new File(file.getPath() + ".tmp");
      Files.writeString(tmp.toPath(), content, StandardCharsets.UTF_8);
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception e) {
      plugin.getLogger().warning("montana: no se pudo guardar " + key + ": " + e);
    }
    // Runs even after a failed save, so the cached start and goal are always rebuilt from whatever
    // the file now holds.
    loadSettings();
  }

  static boolean isClimbWorld(World world) {
    // A null world gives false; otherwise only a name equal to worldName ignoring case matches.
    return world != null && world.getName().equalsIgnoreCase(worldName);
  }

  static World world() {
    // Only loaded worlds are scanned, so this is null while the map is not loaded.
    for (World world : Bukkit.getWorlds()) {
      if (world.getName().equalsIgnoreCase(worldName)) return world;
    }
    return null;
  }

  boolean available() {
    // Also true when the world folder holds a level.dat, so the map counts as available before it
    // is loaded.
    return world() != null ||
        new File(Bukkit.getWorldContainer(), worldName + File.separator + "level.dat").isFile();
  }

  World loadWorld() {
    World world = world();
    // The world is only created when available() is true, which for an unloaded world means its
    // folder and level.dat exist, so this loads an existing map instead of making a new one.
    if (world == null && available()) world = new WorldCreator(worldName).createWorld();
    return world;
  }

  // ---------- meta y recorrido ----------

  /**
   * Bloque de inicio: el hongo rojo (o concreto rojo) más cercano al punto
   * guardado. Justo encima y de frente al recorrido.
   */
  Location startSpot() {
    World world = world();
    if (world == null) return null;
    // The cache is reused only while its world is loaded and is the same object world() returns
    // now; after an unload and reload it is rebuilt.
    if (startSpot != null && startSpot.isWorldLoaded() && startSpot.getWorld() == world) {
      return startSpot.clone();
    }
    int[] target = settings.start();
    // Searches the 9×9×9 cube around the configured point (radius 4) for a red mushroom block,
    // then for red concrete.
    Block block = target == null ? null : nearest(world, target, 4, Material.RED_MUSHROOM_BLOCK);
    if (block == null && target != null) block = nearest(world, target, 4, Material.RED_CONCRETE);
    // On a found block the spot is the centre of its top face; otherwise one block above the
    // configured point; with no configured start, the world spawn.
    Location spot = block != null ? block.getLocation().add(0.5, 1.0, 0.5)
        : (target != null ? new Location(world, target[0] + 0.5, target[1] + 1, target[2] + 0.5)
            : world.getSpawnLocation());
    // Only spots not standing on a found block are passed to Hub.safeSpot.
    spot = block != null ? spot : Hub.safeSpot(spot);
    // De frente al primer tramo del camino
    Location first = routePoint(0);
    if (first != null) {
      // Horizontal direction toward route point 0; Y is zeroed so the player looks level.
      Vector dir = first.toVector().subtract(spot.toVector()).setY(0);
      // Skipped when the first route point is within 0.1 block horizontally, since that near-zero
      // vector gives no usable direction.
      if (dir.lengthSquared() > 0.01) spot.setDirection(dir);
    }
    // The cache keeps this instance and callers get clones, so changing a returned location never
    // moves the cached start.
    startSpot = spot;
    return spot.clone();
  }

  /** El bloque exacto del faro encendido (beacon). */
  Location goalBlock() {
    World world = world();
    if (world == null) return null;
    if (goalBlock != null && goalBlock.isWorldLoaded() && goalBlock.getWorld() == world) {
      return goalBlock.clone();
    }
    int[] target = settings.goal();
    if (target == null) return null;
    // Radius 6 searches a 13×13×13 cube; without a beacon the raw configured coordinates still
    // serve as the goal.
    Block beacon = nearest(world, target, 6, Material.BEACON);
    goalBlock = beacon != null ? beacon.getLocation() : new Location(world, target[0], target[1], target[2]);
    return goalBlock.clone();
  }

  /** Justo encima del beacon: donde termina la subida. */
  private Location goalTop() {
    Location g = goalBlock();
    // goalBlock() already returned a clone, so add() here leaves the cache untouched; the result
    // is the centre of the block above the beacon.
    return g == null ? null : g.add(0.5, 1.0, 0.5);
  }

  /**
   * Scans (2r+1)³ blocks, 729 for radius 4 and 2197 for radius 6, comparing squared offsets; the
   * strict less-than keeps the first block found in scan order on ties, and null means no block of
   * that type.
   */
  private static Block nearest(World world, int[] at, int radius, Material type) {
    Block best = null;
    double bestDist = Double.MAX_VALUE;
    for (int dx = -radius; dx <= radius; dx++) {
      for (int dy = -radius; dy <= radius; dy++) {
        for (int dz = -radius; dz <= radius; dz++) {
          Block block = world.getBlockAt(at[0] + dx, at[1] + dy, at[2] + dz);
          if (block.getType() != type) continue;
          double dist = dx * dx + dy * dy + dz * dz;
          if (dist < bestDist) {
            bestDist = dist;
            best = block;
          }
        }
      }
    }
    return best;
  }

  private Location routePoint(int index) {
    World world = world();
    // Out-of-range indexes and an unloaded world give null; nearestRoute and the tick loop call
    // this only with indexes inside the route.
    if (world == null || index < 0 || index >= settings.route().size()) return null;
    int[] p = settings.route().get(index);
    // X and Z are centred on the block, Y is used as written in the file.
    return new Location(world, p[0] + 0.5, p[1], p[2] + 0.5);
  }

  /** Índice del punto del recorrido más cercano (3D). */
  private int nearestRoute(Location at) {
    // Stays -1 when the route is empty; squared distances suffice because only their order
    // matters.
    int best = -1;
    double bestDist = Double.MAX_VALUE;
    for (int i = 0; i < settings.route().size(); i++) {
      double dist = routePoint(i).distanceSquared(at);
      if (dist < bestDist) {
        bestDist = dist;
        best = i;
      }
    }
    return best;
  }

  /** ¿El jugador está dentro de la casilla × altura de la meta? */
  private boolean inGoal(Player player) {
    Location goal = goalBlock();
    if (goal == null || !player.getWorld().equals(goal.getWorld())) return false;
    Location loc = player.getLocation();
    int r = settings.goalRadius();
    // Example with goal-radius 3 and the beacon at 12 229 -18: block X 9..15 and Z -21..-15 count,
    // and Y from 228 to 234; a player standing at X 16 is outside, so the hold counter resets.
    return Math.abs(loc.getBlockX() - goal.getBlockX()) <= r
        && Math.abs(loc.getBlockZ() - goal.getBlockZ()) <= r
        && loc.getY() >= goal.getBlockY() - 1
        && loc.getY() <= goal.getBlockY() + 5;
  }

  // ---------- protección del mundo ----------

  @EventHandler(ignoreCancelled = true)
  public void onExplode(EntityExplodeEvent event) {
    // Emptying the block list lets the explosion still go off and hit entities while leaving every
    // block of the map in place.
    if (isClimbWorld(event.getLocation().getWorld())) event.blockList().clear();
  }

  /**
   * Same rule for explosions whose source is a block.
   */
  @EventHandler(ignoreCancelled = true)
  public void onBlockExplode(BlockExplodeEvent event) {
    if (isClimbWorld(event.getBlock().getWorld())) event.blockList().clear();
  }

  /**
   * Fire never destroys blocks in the climb world.
   */
  @EventHandler(ignoreCancelled = true)
  public void onBurn(BlockBurnEvent event) {
    if (isClimbWorld(event.getBlock().getWorld())) event.setCancelled(true);
  }

  /** No se enciende fuego salvo con mechero en modo creativo. */
  @EventHandler(ignoreCancelled = true)
  public void onIgnite(BlockIgniteEvent event) {
    if (!isClimbWorld(event.getBlock().getWorld())) return;
    // Only flint and steel in the hands of a creative player passes; for other causes getPlayer()
    // may be null, which the check handles before calling getGameMode().
    boolean builder = event.getCause() == BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL
        && event.getPlayer() != null && event.getPlayer().getGameMode() == GameMode.CREATIVE;
    // Every other ignition, including spread and lava, is cancelled.
    if (!builder) event.setCancelled(true);
  }

  /**
   * Blocks in the climb world never fade.
   */
  @EventHandler(ignoreCancelled = true)
  public void onFade(BlockFadeEvent event) {
    if (isClimbWorld(event.getBlock().getWorld())) event.setCancelled(true);
  }

  /**
   * Leaves in the climb world never decay.
   */
  @EventHandler(ignoreCancelled = true)
  public void onLeaves(LeavesDecayEvent event) {
    if (isClimbWorld(event.getBlock().getWorld())) event.setCancelled(true);
  }

  /** Ni proyectiles ni mobs cambian bloques del mapa. */
  @EventHandler(ignoreCancelled = true)
  public void onMobGrief(EntityChangeBlockEvent event) {
    if (!isClimbWorld(event.getBlock().getWorld())) return;
    // Players are excluded, so only projectiles and non-player living entities are blocked from
    // changing blocks.
    if (event.getEntity() instanceof Projectile
        || (event.getEntity() instanceof LivingEntity && !(event.getEntity() instanceof Player))) {
      event.setCancelled(true);
    }
  }

  @EventHandler(ignoreCancelled = true)
  public void onHangingBreak(HangingBreakEvent event) {
    if (!isClimbWorld(event.getEntity().getWorld())) return;
    // A creative player taking down a hanging entity is allowed; every other cause, including
    // physics and explosions, is cancelled.
    if (event instanceof HangingBreakByEntityEvent byEntity
        && byEntity.getRemover() instanceof Player player
        && player.getGameMode() == GameMode.CREATIVE) return;
    event.setCancelled(true);
  }

  /** Los fuegos artificiales no hacen daño en el mapa. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onFireworkHurt(EntityDamageByEntityEvent event) {
    // Cancels any damage whose damager is a firework, which keeps the win fireworks from hurting
    // the player.
    if (event.getDamager() instanceof Firework && isClimbWorld(event.getEntity().getWorld())) {
      event.setCancelled(true);
    }
  }

  @EventHandler(ignoreCancelled = true)
  public void onDecorHurt(EntityDamageEvent event) {
    Entity entity = event.getEntity();
    // Only armor stands and hanging entities are protected; other entities keep normal damage.
    if (!(entity instanceof ArmorStand) && !(entity instanceof Hanging)) return;
    if (!isClimbWorld(entity.getWorld())) return;
    if (event instanceof EntityDamageByEntityEvent byEntity
        && byEntity.getDamager() instanceof Player player
        && player.getGameMode() == GameMode.CREATIVE) return;
    event.setCancelled(true);
  }

  @EventHandler(ignoreCancelled = true)
  public void onFrameUse(PlayerInteractEntityEvent event) {
    // Right-clicking hanging entities, such as item frames, is blocked outside creative mode.
    if (event.getRightClicked() instanceof Hanging
        && isClimbWorld(event.getPlayer().getWorld())
        && event.getPlayer().getGameMode() != GameMode.CREATIVE) {
      event.setCancelled(true);
    }
  }

  /**
   * Armor stands cannot be manipulated outside creative mode.
   */
  @EventHandler(ignoreCancelled = true)
  public void onStandUse(PlayerArmorStandManipulateEvent event) {
    if (isClimbWorld(event.getPlayer().getWorld()) && event.getPlayer().getGameMode() != GameMode.CREATIVE) {
      event.setCancelled(true);
    }
  }

  /** Sin pisotear el cultivo. */
  @EventHandler(ignoreCancelled = true)
  public void onTrample(PlayerInteractEvent event) {
    // A PHYSICAL action on farmland is how trampling arrives, so cancelling it keeps the crop.
    if (event.getAction() == Action.PHYSICAL && event.getClickedBlock() != null
        && event.getClickedBlock().getType() == Material.FARMLAND
        && isClimbWorld(event.getPlayer().getWorld())) {
      event.setCancelled(true);
      return;
    }
    // Fuera del modo creativo no se usan bloques que cambian el mapa
    if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null
        && isClimbWorld(event.getPlayer().getWorld())
        && event.getPlayer().getGameMode() != GameMode.CREATIVE
        && FoxyPlugin.changesMapBlock(event.getClickedBlock().getType())) {
      // Only use of the clicked block is denied; the item in hand is not affected, and which
      // blocks count is decided by FoxyPlugin.changesMapBlock.
      event.setUseInteractedBlock(Event.Result.DENY);
    }
  }

  /** Sin spawns naturales, de patrullas, asaltos, trampas ni spawners. */
  @EventHandler(ignoreCancelled = true)
  public void onNaturalSpawn(CreatureSpawnEvent event) {
    if (!isClimbWorld(event.getLocation().getWorld())) return;
    // Reasons in the list are cancelled; everything else falls through to the default branch and
    // spawns, which lets the mob command's spawnEntity calls pass.
    switch (event.getSpawnReason()) {
      case NATURAL, CHUNK_GEN, PATROL, RAID, VILLAGE_INVASION, REINFORCEMENTS,
          TRAP, JOCKEY, MOUNT, SPAWNER, TRIAL_SPAWNER -> event.setCancelled(true);
      default -> {
        // Los demás motivos (como los mobs invocados) sí pueden aparecer.
      }
    }
  }

  @EventHandler(ignoreCancelled = true)
  public void onRain(WeatherChangeEvent event) {
    // Only a change toward rain is cancelled, so clearing rain is still allowed.
    if (isClimbWorld(event.getWorld()) && event.toWeatherState()) event.setCancelled(true);
  }

  /**
   * Only a change toward thunder is cancelled.
   */
  @EventHandler(ignoreCancelled = true)
  public void onThunder(ThunderChangeEvent event) {
    if (isClimbWorld(event.getWorld()) && event.toThunderState()) event.setCancelled(true);
  }

  @EventHandler(ignoreCancelled = true)
  public void onDrop(PlayerDropItemEvent event) {
    // Items cannot be dropped by players who have a run and are in the climb world.
    if (runs.containsKey(event.getPlayer().getUniqueId()) && isClimbWorld(event.getPlayer().getWorld())) {
      event.setCancelled(true);
    }
  }

  /** Sin cofre de ender ni contenedores fuera del modo creativo. */
  @EventHandler(ignoreCancelled = true)
  public void onEnderChest(InventoryOpenEvent event) {
    if (!isClimbWorld(event.getPlayer().getWorld()) || event.getPlayer().getGameMode() == GameMode.CREATIVE) return;
    // Blocks ender chests and any inventory held by a container block; getHolder(false) asks for
    // the holder without taking a block snapshot.
    if (event.getInventory().getType() == InventoryType.ENDER_CHEST
        || event.getInventory().getHolder(false) instanceof Container) {
      event.setCancelled(true);
    }
  }

  /** Los mobs invocados no se transforman. */
  @EventHandler(ignoreCancelled = true)
  public void onTransform(EntityTransformEvent event) {
    // Applies to any entity carrying mobKey, whatever world it is in.
    if (event.getEntity().getPersistentDataContainer().has(mobKey, PersistentDataType.STRING)) {
      event.setCancelled(true);
    }
  }

  /** Al cargar entidades, se quitan los mobs invocados que ya no son de ninguna subida. */
  @EventHandler
  public void onEntitiesLoad(EntitiesLoadEvent event) {
    if (!isClimbWorld(event.getWorld())) return;
    for (Entity entity : event.getEntities()) {
      if (!entity.getPersistentDataContainer().has(mobKey, PersistentDataType.STRING)) continue;
      boolean owned = false;
      // Linear scan over every run's mob set; after a restart runs is empty, so every tagged
      // entity loaded back in is removed.
      for (Run run : runs.values()) {
        if (run.mobs.contains(entity.getUniqueId())) {
          owned = true;
          break;
        }
      }
      if (!owned) entity.remove();
    }
  }

  // ---------- estado por jugador ----------

  private static final class Run {
    /**
     * Player UUID the Run was created for.
     */
    final UUID player;
    /**
     * Wall-clock start in milliseconds; resumeAway shifts it forward, and respawning at the start
     * or a new climb resets it. Win time is now minus this value.
     */
    long startedAt = System.currentTimeMillis();
    /**
     * Fastest win in milliseconds; -1 until the first win.
     */
    long bestTime = -1;
    /**
     * Incremented in onPlayerDeath for every death during the run.
     */
    int deaths;
    /** Victorias: se mantienen entre subidas. */
    int wins;
    /**
     * Only ever zeroed, by newClimb when resetRecords is true.
     */
    int falls;
    /**
     * Current progress in 0..1 from the distance to the goal; best keeps the highest value seen.
     */
    double progress;
    double best;
    /** Pausa en la meta; -1 = fuera. */
    int hold = -1;
    /** Celebración antes de empezar otra subida; 0 = subida en curso. */
    int celebrate;
    /** Índice del último punto de control alcanzado. */
    int reached;
    /** Segundos que quedan de la cuenta regresiva. */
    int left;
    /** El último reinicio fue por agotarse el tiempo. */
    boolean timedOut;
    /**
     * Countdown boss bar; null while there is no time limit.
     */
    BossBar timer;
    /**
     * UUIDs of the mobs spawned for this run, pruned every tick and cleared by removeMobs.
     */
    final Set<UUID> mobs = new HashSet<>();
    /**
     * Last name given to a mob, TNT or lightning action; shown as the final sidebar row.
     */
    String lastBy;
    /**
     * Progress boss bar, created in start.
     */
    BossBar bar;
    /**
     * Per-run scoreboard, created lazily by showBoard.
     */
    Scoreboard sb;
    /**
     * Plain text last written to each sidebar row, so updateHud rewrites only rows whose text
     * changed; 9 is the most rows updateHud produces.
     */
    final String[] lines = new String[9];
    /** Pausa mientras el jugador está desconectado. */
    final PausaAusente away = new PausaAusente();

    Run(UUID player) {
      this.player = player;
    }
  }

  boolean inRun(Player player) {
    // True while the player has a Run, online or not.
    return runs.containsKey(player.getUniqueId());
  }

  /** Al volver a entrar, se conserva la subida si el jugador salió dentro del mapa. */
  boolean keepsOnJoin(Player player) {
    // A Run survives a reconnect only if the player is in the climb world when this is called.
    return runs.containsKey(player.getUniqueId()) && isClimbWorld(player.getWorld());
  }

  /** El jugador volvió: la subida sigue sin contar el tiempo que estuvo fuera. */
  private void resumeAway(Player player, Run run) {
    // Treated as milliseconds: if the player was away 90 s, startedAt moves 90000 ms forward, so
    // the elapsed time and any win time leave out the absence.
    long away = run.away.end();
    run.startedAt += away; // el reloj y los tiempos no cuentan la desconexión
    if (run.bar != null) player.showBossBar(run.bar);
    if (run.timer != null) player.showBossBar(run.timer);
    showBoard(player, run);
    player.sendMessage(net.kyori.adventure.text.Component
        .text("Sube la montaña: la subida sigue donde quedó", net.kyori.adventure.text.format.NamedTextColor.YELLOW));
    plugin.getLogger().info("montana: " + player.getName() + " volvió; la subida sigue (fuera " + away / 1000 + " s)");
  }

  void start(Player player) {
    // Any previous run is torn down first (mobs, bars, scoreboard), so start also serves as a
    // restart.
    Run old = runs.remove(player.getUniqueId());
    if (old != null) cleanup(player, old);
    Run run = new Run(player.getUniqueId());
    runs.put(player.getUniqueId(), run);
    // Clears effects and inventory before the kit and healing, so nothing carries over from
    // earlier play.
    for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());
    player.getInventory().clear();
    giveKit(player);
    healFull(player);
    player.setLevel(0);
    player.setExp(0f);
    Location spot = startSpot();
    if (spot != null) plugin.hub().teleportQuiet(player, spot);
    plugin.hub().restoreGameMode(player, GameMode.ADVENTURE);
    run.bar = BossBar.bossBar(Component.empty(), 0f, BossBar.Color.BLUE, BossBar.Overlay.NOTCHED_20);
    player.showBossBar(run.bar);
    // left is set even when the limit is 0; the countdown bar is only created when there is a
    // limit.
    run.left = settings.timeLimit();
    if (settings.timeLimit() > 0) {
      run.timer = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.WHITE, BossBar.Overlay.PROGRESS);
      player.showBossBar(run.timer);
    }
    showBoard(player, run);
    title(player,
        Component.text("⛰ SUBE LA MONTAÑA", NamedTextColor.GOLD, TextDecoration.BOLD),
        Component.text("Llega al faro de la aldea de la cima y aguanta " + settings.hold() + " s",
            NamedTextColor.WHITE));
    player.playSound(player.getLocation(), Sound.EVENT_RAID_HORN, 0.6f, 1.2f);
    // Fills the HUD at once instead of waiting up to a second for the next tick.
    updateHud(player, run);
  }

  void stop(Player player) {
    Run run = runs.remove(player.getUniqueId());
    if (run != null) cleanup(player, run);
    // Effects are also cleared for a player in the climb world who had no run.
    if (run != null || isClimbWorld(player.getWorld())) {
      for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());
    }
  }

  private void cleanup(Player player, Run run) {
    removeMobs(run);
    if (run.bar != null) player.hideBossBar(run.bar);
    if (run.timer != null) player.hideBossBar(run.timer);
    // The main scoreboard is restored only if the player still shows this run's board, so a board
    // set elsewhere is left alone.
    if (run.sb != null && player.getScoreboard() == run.sb) {
      player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }
  }

  /** Termina todas las subidas: quita mobs, barras y el tablón propio. */
  void shutdown() {
    // Iterates a copy of the keys because each entry is removed inside the loop.
    for (UUID uuid : new ArrayList<>(runs.keySet())) {
      Player player = Bukkit.getPlayer(uuid);
      Run run = runs.remove(uuid);
      if (player != null) {
        cleanup(player, run);
      } else {
        // For offline players only the mobs are removed, since there are no bars or board to hide.
        removeMobs(run);
      }
    }
  }

  /** Empieza la subida de quien ya está dentro del mundo. */
  void resumeOnline() {
    for (Player player : Bukkit.getOnlinePlayers()) {
      // Dead players are skipped and picked up later by tick's auto-start.
      if (!isClimbWorld(player.getWorld()) || player.isDead()) continue;
      // Players already in a run and creative players are not restarted.
      if (inRun(player) || player.getGameMode() == GameMode.CREATIVE) continue;
      start(player);
    }
  }

  /** Empieza otra subida: mobs fuera, vida y al inicio. */
  private void newClimb(Player player, Run run, boolean resetRecords) {
    removeMobs(run);
    // With resetRecords true, wins, deaths, best time, best progress and falls are zeroed; the
    // reset command passes true, while the end of a celebration passes false, so wins accumulate
    // from climb to climb.
    if (resetRecords) {
      run.wins = 0;
      run.deaths = 0;
      run.bestTime = -1;
      run.best = 0;
      run.falls = 0;
    }
    // Every per-climb counter goes back to its starting value, including a full countdown and
    // checkpoint 0.
    run.startedAt = System.currentTimeMillis();
    run.hold = -1;
    run.celebrate = 0;
    run.reached = 0;
    run.progress = 0;
    run.left = settings.timeLimit();
    run.timedOut = false;
    for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());
    player.getInventory().clear();
    giveKit(player);
    healFull(player);
    Location spot = startSpot();
    if (spot != null) plugin.hub().teleportQuiet(player, spot);
    title(player,
        Component.text("¡A SUBIR!", NamedTextColor.GOLD, TextDecoration.BOLD),
        Component.text(resetRecords ? "Subida nueva" : "Victorias: " + run.wins, NamedTextColor.WHITE));
    updateHud(player, run);
  }

  private void tick() {
    World world = world();
    if (world != null) {
      // Enforced on every tick, so a difficulty changed by hand is put back within a second.
      if (world.getDifficulty() != Difficulty.HARD) world.setDifficulty(Difficulty.HARD);
      Hub.keepDayClear(world);
      for (Player player : world.getPlayers()) {
        // Survival players in this world are switched to adventure on every tick.
        if (player.getGameMode() == GameMode.SURVIVAL) {
          player.setGameMode(GameMode.ADVENTURE);
        }
        // Auto-start: anyone alive, in adventure mode and without a run gets one when
        // plugin.hub().nothingToLose(player) allows it.
        if (!player.isDead() && !inRun(player) && player.getGameMode() == GameMode.ADVENTURE
            && plugin.hub().nothingToLose(player)) {
          start(player);
        }
      }
    }
    // Iterates a copy because start, stop and the away limit all change runs during the loop.
    for (UUID playerId : new ArrayList<>(runs.keySet())) {
      Player player = Bukkit.getPlayer(playerId);
      Run run = runs.get(playerId);
      if (player == null) {
        // Desconectado: la subida queda en pausa; pasado el límite, termina.
        if (!run.away.away()) run.away.begin(plugin, new ArrayList<>(run.mobs));
        // After PausaAusente's limit the run ends for good: mobs removed, pause cleared, entry
        // dropped.
        if (run.away.expired()) {
          plugin.getLogger().info("montana: el jugador lleva " + PausaAusente.limitMinutes()
              + " min desconectado; la subida termina");
          removeMobs(run);
          run.away.clear();
          runs.remove(playerId);
        }
        continue;
      }
      // Being outside the climb world ends the run; this is also how the stop command finishes it
      // after sending the player to the lobby.
      if (!isClimbWorld(player.getWorld())) {
        stop(player);
        continue;
      }
      // The first tick after a reconnect resumes the run and shifts the clock by the time away.
      if (run.away.away()) resumeAway(player, run);
      run.away.thaw(plugin, run.mobs::contains, id -> true);
      // An id whose entity is not loaded is dropped unless run.away.holds it; a loaded one is
      // dropped once it is invalid or dead.
      run.mobs.removeIf(id -> {
        org.bukkit.entity.Entity entity = Bukkit.getEntity(id);
        if (entity == null) return !run.away.holds(id);
        return !entity.isValid() || entity.isDead();
      });
      // While dead only the HUD refreshes; goal, checkpoints and countdown wait until respawn.
      if (player.isDead()) {
        updateHud(player, run);
        continue;
      }

      // Celebración en la cima y luego nueva subida.
      if (run.celebrate > 0) {
        // In creative or spectator the counter is held at 1 or more, pausing the celebration;
        // otherwise it counts down and newClimb runs when it reaches 0, keeping the wins.
        boolean paused = player.getGameMode() == GameMode.CREATIVE
            || player.getGameMode() == GameMode.SPECTATOR;
        if (paused) run.celebrate = Math.max(run.celebrate, 1);
        else if (--run.celebrate <= 0) newClimb(player, run, false);
        updateHud(player, run);
        continue;
      }

      // Progreso según la distancia al faro, y cada punto de control alcanzado.
      Location goal = goalTop();
      if (goal != null) {
        // Example: start 200 blocks from goalTop, player 50 away gives 1 - 50/200 = 0.75, so 75%;
        // farther than the start clamps to 0, and inside the goal area it is 1. Math.max(1, ...)
        // prevents division by zero when start and goal coincide.
        double total = Math.max(1, startSpot().distance(goal));
        double left = player.getLocation().distance(goal);
        run.progress = inGoal(player) ? 1.0 : clamp01(1 - left / total);
        run.best = Math.max(run.best, run.progress);
      }
      // A point counts within 6 blocks (36 is 6 squared) and only points after the current one are
      // checked; the loop keeps going, so reaching a later point skips earlier ones and the last
      // point in range wins. Messages number points from 1 to size - 1.
      for (int i = run.reached + 1; i < settings.route().size(); i++) {
        if (routePoint(i).distanceSquared(player.getLocation()) <= 36.0) {
          run.reached = i;
          player.sendActionBar(Component.text("✔ Punto de control " + i + " de "
              + (settings.route().size() - 1), NamedTextColor.GREEN));
          player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.4f);
        }
      }

      // Creative and spectator players can neither win nor let the countdown run.
      boolean alive = player.getGameMode() != GameMode.CREATIVE
          && player.getGameMode() != GameMode.SPECTATOR;

      // En la meta: cuenta atrás de aguantar.
      if (alive && inGoal(player)) {
        // Entering sets hold to hold-seconds and each later tick subtracts 1: with 10, the ticks
        // show 10, 9 … 1 and the win comes on the eleventh tick spent inside.
        if (run.hold < 0) run.hold = settings.hold();
        else run.hold--;
        if (run.hold <= 0) {
          win(player, run);
        } else {
          player.showTitle(Title.title(
              Component.text(String.valueOf(run.hold), NamedTextColor.GREEN, TextDecoration.BOLD),
              Component.text("¡Quédate en la meta!", NamedTextColor.WHITE),
              Title.Times.times(Duration.ZERO, Duration.ofMillis(1100), Duration.ofMillis(100))));
          player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f,
              0.8f + (settings.hold() - run.hold) * 0.1f);
        }
      } else if (run.hold >= 0) {
        run.hold = -1;
        player.sendActionBar(Component.text("✖ Saliste de la meta: el contador vuelve a empezar",
            NamedTextColor.RED));
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
      }

      // Cuenta regresiva de la subida.
      if (settings.timeLimit() > 0 && run.timer == null) {
        run.left = settings.timeLimit();
        run.timer = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.WHITE, BossBar.Overlay.PROGRESS);
        player.showBossBar(run.timer);
      } else if (settings.timeLimit() <= 0 && run.timer != null) {
        player.hideBossBar(run.timer);
        run.timer = null;
      }
      // The countdown pauses while the player holds in the goal, during a celebration, and in
      // creative or spectator.
      if (settings.timeLimit() > 0 && run.hold < 0 && run.celebrate <= 0 && alive) {
        run.left--;
        // Titles at exactly 60 and 30 seconds left; from 10 down to 1 a short tick sound plays
        // every second.
        if (run.left == 60 || run.left == 30) {
          player.showTitle(Title.title(Component.empty(),
              Component.text("⏳ ¡Quedan " + run.left + " segundos!", NamedTextColor.RED, TextDecoration.BOLD),
              Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(1500), Duration.ofMillis(300))));
          player.playSound(player.getLocation(), Sound.BLOCK_BELL_USE, 1f, 1f);
        } else if (run.left > 0 && run.left <= 10) {
          player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1.2f);
        }
        if (run.left <= 0) {
          // Se acabó el tiempo: muere y vuelve al inicio.
          run.left = 0;
          // timedOut is set before the kill so onPlayerDeath writes the custom message and
          // onRespawn sends the player to the start with a fresh countdown.
          run.timedOut = true;
          updateHud(player, run);
          title(player,
              Component.text("⏳ ¡SE ACABÓ EL TIEMPO!", NamedTextColor.DARK_RED, TextDecoration.BOLD),
              Component.text("Vuelves al inicio", NamedTextColor.WHITE));
          player.getWorld().strikeLightningEffect(player.getLocation());
          player.setHealth(0);
          // Skips mob upkeep and the HUD refresh on the kill tick.
          continue; // el respawn se encarga
        }
      }

      // Mob upkeep runs only for living, active players who are not celebrating.
      keepMobsOnPlayer(player, run);
      updateHud(player, run);
    }
  }

  /** ¡A la cima! Fuegos y a otra subida. */
  private void win(Player player, Run run) {
    // Clears the hold so the next tick does not count it again; bestTime only ever improves.
    run.hold = -1;
    run.wins++;
    long time = System.currentTimeMillis() - run.startedAt;
    if (run.bestTime < 0 || time < run.bestTime) run.bestTime = time;
    // From here tick runs the celebration branch until newClimb.
    run.celebrate = CELEBRATE;
    removeMobs(run);
    title(player,
        Component.text("¡LLEGASTE A LA CIMA!", NamedTextColor.GOLD, TextDecoration.BOLD),
        Component.text("Tiempo " + mmss((int) (time / 1000)) + " · victoria " + run.wins, NamedTextColor.WHITE));
    player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
    fireworks(player);
    // The second volley, 30 ticks later, fires only if the player is online and the same Run
    // object is still in the map, so a restart or stop in between cancels it.
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (player.isOnline() && runs.get(player.getUniqueId()) == run) fireworks(player);
    }, 30L);
  }

  private void fireworks(Player player) {
    // Five fireworks at random offsets of up to 3 blocks on each horizontal axis, one block up,
    // each with power 1.
    for (int i = 0; i < 5; i++) {
      Location at = player.getLocation().add(ThreadLocalRandom.current().nextDouble(-3, 3), 1,
          ThreadLocalRandom.current().nextDouble(-3, 3));
      player.getWorld().spawn(at, Firework.class, firework -> {
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder().withColor(Color.ORANGE, Color.YELLOW, Color.AQUA)
            .with(FireworkEffect.Type.BALL_LARGE).withFlicker().build());
        meta.setPower(1);
        firework.setFireworkMeta(meta);
      });
    }
  }

  // ---------- muerte y respawn ----------

  @EventHandler(priority = EventPriority.HIGH)
  public void onPlayerDeath(PlayerDeathEvent event) {
    Player player = event.getEntity();
    Run run = runs.get(player.getUniqueId());
    if (run == null || !isClimbWorld(player.getWorld())) return;
    // Inventory and level are kept and drops and experience cleared, so nothing is left on the
    // map; every death also resets the hold and removes all of the run's mobs.
    event.setKeepInventory(true);
    event.getDrops().clear();
    event.setKeepLevel(true);
    event.setDroppedExp(0);
    run.deaths++;
    run.hold = -1;
    // Mensaje propio si murió por agotarse el tiempo.
    if (run.timedOut) event.deathMessage(Component.text(
        player.getName() + " se quedó sin tiempo subiendo la montaña", NamedTextColor.RED));
    removeMobs(run);
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onRespawn(PlayerRespawnEvent event) {
    Player player = event.getPlayer();
    Run run = runs.get(player.getUniqueId());
    // Without a run or a loaded climb world the respawn location is left as it is.
    if (run == null || world() == null) return;
    // Al punto de control si toca; si no (o se acabó el tiempo), al inicio y el reloj vuelve a contar.
    boolean checkpoint = !run.timedOut && settings.respawnCheckpoint()
        && run.reached > 0 && routePoint(run.reached) != null;
    Location spot = checkpoint ? Hub.safeSpot(routePoint(run.reached)) : startSpot();
    if (spot != null) event.setRespawnLocation(spot);
    // Respawning at the start restarts the clock, the countdown and the checkpoint count;
    // respawning at a checkpoint keeps all three.
    if (!checkpoint) {
      run.left = settings.timeLimit();
      run.reached = 0;
      run.startedAt = System.currentTimeMillis();
    }
    // Captured before the flag is cleared so the delayed message still knows the cause.
    boolean timedOut = run.timedOut;
    run.timedOut = false;
    // Two ticks later the kit and healing are applied to the respawned player; nothing happens if
    // the run was replaced or ended, or the player left the world.
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (!player.isOnline() || runs.get(player.getUniqueId()) != run) return;
      if (!isClimbWorld(player.getWorld())) return;
      player.getInventory().clear();
      giveKit(player);
      healFull(player);
      // Creative is kept; any other mode besides adventure is forced to adventure.
      if (player.getGameMode() != GameMode.ADVENTURE && player.getGameMode() != GameMode.CREATIVE) {
        player.setGameMode(GameMode.ADVENTURE);
      }
      player.sendActionBar(Component.text(
          timedOut ? "⏳ Se acabó el tiempo: vuelves al inicio con " + mmss(settings.timeLimit()) + " de nuevo"
              : "☠ Moriste: " + (checkpoint ? "vuelves al punto de control " + run.reached : "vuelves al inicio"),
          NamedTextColor.RED));
    }, 2L);
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    Run run = runs.get(player.getUniqueId());
    // Without a run, or when quitting outside the climb world, the run ends completely and its
    // mobs go.
    if (run == null || !isClimbWorld(player.getWorld())) {
      stop(player);
      return;
    }
    // La subida queda en pausa y sigue al volver.
    run.away.begin(plugin, new ArrayList<>(run.mobs));
  }

  // ---------- kit ----------

  private static ItemStack kitItem(Material type) {
    // Every kit item is unbreakable and also carries Unbreaking III and Mending, added with
    // addUnsafeEnchantment, which skips the usual applicability checks.
    ItemStack item = new ItemStack(type);
    ItemMeta meta = item.getItemMeta();
    meta.setUnbreakable(true);
    item.setItemMeta(meta);
    item.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
    item.addUnsafeEnchantment(Enchantment.MENDING, 1);
    return item;
  }

  /** Pieza de armadura del kit, con Protección I. */
  private static ItemStack armorItem(Material type) {
    ItemStack item = kitItem(type);
    item.addUnsafeEnchantment(Enchantment.PROTECTION, 1);
    return item;
  }

  void giveKit(Player player) {
    PlayerInventory inv = player.getInventory();
    // Sword in the first hotbar slot and a stack of 64 cooked beef in the last (slot 8), plus the
    // four armor slots.
    inv.setItem(0, kitItem(Material.IRON_SWORD));
    inv.setHelmet(armorItem(Material.CHAINMAIL_HELMET));
    inv.setChestplate(armorItem(Material.CHAINMAIL_CHESTPLATE));
    inv.setLeggings(armorItem(Material.CHAINMAIL_LEGGINGS));
    inv.setBoots(armorItem(Material.CHAINMAIL_BOOTS));
    inv.setItem(8, new ItemStack(Material.COOKED_BEEF, 64));
  }

  private static void healFull(Player player) {
    AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
    // Falls back to 20 when the player has no max-health attribute.
    player.setHealth(max != null ? max.getValue() : 20);
    player.setFoodLevel(20);
    player.setSaturation(10f);
    player.setFireTicks(0);
    player.setFallDistance(0f);
  }

  // ---------- monstruos ----------

  private static final String[] MOB_KINDS = {
      "zombie", "husk", "drowned", "skeleton", "stray", "pillager", "vindicator", "piglin", "creeper" };
  /**
   * Spanish display names for the action bar; keys match MOB_KINDS.
   */
  private static final Map<String, String> KIND_LABEL = Map.of(
      "zombie", "Zombi",
      "husk", "Husk",
      "drowned", "Ahogado",
      "skeleton", "Esqueleto",
      "pillager", "Saqueador",
      "stray", "Esqueleto glacial",
      "vindicator", "Vindicador",
      "piglin", "Piglin",
      "creeper", "Creeper");
  /** Armas cuerpo a cuerpo. */
  private static final String[] MELEE = { "sword", "axe", "spear", "trident", "mace" };

  /**
   * Example: weapon("sword", 2) returns a wooden, stone or iron sword with Knockback II; an
   * unknown key returns null.
   */
  private static ItemStack weapon(String key, int kb) {
    ThreadLocalRandom r = ThreadLocalRandom.current();
    Material material = switch (key) {
      case "sword" -> new Material[] { Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD }[r.nextInt(3)];
      case "axe" -> new Material[] { Material.WOODEN_AXE, Material.STONE_AXE, Material.IRON_AXE }[r.nextInt(3)];
      case "spear" -> new Material[] { Material.WOODEN_SPEAR, Material.STONE_SPEAR,
          Material.COPPER_SPEAR, Material.IRON_SPEAR }[r.nextInt(4)];
      case "trident" -> Material.TRIDENT;
      case "mace" -> Material.MACE;
      case "bow" -> Material.BOW;
      case "crossbow" -> Material.CROSSBOW;
      case "golden_sword" -> Material.GOLDEN_SWORD;
      default -> null;
    };
    if (material == null) return null;
    ItemStack item = new ItemStack(material);
    if (kb > 0) {
      // Bows and crossbows get Punch at level kb, everything else Knockback; kb 0 adds no
      // enchantment.
      item.addUnsafeEnchantment(material == Material.BOW || material == Material.CROSSBOW
          ? Enchantment.PUNCH : Enchantment.KNOCKBACK, kb);
    }
    return item;
  }

  /** El arma del mob según su tipo y el arma pedida. */
  private static String weaponFor(String kind, String choice) {
    ThreadLocalRandom r = ThreadLocalRandom.current();
    // melee is true only for a choice listed in MELEE, which also guarantees choice is non-null in
    // the vindicator branch.
    boolean melee = choice != null && List.of(MELEE).contains(choice);
    return switch (kind) {
      // Examples: a zombie asked for a mace gets a mace; a skeleton asked for an axe gets an axe;
      // a pillager always gets a crossbow; a vindicator asked for a trident gets an axe; a creeper
      // gets null, so an empty hand.
      case "zombie", "husk" -> melee ? choice : MELEE[r.nextInt(MELEE.length)];
      case "drowned" -> melee ? choice : "trident";
      case "skeleton", "stray" -> choice != null && choice.equals("crossbow") ? "crossbow"
          : (melee ? choice : "bow");
      case "pillager" -> "crossbow";
      case "vindicator" -> melee && !choice.equals("trident") ? choice : "axe";
      case "piglin" -> choice != null && (choice.equals("crossbow") || melee) ? choice
          : (r.nextBoolean() ? "crossbow" : "golden_sword");
      default -> null; // creeper
    };
  }

  /** Tipo de mob a juego con el arma pedida; sin arma, al azar. */
  private static String kindFor(String choice) {
    ThreadLocalRandom r = ThreadLocalRandom.current();
    // With no weapon, any kind except the creeper; a creeper only comes when asked for by name.
    if (choice == null) return MOB_KINDS[r.nextInt(MOB_KINDS.length - 1)]; // todos menos el creeper
    return switch (choice) {
      // melee and ranged pick among three matching kinds.
      case "melee" -> new String[] { "zombie", "husk", "vindicator" }[r.nextInt(3)];
      case "ranged" -> new String[] { "skeleton", "stray", "pillager" }[r.nextInt(3)];
      case "bow" -> r.nextBoolean() ? "skeleton" : "stray";
      case "crossbow" -> r.nextBoolean() ? "pillager" : "piglin";
      case "trident" -> "drowned";
      // Any other choice, including sword, axe, spear and mace, gives a zombie or a husk, which
      // then carry that weapon through weaponFor.
      default -> r.nextBoolean() ? "zombie" : "husk";
    };
  }

  private LivingEntity spawnMob(Player player, Run run, String kind, int kb, String choice, String by) {
    // Looked up in the minecraft namespace, so "stray" becomes minecraft:stray; an unknown or
    // unspawnable type returns null.
    EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(kind));
    if (type == null || !type.isSpawnable()) return null;
    Location spot = spawnSpot(player);
    // The false argument turns off randomized spawn data, so the equipment set below is what the
    // mob carries.
    org.bukkit.entity.Entity spawned = player.getWorld().spawnEntity(spot, type, false);
    // Anything that is not a valid living entity is removed at once and counts as a failed spawn.
    if (!(spawned instanceof LivingEntity mob) || !spawned.isValid()) {
      spawned.remove();
      return null;
    }
    if (mob instanceof Mob living) {
      EntityEquipment equipment = living.getEquipment();
      if (equipment != null) {
        String armament = weaponFor(kind, choice);
        // Creepers receive null for the main hand because weaponFor returns null for them.
        equipment.setItemInMainHand(armament == null ? null : weapon(armament, kb));
        if (!kind.equals("creeper")) {
          // Casco de cuero irrompible.
          ItemStack helmet = new ItemStack(Material.LEATHER_HELMET);
          ItemMeta meta = helmet.getItemMeta();
          meta.setUnbreakable(true);
          if (meta instanceof LeatherArmorMeta leather) {
            leather.setColor(Color.fromRGB(0x8B5A2B));
          }
          helmet.setItemMeta(meta);
          equipment.setHelmet(helmet);
        }
        // All drop chances are zero, so the kit of a summoned mob never lands on the map.
        equipment.setHelmetDropChance(0f);
        equipment.setChestplateDropChance(0f);
        equipment.setLeggingsDropChance(0f);
        equipment.setBootsDropChance(0f);
        equipment.setItemInMainHandDropChance(0f);
        equipment.setItemInOffHandDropChance(0f);
      }
      living.setCanPickupItems(false);
      // Mobs target the player at once unless the player is in creative mode.
      if (player.getGameMode() != GameMode.CREATIVE) living.setTarget(player);
    }
    // Piglins are kept from zombifying and ageable mobs are forced adult.
    if (mob instanceof PiglinAbstract piglin) piglin.setImmuneToZombification(true);
    if (mob instanceof Ageable baby) baby.setAdult();
    // The mob is not despawned for being far away; its end comes from plugin.temporary, removeMobs
    // or onEntitiesLoad.
    mob.setRemoveWhenFarAway(false);
    // The owner tag makes onTransform, onEntitiesLoad and onMobDeath treat this entity as
    // summoned.
    mob.getPersistentDataContainer().set(mobKey, PersistentDataType.STRING, player.getUniqueId().toString());
    // A sender name is stored under nickKey and shown as a visible gold name.
    if (by != null) {
      mob.getPersistentDataContainer().set(nickKey, PersistentDataType.STRING, by);
      mob.customName(Component.text(by, NamedTextColor.GOLD, TextDecoration.BOLD));
      mob.setCustomNameVisible(true);
    }
    plugin.temporary(mob, MOB_SECONDS, true);
    // Tracked here so removeMobs, keepMobsOnPlayer and the MAX_MOBS cap can find it.
    run.mobs.add(mob.getUniqueId());
    player.getWorld().spawnParticle(Particle.LARGE_SMOKE, spot.clone().add(0, 1, 0), 20, 0.4, 0.8, 0.4, 0.02);
    return mob;
  }

  /** Los mobs invocados no sueltan botín ni experiencia. */
  @EventHandler(priority = EventPriority.HIGH)
  public void onMobDeath(EntityDeathEvent event) {
    // PlayerDeathEvent is a subclass of EntityDeathEvent, so player deaths are left to
    // onPlayerDeath.
    if (event instanceof PlayerDeathEvent) return;
    if (!event.getEntity().getPersistentDataContainer().has(mobKey, PersistentDataType.STRING)) return;
    event.getDrops().clear();
    event.setDroppedExp(0);
  }

  /** Un sitio despejado a 4-10 bloques del jugador. */
  private Location spawnSpot(Player player) {
    Location at = player.getLocation();
    World world = at.getWorld();
    ThreadLocalRandom r = ThreadLocalRandom.current();
    // Up to 24 random tries on a ring 4 to 10 blocks around the player.
    for (int i = 0; i < 24; i++) {
      double angle = r.nextDouble(Math.PI * 2);
      double dist = 4 + r.nextDouble(6);
      int x = (int) Math.floor(at.getX() + Math.cos(angle) * dist);
      int z = (int) Math.floor(at.getZ() + Math.sin(angle) * dist);
      // x >> 4 floors for negative values too (x = -1 is in chunk -1); unloaded chunks are skipped
      // so no chunk gets loaded.
      if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
      // Starts three blocks above the player's block height and lets Hub.safeSpot settle the final
      // position.
      Location spot = Hub.safeSpot(new Location(world, x, at.getBlockY() + 3, z));
      // Rejects spots more than 6 blocks above or below the player.
      if (Math.abs(spot.getY() - at.getY()) > 6) continue; // sin caer a un barranco
      Material ground = spot.clone().subtract(0, 1, 0).getBlock().getType();
      // Barrier, lava or water as ground rejects the spot.
      if (ground == Material.BARRIER || ground == Material.LAVA || ground == Material.WATER) continue;
      return spot;
    }
    // After 24 failures, a spot 2 blocks away diagonally in a random direction, one block up.
    return Hub.safeSpot(at.clone().add(r.nextBoolean() ? 2 : -2, 1, r.nextBoolean() ? 2 : -2));
  }

  /** Si se alejan del jugador, se traen de vuelta. */
  private void keepMobsOnPlayer(Player player, Run run) {
    for (UUID id : run.mobs) {
      org.bukkit.entity.Entity entity = Bukkit.getEntity(id);
      if (!(entity instanceof Mob mob)) continue;
      if (!mob.getWorld().equals(player.getWorld())
          || mob.getLocation().distanceSquared(player.getLocation()) > 40 * 40) {
        mob.teleport(spawnSpot(player));
      }
      // Mobs are retargeted every tick unless the player is in creative or spectator mode.
      if (mob.getTarget() != player && player.getGameMode() != GameMode.CREATIVE
          && player.getGameMode() != GameMode.SPECTATOR) mob.setTarget(player);
    }
  }

  private void removeMobs(Run run) {
    for (UUID id : run.mobs) {
      org.bukkit.entity.Entity entity = Bukkit.getEntity(id);
      // Entities that are not loaded are skipped, yet still leave the set when it is cleared
      // below.
      if (entity == null) continue;
      entity.getWorld().spawnParticle(Particle.POOF, entity.getLocation().add(0, 1, 0), 15, 0.4, 0.6, 0.4, 0.02);
      entity.remove();
    }
    run.mobs.clear();
  }

  // ---------- teletransporte al azar ----------

  private boolean tpTo(Player player, Location to, String message, NamedTextColor color) {
    // A null destination returns false, which the command passes back as a failure.
    if (to == null) return false;
    // Fall distance is reset before the teleport, so a fall in progress does no damage at the
    // destination.
    player.setFallDistance(0f);
    plugin.hub().teleportQuiet(player, to);
    player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 60, 0.5, 1, 0.5, 0.2);
    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
    player.sendActionBar(Component.text(message, color));
    return true;
  }

  /**
   * Teletransporte al azar: cae en cualquier punto del mapa a un máximo de
   * random-radius bloques de la meta (y no más cerca que random-min-distance,
   * o sería ganar gratis). Reintenta hasta dar con terreno sólido y libre.
   */
  private void randomSpot(Player player, int tries) {
    Location goal = goalBlock();
    World world = world();
    // Runs out of tries, or has no goal or world: the player just gets a notice.
    if (goal == null || world == null || tries <= 0) {
      if (player.isOnline()) player.sendActionBar(Component.text("No se encontró un sitio al azar",
          NamedTextColor.GRAY));
      return;
    }
    ThreadLocalRandom r = ThreadLocalRandom.current();
    double angle = r.nextDouble(Math.PI * 2);
    // The square root makes points uniform over the disc's area: with radius 1000, a draw of 0.25
    // lands at 500 blocks, and a quarter of all draws fall inside 500, which is a quarter of the
    // area.
    double dist = Math.sqrt(r.nextDouble()) * settings.randomRadius(); // uniforme en el círculo
    int x = (int) Math.floor(goal.getX() + Math.cos(angle) * dist);
    int z = (int) Math.floor(goal.getZ() + Math.sin(angle) * dist);
    // Ungenerated chunks and points outside the world border are retried at once, without loading
    // anything.
    if (!world.isChunkGenerated(x >> 4, z >> 4)
        || !world.getWorldBorder().isInside(new Location(world, x, 64, z))) {
      randomSpot(player, tries - 1);
      return;
    }
    // The chunk loads asynchronously; once it is ready, the callback checks again that the player
    // is online, in the climb world and in a run.
    world.getChunkAtAsync(x >> 4, z >> 4).thenAccept(chunk -> {
      if (!player.isOnline() || !isClimbWorld(player.getWorld()) || !inRun(player)) return;
      Block ground = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
      Material soil = ground.getType();
      Location to = ground.getLocation().add(0.5, 1, 0.5);
      // Accepted only on solid ground that is not barrier, magma or leaves, more than 5 blocks
      // above the world's minimum height, with passable, non-liquid feet space and passable head
      // space, at least random-min-distance from the beacon block.
      boolean ok = soil.isSolid() && soil != Material.BARRIER && soil != Material.MAGMA_BLOCK
          && !Tag.LEAVES.isTagged(soil) && ground.getY() > world.getMinHeight() + 5
          && to.getBlock().isPassable() && !to.getBlock().isLiquid()
          && to.clone().add(0, 1, 0).getBlock().isPassable()
          && to.distance(goal) >= settings.randomMin();
      // Each rejected spot costs one of the tries; the command starts with 40.
      if (!ok) {
        randomSpot(player, tries - 1);
        return;
      }
      // Keeps the player's facing and reports the rounded distance to the spot above the beacon.
      to.setYaw(player.getLocation().getYaw());
      tpTo(player, to, "🌀 Teletransporte al azar: " + Math.round(to.distance(goalTop())) + " m de la meta",
          NamedTextColor.LIGHT_PURPLE);
    });
  }

  // ---------- #montana ----------

  /** {@code montana <jugador> <acción> [args] [clave=valor]}. */
  boolean command(CommandSender sender, Player player, String[] args) {
    if (player == null) {
      sender.sendMessage("Error: montana necesita un jugador");
      return false;
    }
    // No action means status.
    String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
    if (action.equals("status")) {
      sender.sendMessage(status(player));
      return true;
    }
    // status, start, stop and reload work without a run; every later action needs one.
    if (action.equals("start")) {
      if (player.isDead()) {
        sender.sendMessage("Error: " + player.getName() + " está muerto (espera a que reaparezca)");
        return false;
      }
      // Outside the map, start sends the player to the climb's hub destination instead of starting
      // here.
      if (!isClimbWorld(player.getWorld())) {
        // Fuera del mapa: lo lleva a Sube la montaña.
        return plugin.hub().go(sender, player, "sube-la-montana");
      }
      start(player);
      sender.sendMessage("FoxyTikTok: Sube la montaña empezada para " + player.getName());
      return true;
    }
    // The stop action sends the player to the lobby; the run ends on the next tick, when the
    // player is no longer in the climb world.
    if (action.equals("stop")) {
      if (!isClimbWorld(player.getWorld())) {
        sender.sendMessage("Error: " + player.getName() + " no está en Sube la montaña");
        return false;
      }
      // Vuelve al lobby.
      return plugin.hub().go(sender, player, "lobby");
    }
    if (action.equals("reload")) {
      // Reloading also clears the cached start and goal.
      loadSettings();
      sender.sendMessage("FoxyTikTok: montana.yml recargado");
      return true;
    }

    Run run = runs.get(player.getUniqueId());
    if (run == null || !isClimbWorld(player.getWorld())) {
      sender.sendMessage("Error: " + player.getName() + " no está en Sube la montaña");
      return false;
    }
    // Dead players are refused so kits and teleports are not applied to a corpse.
    if (player.isDead()) {
      sender.sendMessage("Error: " + player.getName() + " está muerto (espera a que reaparezca)");
      return false;
    }
    Map<String, String> kv = new HashMap<>();
    List<String> rest = new ArrayList<>();
    // Arguments after the action are sorted: FoxyPlugin.isCommandOption picks key=value options,
    // split at the first '=' with both halves lower-cased; the rest keep their case. "n=3
    // weapon=Mace" gives n → 3 and weapon → mace.
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (FoxyPlugin.isCommandOption(args[i])) {
        kv.put(args[i].substring(0, eq).toLowerCase(Locale.ROOT), args[i].substring(eq + 1).toLowerCase(Locale.ROOT));
      } else rest.add(args[i]);
    }
    switch (action) {
      case "reset" -> {
        // reset zeroes the records as well as restarting the climb.
        newClimb(player, run, true);
        sender.sendMessage("FoxyTikTok: Sube la montaña reiniciada");
        return true;
      }
      case "setstart" -> {
        // El bloque bajo los pies es el nuevo inicio.
        Block pad = player.getLocation().subtract(0, 0.2, 0).getBlock();
        savePoint("start", pad.getX(), pad.getY(), pad.getZ());
        sender.sendMessage("FoxyTikTok: inicio de Sube la montaña en "
            + pad.getX() + " " + pad.getY() + " " + pad.getZ());
        return true;
      }
      case "setgoal" -> {
        // El beacon más cercano; si no hay, el bloque bajo los pies.
        Block core = nearest(player.getWorld(), new int[] { player.getLocation().getBlockX(),
            player.getLocation().getBlockY(), player.getLocation().getBlockZ() }, 6, Material.BEACON);
        // With no beacon within 6 blocks, the block under the feet becomes the goal.
        if (core == null) core = player.getLocation().subtract(0, 0.2, 0).getBlock();
        savePoint("goal", core.getX(), core.getY(), core.getZ());
        sender.sendMessage("FoxyTikTok: meta de Sube la montaña en "
            + core.getX() + " " + core.getY() + " " + core.getZ());
        return true;
      }
      case "tp" -> {
        String where = rest.isEmpty() ? "random" : rest.get(0).toLowerCase(Locale.ROOT);
        switch (where) {
          case "start", "inicio" -> {
            // Teleports that move the player away also clear any hold in progress.
            run.hold = -1;
            return tpTo(player, startSpot(), "⏮ ¡De vuelta al inicio del camino!", NamedTextColor.RED);
          }
          case "finish", "final", "fin" -> {
            // Finish keeps the player's yaw with a level pitch; without a finish point the command
            // fails.
            int[] fin = settings.finish();
            return fin != null && tpTo(player, Hub.safeSpot(new Location(player.getWorld(),
                fin[0] + 0.5, fin[1], fin[2] + 0.5, player.getLocation().getYaw(), 0)),
                "⏭ ¡Al final del camino! Corre al faro", NamedTextColor.GREEN);
          }
          case "back", "atras" -> {
            // Al punto anterior al más cercano (o al inicio).
            int i = nearestRoute(player.getLocation());
            run.hold = -1;
            return tpTo(player, i <= 0 ? startSpot() : Hub.safeSpot(routePoint(i - 1)),
                "↩ Un tramo para atrás", NamedTextColor.RED);
          }
          case "next", "adelante" -> {
            // Desde el punto más cercano, el primero que quede al menos 3 bloques
            // más cerca de la meta que el jugador.
            int i = nearestRoute(player.getLocation());
            if (i < 0) return false;
            Location goal = goalTop();
            if (goal == null) {
              sender.sendMessage("Error: no se encontró la meta");
              return false;
            }
            double here = player.getLocation().distance(goal);
            int ahead = -1;
            for (int j = i; j < settings.route().size(); j++) {
              if (routePoint(j).distance(goal) < here - 3) {
                ahead = j;
                break;
              }
            }
            if (ahead < 0) {
              sender.sendMessage("Error: ya está en el último tramo");
              return false;
            }
            return tpTo(player, Hub.safeSpot(routePoint(ahead)), "↪ ¡Un tramo para adelante!", NamedTextColor.GREEN);
          }
          case "random", "azar" -> {
            // Random teleport with up to 40 attempts; it succeeds later, asynchronously, so true
            // only means it was started.
            randomSpot(player, 40);
            return true;
          }
          default -> {
            sender.sendMessage("Error: tp <start|finish|random|back|next>");
            return false;
          }
        }
      }
      case "mob" -> {
        // A "minecraft:" prefix is dropped, so minecraft:zombie and zombie are the same.
        String kind = rest.isEmpty() ? "random" : rest.remove(0).toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // Con arma pedida y tipo al azar, el tipo sale a juego con el arma.
        String choice = kv.get("weapon");
        // A random kind with a weapon option yields a kind that suits that weapon.
        if (kind.equals("random")) kind = kindFor(choice);
        if (!List.of(MOB_KINDS).contains(kind)) {
          sender.sendMessage("Error: mob: tipo desconocido (" + String.join(", ", MOB_KINDS) + ", random)");
          return false;
        }
        // n is clamped to 1..10 (default 1) and knockback to 0..5 (default 2).
        int n = FoxyPlugin.clamp(FoxyPlugin.parseInt(kv.getOrDefault("n", "1"), 1), 1, 10);
        int kb = FoxyPlugin.clamp(FoxyPlugin.parseInt(kv.getOrDefault("kb", "2"), 2), 0, 5);
        // Words left over after the kind, joined by spaces, become the sender name shown on each
        // mob.
        String by = rest.isEmpty() ? null : String.join(" ", rest);
        int made = 0;
        for (int i = 0; i < n; i++) {
          // The cap is checked before every spawn, so a batch can stop partway.
          if (run.mobs.size() >= MAX_MOBS) break;
          LivingEntity mob = spawnMob(player, run, kind, kb, choice, by);
          if (mob == null) continue;
          // The powered=true option charges each creeper spawned.
          if (mob instanceof Creeper creeper && "true".equals(kv.get("powered"))) creeper.setPowered(true);
          made++;
        }
        if (made == 0) {
          sender.sendMessage("Error: no se pudo (tope de " + MAX_MOBS + " mobs a la vez)");
          return false;
        }
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_EVOKER_PREPARE_SUMMON, 0.7f, 1.2f);
        if (by != null) {
          run.lastBy = by;
          player.sendActionBar(Component.text("⚔ " + by, NamedTextColor.GOLD)
              .append(Component.text(" te manda " + made + " × " + KIND_LABEL.get(kind), NamedTextColor.WHITE)));
        }
        return true;
      }
      case "tnt" -> {
        // Up to 10 TNT within 2.5 blocks horizontally and half a block up; onExplode keeps the
        // blast from removing blocks.
        int n = FoxyPlugin.clamp(FoxyPlugin.parseInt(kv.getOrDefault("n", "1"), 1), 1, 10);
        String by = rest.isEmpty() ? null : String.join(" ", rest);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < n; i++) {
          Location spot = player.getLocation().add(r.nextDouble(-2.5, 2.5), 0.5, r.nextDouble(-2.5, 2.5));
          TNTPrimed tnt = player.getWorld().spawn(spot, TNTPrimed.class);
          // Fuse of 50 to 79 ticks.
          tnt.setFuseTicks(50 + r.nextInt(30));
          if (by != null) tnt.getPersistentDataContainer().set(nickKey, PersistentDataType.STRING, by);
        }
        if (by != null) {
          run.lastBy = by;
          player.sendActionBar(Component.text("💣 " + by, NamedTextColor.GOLD)
              .append(Component.text(" te tira TNT", NamedTextColor.RED)));
        }
        return true;
      }
      case "launch" -> {
        // Hacia arriba con un empujón lateral al azar.
        double k = Math.max(0.3, Math.min(3.0, parseD(rest, 1)));
        ThreadLocalRandom r = ThreadLocalRandom.current();
        player.setVelocity(new Vector(r.nextDouble(-0.6, 0.6) * k, 1.3 * k, r.nextDouble(-0.6, 0.6) * k));
        player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 30, 0.4, 0.2, 0.4, 0.05);
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1f, 0.8f);
        return true;
      }
      case "push" -> {
        // Empujón horizontal en una dirección al azar.
        double k = Math.max(0.3, Math.min(3.0, parseD(rest, 1)));
        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
        // Horizontal speed is 1.6 × k in a random direction with a fixed 0.45 lift, so k = 1
        // pushes at 1.6.
        player.setVelocity(new Vector(Math.cos(angle) * 1.6 * k, 0.45, Math.sin(angle) * 1.6 * k));
        player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation().add(0, 1, 0), 3, 0.3, 0.3, 0.3, 0);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 1f, 0.8f);
        return true;
      }
      case "lightning" -> {
        // Rayo solo de efecto, algo de daño y un salto hacia arriba.
        player.getWorld().strikeLightningEffect(player.getLocation());
        // The lightning is visual only; the damage is 3 and upward speed is raised to at least 0.6
        // without lowering a faster rise.
        player.damage(3);
        org.bukkit.util.Vector velocity = player.getVelocity();
        player.setVelocity(velocity.setY(Math.max(velocity.getY(), 0.6)));
        if (!rest.isEmpty()) run.lastBy = String.join(" ", rest);
        return true;
      }
      case "heal" -> {
        healFull(player);
        player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 2, 0), 8, 0.5, 0.3, 0.5, 0);
        return true;
      }
      default -> {
        sender.sendMessage("Error: montana: acción desconocida \"" + args[0] + "\"");
        return false;
      }
    }
  }

  private static double parseD(List<String> rest, double def) {
    if (rest.isEmpty()) return def;
    try {
      // A decimal comma is accepted ("1,5" reads as 1.5); NaN, infinities and unreadable text give
      // the default.
      double value = Double.parseDouble(rest.get(0).replace(',', '.'));
      return Double.isFinite(value) ? value : def;
    } catch (NumberFormatException e) {
      return def;
    }
  }

  String status(Player player) {
    Run run = runs.get(player.getUniqueId());
    // Without a run the JSON says whether the player is in the map and whether the map is
    // available.
    if (run == null) {
      return "{\"active\":false,\"player\":\"" + player.getName() + "\",\"inMap\":"
          + isClimbWorld(player.getWorld()) + ",\"map\":" + available() + "}";
    }
    Location goal = goalTop();
    // Distance is -1 when the player is in a different world from the goal.
    long dist = goal != null && player.getWorld().equals(goal.getWorld())
        ? Math.round(player.getLocation().distance(goal)) : -1;
    long time = (System.currentTimeMillis() - run.startedAt) / 1000;
    // progress and best are whole percentages; time and bestTime are seconds, and bestTime is -1
    // before any win.
    return "{\"active\":true,\"player\":\"" + player.getName() + "\""
        + ",\"progress\":" + Math.round(run.progress * 100) + ",\"best\":" + Math.round(run.best * 100)
        + ",\"distance\":" + dist + ",\"time\":" + time + ",\"hold\":" + run.hold
        + ",\"deaths\":" + run.deaths + ",\"wins\":" + run.wins + ",\"bestTime\":"
        + (run.bestTime < 0 ? -1 : run.bestTime / 1000) + ",\"left\":" + run.left
        + ",\"checkpoint\":" + run.reached + ",\"mobs\":" + run.mobs.size() + "}";
  }

  // ---------- hud ----------

  private static void title(Player player, Component title, Component sub) {
    player.showTitle(Title.title(title, sub,
        Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(2200), Duration.ofMillis(400))));
  }

  private static String mmss(int seconds) {
    // 125 seconds gives "2:05"; minutes are not padded.
    return seconds / 60 + ":" + String.format("%02d", Math.max(0, seconds % 60));
  }

  private static float clamp01(double value) {
    // Clamps into 0..1 for boss bar progress, which needs that range.
    return (float) Math.max(0, Math.min(1, value));
  }

  private void showBoard(Player player, Run run) {
    // The board and its objective are made once per run; updateHud looks the objective up by this
    // same name.
    if (run.sb == null) {
      run.sb = Bukkit.getScoreboardManager().getNewScoreboard();
      Objective obj = run.sb.registerNewObjective("foxy_montana", Criteria.DUMMY,
          Component.text("⛰ SUBE LA MONTAÑA", NamedTextColor.GOLD, TextDecoration.BOLD));
      obj.setDisplaySlot(DisplaySlot.SIDEBAR);
      // Blank number format hides the scores; they only order the rows.
      obj.numberFormat(NumberFormat.blank());
    }
    // Re-applied only when the player is showing another board.
    if (player.getScoreboard() != run.sb) player.setScoreboard(run.sb);
  }

  private void updateHud(Player player, Run run) {
    int pct = (int) Math.round(run.progress * 100);
    Location goal = goalTop();
    // Distance shows 0 when the player is in another world, unlike status, which uses -1.
    long dist = goal != null && player.getWorld().equals(goal.getWorld())
        ? Math.round(player.getLocation().distance(goal)) : 0;
    int elapsed = (int) ((System.currentTimeMillis() - run.startedAt) / 1000);

    if (run.bar != null) {
      // Bar priority: celebration first, then the hold in the goal, then normal progress.
      if (run.celebrate > 0) {
        run.bar.name(Component.text("🏆 ¡En la cima! · victoria " + run.wins + " · nueva subida en "
            + run.celebrate + "…", NamedTextColor.GOLD));
        run.bar.color(BossBar.Color.YELLOW);
        run.bar.progress(1f);
      } else if (run.hold >= 0) {
        run.bar.name(Component.text("🏁 ¡EN LA META! Aguanta " + run.hold + " s", NamedTextColor.GREEN));
        run.bar.color(BossBar.Color.GREEN);
        // Holding with 4 of 10 seconds left fills the bar to 0.6.
        run.bar.progress(clamp01(1 - run.hold / (double) settings.hold()));
      } else {
        // Altitude is shown against goal.getBlockY() - 1, the beacon's own height, since goalTop
        // sits one block above it. Text and bar turn yellow from 40% and green from 75%.
        run.bar.name(Component.text("⛰ " + pct + "% · faltan " + dist + " m · altura "
            + player.getLocation().getBlockY() + (goal != null ? "/" + (goal.getBlockY() - 1) : "")
            + " · ⏱ " + mmss(elapsed), pct >= 75 ? NamedTextColor.GREEN
            : (pct >= 40 ? NamedTextColor.YELLOW : NamedTextColor.AQUA)));
        run.bar.color(pct >= 75 ? BossBar.Color.GREEN : (pct >= 40 ? BossBar.Color.YELLOW : BossBar.Color.BLUE));
        run.bar.progress(clamp01(run.progress));
      }
    }
    if (run.timer != null) {
      // Blanco; amarillo desde los 2 min y rojo desde el último minuto.
      NamedTextColor color = run.left <= 60 ? NamedTextColor.RED
          : (run.left <= 120 ? NamedTextColor.YELLOW : NamedTextColor.WHITE);
      String mode = run.hold >= 0 ? " · en pausa en la meta" : (run.celebrate > 0 ? " · ¡lo lograste!" : "");
      run.timer.name(Component.text("⏳ CUENTA REGRESIVA · " + mmss(run.left) + mode, color, TextDecoration.BOLD));
      run.timer.color(run.left <= 60 ? BossBar.Color.RED
          : (run.left <= 120 ? BossBar.Color.YELLOW : BossBar.Color.WHITE));
      // Fraction of the limit left; Math.max(1, ...) avoids dividing by zero.
      run.timer.progress(clamp01((double) run.left / Math.max(1, settings.timeLimit())));
    }

    showBoard(player, run);
    Objective obj = run.sb.getObjective("foxy_montana");
    if (obj == null) return;
    // Seven fixed rows, plus best time after a win and the last sender's name when set, so at most
    // nine, the size of run.lines.
    List<Component> lines = new ArrayList<>();
    lines.add(Component.text("Progreso  ", NamedTextColor.GRAY)
        .append(Component.text(pct + "%", NamedTextColor.WHITE, TextDecoration.BOLD)));
    lines.add(Component.text("Récord  ", NamedTextColor.GRAY)
        .append(Component.text(Math.round(run.best * 100) + "%", NamedTextColor.GOLD)));
    lines.add(Component.text("Faltan  ", NamedTextColor.GRAY).append(Component.text(dist + " m", NamedTextColor.WHITE)));
    lines.add(Component.text("Tramo  ", NamedTextColor.GRAY)
        .append(Component.text(run.reached + "/" + Math.max(0, settings.route().size() - 1), NamedTextColor.WHITE)));
    lines.add(Component.text("Tiempo  ", NamedTextColor.GRAY).append(Component.text(mmss(elapsed), NamedTextColor.WHITE)));
    lines.add(Component.text("Muertes  ", NamedTextColor.RED).append(Component.text(run.deaths, NamedTextColor.WHITE)));
    lines.add(Component.text("Victorias  ", NamedTextColor.GREEN)
        .append(Component.text(run.wins, NamedTextColor.WHITE, TextDecoration.BOLD)));
    if (run.bestTime >= 0) {
      lines.add(Component.text("Mejor tiempo  ", NamedTextColor.YELLOW)
          .append(Component.text(mmss((int) (run.bestTime / 1000)), NamedTextColor.WHITE)));
    }
    if (run.lastBy != null) {
      lines.add(Component.text("Último: ", NamedTextColor.GRAY).append(Component.text(run.lastBy, NamedTextColor.GOLD)));
    }

    // Row i uses the entry "l" + i with score 9 - i, so row 0 sits at the top; unchanged rows are
    // skipped, and rows beyond the current list have their score reset.
    for (int i = 0; i < run.lines.length; i++) {
      String key = "l" + i;
      if (i < lines.size()) {
        String plain = PlainTextComponentSerializer.plainText().serialize(lines.get(i));
        if (plain.equals(run.lines[i])) continue;
        Score score = obj.getScore(key);
        score.setScore(run.lines.length - i);
        score.customName(lines.get(i));
        run.lines[i] = plain;
      } else if (run.lines[i] != null) {
        run.sb.resetScores(key);
        run.lines[i] = null;
      }
    }
  }
}
