/*
 * Runs a per-player tower defense game in one configured world, where queued enemies walk a
 * waypoint path to a goal and towers placed on fixed slots attack them. Each player's state lives
 * in a Match keyed by UUID, and three repeating tasks drive it: tick once a second advances phase
 * timers, expires towers and redraws the HUD; moveEnemies every ten ticks spawns from the queue
 * and steers enemies; fireTowers every tick lets towers attack. Spawned entities carry a side
 * integer in persistent data (1 enemy, 2 tower mob, 3 tower label), and the event handlers read it
 * to decide targeting, friendly fire, drops and cleanup, while other handlers keep the map from
 * changing. Tower structures are copied from design plots onto slots, and the replaced blocks are
 * written to a journal file so they can be put back after an unclean shutdown. Actions from
 * command queue enemies, bosses, towers and effects; actions that arrive after a game ends are
 * held and replayed when the next game starts.
 */
package com.valrodor.tiktok;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.SculkShrieker;
import org.bukkit.block.data.type.TNT;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.Stray;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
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
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Vector;

/**
 * Listener for the whole game, built once by the plugin; its constructor schedules the three
 * timers, so every later call runs on the server thread through those timers, event handlers or
 * command.
 */
final class TowerDefense implements Listener {

    /**
     * Fallback world name, used when the settings file has no "world" key and again by the reload
     * check in command.
     */
    static final String DEFAULT_WORLD = "TowerDefenseJapon";

    /**
     * Static so the static helpers isTdWorld and world can run without an instance; loadSettings
     * overwrites it on every load or reload.
     */
    private static String worldName = DEFAULT_WORLD;

    /**
     * Static so the static side() can read the tag; it stays null until the constructor runs, and
     * side() returns 0 in that window.
     */
    private static NamespacedKey sideKey;
    private final FoxyPlugin plugin;
    /**
     * ownerKey holds the owning player's UUID as text, nickKey the name credited for an enemy,
     * weightKey the lives an enemy takes at the goal, and towerKey the tower type id on tower
     * mobs.
     */
    private final NamespacedKey ownerKey, nickKey, weightKey, towerKey;
    /**
     * One Match per player UUID; a match outlives a disconnect while its away state lasts, and
     * tick removes it once that state expires.
     */
    private final Map<UUID, Match> matches = new HashMap<>();

    /**
     * PREP, BREAK and OVER are seconds counted down by tick, which runs once per second;
     * TOWER_SECONDS is how long a tower stands before tickTowers removes it.
     */
    private static final int PREP = 20, BREAK = 10, OVER = 15, TOWER_SECONDS = 150;

    /**
     * MAX_ALIVE pauses spawning while that many enemies are tracked; MAX_QUEUE caps the waiting
     * queue for both wave generation and command gifts.
     */
    private static final int MAX_ALIVE = 40, MAX_QUEUE = 120;

    /**
     * Speed multiplier handed to the pathfinder for every waypoint move.
     */
    private static final double WALK_SPEED = 1.5;

    /**
     * Enemy kind: entity is the vanilla entity key, weight is the lives taken when the enemy
     * reaches the goal, weapon picks the main-hand item in spawnEnemy and helmet adds a leather
     * cap; "baby" and "giant" reuse the zombie entity and differ only through setBaby and the boss
     * attributes.
     */
    private record Kind(String id, String entity, String label, int weight, String weapon, boolean helmet) {}

    private static final List<Kind> KINDS = List.of(
            new Kind("zombie", "zombie", "Zombi", 1, "sword", true),
            new Kind("husk", "husk", "Husk", 1, "axe", false),
            new Kind("baby", "zombie", "Zombi bebé", 1, "none", true),
            new Kind("skeleton", "skeleton", "Esqueleto", 1, "bow", true),
            new Kind("creeper", "creeper", "Creeper", 2, "none", false),
            new Kind("pillager", "pillager", "Saqueador", 1, "crossbow", false),
            new Kind("vindicator", "vindicator", "Vindicador", 2, "axe", false),
            new Kind("brute", "piglin_brute", "Piglin bruto", 3, "axe", false),
            new Kind("ravager", "ravager", "Devastador", 5, "none", false),
            new Kind("giant", "zombie", "Zombi gigante", 5, "sword", true));

    /**
     * Normalises the id before matching: lowercases it, strips a "minecraft:" prefix and maps
     * aliases, so "minecraft:piglin_brute" becomes "brute" and "bebe" becomes "baby"; unknown ids
     * give null, and a null id throws on toLowerCase.
     */
    private static Kind kind(String id) {
        id = id.toLowerCase(java.util.Locale.ROOT).replace("minecraft:", "");
        if (id.equals("piglin_brute")) id = "brute";
        if (id.equals("zombie_baby") || id.equals("bebe")) id = "baby";
        for (Kind k : KINDS) if (k.id().equals(id)) return k;
        return null;
    }

    /**
     * One queued enemy; nick is null for wave-generated enemies, and boss gives it raised health
     * and a boss name in spawnEnemy.
     */
    private record Spec(Kind kind, String nick, boolean boss) {}

    /**
     * Tower kind: entity null means the tower has no mobs and fireTower attacks directly from the
     * slot (cannon, lightning, warden); count is how many mobs spawn and range is the targeting
     * radius in blocks.
     */
    private record TowerType(String id, String label, String icon, String entity, int count, int range) {}

    private static final List<TowerType> TOWERS = List.of(
            new TowerType("archer", "Torre de arqueros", "\uD83C\uDFF9", "skeleton", 3, 18),
            new TowerType("ice", "Torre de hielo", "❄", "stray", 3, 18),
            new TowerType("fire", "Torre de fuego", "\uD83D\uDD25", "skeleton", 3, 18),
            new TowerType("golem", "Gólem guardián", "\uD83D\uDEE1", "iron_golem", 1, 12),
            new TowerType("cannon", "Cañón", "\uD83D\uDCA3", null, 0, 14),
            new TowerType("lightning", "Torre de rayos", "⚡", null, 0, 18),
            new TowerType("warden", "Torre de warden", "\uD83D\uDD0A", null, 0, 16),
            new TowerType("blaze", "Torre de blaze", "\uD83D\uDD25", "blaze", 1, 16),
            new TowerType("witch", "Torre de brujas", "\uD83E\uDDEA", "witch", 3, 16));

    /**
     * Maps Spanish and English aliases onto the ids in TOWERS, for example "tnt" or "cañón" to
     * "cannon"; anything else is matched lowercased, and an unknown id returns null.
     */
    private static TowerType towerType(String id) {
        id = switch (id.toLowerCase(java.util.Locale.ROOT)) {
            case "arqueros", "arquero", "arrow", "arrows" -> "archer";
            case "hielo" -> "ice";
            case "fuego", "flame" -> "fire";
            case "golem", "gólem" -> "golem";
            case "canon", "cañon", "cañón", "tnt" -> "cannon";
            case "rayo", "rayos" -> "lightning";
            case "sonic", "sonicboom", "estampido" -> "warden";
            case "bruja", "brujas", "witches" -> "witch";
            default -> id.toLowerCase(java.util.Locale.ROOT);
        };
        for (TowerType t : TOWERS) if (t.id().equals(id)) return t;
        return null;
    }

    /**
     * PAUSED is entered only through start(p, true); tick, moveEnemies and fireTowers all leave a
     * paused match untouched.
     */
    enum Phase { PREP, WAVE, BREAK, OVER, PAUSED }

    /**
     * All state of one player's game; it is replaced rather than reset when a new game starts,
     * with start copying wins, losses and heroHold across.
     */
    private static final class Match {
        final java.util.UUID player;
        Phase phase = Phase.PREP;
        /**
         * secs is the countdown for the current phase, frozen the seconds left on a freeze; lives
         * never drops below 0 and heal never raises it above maxLives.
         */
        int wave = 1, secs = PREP, lives, maxLives, wins, losses, frozen;
        /**
         * While set, tick stops the phase countdown and moveEnemies stops spawning, though towers,
         * movement and the HUD keep running.
         */
        boolean heroHold;
        final Deque<Spec> queue = new ArrayDeque<>();
        /**
         * Enemy UUID to the index of the waypoint it is heading for; spawnEnemy starts every enemy
         * at 0 and moveEnemies advances it.
         */
        final Map<java.util.UUID, Integer> enemies = new LinkedHashMap<>();
        /**
         * Enemy UUID to {x, z, time in ms} of the last place it was seen making progress;
         * moveEnemies uses it to catch stuck enemies and unloadedEnemy to find the chunk of an
         * unloaded one.
         */
        final Map<java.util.UUID, double[]> progress = new HashMap<>();
        /**
         * Per-tick cache for nearestEnemy; foeTick starts at Integer.MIN_VALUE so the first lookup
         * always fills the cache.
         */
        final List<LivingEntity> foeCache = new ArrayList<>();
        int foeTick = Integer.MIN_VALUE;
        /**
         * Towers keyed by slot index into settings.slots, so a slot holds at most one tower per
         * match.
         */
        final Map<Integer, Tower> towers = new HashMap<>();
        /**
         * Name to lives taken by that name's enemies; LinkedHashMap keeps first-credit order and
         * it feeds the loss-screen MVP and the sidebar top three.
         */
        final Map<String, Integer> livesBy = new LinkedHashMap<>();
        /**
         * Counts moveEnemies runs between spawns; a spawn happens on every second run, which is
         * once per 20 ticks.
         */
        int spawnTick;
        String lastBy;
        BossBar bar;
        Scoreboard sb;
        /**
         * Plain text last written to each of the ten sidebar rows, so updateHud only rewrites rows
         * whose text changed.
         */
        final String[] lines = new String[10];
        /**
         * Raw argument arrays of enemy, boss and tower actions received during OVER, capped at
         * MAX_HELD and replayed by start.
         */
        final List<String[]> held = new ArrayList<>();
        /**
         * Absence state for a disconnected player: onQuit and tick begin it, tick checks expired
         * and thaw, and resumeAway ends it and reads back the time spent away.
         */
        final PausaAusente away = new PausaAusente();
        Match(java.util.UUID player) {
            this.player = player;
        }
    }

    /**
     * One placed tower. left counts seconds down in tickTowers and cooldown counts ticks down in
     * fireTowers; built is the structure copied onto the slot, or null when the type has no design
     * or nothing could be placed.
     */
    private static final class Tower {
        final int slot;
        final TowerType type;
        final String nick;
        /**
         * UUIDs of the tower's mobs; onEntitiesLoad and isPiece use this list to decide which
         * tagged entities still belong to a match.
         */
        final List<java.util.UUID> mobs = new ArrayList<>();
        java.util.UUID label;
        /**
         * Where the tower stands: for a golem the chosen path point, otherwise the top of the slot
         * from standAt; the label and direct attacks are placed relative to it.
         */
        Location home;
        /**
         * Spot each non-golem mob is pinned to; tickTowers teleports a mob back when it drifts
         * from it, while the golem has no entry and roams.
         */
        final Map<java.util.UUID, Location> spots = new HashMap<>();
        Placed built;
        int left = TOWER_SECONDS, cooldown;
        Tower(int slot, TowerType type, String nick) {
            this.slot = slot;
            this.type = type;
            this.nick = nick;
        }
    }

    /**
     * Parsed settings: points are block coordinates "x y z", route entries are "x z" corners whose
     * height comes from enemySpawn, and designs maps a tower id to the centre of its design plot.
     */
    private record Settings(int[] playerSpawn, int[] enemySpawn, int[] goal,
                             List<int[]> route, List<int[]> slots, int lives, int waves,
                             Map<String, int[]> designs) {}

    private Settings settings;
    /**
     * Cached waypoint list built lazily by path(); loadSettings sets it to null so a reload
     * rebuilds it.
     */
    private List<Location> path;

    /**
     * Keys are created before loadSettings and before the timers, because the timers and handlers
     * read them; the timer delays of 20, 25 and 21 ticks stagger the first runs of tick,
     * moveEnemies and fireTowers.
     */
    TowerDefense(FoxyPlugin plugin) {
        this.plugin = plugin;
        sideKey = new NamespacedKey(plugin, "td_side");
        ownerKey = new NamespacedKey(plugin, "td_owner");
        nickKey = new NamespacedKey(plugin, "td_nick");
        weightKey = new NamespacedKey(plugin, "td_weight");
        towerKey = new NamespacedKey(plugin, "td_tower");
        loadSettings();
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::moveEnemies, 25L, 10L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::fireTowers, 21L, 1L);
    }

    /**
     * Returns the side tag, 0 for untagged or null entities; a projectile reports its shooter's
     * side, so a tower skeleton's arrow counts as 2 and an enemy's arrow as 1.
     */
    static int side(Entity e) {
        if (sideKey == null || e == null) return 0;
        if (e instanceof Projectile p && p.getShooter() instanceof Entity sh) e = sh;
        Integer s = e.getPersistentDataContainer().get(sideKey, PersistentDataType.INTEGER);
        return s == null ? 0 : s;
    }

    /**
     * Splits on whitespace or commas and parses the first count parts, ignoring extras; "-52 65
     * -46" with count 3 gives {-52, 65, -46}, while null input, "12,5" with count 3 or a
     * non-integer part gives null.
     */
    private static int[] nums(String s, int count) {
        if (s == null) return null;
        String[] parts = s.trim().split("[\\s,]+");
        if (parts.length < count) return null;
        int[] out = new int[count];
        try {
            for (int i = 0; i < count; i++) out[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    private java.io.File settingsFile() {
        return new java.io.File(plugin.getDataFolder(), "towerdefense.yml");
    }

    /**
     * Writes the defaults to disk when the file is missing, then reads each key from the file and
     * falls back to the same key parsed from DEFAULT_SETTINGS when it is absent or unreadable; a
     * write failure is only logged and the built-in defaults still apply.
     */
    private void loadSettings() {
        java.io.File file = settingsFile();
        try {
            if (!file.exists()) {
                plugin.getDataFolder().mkdirs();
                java.nio.file.Files.writeString(file.toPath(), DEFAULT_SETTINGS,
                        java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("towerdef: no se pudo escribir towerdefense.yml: " + e);
        }
        // A missing or unreadable file yields an empty configuration here, so every key then comes
        // from def.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration def = new YamlConfiguration();
        try {
            def.loadFromString(DEFAULT_SETTINGS);
        } catch (Exception ignored) {
        }

        // The world name switches at once; command refuses a reload that changes it while any
        // match or structure exists, since cleanup would then look in the wrong world.
        worldName = cfg.getString("world", DEFAULT_WORLD);
        List<int[]> route = new ArrayList<>();
        List<int[]> slots = new ArrayList<>();
        // The default list is used only when the key is not a list at all; malformed entries
        // inside a configured list are dropped one by one, so a bad route can end up shorter than
        // intended.
        for (String s : (cfg.isList("route") ? cfg.getStringList("route") : def.getStringList("route"))) {
            int[] p = nums(s, 2);
            if (p != null) route.add(p);
        }
        for (String s : (cfg.isList("tower-slots") ? cfg.getStringList("tower-slots")
                : def.getStringList("tower-slots"))) {
            int[] p = nums(s, 3);
            if (p != null) slots.add(p);
        }
        int[] playerSpawn = nums(cfg.getString("player-spawn"), 3);
        int[] enemySpawn = nums(cfg.getString("enemy-spawn"), 3);
        int[] goal = nums(cfg.getString("goal"), 3);
        // lives is clamped to 1..200 and waves to 1..100, so a configured 0 waves still means one
        // wave must be cleared.
        settings = new Settings(
                playerSpawn != null ? playerSpawn : nums(def.getString("player-spawn"), 3),
                enemySpawn != null ? enemySpawn : nums(def.getString("enemy-spawn"), 3),
                goal != null ? goal : nums(def.getString("goal"), 3),
                route, slots,
                Math.max(1, Math.min(200, cfg.getInt("lives", 20))),
                Math.max(1, Math.min(100, cfg.getInt("waves", 10))),
                designs(cfg.isConfigurationSection("tower-designs") ? cfg.getConfigurationSection("tower-designs")
                        : def.getConfigurationSection("tower-designs")));
        // Dropping the cache makes the next path() call rebuild waypoints from the new route.
        path = null;
    }

    /**
     * Written to disk on first start and parsed again on every load as the per-key fallback.
     */
    private static final String DEFAULT_SETTINGS = """
            # Tower Defense (FoxyTikTok): mapa y puntos. Coordenadas "x y z" (route: "x z").
            # Si cambias algo, se aplica con /foxy towerdef <jugador> reload o al reiniciar el servidor.
            world: TowerDefenseJapon
            # player-spawn: patio del castillo (donde aparece y reaparece el jugador)
            player-spawn: 28 73 8
            # enemy-spawn: corral de los enemigos (salen aquí)
            enemy-spawn: -52 65 -46
            # goal: puerta del castillo (los enemigos que llegan aquí le quitan vidas)
            goal: 18 65 8
            # route: el camino por el centro (del corral a la puerta), en orden: "x z" de cada esquina
            route:
              - -51 -46
              - -12 -46
              - -12 -22
              - -42 -22
              - -42 8
              - 18 8
            # tower-slots: casillas de 5x5 para las torres (centro)
            tower-slots:
              - -40 65 -40
              - -20 65 -40
              - -20 65 -54
              - -4 65 -40
              - -20 65 -16
              - -50 65 -16
              - -34 65 0
              - -50 65 2
              - -26 65 0
              - 12 65 0
              - 20 65 16
            # lives: vidas del castillo · waves: oleadas para ganar
            lives: 20
            waves: 10
            # tower-designs: parcelas de prueba (bloque de diamante; aquí la altura de encima, como en tower-slots) con el
            # diseño de cada torre. Al poner una torre se copia lo construido en el 5x5 de su parcela (sin pasto, flores,
            # letreros ni hojas) encima de la casilla, y al acabarse la torre la casilla vuelve a quedar como estaba.
            tower-designs:
              ice: -2 65 -78
              archer: 4 65 -78
              blaze: 10 65 -78
              fire: 16 65 -78
              warden: 16 65 -72
              lightning: 22 65 -78
              cannon: 28 65 -78
              witch: 34 65 -78
            """;

    /**
     * Keys go through towerType, so aliases such as "hielo" are accepted; entries with an unknown
     * type or bad coordinates are skipped, and two keys resolving to the same id leave whichever
     * comes later in the section.
     */
    private static Map<String, int[]> designs(ConfigurationSection section) {
        Map<String, int[]> out = new HashMap<>();
        if (section == null) return out;
        for (String key : section.getKeys(false)) {
            TowerType type = towerType(key);
            int[] p = nums(section.getString(key), 3);
            if (type != null && p != null) out.put(type.id(), p);
        }
        return out;
    }

    /**
     * Case-insensitive, matching how world() finds the world by name.
     */
    static boolean isTdWorld(World w) {
        return w != null && w.getName().equalsIgnoreCase(worldName);
    }

    /**
     * Returns only an already loaded world, never loading one; callers treat null as the game
     * being unavailable right now.
     */
    static World world() {
        for (World w : Bukkit.getWorlds())
            if (w.getName().equalsIgnoreCase(worldName)) return w;
        return null;
    }

    /**
     * True when the world is loaded or its folder holds a level.dat, so loadWorld never makes a
     * fresh world from nothing.
     */
    boolean available() {
        return world() != null
                || new java.io.File(Bukkit.getWorldContainer(),
                worldName + java.io.File.separator + "level.dat").isFile();
    }

    /**
     * Loads an existing world on demand through WorldCreator; returns null when there is neither a
     * loaded world nor a level.dat.
     */
    World loadWorld() {
        World w = world();
        if (w == null && available()) w = new WorldCreator(worldName).createWorld();
        return w;
    }

    /**
     * Centres the point on its block in x and z and keeps y as given.
     */
    private Location at(World w, int[] p) {
        return new Location(w, p[0] + 0.5, p[1], p[2] + 0.5);
    }

    /**
     * Faces the player along the flat direction from the spawn to the goal, since setY(0) drops
     * the vertical part; returns null while the world is not loaded.
     */
    Location playerSpawn() {
        World w = world();
        if (w == null) return null;
        Location l = Hub.safeSpot(at(w, settings.playerSpawn()));
        l.setDirection(at(w, settings.goal()).toVector().subtract(l.toVector()).setY(0));
        return l;
    }

    /**
     * Reuses the cache while its first point belongs to the loaded world, otherwise samples each
     * route segment about every 6 blocks: a 39-block segment gives n = ceil(39 / 6) = 7 points at
     * t = 0, 1/7 … 6/7, about 5.6 blocks apart, and the final corner is appended once at the end.
     */
    private List<Location> path() {
        World w = world();
        if (w == null) return List.of();
        if (path != null && !path.isEmpty() && path.get(0).isWorldLoaded()
                && path.get(0).getWorld() == w) return path;
        List<Location> out = new ArrayList<>();
        List<int[]> route = settings.route();
        // Every waypoint starts its height search at the enemy spawn height, because route entries
        // only carry x and z.
        int y = settings.enemySpawn()[1];
        for (int k = 0; k + 1 < route.size(); k++) {
            int[] a = route.get(k), b = route.get(k + 1);
            int n = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) / 6.0));
            for (int i = 0; i < n; i++) {
                double t = (double) i / n;
                out.add(walkSpot(w, a[0] + (b[0] - a[0]) * t, y, a[1] + (b[1] - a[1]) * t));
            }
        }
        if (!route.isEmpty()) {
            int[] last = route.get(route.size() - 1);
            out.add(walkSpot(w, last[0], y, last[1]));
        }
        path = out;
        return out;
    }

    /**
     * Scans upward from y0 to y0 + 6 and returns the lowest spot with a solid, non-liquid floor
     * and two passable, non-liquid blocks for body and head; with none, it falls back to
     * Hub.safeSpot at y0.
     */
    private static Location walkSpot(World w, double x, int y0, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        for (int y = y0; y <= y0 + 6; y++)
            if (w.getBlockAt(bx, y - 1, bz).getType().isSolid()
                    && !w.getBlockAt(bx, y - 1, bz).isLiquid()
                    && w.getBlockAt(bx, y, bz).isPassable()
                    && !w.getBlockAt(bx, y, bz).isLiquid()
                    && w.getBlockAt(bx, y + 1, bz).isPassable())
                return new Location(w, bx + 0.5, y, bz + 0.5);
        return Hub.safeSpot(new Location(w, bx + 0.5, y0, bz + 0.5));
    }

    /**
     * Explosions still go off and hurt entities, but clearing the block list keeps them from
     * breaking the map.
     */
    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        if (isTdWorld(e.getLocation().getWorld())) e.blockList().clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        if (isTdWorld(e.getBlock().getWorld())) e.blockList().clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        if (isTdWorld(e.getBlock().getWorld())) e.setCancelled(true);
    }

    /**
     * The only ignition allowed in the world is flint and steel used by a player in creative;
     * every other cause, including fire spread and lightning, is cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        if (!isTdWorld(e.getBlock().getWorld())) return;
        if (e.getCause() != BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL
                || e.getPlayer() == null
                || e.getPlayer().getGameMode() != GameMode.CREATIVE) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFade(BlockFadeEvent e) {
        if (isTdWorld(e.getBlock().getWorld())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onLeaves(LeavesDecayEvent e) {
        if (isTdWorld(e.getBlock().getWorld())) e.setCancelled(true);
    }

    /**
     * Any non-player living entity or projectile changing a block is stopped, so endermen,
     * ravagers and the like cannot alter the map.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMobGrief(EntityChangeBlockEvent e) {
        if (isTdWorld(e.getBlock().getWorld())
                && (e.getEntity() instanceof Projectile
                || (e.getEntity() instanceof LivingEntity && !(e.getEntity() instanceof Player))))
            e.setCancelled(true);
    }

    /**
     * Paintings and item frames can only be broken by a creative player; physics and other
     * removers are cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent e) {
        if (!isTdWorld(e.getEntity().getWorld())) return;
        if (e instanceof HangingBreakByEntityEvent be
                && be.getRemover() instanceof Player p
                && p.getGameMode() == GameMode.CREATIVE) return;
        e.setCancelled(true);
    }

    /**
     * Armor stands and hanging entities take damage only from a direct hit by a creative player; a
     * projectile from that player has the projectile as damager and is cancelled too.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDecorHurt(EntityDamageEvent e) {
        Entity ent = e.getEntity();
        if ((!(ent instanceof ArmorStand) && !(ent instanceof Hanging))
                || !isTdWorld(ent.getWorld())) return;
        if (e instanceof EntityDamageByEntityEvent be
                && be.getDamager() instanceof Player p
                && p.getGameMode() == GameMode.CREATIVE) return;
        e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFrameUse(PlayerInteractEntityEvent e) {
        if (e.getRightClicked() instanceof Hanging
                && isTdWorld(e.getPlayer().getWorld())
                && e.getPlayer().getGameMode() != GameMode.CREATIVE)
            e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onStandUse(PlayerArmorStandManipulateEvent e) {
        if (isTdWorld(e.getPlayer().getWorld())
                && e.getPlayer().getGameMode() != GameMode.CREATIVE)
            e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTrample(PlayerInteractEvent e) {
        if (e.getAction() == Action.PHYSICAL && e.getClickedBlock() != null
                && e.getClickedBlock().getType() == Material.FARMLAND
                && isTdWorld(e.getPlayer().getWorld())) e.setCancelled(true);
    }

    /**
     * Only natural and vanilla-driven reasons are listed, so entities spawned by the plugin itself
     * through spawnEntity pass through.
     */
    @EventHandler(ignoreCancelled = true)
    public void onNaturalSpawn(CreatureSpawnEvent e) {
        if (!isTdWorld(e.getLocation().getWorld())) return;
        switch (e.getSpawnReason()) {
            case NATURAL, CHUNK_GEN, PATROL, RAID, VILLAGE_INVASION,
                 REINFORCEMENTS, TRAP, JOCKEY, MOUNT, SPAWNER, TRIAL_SPAWNER ->
                    e.setCancelled(true);
            default -> {
            }
        }
    }

    /**
     * Only a change to rain is cancelled; a change back to clear weather goes through.
     */
    @EventHandler(ignoreCancelled = true)
    public void onRain(WeatherChangeEvent e) {
        if (isTdWorld(e.getWorld()) && e.toWeatherState()) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onThunder(ThunderChangeEvent e) {
        if (isTdWorld(e.getWorld()) && e.toThunderState()) e.setCancelled(true);
    }

    /**
     * Only players in a match are stopped from dropping items, so the kit cannot be thrown away
     * during a game.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (matches.containsKey(e.getPlayer().getUniqueId())
                && isTdWorld(e.getPlayer().getWorld())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEnderChest(InventoryOpenEvent e) {
        if (e.getInventory().getType() == InventoryType.ENDER_CHEST
                && isTdWorld(e.getPlayer().getWorld())
                && e.getPlayer().getGameMode() != GameMode.CREATIVE)
            e.setCancelled(true);
    }

    /**
     * HIGH priority, so it overrides what vanilla decided: enemies (1) never target other enemies
     * or untagged non-players, skip invulnerable tower mobs (every tower mob but the golem), and
     * ignore players farther than 8 blocks (64 is 8 squared) or in another world; tower mobs (2)
     * target only enemies; untagged mobs are left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        int me = side(e.getEntity());
        if (me == 0) return;
        if (e.getTarget() == null) return;
        int oth = side(e.getTarget());
        if (me == 1 && (oth == 1 || (oth == 0 && !(e.getTarget() instanceof Player))))
            e.setCancelled(true);
        if (me == 1 && oth == 2 && e.getTarget().isInvulnerable()) e.setCancelled(true);
        if (me == 1 && e.getTarget() instanceof Player hp
                && (!hp.getWorld().equals(e.getEntity().getWorld())
                || hp.getLocation().distanceSquared(e.getEntity().getLocation()) > 64))
            e.setCancelled(true);
        if (me == 2 && oth != 1) e.setCancelled(true);
    }

    /**
     * Tagged entities never convert, for example zombie to drowned or piglin to zombified piglin,
     * because conversion replaces the entity and its UUID would no longer match the enemies or
     * tower maps.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTransform(EntityTransformEvent e) {
        if (side(e.getEntity()) != 0) e.setCancelled(true);
    }

    /**
     * Runs when a chunk's entities load: any tagged entity that no match still tracks as an enemy,
     * tower mob or tower label is removed, which clears leftovers from matches that ended while
     * the chunk was unloaded.
     */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent e) {
        if (!isTdWorld(e.getWorld())) return;
        for (Entity en : e.getEntities()) {
            if (side(en) == 0) continue;
            boolean keep = false;
            for (Match m : matches.values()) {
                if (m.enemies.containsKey(en.getUniqueId())) {
                    keep = true;
                    break;
                }
                for (Tower t : m.towers.values())
                    if (t.mobs.contains(en.getUniqueId())
                            || en.getUniqueId().equals(t.label)) {
                        keep = true;
                        break;
                    }
                if (keep) break;
            }
            if (!keep) en.remove();
        }
    }

    /**
     * Non-creative players cannot open chests, barrels and other container blocks in the world.
     */
    @EventHandler(ignoreCancelled = true)
    public void onContainer(InventoryOpenEvent e) {
        if (isTdWorld(e.getPlayer().getWorld())
                && e.getPlayer().getGameMode() != GameMode.CREATIVE
                && e.getInventory().getHolder() instanceof Container)
            e.setCancelled(true);
    }

    /**
     * Keeps the celebration fireworks from hurting anyone in the world.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFireworkHurt(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof Firework && isTdWorld(e.getEntity().getWorld()))
            e.setCancelled(true);
    }

    /**
     * Same nonzero side never hurts itself; towers (2) cannot hurt players or untagged
     * non-players; and a player, whether hitting directly or with a projectile, cannot hurt a
     * tower mob; a tower arrow hitting another tower mob is cancelled by the first rule because
     * both sides read as 2.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFriendlyFire(EntityDamageByEntityEvent e) {
        int a = side(e.getDamager()), b = side(e.getEntity());
        if (a != 0 && a == b) {
            e.setCancelled(true);
            return;
        }
        if (a == 2 && e.getEntity() instanceof Player) e.setCancelled(true);
        if (a == 2 && b == 0 && !(e.getEntity() instanceof Player)) e.setCancelled(true);
        Entity who = (e.getDamager() instanceof Projectile pr
                && pr.getShooter() instanceof Entity sh) ? sh : e.getDamager();
        if (b == 2 && who instanceof Player) e.setCancelled(true);
    }

    /**
     * Tagged entities do not burn from sunlight or other environmental causes, while ignition by
     * an entity (flame arrows, fireballs) is kept so the fire and blaze towers can set enemies
     * alight.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent e) {
        if (side(e.getEntity()) != 0 && !(e instanceof EntityCombustByEntityEvent))
            e.setCancelled(true);
    }

    /**
     * Every entity UUID a match owns: enemies, tower mobs and tower labels; handed to the away
     * tracking when the player goes offline.
     */
    private static List<java.util.UUID> pieces(Match m) {
        List<java.util.UUID> out = new ArrayList<>(m.enemies.keySet());
        for (Tower t : m.towers.values()) {
            out.addAll(t.mobs);
            if (t.label != null) out.add(t.label);
        }
        return out;
    }

    /**
     * Same membership as pieces, checked without building the list.
     */
    private static boolean isPiece(Match m, java.util.UUID u) {
        if (m.enemies.containsKey(u)) return true;
        for (Tower t : m.towers.values())
            if (t.mobs.contains(u) || u.equals(t.label)) return true;
        return false;
    }

    /**
     * True only when the player has a match and is still in the game world.
     */
    boolean keepsOnJoin(Player p) {
        return matches.containsKey(p.getUniqueId()) && isTdWorld(p.getWorld());
    }

    /**
     * end() returns the time away in milliseconds; adding it to each progress timestamp keeps
     * moveEnemies from counting the offline time toward its 8-second stuck check, and the boss bar
     * and sidebar are shown again to the returning player.
     */
    private void resumeAway(Player p, Match m) {
        long fuera = m.away.end();
        for (double[] pr : m.progress.values()) pr[2] += fuera;
        if (m.bar != null) p.showBossBar(m.bar);
        showBoard(p, m);
        p.sendMessage(Component.text("Tower Defense: la partida sigue donde quedó", NamedTextColor.YELLOW));
        plugin.getLogger().info("towerdef: " + p.getName() + " volvió; la partida sigue (fuera "
                + fuera / 1000 + " s)");
    }

    boolean inMatch(Player p) {
        return matches.containsKey(p.getUniqueId());
    }

    /**
     * True while the player is in the world with a running match (PREP, WAVE or BREAK) and the
     * route yields at least one waypoint.
     */
    boolean heroCanStart(Player p) {
        Match m = matches.get(p.getUniqueId());
        return m != null && isTdWorld(p.getWorld())
                && (m.phase == Phase.PREP || m.phase == Phase.WAVE || m.phase == Phase.BREAK)
                && !path().isEmpty();
    }

    void heroHold(Player p, boolean on) {
        Match m = matches.get(p.getUniqueId());
        if (m != null) m.heroHold = on;
    }

    List<Location> heroRoute() {
        return path();
    }

    Location heroGoal(World w) {
        return at(w, settings.goal());
    }

    /**
     * Takes 10% of max lives, rounded up and at least 1: with 20 max lives that is 2, with 5 it is
     * ceil(0.5) = 1; ignored once the game is OVER, and ends it when lives reach 0.
     */
    void heroHit(Player p) {
        Match m = matches.get(p.getUniqueId());
        if (m == null || m.phase == Phase.OVER) return;
        int dmg = Math.max(1, (int) Math.ceil(m.maxLives * 0.1));
        m.lives = Math.max(0, m.lives - dmg);
        p.playSound(p.getLocation(), Sound.ENTITY_IRON_GOLEM_DAMAGE, 1f, 0.7f);
        p.sendActionBar(Component.text("\uD83D\uDC94 −" + dmg + " al castillo (Herobrine) · quedan "
                + m.lives, NamedTextColor.RED));
        if (m.lives <= 0) endGame(p, m, false);
    }

    void start(Player p) {
        start(p, false);
    }

    /**
     * Always builds a fresh Match, after cleanup has removed the old one's entities, structures,
     * bar and board; wins, losses and heroHold are carried over. The kit and heal are skipped for
     * a dead player and for a creative player being paused, and a paused start neither teleports
     * nor changes game mode.
     */
    void start(Player p, boolean paused) {
        Match old = matches.remove(p.getUniqueId());
        if (old != null) cleanup(p, old);
        Match m = new Match(p.getUniqueId());
        m.lives = m.maxLives = settings.lives();
        if (old != null) {
            m.wins = old.wins;
            m.losses = old.losses;
            m.heroHold = old.heroHold;
        }
        // The match is registered before gifts are replayed below, since command looks the
        // player's match up in the map.
        matches.put(p.getUniqueId(), m);
        for (PotionEffect pe : p.getActivePotionEffects())
            p.removePotionEffect(pe.getType());
        if (!p.isDead() && !(paused && p.getGameMode() == GameMode.CREATIVE)) {
            p.getInventory().clear();
            giveKit(p);
            healFull(p);
        }
        p.setLevel(0);
        p.setExp(0f);
        if (!paused) {
            Location at = playerSpawn();
            if (at != null) plugin.hub().teleportQuiet(p, at);
            plugin.hub().restoreGameMode(p, GameMode.ADVENTURE);
        }
        // A new boss bar is made for every game; cleanup hid the old one from the player.
        m.bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.GREEN, BossBar.Overlay.NOTCHED_10);
        p.showBossBar(m.bar);
        showBoard(p, m);
        if (paused) {
            m.phase = Phase.PAUSED;
            m.secs = 0;
            title(p, Component.text("⏸ TOWER DEFENSE EN PAUSA", NamedTextColor.YELLOW, TextDecoration.BOLD),
                    Component.text("Todo reiniciado · sigue con /foxy towerdef " + p.getName() + " start",
                            NamedTextColor.WHITE));
            p.playSound(p.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.8f, 1.0f);
            updateHud(p, m);
        } else beginPrep(p, m, true);
        // Held gifts carry into a paused match; otherwise they are replayed through command on a
        // copy of the list, and since the new match is in PREP they are queued or placed normally
        // rather than held again.
        if (old != null && !old.held.isEmpty()) {
            if (paused) m.held.addAll(old.held);
            else for (String[] a : new ArrayList<>(old.held))
                command(Bukkit.getConsoleSender(), p, a);
        }
    }

    /**
     * Ends the match if there is one; potion effects are also cleared for a player in the world
     * who had no match.
     */
    void stop(Player p) {
        Match m = matches.remove(p.getUniqueId());
        if (m != null) cleanup(p, m);
        if (m != null || isTdWorld(p.getWorld()))
            for (PotionEffect pe : p.getActivePotionEffects())
                p.removePotionEffect(pe.getType());
    }

    /**
     * The main scoreboard is restored only while the player still shows this match's board, so a
     * board set by other code is left in place.
     */
    private void cleanup(Player p, Match m) {
        clearField(m);
        if (m.bar != null) p.hideBossBar(m.bar);
        if (m.sb != null && p.getScoreboard() == m.sb)
            p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }

    /**
     * Removes only enemies whose entity is loaded; unloaded ones stay in the world untracked and
     * are removed by onEntitiesLoad when their chunk loads. holdJournal batches the structure
     * restores into the single save below, made only while the world is loaded.
     */
    private void clearField(Match m) {
        for (java.util.UUID u : m.enemies.keySet()) {
            Entity e = Bukkit.getEntity(u);
            if (e != null) e.remove();
        }
        m.enemies.clear();
        m.progress.clear();
        m.queue.clear();

        holdJournal = true;
        try {
            for (Tower t : new ArrayList<>(m.towers.values())) removeTower(m, t, false);
        } finally {
            holdJournal = false;
        }
        if (world() != null) saveJournal();
    }

    /**
     * Clears every match; offline players get only their field cleared, since there is no player
     * to reset the bar and board on.
     */
    void shutdown() {
        for (java.util.UUID u : new ArrayList<>(matches.keySet())) {
            Player p = Bukkit.getPlayer(u);
            Match m = matches.remove(u);
            if (p != null) cleanup(p, m);
            else clearField(m);
        }
    }

    /**
     * Starts games for players already standing in the world who are alive, outside a match and
     * not in creative.
     */
    void resumeOnline() {
        for (Player p : Bukkit.getOnlinePlayers())
            if (isTdWorld(p.getWorld()) && !p.isDead()
                    && !inMatch(p) && p.getGameMode() != GameMode.CREATIVE) start(p);
    }

    /**
     * first selects the opening title; the countdown is PREP seconds, though the BREAK branch of
     * tick shortens it to 5 right after calling this.
     */
    private void beginPrep(Player p, Match m, boolean first) {
        m.phase = Phase.PREP;
        m.secs = PREP;
        title(p, Component.text(first ? "\uD83C\uDFEF TOWER DEFENSE" : "OLEADA " + m.wave,
                        NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text(first ? "Defiende el castillo: los enemigos vienen por el camino"
                        : "Prepárate · el chat te pone torres", NamedTextColor.WHITE));
        p.playSound(p.getLocation(), Sound.EVENT_RAID_HORN, 0.5f, 1.3f);
    }

    /**
     * Queues n = 4 + 2 × wave random enemies from a pool that widens with the wave: at wave 3, n =
     * 10 drawn from zombie, zombie, husk, skeleton, creeper, baby and vindicator, so a zombie has
     * a 2 in 7 chance each draw. Every fifth wave adds one boss, a giant on multiples of 10 and a
     * ravager otherwise.
     */
    private void beginWave(Player p, Match m) {
        m.phase = Phase.WAVE;
        int n = 4 + 2 * m.wave;
        List<String> pool = new ArrayList<>(List.of("zombie", "zombie", "husk", "skeleton"));
        if (m.wave >= 2) pool.addAll(List.of("creeper", "baby"));
        if (m.wave >= 3) pool.add("vindicator");
        if (m.wave >= 4) pool.add("pillager");
        if (m.wave >= 6) pool.add("brute");
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Wave enemies go to the back of the queue, so gifts queued with addFirst spawn ahead of
        // them; the title still reports n even when MAX_QUEUE cut the queue short.
        for (int i = 0; i < n && m.queue.size() < MAX_QUEUE; i++)
            m.queue.add(new Spec(kind(pool.get(r.nextInt(pool.size()))), null, false));
        if (m.wave % 5 == 0)
            m.queue.add(new Spec(kind(m.wave % 10 == 0 ? "giant" : "ravager"), null, true));
        title(p, Component.text("⚔ OLEADA " + m.wave, NamedTextColor.RED, TextDecoration.BOLD),
                Component.text(n + (m.wave % 5 == 0 ? " enemigos + JEFE" : " enemigos")
                        + " · ¡defiende la puerta!", NamedTextColor.WHITE));
        p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 1.4f);
    }

    /**
     * Counts the result, names as MVP the credited name that took the most lives, and clears the
     * field; the match stays in the map in OVER and tick restarts it after OVER seconds.
     */
    private void endGame(Player p, Match m, boolean win) {
        m.phase = Phase.OVER;
        m.secs = OVER;
        if (win) m.wins++;
        else m.losses++;
        String mvp = m.livesBy.entrySet().stream()
                .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        clearField(m);
        title(p, Component.text(win ? "\uD83C\uDFC6 ¡CASTILLO A SALVO!" : "☠ CAYÓ EL CASTILLO",
                        win ? NamedTextColor.GOLD : NamedTextColor.DARK_RED, TextDecoration.BOLD),
                Component.text(win ? "Superaste las " + settings.waves() + " oleadas"
                        : "Oleada " + m.wave + (mvp != null ? " · MVP del chat: " + mvp : ""),
                        NamedTextColor.WHITE));
        p.playSound(p.getLocation(), win ? Sound.UI_TOAST_CHALLENGE_COMPLETE
                : Sound.ENTITY_WITHER_DEATH, 1f, 1f);
        if (win) fireworks(p);
    }

    /**
     * Five fireworks within 3 blocks of the player in x and z; onFireworkHurt cancels their
     * damage.
     */
    private void fireworks(Player p) {
        for (int i = 0; i < 5; i++) {
            Location at = p.getLocation().add(ThreadLocalRandom.current().nextDouble(-3, 3), 1,
                    ThreadLocalRandom.current().nextDouble(-3, 3));
            p.getWorld().spawn(at, Firework.class, f -> {
                FireworkMeta fm = f.getFireworkMeta();
                fm.addEffect(FireworkEffect.builder().withColor(Color.RED, Color.WHITE)
                        .with(FireworkEffect.Type.BALL_LARGE).build());
                fm.setPower(1);
                f.setFireworkMeta(fm);
            });
        }
    }

    /**
     * Runs once per second. With the world loaded it restores the journal once, raises difficulty
     * to at least NORMAL, turns survival into adventure, grants flight, and starts a game for idle
     * adventure players that the hub reports as having nothing to lose.
     */
    private void tick() {
        World w = world();
        if (w != null) {
            checkJournal(w);
            if (w.getDifficulty() == Difficulty.PEACEFUL
                    || w.getDifficulty() == Difficulty.EASY)
                w.setDifficulty(Difficulty.NORMAL);
            Hub.keepDayClear(w);
            for (Player p : w.getPlayers()) {
                if (p.getGameMode() == GameMode.SURVIVAL) p.setGameMode(GameMode.ADVENTURE);
                if ((p.getGameMode() == GameMode.ADVENTURE
                        || p.getGameMode() == GameMode.SURVIVAL) && !p.getAllowFlight())
                    p.setAllowFlight(true);
                if (!p.isDead() && !inMatch(p)
                        && p.getGameMode() == GameMode.ADVENTURE
                        && plugin.hub().nothingToLose(p))
                    start(p);
            }
        }
        // Iterates over a copy because stop, start and the expiry branch all change matches during
        // the loop.
        for (java.util.UUID u : new ArrayList<>(matches.keySet())) {
            Player p = Bukkit.getPlayer(u);
            Match m = matches.get(u);
            if (p == null) {

                // While the player is offline the match only waits; once the absence limit passes,
                // the field is cleared and the match dropped for good.
                if (!m.away.away()) m.away.begin(plugin, pieces(m));
                if (m.away.expired()) {
                    plugin.getLogger().info("towerdef: el jugador lleva "
                            + PausaAusente.limitMinutes() + " min desconectado; la partida termina");
                    clearField(m);
                    m.away.clear();
                    matches.remove(u);
                }
                continue;
            }
            // A player who left the world without quitting ends the match; this is how the stop
            // action, which only sends the player to the lobby, finally ends the game.
            if (!isTdWorld(p.getWorld())) {
                stop(p);
                continue;
            }
            if (m.away.away()) resumeAway(p, m);
            // The first predicate says which UUIDs belong to the match; the second is false for
            // enemies while a freeze is still running and true for everything else, so enemies
            // stay frozen.
            m.away.thaw(plugin, b -> isPiece(m, b),
                    b -> !m.enemies.containsKey(b) || m.frozen <= 0);
            // An enemy whose entity cannot be found is kept when it is held by the away tracking
            // or its chunk is unloaded; otherwise missing, invalid or dead enemies are dropped
            // together with their progress entry.
            m.enemies.keySet().removeIf(uid -> {
                Entity e = Bukkit.getEntity(uid);
                if (e == null && (m.away.holds(uid) || unloadedEnemy(p.getWorld(), m, uid)))
                    return false;
                boolean gone = e == null || !e.isValid() || e.isDead();
                if (gone) m.progress.remove(uid);
                return gone;
            });
            tickTowers(p, m);
            // A freeze of 8 seconds runs out after 8 ticks of this method; on the tick it reaches
            // 0, setFrozen gives enemies their AI back.
            if (m.frozen > 0 && --m.frozen == 0) setFrozen(m, false);
            // While held, only the HUD updates; phase timers do not advance.
            if (m.heroHold) {
                updateHud(p, m);
                continue;
            }
            switch (m.phase) {
                case PREP -> {
                    if (--m.secs <= 0) beginWave(p, m);
                }
                case WAVE -> {
                    // A wave ends only when nothing is queued and no enemy is tracked; clearing
                    // the last configured wave wins instead of starting a break.
                    if (m.queue.isEmpty() && m.enemies.isEmpty()) {
                        if (m.wave >= settings.waves()) {
                            endGame(p, m, true);
                            break;
                        }
                        m.phase = Phase.BREAK;
                        m.secs = BREAK;
                        title(p, Component.text("✔ OLEADA " + m.wave + " SUPERADA",
                                NamedTextColor.GREEN, TextDecoration.BOLD),
                                Component.text("Siguiente en " + BREAK + " s", NamedTextColor.WHITE));
                        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.6f, 1.3f);
                    }
                }
                // After BREAK seconds the wave number rises and prep begins, but secs is then cut
                // to 5, so only the first prep lasts the full PREP seconds.
                case BREAK -> {
                    if (--m.secs <= 0) {
                        m.wave++;
                        beginPrep(p, m, false);
                        m.secs = 5;
                    }
                }
                // The restart countdown is held at 1 or more while the player is dead, in creative
                // or in spectator, so a new game never starts under those conditions.
                case OVER -> {

                    if (p.isDead() || p.getGameMode() == GameMode.CREATIVE
                            || p.getGameMode() == GameMode.SPECTATOR) {
                        m.secs = Math.max(m.secs, 1);
                        break;
                    }
                    if (--m.secs <= 0) {
                        // Wins and losses are read before start replaces the match and written
                        // onto the new one; continue skips the HUD update for the old match.
                        int wins = m.wins, losses = m.losses;
                        start(p);
                        Match nuevo = matches.get(p.getUniqueId());
                        if (nuevo != null) {
                            nuevo.wins = wins;
                            nuevo.losses = losses;
                        }
                        continue;
                    }
                }
                case PAUSED -> {
                }
            }
            updateHud(p, m);
        }
    }

    /**
     * Runs every 10 ticks for each online player in the world whose match is neither OVER nor
     * PAUSED. Spawning happens on every second run; movement is skipped entirely during a freeze.
     */
    private void moveEnemies() {
        long now = System.currentTimeMillis();
        for (java.util.UUID u : new ArrayList<>(matches.keySet())) {
            Player p = Bukkit.getPlayer(u);
            Match m = matches.get(u);
            if (p == null || m == null || !isTdWorld(p.getWorld())
                    || m.phase == Phase.OVER || m.phase == Phase.PAUSED) continue;
            if (!m.heroHold && !m.queue.isEmpty() && m.enemies.size() < MAX_ALIVE
                    && ++m.spawnTick >= 2) {
                m.spawnTick = 0;
                spawnEnemy(p, m, m.queue.poll());
            }
            if (m.frozen > 0) continue;
            List<Location> way = path();
            if (way.isEmpty()) continue;
            Location goal = at(p.getWorld(), settings.goal());
            // Only a living player in adventure or survival draws enemies off the path.
            boolean eligible = !p.isDead() && (p.getGameMode() == GameMode.ADVENTURE
                    || p.getGameMode() == GameMode.SURVIVAL);
            for (Map.Entry<java.util.UUID, Integer> e : new ArrayList<>(m.enemies.entrySet())) {
                if (!(Bukkit.getEntity(e.getKey()) instanceof Mob mob) || !mob.isValid()) continue;
                Location loc = mob.getLocation();
                // An enemy within 2.8 blocks of the goal horizontally and 4 vertically counts as
                // arrived and costs lives.
                if (Math.hypot(loc.getX() - goal.getX(), loc.getZ() - goal.getZ()) < 2.8
                        && Math.abs(loc.getY() - goal.getY()) < 4) {
                    reachGoal(p, m, mob);
                    continue;
                }
                // Within 7 blocks (49 is 7 squared) the enemy chases the player; its progress is
                // refreshed so chasing never counts as being stuck.
                if (eligible && p.getWorld().equals(loc.getWorld())
                        && p.getLocation().distanceSquared(loc) < 49) {
                    if (mob.getTarget() != p) mob.setTarget(p);
                    m.progress.put(e.getKey(), new double[]{loc.getX(), loc.getZ(), now});
                    continue;
                }
                // Away from the player, any target is dropped unless it is an iron golem within 5
                // blocks (25 is 5 squared), so enemies keep fighting the golem tower but otherwise
                // return to the path.
                if (mob.getTarget() != null
                        && !(mob.getTarget() instanceof IronGolem g
                        && g.getLocation().distanceSquared(loc) < 25))
                    mob.setTarget(null);
                // Clamped so an index past the end still points at the last waypoint.
                int idx = Math.min(e.getValue(), way.size() - 1);
                Location target = way.get(idx);
                // The waypoint counts as reached within 2.5 blocks horizontally, except the last
                // one, which the enemy keeps walking toward until the goal check catches it.
                boolean reached = Math.hypot(loc.getX() - target.getX(),
                        loc.getZ() - target.getZ()) < 2.5 && idx < way.size() - 1;
                if (reached) {
                    e.setValue(++idx);
                    target = way.get(idx);
                }
                // A new path is requested only after advancing or when the pathfinder has none, so
                // the current route is not recomputed every run.
                if (reached || !mob.getPathfinder().hasPath())
                    mob.getPathfinder().moveTo(target, WALK_SPEED);
                double[] pr = m.progress.get(e.getKey());
                // Moving more than 1.5 blocks resets the stuck timer; staying within 1.5 blocks
                // for over 8000 ms teleports the enemy onto its current waypoint, facing the way
                // it was heading, and restarts the timer there.
                if (pr == null || Math.hypot(loc.getX() - pr[0], loc.getZ() - pr[1]) > 1.5)
                    m.progress.put(e.getKey(), new double[]{loc.getX(), loc.getZ(), now});
                else if (now - pr[2] > 8000) {
                    Location back = target.clone();
                    mob.teleport(back.setDirection(target.toVector().subtract(loc.toVector())));
                    m.progress.put(e.getKey(), new double[]{target.getX(), target.getZ(), now});
                }
            }
        }
    }

    /**
     * Lives lost equal the enemy's weight tag, 1 if missing, so a ravager of weight 5 costs 5; the
     * enemy is untracked and removed before lives are checked, and endGame runs only if the game
     * is not already OVER.
     */
    private void reachGoal(Player p, Match m, Mob mob) {
        int dmg = mob.getPersistentDataContainer().getOrDefault(weightKey, PersistentDataType.INTEGER, 1);
        String nick = mob.getPersistentDataContainer().get(nickKey, PersistentDataType.STRING);
        m.enemies.remove(mob.getUniqueId());
        m.progress.remove(mob.getUniqueId());
        mob.getWorld().spawnParticle(Particle.EXPLOSION, mob.getLocation().add(0, 1, 0), 2);
        mob.remove();
        m.lives = Math.max(0, m.lives - dmg);
        // Only named enemies credit the name's total in livesBy.
        if (nick != null) m.livesBy.merge(nick, dmg, Integer::sum);
        p.playSound(p.getLocation(), Sound.ENTITY_IRON_GOLEM_DAMAGE, 1f, 0.7f);
        p.sendActionBar(Component.text("\uD83D\uDC94 −" + dmg + " al castillo"
                + (nick != null ? " (" + nick + ")" : "") + " · quedan " + m.lives, NamedTextColor.RED));
        if (m.lives <= 0 && m.phase != Phase.OVER) endGame(p, m, false);
    }

    /**
     * Block to chunk coordinates by an arithmetic shift, which floors negatives: x = -52 gives -52
     * >> 4 = -4. Uses the last recorded position, or the enemy spawn when the enemy has none yet.
     */
    private boolean unloadedEnemy(World w, Match m, java.util.UUID u) {
        double[] pr = m.progress.get(u);
        int[] es = settings.enemySpawn();
        int cx = (pr != null ? (int) Math.floor(pr[0]) : es[0]) >> 4,
                cz = (pr != null ? (int) Math.floor(pr[1]) : es[2]) >> 4;
        return !w.isChunkLoaded(cx, cz);
    }

    /**
     * nextInt(-1, 2) yields -1, 0 or 1, so enemies appear on one of nine blocks around the spawn,
     * one block above its height.
     */
    private Location enemySpawnSpot(World w) {
        int[] es = settings.enemySpawn();
        ThreadLocalRandom rr = ThreadLocalRandom.current();
        return Hub.safeSpot(new Location(w, es[0] + 0.5 + rr.nextInt(-1, 2),
                es[1] + 1, es[2] + 0.5 + rr.nextInt(-1, 2)));
    }

    /**
     * Returns null and spawns nothing when the spec, its kind or the entity type is missing or not
     * spawnable, and removes a spawned entity that is not a living entity or not valid. Otherwise
     * it tags side 1, owner, weight and credited name before the enemy is tracked.
     */
    private LivingEntity spawnEnemy(Player p, Match m, Spec s) {
        if (s == null || s.kind() == null) return null;
        Kind k = s.kind();
        EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(k.entity()));
        if (type == null || !type.isSpawnable()) return null;
        World w = p.getWorld();
        Location at = enemySpawnSpot(w);
        Entity e = w.spawnEntity(at, type, false);
        if (!(e instanceof LivingEntity mob) || !e.isValid()) {
            e.remove();
            return null;
        }
        PersistentDataContainer dc = mob.getPersistentDataContainer();
        dc.set(sideKey, PersistentDataType.INTEGER, 1);
        dc.set(ownerKey, PersistentDataType.STRING, p.getUniqueId().toString());
        dc.set(weightKey, PersistentDataType.INTEGER, k.weight());
        if (s.nick() != null) dc.set(nickKey, PersistentDataType.STRING, s.nick());
        // Kinds other than "baby" are forced adult, so plain zombies and husks never come out as
        // babies.
        if (mob instanceof Ageable ag) {
            if (k.id().equals("baby")) ag.setBaby();
            else ag.setAdult();
        }
        // Keeps a piglin brute from converting outside the Nether; onTransform would also cancel
        // it because the brute is tagged.
        if (mob instanceof PiglinAbstract pa) pa.setImmuneToZombification(true);
        if (mob instanceof Mob asMob) {
            EntityEquipment eq = asMob.getEquipment();
            if (eq != null) {
                eq.setItemInMainHand(switch (k.weapon()) {
                    case "sword" -> new ItemStack(k.id().equals("giant")
                            ? Material.IRON_SWORD : Material.STONE_SWORD);
                    case "axe" -> new ItemStack(k.id().equals("brute")
                            ? Material.GOLDEN_AXE : Material.IRON_AXE);
                    case "bow" -> new ItemStack(Material.BOW);
                    case "crossbow" -> new ItemStack(Material.CROSSBOW);
                    default -> null;
                });
                if (k.helmet()) {
                    ItemStack h = new ItemStack(Material.LEATHER_HELMET);
                    ItemMeta hm = h.getItemMeta();
                    hm.setUnbreakable(true);
                    if (hm instanceof LeatherArmorMeta lm)
                        lm.setColor(Color.fromRGB(0xB02E26));
                    h.setItemMeta(hm);
                    eq.setHelmet(h);
                }
                // Drop chances of 0 keep weapons and helmets out of the world when enemies die.
                eq.setHelmetDropChance(0);
                eq.setItemInMainHandDropChance(0);
            }
            asMob.setCanPickupItems(false);
        }
        AttributeInstance range = mob.getAttribute(Attribute.FOLLOW_RANGE);
        // A follow range of 48 lets enemies notice targets well beyond the 7-block chase radius
        // moveEnemies sets.
        if (range != null) range.setBaseValue(48);
        // Bosses get 120 (giant) or 150 (ravager) max health and start at full; the giant also
        // gets scale 2.2 and attack damage 9.
        if (s.boss()) {
            AttributeInstance hp = mob.getAttribute(Attribute.MAX_HEALTH);
            if (hp != null) {
                hp.setBaseValue(k.id().equals("giant") ? 120 : 150);
                mob.setHealth(hp.getBaseValue());
            }
            if (k.id().equals("giant")) {
                AttributeInstance sc = mob.getAttribute(Attribute.SCALE);
                if (sc != null) sc.setBaseValue(2.2);
                AttributeInstance dmg = mob.getAttribute(Attribute.ATTACK_DAMAGE);
                if (dmg != null) dmg.setBaseValue(9);
            }
        }
        mob.customName(Component.text(s.nick() != null ? s.nick()
                        : (s.boss() ? "JEFE: " + k.label() : k.label()),
                        s.boss() ? NamedTextColor.DARK_RED
                                : (s.nick() != null ? NamedTextColor.GOLD : NamedTextColor.RED),
                        TextDecoration.BOLD));
        // Plain wave enemies show their name only when looked at; named and boss enemies always
        // show it.
        mob.setCustomNameVisible(s.nick() != null || s.boss());
        mob.setRemoveWhenFarAway(false);
        plugin.temporary(mob, 600, true);
        // Tracked from waypoint index 0 right away, so the next moveEnemies run steers it.
        m.enemies.put(mob.getUniqueId(), 0);
        // An enemy spawned during a freeze starts without AI like the rest; setFrozen(false)
        // restores it when the freeze ends.
        if (m.frozen > 0) mob.setAI(false);
        w.spawnParticle(Particle.LARGE_SMOKE, at.clone().add(0, 1, 0), 15, 0.4, 0.6, 0.4, 0.02);
        return mob;
    }

    /**
     * Tagged entities drop no items and no experience; player deaths are left to onPlayerDeath.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEnemyDeath(EntityDeathEvent e) {
        if (e instanceof PlayerDeathEvent) return;
        if (side(e.getEntity()) != 0) {
            e.getDrops().clear();
            e.setDroppedExp(0);
        }
    }

    /**
     * Uses the lowest free slot index; when every slot is full it replaces the tower with the
     * least time left among slots still inside the configured list. Returns false only when no
     * slots are configured or nothing can be replaced.
     */
    private boolean addTower(Player p, Match m, TowerType type, String nick) {
        World w = p.getWorld();
        int slots = settings.slots().size();
        if (slots == 0) return false;
        int slot = -1;
        for (int i = 0; i < slots; i++)
            if (!m.towers.containsKey(i)) {
                slot = i;
                break;
            }
        if (slot < 0) {
            Tower old = m.towers.values().stream().filter(t -> t.slot < slots)
                    .min(Comparator.comparingInt(t -> t.left)).orElse(null);
            if (old == null) return false;
            slot = old.slot;

            // holdJournal keeps removeTower from saving here; build saves the journal itself once
            // the new structure is recorded.
            holdJournal = true;
            try {
                removeTower(m, old, true);
            } finally {
                holdJournal = false;
            }
        }
        Tower t = new Tower(slot, type, nick);
        boolean golem = type.id().equals("golem");
        int[] pos = settings.slots().get(slot);
        List<Location> spots = List.of();
        Location home = golem ? golemSpot(m, at(w, pos)) : null;
        // The golem gets no structure: it stands on a path point picked by golemSpot, or on the
        // slot itself when golemSpot finds none.
        if (golem) {
            if (home == null) home = Hub.safeSpot(at(w, pos));
        } else {
            // Journal restore must run before build records what is under the slot, or leftovers
            // from a previous run would be saved as the ground to return to.
            checkJournal(w);
            t.built = build(w, slot, design(w, type));
            spots = spots(w, pos, Math.max(1, type.count()));
            home = standAt(w, pos[0], pos[2], pos[1]);
        }
        t.home = home;
        // Label height above home: 3.3 for the golem, 2.7 for mob towers, 1.4 for towers without
        // mobs; it is raised further below to clear the tallest mob spot.
        double topY = home.getY() + (golem ? 3.3 : type.entity() != null ? 2.7 : 1.4);
        if (type.entity() != null) {
            EntityType et = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(type.entity()));
            for (int i = 0; i < type.count(); i++) {
                // Mobs cycle through the spots by i % size; spots() returns count entries, so each
                // mob gets its own when possible.
                Location at = golem ? home
                        : spots.get(i % spots.size()).clone();
                if (!golem) at.setYaw((float) (Math.random() * 360));
                Entity en = w.spawnEntity(at, et, false);
                if (!(en instanceof LivingEntity mob) || !en.isValid()) {
                    en.remove();
                    continue;
                }
                if (!golem) t.spots.put(mob.getUniqueId(), at);
                mob.getPersistentDataContainer().set(towerKey, PersistentDataType.STRING, type.id());
                mob.getPersistentDataContainer().set(sideKey, PersistentDataType.INTEGER, 2);
                mob.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING,
                        p.getUniqueId().toString());
                // Only the golem can be hurt; every other tower mob is invulnerable, and onTarget
                // keeps enemies from targeting those.
                mob.setInvulnerable(!type.id().equals("golem"));
                mob.setRemoveWhenFarAway(false);
                mob.setPersistent(true);
                if (mob instanceof Mob asMob) {
                    asMob.setCanPickupItems(false);
                    EntityEquipment eq = asMob.getEquipment();
                    if (eq != null && (type.entity().equals("skeleton") || type.entity().equals("stray"))) {
                        ItemStack bow = new ItemStack(Material.BOW);
                        bow.addUnsafeEnchantment(Enchantment.POWER,
                                type.id().equals("archer") ? 3 : 1);
                        if (type.id().equals("fire"))
                            bow.addUnsafeEnchantment(Enchantment.FLAME, 1);
                        eq.setItemInMainHand(bow);
                        ItemStack h = new ItemStack(type.id().equals("ice") ? Material.DIAMOND_HELMET
                                : type.id().equals("fire") ? Material.GOLDEN_HELMET : Material.IRON_HELMET);
                        ItemMeta hm = h.getItemMeta();
                        hm.setUnbreakable(true);
                        h.setItemMeta(hm);
                        eq.setHelmet(h);
                        eq.setItemInMainHandDropChance(0);
                        eq.setHelmetDropChance(0);
                    }
                    // Non-golem mobs get zero speed and no AI, so they stay on their spots and
                    // shoot only when fireTower aims them; the golem keeps its AI to walk and
                    // fight, with its target set by tickTowers.
                    if (!type.id().equals("golem")) {
                        AttributeInstance sp = asMob.getAttribute(Attribute.MOVEMENT_SPEED);
                        if (sp != null) sp.setBaseValue(0);
                    }
                    AttributeInstance fr = asMob.getAttribute(Attribute.FOLLOW_RANGE);
                    // Follow range is the tower's range plus 4 blocks.
                    if (fr != null) fr.setBaseValue(type.range() + 4);
                    if (!golem) asMob.setAI(false);
                }
                mob.customName(Component.text(nick != null ? nick : type.label(), NamedTextColor.AQUA));
                mob.setCustomNameVisible(false);
                plugin.temporary(mob, TOWER_SECONDS + 5, true);
                t.mobs.add(mob.getUniqueId());
            }
        }
        for (Location u : spots) topY = Math.max(topY, u.getY() + 2.7);
        Location label = home.clone();
        label.setY(topY);
        // The label is tagged side 3 so onEntitiesLoad treats it as belonging to this tower and
        // spares it.
        TextDisplay td = w.spawn(label, TextDisplay.class, d -> {
            d.setBillboard(Display.Billboard.CENTER);
            d.setPersistent(true);
            d.text(towerText(t));
            d.getPersistentDataContainer().set(sideKey, PersistentDataType.INTEGER, 3);
        });
        plugin.temporary(td, TOWER_SECONDS + 5, false);
        t.label = td.getUniqueId();
        // The tower is registered only after its mobs and label exist; tickTowers and fireTowers
        // pick it up on their next runs.
        m.towers.put(slot, t);
        w.spawnParticle(Particle.TOTEM_OF_UNDYING, home.clone().add(0, 1, 0), 40, 0.8, 1, 0.8, 0.2);
        w.playSound(home, Sound.BLOCK_ANVIL_USE, 0.8f, 1.2f);
        p.sendActionBar(Component.text(type.icon() + " " + type.label()
                + (nick != null ? " de " + nick : "") + " en la casilla " + (slot + 1),
                NamedTextColor.AQUA));
        return true;
    }

    /**
     * Needs at least 4 waypoints and looks only at indices 2 to size - 2, so never the spawn end
     * or the final corner. Among points with a passable block two above, it prefers the one
     * closest horizontally to the slot that is at least 6 blocks from every other golem, else the
     * closest overall.
     */
    private Location golemSpot(Match m, Location home) {
        List<Location> route = path();
        if (route.size() < 4) return null;
        List<Location> tomado = new ArrayList<>();
        for (Tower t : m.towers.values())
            if (t.type.id().equals("golem") && t.home != null) tomado.add(t.home);
        Location mejor = null, libre = null;
        double dMejor = Double.MAX_VALUE, dLibre = Double.MAX_VALUE;
        for (int i = 2; i < route.size() - 1; i++) {
            Location c = route.get(i);
            if (!c.getBlock().getRelative(0, 2, 0).isPassable()) continue;
            double d = Math.hypot(c.getX() - home.getX(), c.getZ() - home.getZ());
            if (d < dMejor) {
                dMejor = d;
                mejor = c;
            }
            boolean sin = true;
            for (Location o : tomado)
                if (Math.hypot(o.getX() - c.getX(), o.getZ() - c.getZ()) < 6) {
                    sin = false;
                    break;
                }
            if (sin && d < dLibre) {
                dLibre = d;
                libre = c;
            }
        }
        Location eleg = libre != null ? libre : mejor;
        // Returns a clone so the cached path point is never changed through the tower's home.
        return eleg == null ? null : eleg.clone();
    }

    /**
     * Shows the remaining time as m:ss: left = 150 gives "2:30", left = 65 gives "1:05".
     */
    private Component towerText(Tower t) {
        return Component.text(t.type.icon() + " " + t.type.label(), NamedTextColor.AQUA, TextDecoration.BOLD)
                .append(Component.newline())
                .append(Component.text((t.nick != null ? t.nick + " · " : "") + (t.left / 60) + ":"
                        + String.format("%02d", t.left % 60), NamedTextColor.WHITE));
    }

    /**
     * Removes only loaded mobs and label; unloaded ones are removed by onEntitiesLoad later, since
     * the tower is no longer in the map. effect adds a puff of particles for each mob.
     */
    private void removeTower(Match m, Tower t, boolean effect) {
        for (java.util.UUID u : t.mobs) {
            Entity e = Bukkit.getEntity(u);
            if (e == null) continue;
            if (effect) e.getWorld().spawnParticle(Particle.POOF,
                    e.getLocation().add(0, 1, 0), 12, 0.4, 0.6, 0.4, 0.02);
            e.remove();
        }
        if (t.label != null) {
            Entity e = Bukkit.getEntity(t.label);
            if (e != null) e.remove();
        }
        m.towers.remove(t.slot);
        // The slot's blocks are put back through unbuild, which saves the journal unless a caller
        // holds it.
        unbuild(t.built);
        t.built = null;
    }

    /**
     * Offsets from the design plot centre: dx and dz in -2..2, dy in 0..6.
     */
    private record Cell(int dx, int dy, int dz, BlockData data) {}

    /**
     * Record of one placed structure: undo holds "x y z|block data" of each block it replaced, and
     * min/max bound the changed blocks for inStructure, outside and the push-out of players in
     * build.
     */
    private static final class Placed {
        final int slot;
        final List<String> undo = new ArrayList<>();
        int[] min = new int[3], max = new int[3];

        Placed(int slot) {
            this.slot = slot;
        }
    }

    /**
     * Slot index to its structure; shared by all matches, so a new build on a slot first undoes
     * whatever stands there.
     */
    private final Map<Integer, Placed> placed = new HashMap<>();
    /**
     * journalChecked makes checkJournal run once until unbuild resets it; holdJournal suppresses
     * the save in unbuild so a batch of removals writes the journal once.
     */
    private boolean journalChecked, holdJournal;

    /**
     * Materials left out when copying a design: air, the diamond-block plot marker, replaceable
     * plants, leaves, signs, flowers, saplings, petals, carpets and fluids; the name checks cover
     * materials matched by name rather than by constant.
     */
    private static boolean decor(Material mat) {
        String n = mat.name();
        return mat.isAir()
                || mat == Material.DIAMOND_BLOCK
                || Tag.REPLACEABLE.isTagged(mat)
                || Tag.LEAVES.isTagged(mat)
                || Tag.ALL_SIGNS.isTagged(mat)
                || Tag.SMALL_FLOWERS.isTagged(mat)
                || Tag.SAPLINGS.isTagged(mat)
                || n.endsWith("_PETALS")
                || n.equals("LEAF_LITTER")
                || n.equals("BUSH")
                || n.endsWith("_CARPET")
                || mat == Material.WATER || mat == Material.LAVA;
    }

    /**
     * Scans a 5×5×7 box starting at the plot's height and returns each non-decor block with its
     * data cloned; sculk shriekers, powered blocks and unstable TNT are set inactive so copies
     * cannot trigger. A missing plot or world gives an empty list.
     */
    private List<Cell> design(World w, TowerType type) {
        int[] parcela = settings.designs().get(type.id());
        if (parcela == null || w == null) return List.of();
        List<Cell> out = new ArrayList<>();
        for (int dy = 0; dy <= 6; dy++)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    Material mat = w.getBlockAt(parcela[0] + dx, parcela[1] + dy,
                            parcela[2] + dz).getType();
                    if (decor(mat)) continue;
                    BlockData d = w.getBlockAt(parcela[0] + dx, parcela[1] + dy,
                            parcela[2] + dz).getBlockData().clone();
                    if (d instanceof SculkShrieker sk) {
                        sk.setCanSummon(false);
                        sk.setShrieking(false);
                    }
                    if (d instanceof Powerable pw) pw.setPowered(false);
                    if (d instanceof TNT t) t.setUnstable(false);
                    out.add(new Cell(dx, dy, dz, d));
                }
        return out;
    }

    /**
     * Undoes the slot's previous structure, then places the plan relative to the slot. Target
     * blocks holding tile entities are skipped and left as they are, and each replaced block is
     * recorded before anything changes.
     */
    private Placed build(World w, int slot, List<Cell> plan) {
        holdJournal = true;
        try {
            unbuild(placed.get(slot));
        } finally {
            holdJournal = false;
        }
        // With nothing to place, the journal is still saved so the undo above is reflected on
        // disk.
        if (plan.isEmpty()) {
            saveJournal();
            return null;
        }
        int[] base = settings.slots().get(slot);
        Placed p = new Placed(slot);
        List<Block> orden = new ArrayList<>();
        List<BlockData> data = new ArrayList<>();
        p.min = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        p.max = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Cell c : plan) {
            Block b = w.getBlockAt(base[0] + c.dx(), base[1] + c.dy(), base[2] + c.dz());
            if (b.getState(false) instanceof TileState) continue;
            p.undo.add(b.getX() + " " + b.getY() + " " + b.getZ() + "|" + b.getBlockData().getAsString());
            orden.add(b);
            data.add(c.data());
            int[] v = {b.getX(), b.getY(), b.getZ()};
            for (int j = 0; j < 3; j++) {
                p.min[j] = Math.min(p.min[j], v[j]);
                p.max[j] = Math.max(p.max[j], v[j]);
            }
        }
        if (orden.isEmpty()) {
            saveJournal();
            return null;
        }
        // The journal is saved before any block is placed, so a crash during placement still
        // leaves a record to restore from.
        placed.put(slot, p);
        saveJournal();
        for (int i = 0; i < orden.size(); i++)
            orden.get(i).setBlockData(data.get(i), false);
        // Players inside the new structure's box, with one block of vertical margin, are lifted
        // onto the highest free spot above their block column, keeping where they look.
        for (Player o : w.getPlayers()) {
            Location l = o.getLocation();
            if (l.getBlockX() < p.min[0] || l.getBlockX() > p.max[0]
                    || l.getBlockZ() < p.min[2] || l.getBlockZ() > p.max[2]
                    || l.getY() < p.min[1] - 1 || l.getY() > p.max[1] + 1) continue;
            Location to = standAt(w, l.getBlockX(), l.getBlockZ(), base[1]);
            to.setYaw(l.getYaw());
            to.setPitch(l.getPitch());
            o.teleport(to);
        }
        w.playSound(new Location(w, base[0] + 0.5, base[1], base[2] + 0.5),
                Sound.BLOCK_STONE_PLACE, 1f, 0.8f);
        return p;
    }

    /**
     * Acts only when p is still the slot's current record, so an already undone structure is never
     * undone twice. With the world unloaded the record is dropped without restoring blocks and
     * journalChecked is reset; the journal on disk still lists them, and checkJournal replays it
     * once the world is back and no structure is placed.
     */
    private void unbuild(Placed p) {
        if (p == null || placed.get(p.slot) != p) return;
        placed.remove(p.slot);
        World w = world();
        if (w == null) {
            journalChecked = false;
            return;
        }
        if (w != null) {
            undo(w, p.undo);
            w.spawnParticle(Particle.POOF,
                    new Location(w, (p.min[0] + p.max[0]) / 2.0 + 0.5, p.min[1] + 1,
                            (p.min[2] + p.max[2]) / 2.0 + 0.5), 25, 1.2, 1, 1.2, 0.02);
        }
        if (!holdJournal) saveJournal();
    }

    /**
     * Restores each "x y z|data" entry without physics and returns how many blocks were restored;
     * entries without a readable position are skipped, and block data that cannot be parsed or
     * applied is logged and skipped.
     */
    private static int undo(World w, List<String> entries) {
        int n = 0;
        for (String entry : entries) {
            int bar = entry.indexOf('|');
            int[] pos = bar > 0 ? nums(entry.substring(0, bar), 3) : null;
            if (pos == null) continue;
            try {
                w.getBlockAt(pos[0], pos[1], pos[2]).setBlockData(
                        Bukkit.createBlockData(entry.substring(bar + 1)), false);
                n++;
            } catch (Exception e) {
                Bukkit.getLogger().warning("[FoxyTikTok] towerdef: no se pudo devolver el bloque "
                        + entry + ": " + e.getMessage());
            }
        }
        return n;
    }

    private java.io.File journalFile() {
        return new java.io.File(plugin.getDataFolder(), "towerdefense-estructuras.yml");
    }

    /**
     * Deletes the file when nothing is placed; otherwise writes a .tmp file and moves it over
     * atomically, so the file on disk is always the old or the new journal and never half written.
     */
    private void saveJournal() {
        java.io.File f = journalFile();
        try {
            if (placed.isEmpty()) {
                java.nio.file.Files.deleteIfExists(f.toPath());
                return;
            }
            YamlConfiguration cfg = new YamlConfiguration();
            for (Placed p : placed.values()) cfg.set("slot-" + p.slot, p.undo);
            java.io.File tmp = new java.io.File(f.getPath() + ".tmp");
            cfg.save(tmp);
            java.nio.file.Files.move(tmp.toPath(), f.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            plugin.getLogger().warning("towerdef: no se pudo guardar " + f.getName() + ": " + e);
        }
    }

    /**
     * Runs once per reset of journalChecked and only when nothing is placed in this run, so any
     * journal found must come from a run that stopped with towers standing; all its entries are
     * restored and the file deleted.
     */
    private void checkJournal(World w) {
        if (journalChecked || w == null) return;
        journalChecked = true;
        java.io.File f = journalFile();
        if (!f.isFile() || !placed.isEmpty()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        int n = 0;
        for (String k : cfg.getKeys(false)) n += undo(w, cfg.getStringList(k));
        plugin.getLogger().info("towerdef: " + n + " bloques de torres devueltos a sus casillas"
                + " (el servidor se había cerrado con torres puestas)");
        try {
            java.nio.file.Files.deleteIfExists(f.toPath());
        } catch (Exception ignored) {
        }
    }

    /**
     * Box test against every placed structure; the boxes also include the gaps between copied
     * blocks.
     */
    private boolean inStructure(Block b) {
        for (Placed p : placed.values())
            if (b.getX() >= p.min[0] && b.getX() <= p.max[0]
                    && b.getY() >= p.min[1] && b.getY() <= p.max[1]
                    && b.getZ() >= p.min[2] && b.getZ() <= p.max[2]) return true;
        return false;
    }

    /**
     * Scans downward from hint + 7 to hint and returns the highest spot with a solid floor and
     * room for body and head, so on a slot with a tower top at hint + 5 the mob stands on top;
     * with none it returns hint itself. walkSpot scans upward instead and picks the lowest.
     */
    private static Location standAt(World w, int x, int z, int hint) {
        for (int y = hint + 7; y >= hint; y--) {
            Block feet = w.getBlockAt(x, y, z);
            if (feet.getRelative(0, -1, 0).getType().isSolid()
                    && feet.isPassable() && !feet.isLiquid()
                    && feet.getRelative(0, 1, 0).isPassable())
                return new Location(w, x + 0.5, y, z + 0.5);
        }
        return new Location(w, x + 0.5, hint, z + 0.5);
    }

    /**
     * Probes the centre, then diagonals, then edges of the 3×3 around the slot; it first takes the
     * spots at the highest found height, then fills the rest in probe order. With count 3 and only
     * the centre raised, it returns the centre, then (-1, -1) and (1, 1).
     */
    private static List<Location> spots(World w, int[] pos, int count) {
        int[][] order = {{0, 0}, {-1, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        List<Location> all = new ArrayList<>();
        for (int[] o : order) all.add(standAt(w, pos[0] + o[0], pos[2] + o[1], pos[1]));
        double techo = all.stream().mapToDouble(Location::getY).max().orElse(pos[1]);
        List<Location> out = new ArrayList<>();
        for (Location l : all) if (l.getY() >= techo - 0.01 && out.size() < count) out.add(l);
        for (Location l : all) if (out.size() < count && !out.contains(l)) out.add(l);
        return out;
    }

    /**
     * Stops sculk from spreading into the map, checked by material name.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSculkSpread(BlockSpreadEvent e) {
        if (!isTdWorld(e.getBlock().getWorld())) return;
        if (e.getSource().getType().name().startsWith("SCULK")
                || e.getNewState().getType().name().startsWith("SCULK"))
            e.setCancelled(true);
    }

    /**
     * No TNT in the world can be primed, including TNT copied into tower structures.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTntPrime(TNTPrimeEvent e) {
        if (isTdWorld(e.getBlock().getWorld())) e.setCancelled(true);
    }

    /**
     * Only tower projectiles: hits on structure blocks and on other tower mobs are cancelled so
     * shots pass through, and a hit on an enemy clears its invulnerability frames so rapid shots
     * all count.
     */
    @EventHandler(ignoreCancelled = true)
    public void onShotHitsTower(ProjectileHitEvent e) {
        if (side(e.getEntity()) != 2) return;
        if (e.getHitBlock() != null && isTdWorld(e.getEntity().getWorld())
                && inStructure(e.getHitBlock()))
            e.setCancelled(true);
        if (e.getHitEntity() != null && side(e.getHitEntity()) == 2)
            e.setCancelled(true);
        else if (e.getHitEntity() instanceof LivingEntity hit && side(hit) == 1)
            hit.setNoDamageTicks(0);
    }

    /**
     * Clears invulnerability frames first so consecutive tower hits are not swallowed; does
     * nothing to invalid or dead entities.
     */
    private static void hurt(LivingEntity e, double dmg, DamageSource src) {
        if (!e.isValid() || e.isDead()) return;
        e.setNoDamageTicks(0);
        if (src != null) e.damage(dmg, src);
        else e.damage(dmg);
    }

    /**
     * For non-creative players a right-click on a tower structure is cancelled outright; on blocks
     * that FoxyPlugin.changesMapBlock flags only the block use is denied, so held items still
     * work.
     */
    @EventHandler(ignoreCancelled = true)
    public void onStructureUse(PlayerInteractEvent e) {
        if (e.getClickedBlock() == null || e.getAction() != Action.RIGHT_CLICK_BLOCK
                || !isTdWorld(e.getPlayer().getWorld())) return;
        if (e.getPlayer().getGameMode() != GameMode.CREATIVE
                && inStructure(e.getClickedBlock()))
            e.setCancelled(true);
        else if (e.getPlayer().getGameMode() != GameMode.CREATIVE
                && FoxyPlugin.changesMapBlock(e.getClickedBlock().getType()))
            e.setUseInteractedBlock(Event.Result.DENY);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTowerShot(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Projectile sh)) return;
        if (side(sh) != 2 || side(e.getEntity()) != 1) return;
        String id = sh.getShooter() instanceof Entity who ? who.getPersistentDataContainer()
                .get(towerKey, PersistentDataType.STRING) : null;
        Fire f = id != null ? FIRE.get(id) : null;
        if (f != null) e.setDamage(f.damage());

        if ("ice".equals(id) && e.getEntity() instanceof LivingEntity hit)
            hit.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0));
    }

    /**
     * Zeroing every intensity means the splash's own effect reaches no one; enemies instead take
     * the witch tower's fixed damage and Slowness II for 80 ticks.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTowerPotion(PotionSplashEvent e) {
        if (side(e.getEntity()) != 2) return;

        for (LivingEntity v : new ArrayList<>(e.getAffectedEntities())) {
            e.setIntensity(v, 0.0);
            if (side(v) != 1 || !v.isValid() || v.isDead()) continue;
            hurt(v, FIRE.get("witch").damage(), null);
            v.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, WITCH_SLOW_TICKS, 1));
        }
        e.getEntity().getWorld().spawnParticle(Particle.WITCH,
                e.getEntity().getLocation(), 20, 1.2, 0.4, 1.2, 0.02);
    }

    /**
     * Cap on gifts held while a game is OVER.
     */
    private static final int MAX_HELD = 200;

    /**
     * Runs once per second from tick. A tower expires when its time runs out or when a reload
     * shrank the slot list below its slot, and the journal is saved once after all removals.
     */
    private void tickTowers(Player p, Match m) {
        World w = p.getWorld();
        boolean guardar = false;
        for (Tower t : new ArrayList<>(m.towers.values())) {
            if (--t.left <= 0 || t.slot >= settings.slots().size()) {
                holdJournal = true;
                try {
                    removeTower(m, t, true);
                } finally {
                    holdJournal = false;
                }
                guardar = true;
                continue;
            }
            if (t.label != null && Bukkit.getEntity(t.label) instanceof TextDisplay td) td.text(towerText(t));
            Location spot = t.home != null ? t.home : at(w, settings.slots().get(t.slot));
            for (java.util.UUID u : t.mobs) {
                if (!(Bukkit.getEntity(u) instanceof Mob mob) || !mob.isValid()) continue;
                Location donde = t.spots.get(u);
                if (donde != null) {

                    // Pinned mobs drifting more than 1.5 blocks (2.25 is 1.5 squared) are
                    // teleported back, keeping their facing.
                    if (mob.getLocation().distanceSquared(donde) > 2.25) {
                        Location d = donde.clone();
                        d.setYaw(mob.getLocation().getYaw());
                        mob.teleport(d);
                    }
                    continue;
                }
                // The golem is pulled home if it wanders more than 10 blocks (100 is 10 squared)
                // and is aimed at the nearest enemy within its range.
                if (mob.getLocation().distanceSquared(spot) > 100)
                    mob.teleport(spot);
                LivingEntity foe = nearestEnemy(m, mob.getLocation(), t.type.range());
                if (foe != null && mob.getTarget() != foe) mob.setTarget(foe);
            }
        }
        if (guardar) saveJournal();
    }

    /**
     * Runs every tick; cooldowns drop only while enemies are tracked and the game is running. A
     * tower that finds nothing to hit leaves its cooldown at or below 0, so it fires on the first
     * tick an enemy comes into range; towers without a FIRE entry, such as the golem, never fire
     * here.
     */
    private void fireTowers() {
        for (Map.Entry<java.util.UUID, Match> en : new ArrayList<>(matches.entrySet())) {
            Match m = en.getValue();
            if (m.phase == Phase.PAUSED || m.phase == Phase.OVER || m.enemies.isEmpty()) continue;
            Player p = Bukkit.getPlayer(en.getKey());
            if (p == null || !isTdWorld(p.getWorld())) continue;
            for (Tower t : new ArrayList<>(m.towers.values())) {
                Fire f = FIRE.get(t.type.id());
                if (f == null || --t.cooldown > 0) continue;
                if (fireTower(p.getWorld(), m, t, f)) t.cooldown = f.every();
            }
        }
    }

    /**
     * damage is health per hit and every is ticks between shots: archer 12 damage every 20 ticks,
     * so once a second for each of its mobs.
     */
    private record Fire(double damage, int every) {}

    private static final Map<String, Fire> FIRE = Map.of(
            "archer", new Fire(12, 20),
            "ice", new Fire(10, 30),
            "fire", new Fire(10, 30),
            "blaze", new Fire(10, 30),
            "witch", new Fire(7.5, 50),
            "warden", new Fire(15, 60),
            "cannon", new Fire(12.5, 50),
            "lightning", new Fire(12.5, 50));

    private static final int WITCH_SLOW_TICKS = 80;

    /**
     * Towers with mobs first check for any enemy within range + 10 of the tower, then each mob
     * fires at its own nearest enemy within range; the result is true when at least one fired,
     * which restarts the cooldown.
     */
    private boolean fireTower(World w, Match m, Tower t, Fire f) {
        String id = t.type.id();
        if (t.type.entity() != null) {
            Location shotFrom = t.home != null ? t.home : at(w, settings.slots().get(t.slot));
            if (nearestEnemy(m, shotFrom, t.type.range() + 10) == null) return false;
            boolean shot = false;
            for (java.util.UUID u : t.mobs) {
                if (!(w.getEntity(u) instanceof Mob mob) || !mob.isValid()) continue;
                LivingEntity foe = nearestEnemy(m, mob.getLocation(), t.type.range());
                if (foe == null) continue;
                shot = true;
                switch (id) {
                    case "blaze" -> blazeVolley(mob, foe, t);
                    case "witch" -> witchThrow(mob, foe);
                    default -> shootArrow(mob, foe, id.equals("fire"), t);
                }
            }
            return shot;
        }

        Location spot = t.home != null ? t.home : at(w, settings.slots().get(t.slot));
        LivingEntity foe = nearestEnemy(m, spot, t.type.range());
        if (foe == null) return false;
        Location hit = foe.getLocation();
        switch (id) {
            // The cannon hurts every tracked enemy within 3.5 blocks (12.25 is 3.5 squared) of the
            // target's position, the target included.
            case "cannon" -> {
                w.spawnParticle(Particle.EXPLOSION_EMITTER, hit, 1);
                w.playSound(hit, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.1f);
                for (java.util.UUID u : new ArrayList<>(m.enemies.keySet()))
                    if (Bukkit.getEntity(u) instanceof LivingEntity e
                            && e.getWorld().equals(w)
                            && e.getLocation().distanceSquared(hit) < 12.25)
                        hurt(e, f.damage(), null);
            }
            // The warden beam starts 0.7 above home when a structure stands there and 2.5 above
            // otherwise.
            case "warden" -> sonicBoom(m, spot.clone().add(0, t.built != null ? 0.7 : 2.5, 0),
                    foe, f.damage());
            // The lightning tower uses a visual-only strike, so the world and the target take only
            // the fixed damage from hurt.
            default -> {
                w.strikeLightningEffect(hit);
                hurt(foe, f.damage(), null);
            }
        }
        return true;
    }

    /**
     * Fires a gravity-free arrow 0.3 blocks above the mob's eyes at the target's mid-height at 2.4
     * blocks per tick, turning the mob to face it; fire arrows burn for 200 ticks and the arrow
     * cannot be picked up.
     */
    private void shootArrow(Mob mob, LivingEntity foe, boolean fire, Tower t) {
        Location from = mob.getEyeLocation().add(0, 0.3, 0);
        Vector to = foe.getLocation().add(0, foe.getHeight() * 0.5, 0).toVector()
                .subtract(from.toVector());
        if (to.lengthSquared() < 1e-4) return;
        to.normalize();
        Location mirada = mob.getLocation().setDirection(to);
        mob.setRotation(mirada.getYaw(), mirada.getPitch());
        // The arrow spawns at the mob and is then moved to the first point outside the tower's
        // structure, so it does not start inside the copied blocks.
        Arrow a = mob.launchProjectile(Arrow.class, to.clone().multiply(2.4));
        a.teleport(outside(from, to, t).setDirection(to));
        a.setVelocity(to.clone().multiply(2.4));
        a.setGravity(false);
        a.setCritical(false);
        a.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        if (fire) a.setFireTicks(200);
        plugin.temporary(a, 3, false);
        mob.getWorld().playSound(from, mob instanceof Stray
                ? Sound.ENTITY_STRAY_AMBIENT : Sound.ENTITY_SKELETON_SHOOT, 0.7f, 1.2f);
        // Homing: each tick the arrow is re-aimed at the target's mid-height until it sticks in a
        // block, the target dies or 30 ticks pass.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (!a.isValid() || a.isInBlock() || !foe.isValid() || foe.isDead()
                    || a.getTicksLived() > 30) {
                task.cancel();
                return;
            }
            Vector v = foe.getLocation().add(0, foe.getHeight() * 0.5, 0).toVector()
                    .subtract(a.getLocation().toVector());
            if (v.lengthSquared() < 1e-4) return;
            a.setVelocity(v.normalize().multiply(2.4));
        }, 1L, 1L);
    }

    /**
     * Beam along dir for min(dist + 4, 20) blocks, with one particle per block: a target 10 blocks
     * away gives a 14-block beam. Every tracked enemy whose centre lies between 0 and that length
     * along the beam and within 1.6 blocks of its line is hit and knocked back.
     */
    private void sonicBoom(Match m, Location from, LivingEntity foe, double dmg) {
        World w = from.getWorld();
        Vector dir = foe.getLocation().add(0, foe.getHeight() * 0.5, 0).toVector()
                .subtract(from.toVector());
        double dist = dir.length();
        if (dist < 0.5) return;
        dir.multiply(1 / dist);
        double range = Math.min(dist + 4, 20);
        for (double x = 1; x <= range; x++)
            w.spawnParticle(Particle.SONIC_BOOM, from.clone().add(dir.clone().multiply(x)),
                    1, 0, 0, 0, 0);
        w.playSound(from, Sound.ENTITY_WARDEN_SONIC_BOOM, 3f, 1f);
        // SONIC_BOOM damage type, so hits count as that vanilla damage.
        DamageSource src = DamageSource.builder(DamageType.SONIC_BOOM).build();
        for (java.util.UUID u : new ArrayList<>(m.enemies.keySet()))
            if (Bukkit.getEntity(u) instanceof LivingEntity e
                    && e.isValid() && e.getWorld().equals(w)) {
                Vector rel = e.getLocation().add(0, e.getHeight() * 0.5, 0).toVector()
                        .subtract(from.toVector());
                double along = rel.dot(dir);
                if (along < 0 || along > range) continue;
                Vector side = rel.clone().subtract(dir.clone().multiply(along));
                if (side.lengthSquared() > 1.6 * 1.6) continue;
                hurt(e, dmg, src);
                // Knockback is flat along the beam: 0.9 horizontally plus 0.35 upward, skipped
                // when the beam points straight up or down.
                Vector empuje = new Vector(dir.getX(), 0, dir.getZ());
                if (empuje.lengthSquared() > 1e-4)
                    e.setVelocity(e.getVelocity().add(empuje.normalize().multiply(0.9).setY(0.35)));
            }
    }

    /**
     * Three fireballs 6 ticks apart; each checks again that mob and target are valid and in the
     * same world before firing.
     */
    private void blazeVolley(Mob mob, LivingEntity foe, Tower t) {
        for (int k = 0; k < 3; k++)
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!mob.isValid() || !foe.isValid() || foe.isDead()
                        || !mob.getWorld().equals(foe.getWorld())) return;
                // The lead time is dist / 1.4 ticks, the time to cover the distance at the
                // fireball's speed of 1.4, capped at 12: at 7 blocks the target's velocity is
                // added 5 times.
                Location from = mob.getEyeLocation().add(0, 0.6, 0);
                // Aim ahead of the target by its velocity, scaled by distance
                Location to = foe.getLocation().add(0, foe.getHeight() * 0.5, 0);
                double dist = from.distance(to);
                to.add(foe.getVelocity().clone().multiply(Math.min(dist / 1.4, 12)));
                Vector dir = to.toVector().subtract(from.toVector());
                if (dir.lengthSquared() < 1e-4) return;
                dir.normalize();
                Location mirada = mob.getLocation().setDirection(dir);
                mob.setRotation(mirada.getYaw(), mirada.getPitch());
                SmallFireball fb = mob.launchProjectile(
                        SmallFireball.class, dir.clone().multiply(1.4));
                // Not incendiary, so fireballs never set blocks on fire.
                fb.setIsIncendiary(false);
                plugin.temporary(fb, 4, false);
                fb.teleport(outside(from, dir, t).setDirection(dir));
                fb.setAcceleration(dir.clone().multiply(0.1));
                fb.setVelocity(dir.clone().multiply(1.4));
                mob.getWorld().playSound(from, Sound.ENTITY_BLAZE_SHOOT, 1f, 1f);
                // Homing: each tick for up to 40 ticks the fireball is turned toward the target's
                // mid-height at 1.2 blocks per tick with a small acceleration along that line.
                Bukkit.getScheduler().runTaskTimer(plugin, task -> {
                    if (!fb.isValid() || !foe.isValid() || foe.isDead()
                            || fb.getTicksLived() > 40) {
                        task.cancel();
                        return;
                    }
                    Vector v = foe.getLocation().add(0, foe.getHeight() * 0.5, 0).toVector()
                            .subtract(fb.getLocation().toVector());
                    if (v.lengthSquared() < 1e-4) return;
                    v.normalize();
                    fb.setAcceleration(v.clone().multiply(0.05));
                    fb.setVelocity(v.multiply(1.2));
                }, 1L, 1L);
            }, k * 6L);
    }

    private static void witchThrow(Mob mob, LivingEntity foe) {
        Location from = mob.getEyeLocation();
        // Aim where the target is heading; the arc gets higher and faster with distance
        Location to = foe.getLocation().add(foe.getVelocity().clone().multiply(10));
        // With dh = 10 and dy = 0 the flight time is vFlight = 20 ticks and boost = 1.08, giving
        // 0.54 horizontal speed and 0.5 upward; the 0.025 × vFlight term adds lift that grows with
        // the flight time.
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        double dy = to.getY() - from.getY(), dh = Math.hypot(dx, dz);
        double vFlight = 10 + dh;
        double boost = 1 + dh * 0.008;
        Vector vel = new Vector(dx / vFlight * boost, dy / vFlight + 0.025 * vFlight,
                dz / vFlight * boost);
        // The witch turns toward the target horizontally with level pitch before throwing.
        mob.setRotation(mob.getLocation().setDirection(new Vector(dx, 0, dz)).getYaw(), 0);
        ItemStack item = new ItemStack(Material.SPLASH_POTION);
        if (item.getItemMeta() instanceof PotionMeta meta) {
            meta.setBasePotionType(PotionType.SLOWNESS);
            meta.setColor(Color.fromRGB(0x7B2FBE));
            item.setItemMeta(meta);
        }
        mob.launchProjectile(ThrownPotion.class, vel).setItem(item);
        mob.getWorld().playSound(from, Sound.ENTITY_WITCH_THROW, 1f, 1f);
    }

    /**
     * Steps from the origin along dir in 0.2-block steps up to 6 blocks and returns the first
     * point outside the structure's box in x and z, nudged 0.3 further; with no structure, or no
     * exit within 6 blocks, it returns a copy of the origin.
     */
    private static Location outside(Location from, Vector dir, Tower t) {
        Placed b = t.built;
        if (b == null) return from.clone();
        for (double s = 0; s <= 6; s += 0.2) {
            Location c = from.clone().add(dir.clone().multiply(s));
            if (c.getBlockX() < b.min[0] || c.getBlockX() > b.max[0]
                    || c.getBlockZ() < b.min[2] || c.getBlockZ() > b.max[2]) {
                return c.add(dir.clone().multiply(0.3));
            }
        }
        return from.clone();
    }

    /**
     * Returns the closest tracked enemy strictly within range, using squared distances; one
     * exactly at range is excluded.
     */
    private LivingEntity nearestEnemy(Match m, Location from, int range) {
        LivingEntity best = null;
        double bestD = range * range;
        // The living enemies are looked up once per tick and shared by every caller in that tick
        int now = Bukkit.getCurrentTick();
        // Also rebuilt when the cache holds more entities than the map, which happens after
        // enemies are removed within the same tick; it is built from the world of the location
        // passed in.
        if (m.foeTick != now || m.foeCache.size() > m.enemies.size()) {
            m.foeTick = now;
            m.foeCache.clear();
            World w = from.getWorld();
            for (java.util.UUID u : m.enemies.keySet())
                if (w != null && w.getEntity(u) instanceof LivingEntity e && e.isValid())
                    m.foeCache.add(e);
        }
        for (LivingEntity e : m.foeCache) {
            if (!e.isValid() || e.isDead() || !m.enemies.containsKey(e.getUniqueId())) continue;
            if (!e.getWorld().equals(from.getWorld())) continue;
            double d = e.getLocation().distanceSquared(from);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    private void setFrozen(Match m, boolean frozen) {
        // On thaw, forget the stuck-detection history so the frozen time doesn't count as being stuck
        if (!frozen) m.progress.clear();
        // Turns AI off or on for every loaded enemy mob, with snowflakes when freezing.
        for (java.util.UUID u : m.enemies.keySet())
            if (Bukkit.getEntity(u) instanceof Mob mob) {
                mob.setAI(!frozen);
                if (frozen) mob.getWorld().spawnParticle(Particle.SNOWFLAKE,
                        mob.getLocation().add(0, 1, 0), 10, 0.3, 0.6, 0.3, 0.01);
            }
    }

    /**
     * A player in a match keeps inventory and level on death and drops nothing.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        if (!matches.containsKey(p.getUniqueId())
                || !isTdWorld(p.getWorld())) return;
        e.setKeepInventory(true);
        e.getDrops().clear();
        e.setKeepLevel(true);
        e.setDroppedExp(0);
    }

    /**
     * Respawn happens at the game spawn; the kit, heal and game mode are applied 2 ticks later,
     * once the respawn is done, and only if the same match is still running and the player is in
     * the world.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        Match m = matches.get(p.getUniqueId());
        if (m == null || world() == null) return;
        Location at = playerSpawn();
        if (at != null) e.setRespawnLocation(at);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline() || matches.get(p.getUniqueId()) != m
                    || !isTdWorld(p.getWorld())) return;
            p.getInventory().clear();
            giveKit(p);
            healFull(p);
            if (p.getGameMode() != GameMode.ADVENTURE
                    && p.getGameMode() != GameMode.CREATIVE)
                p.setGameMode(GameMode.ADVENTURE);
            p.setAllowFlight(true);
        }, 2L);
    }

    /**
     * A player quitting inside the world starts the away tracking so the match survives the
     * disconnect; quitting anywhere else ends it.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        Match m = matches.get(p.getUniqueId());
        if (m != null && isTdWorld(p.getWorld()))
            m.away.begin(plugin, pieces(m));
        else stop(p);
    }

    /**
     * MONITOR and one tick later, so this runs after the new game mode is applied; it grants
     * flight again to adventure and survival players and keeps them flying if they were in the air
     * before.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent e) {
        Player p = e.getPlayer();
        if (!isTdWorld(p.getWorld())) return;
        boolean flying = p.isFlying() || p.getGameMode() == GameMode.SPECTATOR;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline() || !isTdWorld(p.getWorld())) return;
            GameMode gm = p.getGameMode();
            if (gm == GameMode.ADVENTURE || gm == GameMode.SURVIVAL) {
                p.setAllowFlight(true);
                if (flying && !p.isOnGround()) p.setFlying(true);
            }
        });
    }

    /**
     * Two ticks after a player leaves the world, flight granted by tick is taken back from
     * adventure and survival players who are still outside it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onWorldChangeFlight(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        if (!isTdWorld(e.getFrom()) || isTdWorld(p.getWorld())) return;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && !isTdWorld(p.getWorld())
                    && (p.getGameMode() == GameMode.ADVENTURE
                    || p.getGameMode() == GameMode.SURVIVAL)) {
                p.setFlying(false);
                p.setAllowFlight(false);
            }
        }, 2L);
    }

    /**
     * Unbreakable, with Unbreaking III and Mending on top.
     */
    private static ItemStack kitItem(Material m) {
        ItemStack it = new ItemStack(m);
        ItemMeta im = it.getItemMeta();
        im.setUnbreakable(true);
        it.setItemMeta(im);
        it.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        it.addUnsafeEnchantment(Enchantment.MENDING, 1);
        return it;
    }

    /**
     * Bow with Power II and Infinity in slot 0, sword in slot 1, one arrow in slot 7 because
     * Infinity still needs an arrow in the inventory, food in slot 8, and chainmail with
     * Protection I.
     */
    void giveKit(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack bow = kitItem(Material.BOW);
        bow.addUnsafeEnchantment(Enchantment.POWER, 2);
        bow.addUnsafeEnchantment(Enchantment.INFINITY, 1);
        inv.setItem(0, bow);
        inv.setItem(1, kitItem(Material.IRON_SWORD));
        inv.setItem(7, new ItemStack(Material.ARROW, 1));
        inv.setItem(8, new ItemStack(Material.COOKED_BEEF, 64));
        Material[] piezas = {Material.CHAINMAIL_HELMET, Material.CHAINMAIL_CHESTPLATE,
                Material.CHAINMAIL_LEGGINGS, Material.CHAINMAIL_BOOTS};
        ItemStack[] arm = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            arm[i] = kitItem(piezas[i]);
            arm[i].addUnsafeEnchantment(Enchantment.PROTECTION, 1);
        }
        inv.setHelmet(arm[0]);
        inv.setChestplate(arm[1]);
        inv.setLeggings(arm[2]);
        inv.setBoots(arm[3]);
    }

    /**
     * Uses the max-health attribute value including modifiers, 20 when the attribute is missing.
     */
    private static void healFull(Player p) {
        AttributeInstance maxHp = p.getAttribute(Attribute.MAX_HEALTH);
        p.setHealth(maxHp != null ? maxHp.getValue() : 20);
        p.setFoodLevel(20);
        p.setSaturation(10f);
        p.setFireTicks(0);
        p.setFallDistance(0);
    }

    /**
     * args[0] is the action, "status" when none is given. status, reload, start, stop, pause and
     * resume are handled before the match lookup; every other action needs a match in the world. A
     * paused match accepts only reset, and an OVER match holds enemy, boss and tower actions as
     * gifts.
     */
    boolean command(CommandSender out, Player p, String[] args) {
        if (p == null) {
            out.sendMessage("Error: towerdef necesita un jugador");
            return false;
        }
        String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        if (action.equals("status")) {
            out.sendMessage(status(p));
            return true;
        }
        if (action.equals("reload")) {
            // The requested world name is read straight from the file first, so a world change can
            // be refused before loadSettings applies it.
            String solicitado = YamlConfiguration.loadConfiguration(settingsFile())
                    .getString("world", DEFAULT_WORLD);
            if (!solicitado.equalsIgnoreCase(worldName)
                    && (!matches.isEmpty() || !placed.isEmpty())) {
                out.sendMessage("Error: towerdefense.yml cambia de mundo (" + worldName + " → "
                        + solicitado + "): primero saca a los jugadores del Tower Defense");
                return false;
            }
            loadSettings();
            out.sendMessage("FoxyTikTok: towerdefense.yml recargado");
            return true;
        }
        if (action.equals("start")) {
            if (p.isDead()) {
                out.sendMessage("Error: " + p.getName() + " está muerto (espera a que reaparezca)");
                return false;
            }
            // Outside the world, start only sends the player there through the hub.
            if (!isTdWorld(p.getWorld()))
                return plugin.hub().go(out, p, "tower-defense");
            start(p);
            out.sendMessage("FoxyTikTok: Tower Defense empezado para " + p.getName());
            return true;
        }
        if (action.equals("stop")) {
            if (!isTdWorld(p.getWorld())) {
                out.sendMessage("Error: " + p.getName() + " no está en el Tower Defense");
                return false;
            }
            // Stop only sends the player to the lobby; tick ends the match on its next run because
            // the player has left the world.
            return plugin.hub().go(out, p, "lobby");
        }
        if (action.equals("pause") || action.equals("pausa")) {
            if (!isTdWorld(p.getWorld())) {
                out.sendMessage("Error: " + p.getName() + " no está en el Tower Defense");
                return false;
            }
            start(p, true);
            out.sendMessage("FoxyTikTok: Tower Defense en pausa y reiniciado para "
                    + p.getName() + " (sigue con start)");
            return true;
        }
        // Resume restarts only a paused match, and only while the player is in the world and
        // alive.
        if ((action.equals("resume") || action.equals("seguir")) && isTdWorld(p.getWorld())) {
            Match sigue = matches.get(p.getUniqueId());
            if (sigue != null && sigue.phase == Phase.PAUSED) {
                if (p.isDead()) {
                    out.sendMessage("Error: " + p.getName() + " está muerto (espera a que reaparezca)");
                    return false;
                }
                start(p);
                return true;
            }
            out.sendMessage("Error: el Tower Defense no está en pausa");
            return false;
        }
        Match m = matches.get(p.getUniqueId());
        if (m == null || !isTdWorld(p.getWorld())) {
            out.sendMessage("Error: " + p.getName() + " no está en el Tower Defense");
            return false;
        }
        if (p.isDead() && action.equals("reset")) {
            out.sendMessage("Error: " + p.getName() + " está muerto (espera a que reaparezca)");
            return false;
        }
        if (m.phase == Phase.PAUSED && !action.equals("reset")) {
            out.sendMessage("Error: el Tower Defense está en pausa (sigue con start)");
            return false;
        }
        if (m.phase == Phase.OVER && (action.equals("enemy") || action.equals("boss")
                || action.equals("tower"))) {
            if (m.held.size() >= MAX_HELD) {
                out.sendMessage("Error: ya hay " + MAX_HELD + " regalos guardados");
                return false;
            }
            // The arguments are cloned so later changes to the caller's array cannot alter the
            // stored gift.
            m.held.add(args.clone());
            p.sendActionBar(Component.text("\uD83C\uDF81 Regalo guardado para la próxima partida",
                    NamedTextColor.GOLD));
            out.sendMessage("FoxyTikTok: regalo guardado (" + m.held.size() + ")");
            return true;
        }
        if (m.phase == Phase.OVER) {
            out.sendMessage("Error: la partida terminó (empieza otra en " + m.secs + " s)");
            return false;
        }
        Map<String, String> kv = new HashMap<>();
        List<String> free = new ArrayList<>();
        // Arguments after the action that FoxyPlugin.isCommandOption accepts become lowercased
        // key=value options, split at the first '='; the rest are free words, such as a type and a
        // name.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (FoxyPlugin.isCommandOption(args[i]))
                kv.put(args[i].substring(0, eq).toLowerCase(Locale.ROOT),
                        args[i].substring(eq + 1).toLowerCase(Locale.ROOT));
            else free.add(args[i]);
        }
        switch (action) {
            case "reset" -> start(p);
            // Skips the rest of prep or break; from BREAK the wave number is raised first, as the
            // break countdown would have done.
            case "wave" -> {
                if (m.phase == Phase.WAVE) {
                    out.sendMessage("Error: ya hay una oleada en marcha");
                    return false;
                }
                if (m.phase == Phase.BREAK) m.wave++;
                beginWave(p, m);
            }
            case "enemy" -> {
                String id = free.isEmpty() ? "random"
                        : free.remove(0).toLowerCase(Locale.ROOT);
                // "random" picks one of seven common kinds, never the brute or a boss; ravager and
                // giant are refused here and must come through boss.
                if (id.equals("random")) id = List.of("zombie", "husk", "skeleton",
                        "creeper", "baby", "pillager", "vindicator")
                        .get(ThreadLocalRandom.current().nextInt(7));
                Kind k = kind(id);
                if (k == null || k.id().equals("ravager") || k.id().equals("giant")) {
                    out.sendMessage("Error: enemy: tipo desconocido (zombie, husk, baby, skeleton,"
                            + " creeper, pillager, vindicator, brute, random; los jefes con «boss»)");
                    return false;
                }
                int n = FoxyPlugin.clamp(FoxyPlugin.parseInt(kv.getOrDefault("n", "1"), 1), 1, 20);
                String nick = free.isEmpty() ? null : String.join(" ", free);
                int puestos = 0;
                // Up to n copies, where n from the "n=" option is clamped to 1..20, go to the
                // front of the queue, stopping at MAX_QUEUE; an error is sent when not even one
                // fit.
                for (int i = 0; i < n && m.queue.size() < MAX_QUEUE; i++) {
                    m.queue.addFirst(new Spec(k, nick, false));
                    puestos++;
                }
                if (puestos == 0) {
                    out.sendMessage("Error: hay demasiados enemigos esperando");
                    return false;
                }
                if (nick != null) {
                    m.lastBy = nick;
                    p.sendActionBar(Component.text("⚔ " + nick, NamedTextColor.GOLD)
                            .append(Component.text(" manda " + puestos + " × " + k.label(),
                                    NamedTextColor.WHITE)));
                }
            }
            case "boss" -> {
                // The first free word picks the boss only when it is ravager, giant or gigante;
                // otherwise the boss is a ravager and every word stays in the name, so "boss foo
                // bar" queues a ravager named "foo bar".
                String id = free.isEmpty() ? "ravager" : free.get(0).toLowerCase(Locale.ROOT);
                if (free.isEmpty() || !(id.equals("ravager") || id.equals("giant")
                        || id.equals("gigante"))) id = "ravager";
                else free.remove(0);
                Kind k = kind(id.equals("gigante") ? "giant" : id);
                if (m.queue.size() >= MAX_QUEUE) {
                    out.sendMessage("Error: hay demasiados enemigos esperando");
                    return false;
                }
                String nick = free.isEmpty() ? null : String.join(" ", free);
                m.queue.addFirst(new Spec(k, nick, true));
                title(p, Component.text("\uD83D\uDC79 ¡JEFE!", NamedTextColor.DARK_RED, TextDecoration.BOLD),
                        Component.text(k.label() + (nick != null ? " de " + nick : ""),
                                NamedTextColor.WHITE));
                if (nick != null) m.lastBy = nick;
            }
            case "tower" -> {
                String id = free.isEmpty() ? "random" : free.remove(0).toLowerCase(Locale.ROOT);
                // "random" draws from all nine tower types, the golem included.
                TowerType t = id.equals("random") ? TOWERS.get(ThreadLocalRandom.current()
                        .nextInt(TOWERS.size())) : towerType(id);
                if (t == null) {
                    out.sendMessage("Error: tower: tipo desconocido (archer, ice, fire, golem,"
                            + " cannon, lightning, warden, blaze, witch, random)");
                    return false;
                }
                String nick = free.isEmpty() ? null : String.join(" ", free);
                if (nick != null) m.lastBy = nick;
                // The command result is whatever addTower returns, false when no slot could be
                // used.
                return addTower(p, m, t, nick);
            }
            case "heal" -> {
                // Default 3, clamped to 1..200, and lives never go above maxLives.
                int n = FoxyPlugin.clamp(FoxyPlugin.parseInt(free.isEmpty() ? "3" : free.get(0), 3), 1, 200);
                m.lives = Math.min(m.maxLives, m.lives + n);
                p.sendActionBar(Component.text("❤ +" + n + " al castillo · " + m.lives
                        + "/" + m.maxLives, NamedTextColor.GREEN));
                p.playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 1.4f);
            }
            case "hit" -> {
                // Default 1, clamped to 1..50; dropping to 0 loses the game at once.
                int n = FoxyPlugin.clamp(FoxyPlugin.parseInt(free.isEmpty() ? "1" : free.get(0), 1), 1, 50);
                m.lives = Math.max(0, m.lives - n);
                p.sendActionBar(Component.text("\uD83D\uDC94 −" + n + " al castillo · "
                        + m.lives + "/" + m.maxLives, NamedTextColor.RED));
                if (m.lives <= 0) endGame(p, m, false);
            }
            case "nuke" -> {
                // Setting health to 0 kills every loaded enemy the normal way, so onEnemyDeath
                // still clears drops and tick stops tracking them on its next run; queued normal
                // enemies are discarded while queued bosses stay.
                int n = 0;
                for (java.util.UUID u : new ArrayList<>(m.enemies.keySet()))
                    if (Bukkit.getEntity(u) instanceof LivingEntity e) {
                        e.getWorld().spawnParticle(Particle.EXPLOSION, e.getLocation(), 2);
                        e.setHealth(0);
                        n++;
                    }
                m.queue.removeIf(s -> !s.boss());
                p.getWorld().playSound(p.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.6f);
                title(p, Component.text("\uD83D\uDCA5 ¡BOMBA!", NamedTextColor.GOLD, TextDecoration.BOLD),
                        Component.text(n + " enemigos eliminados"
                                + (free.isEmpty() ? "" : " por " + String.join(" ", free)),
                                NamedTextColor.WHITE));
            }
            case "freeze" -> {
                // Default 8 seconds, clamped to 1..60; a new freeze replaces the remaining time,
                // and tick counts it down.
                int s = FoxyPlugin.clamp(FoxyPlugin.parseInt(free.isEmpty() ? "8" : free.get(0), 8), 1, 60);
                m.frozen = s;
                setFrozen(m, true);
                p.sendActionBar(Component.text("❄ Enemigos congelados " + s + " s", NamedTextColor.AQUA));
            }
            default -> {
                out.sendMessage("Error: towerdef: acción desconocida \"" + args[0] + "\"");
                return false;
            }
        }
        return true;
    }

    /**
     * Hand-built JSON: a short object when there is no match, otherwise phase, wave, lives, enemy,
     * queue and tower counts, the timer, the score and the freeze time.
     */
    String status(Player p) {
        Match m = matches.get(p.getUniqueId());
        if (m == null)
            return "{\"active\":false,\"player\":\"" + p.getName() + "\",\"inMap\":"
                    + isTdWorld(p.getWorld()) + ",\"map\":" + available() + "}";
        return "{\"active\":true,\"player\":\"" + p.getName() + "\",\"phase\":\""
                + m.phase.name().toLowerCase(Locale.ROOT) + "\",\"wave\":" + m.wave
                + ",\"waves\":" + settings.waves()
                + ",\"lives\":" + m.lives + ",\"maxLives\":" + m.maxLives
                + ",\"enemies\":" + m.enemies.size()
                + ",\"queued\":" + m.queue.size()
                + ",\"towers\":" + m.towers.size()
                + ",\"secs\":" + m.secs + ",\"wins\":" + m.wins + ",\"losses\":" + m.losses
                + ",\"frozen\":" + m.frozen + "}";
    }

    /**
     * Fades in over 150 ms, stays 2.2 s and fades out over 400 ms.
     */
    private static void title(Player p, Component t, Component s) {
        p.showTitle(Title.title(t, s,
                Title.Times.times(
                        Duration.ofMillis(150), Duration.ofMillis(2200), Duration.ofMillis(400))));
    }

    /**
     * Creates the match's sidebar once; the blank number format hides the score numbers that only
     * order the rows.
     */
    private void showBoard(Player p, Match m) {
        if (m.sb == null) {
            m.sb = Bukkit.getScoreboardManager().getNewScoreboard();
            Objective obj = m.sb.registerNewObjective("foxy_td", Criteria.DUMMY,
                    Component.text("\uD83C\uDFEF TOWER DEFENSE", NamedTextColor.GOLD, TextDecoration.BOLD));
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            obj.numberFormat(NumberFormat.blank());
        }
        if (p.getScoreboard() != m.sb) p.setScoreboard(m.sb);
    }

    /**
     * The bar fill is lives / maxLives clamped to 0..1 and coloured green above 0.6, yellow above
     * 0.3 and red otherwise, so 10 of 20 gives 0.5 and yellow; the wave shown is capped at the
     * configured count.
     */
    private void updateHud(Player p, Match m) {
        if (m.bar != null) {
            float frac = Math.max(0, Math.min(1, (float) m.lives / Math.max(1, m.maxLives)));
            String fase = switch (m.phase) {
                case PREP -> " · empieza en " + m.secs + " s";
                case WAVE -> " · enemigos " + (m.enemies.size() + m.queue.size());
                case BREAK -> " · ✔ superada";
                case OVER -> " · nueva partida en " + m.secs + " s";
                case PAUSED -> " · ⏸ en pausa";
            };
            m.bar.name(Component.text("\uD83C\uDFEF Castillo ❤ " + m.lives + "/" + m.maxLives
                    + " · Oleada " + Math.min(m.wave, settings.waves()) + "/" + settings.waves() + fase,
                    frac > 0.6f ? NamedTextColor.GREEN : frac > 0.3f ? NamedTextColor.YELLOW : NamedTextColor.RED));
            m.bar.color(frac > 0.6f ? BossBar.Color.GREEN : frac > 0.3f ? BossBar.Color.YELLOW : BossBar.Color.RED);
            m.bar.progress(frac);
        }
        showBoard(p, m);
        Objective obj = m.sb.getObjective("foxy_td");
        if (obj == null) return;
        List<Component> rows = new ArrayList<>();
        rows.add(Component.text("Oleada  ", NamedTextColor.GRAY)
                .append(Component.text(Math.min(m.wave, settings.waves()) + "/" + settings.waves(),
                NamedTextColor.WHITE, TextDecoration.BOLD)));
        rows.add(Component.text("Castillo  ", NamedTextColor.GRAY)
                .append(Component.text("❤ " + m.lives, NamedTextColor.RED, TextDecoration.BOLD)));
        rows.add(Component.text("Enemigos  ", NamedTextColor.GRAY)
                .append(Component.text(m.enemies.size() + (m.queue.isEmpty() ? "" : " +" + m.queue.size()),
                        NamedTextColor.WHITE)));
        rows.add(Component.text("Torres  ", NamedTextColor.GRAY)
                .append(Component.text(m.towers.size() + "/" + settings.slots().size(), NamedTextColor.AQUA)));
        rows.add(Component.text("Victorias  ", NamedTextColor.GREEN)
                .append(Component.text(m.wins, NamedTextColor.WHITE))
                .append(Component.text("  Derrotas  ", NamedTextColor.RED))
                .append(Component.text(m.losses, NamedTextColor.WHITE)));
        if (m.frozen > 0) rows.add(Component.text("❄ Congelados " + m.frozen + " s", NamedTextColor.AQUA));
        // Top three credited names by lives taken, highest first.
        List<Map.Entry<String, Integer>> top = m.livesBy.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(3).toList();
        if (!top.isEmpty())
            rows.add(Component.text("Top del chat", NamedTextColor.YELLOW, TextDecoration.UNDERLINED));
        String[] medal = {"①", "②", "③"};
        for (int i = 0; i < top.size(); i++)
            rows.add(Component.text(medal[i] + " " + top.get(i).getKey() + " ", NamedTextColor.WHITE)
                    .append(Component.text("−" + top.get(i).getValue() + "❤", NamedTextColor.RED)));
        // Row i gets score lines.length - i, so the first row sits at the top; a row is rewritten
        // only when its plain text changed, and rows beyond the current list are reset. At most 10
        // rows are built: five fixed, one freeze line, one header and three names.
        for (int i = 0; i < m.lines.length; i++) {
            String id = "l" + i;
            if (i < rows.size()) {
                String plain = PlainTextComponentSerializer.plainText().serialize(rows.get(i));
                if (!plain.equals(m.lines[i])) {
                    Score sc = obj.getScore(id);
                    sc.setScore(m.lines.length - i);
                    sc.customName(rows.get(i));
                    m.lines[i] = plain;
                }
            } else if (m.lines[i] != null) {
                m.sb.resetScores(id);
                m.lines[i] = null;
            }
        }
    }
}
