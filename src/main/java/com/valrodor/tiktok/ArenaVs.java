/*
 * Runs a two-team mob battle arena in its own world. Viewer gifts arrive as commands and become
 * per-team Spec entries, which a quarter-second loop turns into tagged, equipped mobs. A
 * one-second loop drives the phase cycle RECRUIT → BATTLE → ROUND_END → RECRUIT until one team
 * reaches the configured round count and the match goes to OVER. Every warrior carries its team id
 * in persistent data, and teamOf reads it so the event handlers can block friendly fire, refuse
 * targets outside battle and remove leftovers. The units map is the shared live roster: spawnUnit
 * and traitor write it, the ticks and onDeath prune it, and strength, alive and the HUD read it.
 * Gate blocks are remembered once and removed when a battle opens, and the other handlers keep
 * players and mobs from altering the map outside creative mode.
 */
package com.valrodor.tiktok;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EvokerFangs;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/** Espectadores VS Espectadores: dos ejércitos de mobs, reclutados con los regalos de los
 * espectadores, pelean por rondas en el coliseo. */
final class ArenaVs implements Listener {

    /**
     * Folder and world name used when coliseo.yml has no world key; both loadSettings and the
     * reload command fall back to it.
     */
    static final String DEFAULT_WORLD = "ColiseoVS";

    /**
     * Static so the static helpers isVsWorld and world() can match worlds by name; loadSettings
     * overwrites it, and every comparison against it ignores case.
     */
    private static String worldName = DEFAULT_WORLD;

    private final FoxyPlugin plugin;
    /**
     * Static because teamOf is static and runs from event handlers; until the constructor assigns
     * it, teamOf returns null for every entity.
     */
    private static NamespacedKey teamKey;
    /**
     * Written on each spawned warrior next to the team tag; within this class nickKey and kindKey
     * are only ever written, and the game logic reads the units roster instead.
     */
    private final NamespacedKey nickKey;
    private final NamespacedKey kindKey;

    /* ===== equipos ===== */

    enum Team {
        /**
         * The numeric id is what goes into the team tag on entities; of(int) maps 1 and 2 back and
         * anything else to null, which is how the firework tag 9 stays outside both teams.
         */
        RED(1, "ROJO", "🔴", NamedTextColor.RED, Color.fromRGB(0xD32F2F), BossBar.Color.RED),
        BLUE(2, "AZUL", "🔵", NamedTextColor.BLUE, Color.fromRGB(0x1E63E9), BossBar.Color.BLUE);

        final int id;
        final String label;       // "ROJO" / "AZUL"
        final String icon;        // 🔴 / 🔵
        final NamedTextColor color;
        final Color dye;          // tinte del cuero y de los fuegos de artificio
        final BossBar.Color bar;

        Team(int id, String label, String icon, NamedTextColor color, Color dye,
                BossBar.Color bar) {
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.color = color;
            this.dye = dye;
            this.bar = bar;
        }

        Team other() {
            return this == RED ? BLUE : RED;
        }

        static Team of(int id) {
            return id == 1 ? RED : id == 2 ? BLUE : null;
        }

        /** Nombre del equipo en inglés o español, su inicial o su número. */
        static Team parse(String text) {
            if (text == null) return null;
            return switch (text.toLowerCase(Locale.ROOT)) {
                // "r" and "a" are the Spanish initials (rojo, azul) and "b" the English one, so
                // "a" means blue.
                case "red", "rojo", "roja", "r", "1" -> RED;
                case "blue", "azul", "a", "b", "2" -> BLUE;
                default -> null;
            };
        }
    }

    /** Equipo de una entidad del coliseo (o del tirador/dueño) por su etiqueta PDC; null si no es nuestra. */
    static Team teamOf(Entity entity) {
        if (teamKey == null || entity == null) return null;
        // A projectile is judged by its shooter and evoker fangs by their owner, so arrows,
        // potions and fangs count for the shooter's team without carrying a tag themselves; TNT
        // and fireworks are judged by their own tag.
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) entity = shooter;
        if (entity instanceof EvokerFangs fangs && fangs.getOwner() != null) entity = fangs.getOwner();
        Integer id = entity.getPersistentDataContainer().get(teamKey, org.bukkit.persistence.PersistentDataType.INTEGER);
        // Ids other than 1 and 2 give null here, so an entity tagged 9, like the fireworks, is
        // never treated as part of either team.
        return id == null ? null : Team.of(id);
    }

    /* ===== catálogo de guerreros ===== */

    /**
     * Un tipo de guerrero.
     * weapon: sword, iron_sword, stone_sword, axe, golden_axe, bow, crossbow, none.
     * hp > 0 fija la vida máxima (jefes). armor = casco+peto del color del equipo.
     */
    private record Kind(String id, String entity, String label, int power, String weapon,
                        boolean armor, double hp, boolean boss) { }

    /**
     * power feeds strength(), the per-nick power shown in the top lists and the MVP choice; hp 0
     * keeps the vanilla maximum health. The giant reuses the zombie entity and is told apart only
     * by its id "giant", which spawnUnit checks to scale it up.
     */
    private static final List<Kind> KINDS = List.of(
            /* poder 1: tropa rasa */
            new Kind("zombie", "zombie", "Zombi", 1, "sword", true, 0, false),
            new Kind("husk", "husk", "Husk", 1, "axe", true, 0, false),
            new Kind("baby", "zombie", "Zombi bebé", 1, "none", true, 0, false),
            new Kind("skeleton", "skeleton", "Esqueleto", 1, "bow", true, 0, false),
            new Kind("stray", "stray", "Stray", 1, "bow", true, 0, false),
            /* poder 2: infantería seria */
            new Kind("creeper", "creeper", "Creeper", 2, "none", false, 0, false),
            new Kind("pillager", "pillager", "Saqueador", 2, "crossbow", true, 0, false),
            /* poder 3: la guardia */
            new Kind("vindicator", "vindicator", "Vindicador", 3, "axe", true, 0, false),
            new Kind("witch", "witch", "Bruja", 3, "none", false, 0, false),
            new Kind("blaze", "blaze", "Blaze", 3, "none", false, 0, false),
            /* poder 4: asalto */
            new Kind("wither_skeleton", "wither_skeleton", "Esqueleto wither", 4, "stone_sword", true, 0, false),
            new Kind("brute", "piglin_brute", "Piglin bruto", 4, "golden_axe", true, 0, false),
            /* poder 6: la muralla */
            new Kind("golem", "iron_golem", "Gólem de hierro", 6, "none", false, 0, false),
            /* jefes */
            new Kind("ravager", "ravager", "Devastador", 10, "none", false, 150, true),
            new Kind("giant", "zombie", "Zombi gigante", 10, "iron_sword", true, 120, true),
            new Kind("warden", "warden", "Warden", 15, "none", false, 250, true));

    /** Busca un tipo por su id o por su alias en español. */
    private static Kind kind(String raw) {
        // Lowercases and strips the namespace first, so "minecraft:Iron_Golem" becomes
        // "iron_golem" and then "golem" through the alias switch below.
        String id = raw.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        id = switch (id) {
            case "zombi" -> "zombie";
            case "esqueleto" -> "skeleton";
            case "bebe", "bebé", "zombie_baby" -> "baby";
            case "saqueador" -> "pillager";
            case "vindicador" -> "vindicator";
            case "bruja" -> "witch";
            case "wither", "witherskeleton" -> "wither_skeleton";
            case "piglin_brute", "bruto", "piglin" -> "brute";
            case "iron_golem", "gólem", "gólem_de_hierro" -> "golem";
            case "devastador" -> "ravager";
            case "gigante" -> "giant";
            default -> id;
        };
        // Linear scan over the sixteen kinds; an id that matches none returns null, which callers
        // report as an unknown type.
        for (Kind kind : KINDS) {
            if (kind.id().equals(id)) return kind;
        }
        return null;
    }

    /**
     * Only non-boss kinds of power 1 to 3; zombie is listed twice, so a random spawn picks it with
     * 2 chances in 11 and each other entry with 1 in 11.
     */
    private static final List<String> RANDOM_POOL = List.of(
            "zombie", "zombie", "husk", "skeleton", "stray", "baby",
            "creeper", "pillager", "vindicator", "witch", "blaze");

    /* ===== duraciones (s) y límites ===== */

    private static final int FIRST_RECRUIT = 40;
    /**
     * RECRUIT is the wait between rounds, the first round uses FIRST_RECRUIT. Each value is copied
     * into secs when its phase begins, and tick counts it down by one per second.
     */
    private static final int RECRUIT = 25;
    private static final int EXTRA_RECRUIT = 15;   // prórroga si a algún equipo le faltan guerreros
    private static final int BATTLE = 90;
    private static final int ROUND_END = 7;
    private static final int OVER = 15;

    private static final int MAX_ALIVE = 40;     // vivos por equipo en la arena
    /**
     * Caps each team's deque of pending spawns; enqueue stops adding when it is reached and
     * reports only what fitted.
     */
    private static final int MAX_QUEUE = 150;
    /**
     * At most 15 bosses per team may be alive or queued during a battle; extra ones go to
     * bossWaiting, which is capped at MAX_BOSSES_PENDING.
     */
    private static final int MAX_BOSSES_BATTLE = 15;
    private static final int MAX_BOSSES_PENDING = 100;

    /* ===== estado ===== */

    private static final class Unit {
        /**
         * The key of this unit in units; team and home are mutable because traitor moves a unit to
         * the other side and endRound refreshes home.
         */
        final UUID id;
        Team team;                 // equipo actual (!traicion lo cambia)
        final Kind kind;
        final String nick;         // nick del espectador, o null
        Location home;             // su punto de salida
        int frozen;                // segundos que le quedan congelado
        Unit(UUID id, Team team, Kind kind, String nick) {
            this.id = id;
            this.team = team;
            this.kind = kind;
            this.nick = nick;
        }
    }

    /**
     * A pending spawn: kind, the viewer nick to credit (null for anonymous gifts) and the team
     * fixed when the gift arrived, so later team changes do not move gifts already queued.
     */
    private record Spec(Kind kind, String nick, Team team) { }

    /**
     * PAUSED is both the idle state and the manual pause; fast does nothing in PAUSED or OVER, and
     * most commands are refused while PAUSED.
     */
    enum Phase { RECRUIT, BATTLE, ROUND_END, OVER, PAUSED }

    /**
     * Live roster in spawn order. An entry exists only while its entity lives: onDeath removes it,
     * tick drops entries whose entity vanished, and clearArmies empties it.
     */
    private final Map<UUID, Unit> units = new LinkedHashMap<>();
    /**
     * Non-boss spawns, plus bosses admitted during battle, waiting for a free slot; fast pops at
     * most one per team every quarter second while that team has fewer than MAX_ALIVE units.
     */
    private final Map<Team, Deque<Spec>> queue = new EnumMap<>(Team.class);
    /** Jefes a la espera: salen al empezar la siguiente batalla. */
    private final Map<Team, List<Spec>> bossWaiting = new EnumMap<>(Team.class);

    /**
     * Starts PAUSED with running false; start sets running and then either RECRUIT or PAUSED.
     */
    private Phase phase = Phase.PAUSED;
    private boolean running;
    private int round = 1;
    /**
     * Seconds left in the current phase; tick decrements it and updateHud shows it.
     */
    private int secs;
    /**
     * Counts fast passes so retarget runs on every second one, that is every 10 ticks.
     */
    private int spawnFlip;
    /**
     * The player the match is attached to; tick reassigns it whenever that player is offline or
     * outside the arena world.
     */
    private UUID host;
    private BossBar phaseBar;
    private BossBar redBar;
    private BossBar blueBar;
    /**
     * Players who currently see the three boss bars, so showHud never adds them twice and hideHud
     * hides them only where shown.
     */
    private final Set<UUID> barViewers = new HashSet<>();
    private Scoreboard sb;
    /**
     * Last plain text written to each sidebar row; updateHud compares against it to rewrite only
     * changed rows and to reset rows no longer used.
     */
    private final String[] lines = new String[15];
    private Settings settings;

    /* ===== ajustes (coliseo.yml) ===== */

    private static final String DEFAULT_SETTINGS = """
            # Espectadores VS Espectadores (FoxyTikTok): el coliseo. Coordenadas "x y z".
            # Si cambias algo, se aplica con /foxy vs <jugador> reload o al reiniciar el servidor.
            world: ColiseoVS
            # Donde aparecen los guerreros de cada equipo: encima de estos bloques, en un 3x3 a su alrededor
            # (rojo: bloque de redstone y cobre encerado; azul: diamante y lapislázuli)
            red-spawns:
              - -14 65 4
              - -14 65 -5
            blue-spawns:
              - 14 65 4
              - 14 65 -6
            # palco: donde mira el streamer (palco del rey)
            palco: 0 72 -17
            # Rejas del centro de cada equipo (se abren al empezar la batalla): "x1 y1 z1 x2 y2 z2"
            red-gate: -8 65 -3 -8 68 3
            blue-gate: 8 65 -3 8 68 3
            # arena: rectángulo donde pelean (x1 z1 x2 z2); el que se sale vuelve a su corral
            arena: -22 -12 22 12
            # rondas para ganar la partida
            rounds-to-win: 3
            """;

    /**
     * Schedules tick every 20 ticks starting one second in and fast every 5 ticks starting at tick
     * 23, then closes the gates once two seconds after startup. power, rounds, kills and matches
     * are declared further down, but as instance field initializers they already exist when this
     * body fills them.
     */
    ArenaVs(FoxyPlugin plugin) {
        this.plugin = plugin;
        // Assigning the static key here is what makes teamOf work for every handler.
        ArenaVs.teamKey = new NamespacedKey(plugin, "vs_team");
        this.nickKey = new NamespacedKey(plugin, "vs_nick");
        this.kindKey = new NamespacedKey(plugin, "vs_kind");
        for (Team team : Team.values()) {
            queue.put(team, new ArrayDeque<>());
            bossWaiting.put(team, new ArrayList<>());
            power.put(team, new LinkedHashMap<>());
            rounds.put(team, 0);
            kills.put(team, 0);
            matches.put(team, 0);
        }
        // Settings must exist before the scheduled tasks, closeGates or spawnSpot run, because
        // they read settings without null checks.
        loadSettings();
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::fast, 23L, 5L);
        // al arrancar, las rejas quedan cerradas
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            World world = world();
            if (world != null) closeGates(world, false);
        }, 40L);
    }

    /* ===== mundo ===== */

    private record Settings(List<int[]> redSpawns, List<int[]> blueSpawns, int[] palco,
                            int[] redGate, int[] blueGate, int[] arena, int roundsToWin) { }

    /**
     * Splits on runs of spaces or commas and parses the first amount parts: "-8 65 -3 -8 68 3"
     * with amount 6 gives six ints, extra parts are ignored, and null text, too few parts or any
     * non-integer gives null.
     */
    private static int[] nums(String text, int amount) {
        if (text == null) return null;
        String[] parts = text.trim().split("[\\s,]+");
        if (parts.length < amount) return null;
        int[] values = new int[amount];
        try {
            for (int i = 0; i < amount; i++) values[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    private void loadSettings() {
        // The default file is written only when none exists, so edits are kept; a failed write is
        // only logged, and the load below then yields an empty configuration that falls back to
        // the built-in defaults.
        File file = new File(plugin.getDataFolder(), "coliseo.yml");
        try {
            if (!file.exists()) {
                plugin.getDataFolder().mkdirs();
                java.nio.file.Files.writeString(file.toPath(), DEFAULT_SETTINGS, java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("vs: no se pudo escribir coliseo.yml: " + e);
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // The same default text is parsed into a second configuration so list and num can fall
        // back key by key when a value is missing or malformed.
        YamlConfiguration defaults = new YamlConfiguration();
        try { defaults.loadFromString(DEFAULT_SETTINGS); } catch (Exception ignored) { }
        // worldName is static, so a reload changes which world every static helper and handler
        // looks at.
        worldName = yml.getString("world", DEFAULT_WORLD);
        // rounds-to-win is clamped to 1..20: 0 becomes 1 and 50 becomes 20.
        this.settings = new Settings(
                list(yml, defaults, "red-spawns"), list(yml, defaults, "blue-spawns"),
                num(yml, defaults, "palco", 3), num(yml, defaults, "red-gate", 6),
                num(yml, defaults, "blue-gate", 6), num(yml, defaults, "arena", 4),
                Math.max(1, Math.min(20, yml.getInt("rounds-to-win", 3))));
    }

    /**
     * Reads a list of "x y z" strings and drops malformed entries; if none survive, the defaults
     * are used instead, so the spawn lists are never empty and spawnSpot's random index and
     * spawnY's get(0) always find an element.
     */
    private static List<int[]> list(YamlConfiguration yml, YamlConfiguration defaults, String path) {
        List<int[]> out = new ArrayList<>();
        for (String line : (yml.isList(path) ? yml.getStringList(path) : defaults.getStringList(path))) {
            int[] values = nums(line, 3);
            if (values != null) out.add(values);
        }
        if (out.isEmpty()) {
            for (String line : defaults.getStringList(path)) {
                int[] values = nums(line, 3);
                if (values != null) out.add(values);
            }
        }
        return out;
    }

    /**
     * Uses the file value when it parses to enough integers, otherwise the default for that key.
     */
    private static int[] num(YamlConfiguration yml, YamlConfiguration defaults, String path, int amount) {
        int[] values = nums(yml.getString(path), amount);
        return values != null ? values : nums(defaults.getString(path), amount);
    }

    static boolean isVsWorld(World world) {
        return world != null && world.getName().equalsIgnoreCase(worldName);
    }

    /**
     * Linear scan of loaded worlds; null while the arena world is not loaded, which makes tick and
     * fast do nothing.
     */
    static World world() {
        for (World world : Bukkit.getWorlds()) {
            if (world.getName().equalsIgnoreCase(worldName)) return world;
        }
        return null;
    }

    /**
     * True when the world is loaded or its folder in the world container holds a level.dat that
     * loadWorld can open.
     */
    boolean available() {
        return world() != null
                || new File(Bukkit.getWorldContainer(), worldName + File.separator + "level.dat").isFile();
    }

    /**
     * Loads through WorldCreator only when a saved level exists, so it never generates a fresh
     * world under that name; otherwise returns null.
     */
    World loadWorld() {
        World world = world();
        if (world == null && available()) {
            world = new WorldCreator(worldName).createWorld();
        }
        return world;
    }

    Location palco() {
        World world = world();
        if (world == null) return null;
        int[] p = settings.palco();
        // The 0.5 offsets centre the spot on the block; yaw 0 faces +Z, toward the arena centre
        // for the default palco at z -17, and pitch 20 tilts the view down.
        Location spot = new Location(world, p[0] + 0.5, p[1], p[2] + 0.5);
        spot.setYaw(0f);
        spot.setPitch(20f);
        return spot;
    }

    /* ===== rejas ===== */

    private File gateFile() {
        // Kept apart from coliseo.yml so the original gate blocks survive restarts and reloads.
        return new File(plugin.getDataFolder(), "coliseo-rejas.yml");
    }

    /**
     * Cache of the closed gates, block position to block data string; rememberGates fills it once
     * and reload clears it so a changed gate area is captured again.
     */
    private final Map<String, String> gateBlocks = new LinkedHashMap<>(); // "x y z" -> data original
    /**
     * Whether openGates ran last; beginRecruit uses it to close only when needed, and reload
     * refuses a world change while it is true.
     */
    private boolean gatesOpen;

    /**
     * Walks the inclusive box between two corners given in any order: "-8 65 -3 -8 68 3" gives 1 ×
     * 4 × 7 = 28 blocks.
     */
    private List<Block> gateBlocks(World world, int[] box) {
        List<Block> out = new ArrayList<>();
        for (int x = Math.min(box[0], box[3]); x <= Math.max(box[0], box[3]); x++)
            for (int y = Math.min(box[1], box[4]); y <= Math.max(box[1], box[4]); y++)
                for (int z = Math.min(box[2], box[5]); z <= Math.max(box[2], box[5]); z++)
                    out.add(world.getBlockAt(x, y, z));
        return out;
    }

    /** Recuerda los bloques originales de las rejas (de coliseo-rejas.yml o del mundo) para poder reponerlas. */
    private void rememberGates(World world) {
        // Captures only once per cache fill; later calls, even with the gates open, keep the first
        // capture.
        if (!gateBlocks.isEmpty()) return;
        // Both gate boxes go into one map, so opening and closing always treat red and blue
        // together.
        List<Block> blocks = new ArrayList<>(gateBlocks(world, settings.redGate()));
        blocks.addAll(gateBlocks(world, settings.blueGate()));
        File data = gateFile();
        if (data.isFile()) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(data);
            // Keys are stored with underscores and turned back into spaces, so "-8_65_-3" becomes
            // "-8 65 -3" for nums.
            for (String key : yml.getKeys(false)) gateBlocks.put(key.replace('_', ' '), yml.getString(key));
            // A file saved for other gate boxes is stale: the current boxes are captured instead.
            if (gateBlocks.keySet().equals(new HashSet<>(blocks.stream()
                    .map(block -> block.getX() + " " + block.getY() + " " + block.getZ()).toList()))) return;
            gateBlocks.clear();
        }
        // rejas abiertas o incompletas no se guardan
        if (blocks.stream().anyMatch(block -> block.getType().isAir())) return;
        YamlConfiguration yml = new YamlConfiguration();
        for (Block block : blocks) {
            String key = block.getX() + " " + block.getY() + " " + block.getZ();
            gateBlocks.put(key, block.getBlockData().getAsString());
            yml.set(key.replace(' ', '_'), block.getBlockData().getAsString());
        }
        try {
            yml.save(data);
        } catch (Exception e) {
            plugin.getLogger().warning("vs: no se pudo guardar " + data.getName() + ": " + e);
        }
    }

    private void openGates(World world) {
        // With nothing remembered, for example because the gates were already open at first
        // capture, opening does nothing and gatesOpen stays false.
        rememberGates(world);
        if (gateBlocks.isEmpty()) return;
        for (String key : gateBlocks.keySet()) {
            int[] pos = nums(key, 3);
            if (pos == null) continue;
            Block block = world.getBlockAt(pos[0], pos[1], pos[2]);
            block.setType(Material.AIR, false); // sin física
            world.spawnParticle(Particle.BLOCK, block.getLocation().add(0.5, 0.5, 0.5), 6,
                    0.3, 0.3, 0.3, Material.OAK_PLANKS.createBlockData());
        }
        gatesOpen = true;
        Location mid = center(world);
        world.playSound(mid, Sound.BLOCK_IRON_DOOR_OPEN, 2f, 0.6f);
        world.playSound(mid, Sound.BLOCK_PISTON_EXTEND, 2f, 0.5f);
    }

    /** Repone las rejas (con dust suena la puerta). Los guerreros que quedan en la línea
     * de las rejas vuelven a su corral. */
    private void closeGates(World world, boolean dust) {
        rememberGates(world);
        if (gateBlocks.isEmpty()) return;
        for (Map.Entry<String, String> entry : gateBlocks.entrySet()) {
            int[] pos = nums(entry.getKey(), 3);
            if (pos == null) continue;
            Block block = world.getBlockAt(pos[0], pos[1], pos[2]);
            try {
                // Parses the remembered data and writes it only if the block differs, so a closed
                // gate is left untouched; a data string that no longer parses is skipped.
                BlockData original = Bukkit.createBlockData(entry.getValue());
                if (!block.getBlockData().matches(original)) block.setBlockData(original, false);
            } catch (Exception ignored) { }
        }
        // The gate line is the red gate X mirrored for both sides: with the red gate at x -8 the
        // reference is 8.5, so a mob at x -9.0 (|9.0 - 8.5| = 0.5) or at x 7.6 (0.9) is sent to a
        // spawn spot, and one at x -11 (2.5) is not.
        for (Unit unit : units.values()) {
            if (Bukkit.getEntity(unit.id) instanceof LivingEntity zombie
                    && Math.abs(Math.abs(zombie.getLocation().getX()) - (Math.abs(settings.redGate()[0]) + 0.5)) < 1.2)
                zombie.teleport(spawnSpot(world, unit.team));
        }
        gatesOpen = false;
        if (dust) world.playSound(center(world), Sound.BLOCK_IRON_DOOR_CLOSE, 2f, 0.6f);
    }

    /**
     * Midpoint of the arena rectangle plus 0.5, at the first red spawn's height: arena -22 -12 22
     * 12 gives x 0.5, z 0.5, y 65.
     */
    private Location center(World world) {
        int[] a = settings.arena();
        return new Location(world, (a[0] + a[2]) / 2.0 + 0.5, settings.redSpawns().get(0)[1],
                (a[1] + a[3]) / 2.0 + 0.5);
    }

    /* ===== partida ===== */

    boolean running() {
        return running;
    }

    /** El combate del héroe solo puede empezar reclutando o en batalla. */
    boolean heroCanStart() {
        return running && (phase == Phase.RECRUIT || phase == Phase.BATTLE);
    }

    /** Centro de la arena, encima del bloque más alto. */
    Location heroCenter() {
        World world = world();
        if (world == null) return null;
        int[] a = settings.arena();
        // Integer division truncates toward zero, so an arena -22 -12 21 12 gives x 0, not -0.5;
        // the spot is one block above the highest block there.
        int x = (a[0] + a[2]) / 2, z = (a[1] + a[3]) / 2;
        return new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5);
    }

    /** Congela o suelta a todos los guerreros mientras dura el combate del héroe. */
    void heroFreeze(boolean on) {
        // While set, tick stops its clock and the frozen countdown, fast returns at once and
        // retarget skips every unit.
        this.heroHold = on;
        for (Unit unit : units.values()) {
            if (Bukkit.getEntity(unit.id) instanceof Mob mob) {
                if (on) {
                    mob.setTarget(null);
                    mob.setAI(false);
                } else if (unit.frozen <= 0) {
                    mob.setAI(true);
                }
            }
        }
    }

    private boolean heroHold;

    /** Regalos que llegan con la partida terminada: se repiten al empezar la siguiente. */
    private final List<String[]> heldOver = new ArrayList<>();
    /**
     * Cap on gifts stored while a match is over; command refuses any beyond it with an error.
     */
    private static final int MAX_HELD = 200;

    /** Enciende el coliseo y arranca el reclutamiento. */
    void start(Player host) {
        start(host, false);
    }

    /** Pone todo a cero; con paused deja el coliseo en pausa sin llevar al jugador al palco. */
    void start(Player host, boolean paused) {
        // Does nothing unless the arena world is loaded and the host stands in it.
        World world = world();
        if (world == null || !isVsWorld(host.getWorld())) return;
        this.host = host.getUniqueId();
        // Resets rounds, kills and viewer power, but keeps matches, the score across matches, and
        // the viewer-to-team assignments.
        clearArmies();
        for (Team team : Team.values()) {
            rounds.put(team, 0);
            kills.put(team, 0);
            power.get(team).clear();
        }
        round = 1;
        closeGates(world, false);
        running = true;
        // Creative players keep their inventory, effects and position; everyone else is stripped,
        // and is sent to the palco only on an unpaused start.
        if (host.getGameMode() != GameMode.CREATIVE) {
            host.getInventory().clear();
            for (org.bukkit.potion.PotionEffect effect : host.getActivePotionEffects()) {
                host.removePotionEffect(effect.getType());
            }
            if (!paused) {
                Location palco = palco();
                if (palco != null) plugin.hub().teleportQuiet(host, palco);
            }
            plugin.hub().restoreGameMode(host, GameMode.ADVENTURE);
            host.setAllowFlight(true);
        }
        showHud(host);
        if (paused) {
            phase = Phase.PAUSED;
            title(world, Component.text("⏸ COLISEO EN PAUSA", NamedTextColor.YELLOW, TextDecoration.BOLD),
                    Component.text("Todo a cero · sigue con /foxy vs " + host.getName() + " start", NamedTextColor.WHITE));
        } else {
            beginRecruit(world, true);
        }
        updateHud(world);
        // regalos guardados al terminar la partida anterior
        if (!paused && !heldOver.isEmpty()) {
            List<String[]> held = new ArrayList<>(heldOver);
            heldOver.clear();
            for (String[] args : held) command(Bukkit.getConsoleSender(), host, args);
        }
    }

    /** Un jugador entra con la partida en marcha; si no la hay, la empieza. */
    void join(Player player) {
        // start ignores a player outside the arena world, so for such a player this call does
        // nothing.
        if (!running || !isVsWorld(player.getWorld())) {
            start(player);
            return;
        }
        if (player.getGameMode() != GameMode.CREATIVE) {
            player.getInventory().clear();
            for (org.bukkit.potion.PotionEffect effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
            plugin.hub().restoreGameMode(player, GameMode.ADVENTURE);
            player.setAllowFlight(true);
        }
        showHud(player);
    }

    void stop(Player host) {
        // A non-host stopping while another non-spectator remains only loses their own HUD; the
        // match ends only when the host stops or nobody else is playing.
        if (this.host != null && !this.host.equals(host.getUniqueId()) && anyHostIn()) {
            hideHud(host);   // la partida del host sigue
            return;
        }
        running = false;
        phase = Phase.PAUSED;
        heldOver.clear(); // parar también descarta los regalos guardados
        clearArmies();
        World world = world();
        if (world != null) closeGates(world, false);
        for (Player player : Bukkit.getOnlinePlayers()) hideHud(player);
        barViewers.clear();
        if (host.getGameMode() == GameMode.ADVENTURE || host.getGameMode() == GameMode.SURVIVAL) {
            host.setFlying(false);
            host.setAllowFlight(false);
        }
        this.host = null;
    }

    /** ¿Queda en el coliseo algún jugador que no sea espectador? */
    private boolean anyHostIn() {
        World world = world();
        return world != null && world.getPlayers().stream()
                .anyMatch(p -> p.getGameMode() != GameMode.SPECTATOR);
    }

    /** Apagado del plugin: quita ejércitos, cierra rejas y esconde el HUD. */
    void shutdown() {
        // Unlike stop, leaves running, phase, host and the held-over gifts untouched.
        clearArmies();
        World world = world();
        if (world != null) closeGates(world, false);
        for (Player player : Bukkit.getOnlinePlayers()) hideHud(player);
        barViewers.clear();
    }

    /** Arranca el coliseo con quien ya esté dentro. */
    void resumeOnline() {
        World world = world();
        if (world == null) return;
        for (Player player : world.getPlayers()) {
            // After the first successful start running is true, so only the first eligible player
            // becomes host.
            if (!player.isDead() && player.getGameMode() != GameMode.CREATIVE && !running) {
                start(player);
            }
        }
    }

    private void clearArmies() {
        // Removed entities drop nothing since they are removed, not killed; the pass over all
        // world entities below then catches tagged leftovers missing from the roster.
        for (UUID id : new ArrayList<>(units.keySet())) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) entity.remove();
        }
        units.clear();
        lastHit.clear();
        pruneScoreboardTeams();
        for (Team team : Team.values()) {
            queue.get(team).clear();
            bossWaiting.get(team).clear();
        }
        World world = world();
        if (world != null) {
            // restos con etiqueta de equipo (también proyectiles y TNT)
            for (Entity entity : world.getEntities()) {
                // Only tags 1 and 2 count here, so the fireworks tagged 9 are left to burst on
                // their own.
                if (teamOf(entity) != null && !(entity instanceof Player)) entity.remove();
            }
        }
    }

    /* ===== motor ===== */

    /** first: principio de la partida; si no, tras cada ronda. */
    private void beginRecruit(World world, boolean first) {
        // Called at match start and by tick after ROUND_END; the gates are closed with sound only
        // if a battle left them open.
        phase = Phase.RECRUIT;
        secs = first ? FIRST_RECRUIT : RECRUIT;
        if (gatesOpen) closeGates(world, true);
        title(world, Component.text(first ? "⚔ ESPECTADORES VS ESPECTADORES" : "RONDA " + round,
                NamedTextColor.GOLD, TextDecoration.BOLD),
                Component.text(first ? "Escribe !rojo o !azul y manda regalos para formar tu ejército"
                        : "¡Recluten! La batalla empieza en " + secs + " s", NamedTextColor.WHITE));
        world.playSound(center(world), Sound.EVENT_RAID_HORN, 3f, 1.2f);
    }

    private void beginBattle(World world) {
        phase = Phase.BATTLE;
        secs = BATTLE;
        // los jefes en espera salen ahora, hasta 15 por equipo
        for (Team team : Team.values()) {
            List<Spec> pending = bossWaiting.get(team);
            // Room is 15 minus bosses already alive, so with 13 alive at most 2 waiting bosses
            // come out now, first come first served; with no room the loop does not run. They
            // spawn with announce set, so each gets lightning and a title.
            int room = MAX_BOSSES_BATTLE - aliveBosses(team);
            while (room-- > 0 && !pending.isEmpty()) spawnUnit(world, pending.remove(0), true);
        }
        // Gates open after the bosses spawn, so those also start inside their pens.
        openGates(world);
        title(world, Component.text("⚔ ¡A LA CARGA! ⚔", NamedTextColor.RED, TextDecoration.BOLD),
                Component.text("Ronda " + round + " · " + alive(Team.RED) + " rojos contra " + alive(Team.BLUE) + " azules",
                        NamedTextColor.WHITE));
        world.playSound(center(world), Sound.EVENT_RAID_HORN, 4f, 0.8f);
        world.playSound(center(world), Sound.ENTITY_RAVAGER_ROAR, 3f, 0.9f);
        // Forced so every unit picks its nearest enemy at once instead of keeping an older target.
        retarget(true);
    }

    private void endRound(World world, Team winner, String reason) {
        // secs gets ROUND_END even when endMatch below switches to OVER and overrides it.
        phase = Phase.ROUND_END;
        secs = ROUND_END;
        closeGates(world, true);
        // todos vuelven a su corral y se curan
        for (Unit unit : units.values()) {
            if (Bukkit.getEntity(unit.id) instanceof Mob mob) {
                mob.setTarget(null);
                Location home = spawnSpot(world, unit.team);
                unit.home = home;
                mob.teleport(home);
                // Regeneration for 100 ticks (5 s) at amplifier 1, level II.
                mob.addPotionEffect(new org.bukkit.potion.PotionEffect(
                        org.bukkit.potion.PotionEffectType.REGENERATION, 100, 1));
            }
        }
        if (winner == null) {
            title(world, Component.text("🤝 EMPATE", NamedTextColor.YELLOW, TextDecoration.BOLD),
                    Component.text(reason, NamedTextColor.WHITE));
        } else {
            rounds.merge(winner, 1, Integer::sum);
            title(world, Component.text(winner.icon + " RONDA PARA EL " + winner.label, winner.color, TextDecoration.BOLD),
                    Component.text(reason + " · " + rounds.get(Team.RED) + " - " + rounds.get(Team.BLUE),
                            NamedTextColor.WHITE));
            world.playSound(center(world), Sound.UI_TOAST_CHALLENGE_COMPLETE, 2f, 1.1f);
            fireworks(world, winner, 3);
            // Reaching the round target ends the match; endMatch sets OVER, so tick's ROUND_END
            // branch never starts another recruit.
            if (rounds.get(winner) >= settings.roundsToWin()) {
                endMatch(world, winner);
            }
        }
        // round advances on draws and match wins alike, which is why the HUD shows round - 1
        // during ROUND_END and OVER.
        round++;
    }

    private void endMatch(World world, Team winner) {
        phase = Phase.OVER;
        secs = OVER;
        matches.merge(winner, 1, Integer::sum);
        // MVP is the viewer nick with the most power credited to the winning team this match; with
        // no credited nick the subtitle shows the round score instead.
        String mvp = power.get(winner).entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(e -> e.getKey() + " (" + e.getValue() + " de poder)").orElse(null);
        title(world, Component.text("🏆 ¡GANA EL EQUIPO " + winner.label + "!", winner.color, TextDecoration.BOLD),
                Component.text(mvp != null ? "MVP: " + mvp : "Rondas " + rounds.get(Team.RED) + " - " + rounds.get(Team.BLUE),
                        NamedTextColor.GOLD));
        world.playSound(center(world), Sound.UI_TOAST_CHALLENGE_COMPLETE, 3f, 1f);
        world.playSound(center(world), Sound.ENTITY_PLAYER_LEVELUP, 3f, 0.7f);
        fireworks(world, winner, 12);
    }

    /** Fuegos artificiales del color del equipo, escalonados sobre la arena. */
    private void fireworks(World world, Team team, int bursts) {
        Location mid = center(world);
        for (int i = 0; i < bursts; i++) {
            // Bursts are spaced 4 ticks apart, each at a random point up to 14 blocks off along X
            // and 8 along Z from the centre, two blocks up.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Location spot = mid.clone().add(ThreadLocalRandom.current().nextDouble(-14, 14),
                        2, ThreadLocalRandom.current().nextDouble(-8, 8));
                world.spawn(spot, Firework.class, firework -> {
                    FireworkMeta meta = firework.getFireworkMeta();
                    meta.addEffect(FireworkEffect.builder()
                            .withColor(team.dye, Color.WHITE)
                            .withFade(Color.fromRGB(0xFFD54F))
                            .with(FireworkEffect.Type.BALL_LARGE)
                            .trail(true)
                            .build());
                    meta.setPower(1);
                    firework.setFireworkMeta(meta);
                    // etiqueta del coliseo con un id que no es de ningún equipo
                    firework.getPersistentDataContainer().set(teamKey,
                            org.bukkit.persistence.PersistentDataType.INTEGER, 9);
                });
            }, i * 4L);
        }
    }

    /* ===== ticks ===== */

    /** Cada segundo: cuida el mundo, elige host y hace avanzar las fases. */
    private void tick() {
        // Everything below needs the arena world loaded; without it the match clock stands still.
        World world = world();
        if (world == null) return;
        // Peaceful difficulty removes hostile mobs, so it is raised to normal every second.
        if (world.getDifficulty() == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        Hub.keepDayClear(world);
        // host is the first non-creative, non-spectator living player; fallback is the first
        // player in any mode except spectator and serves as a fallback host.
        Player host = null, fallback = null;
        for (Player player : world.getPlayers()) {
            if (player.getGameMode() == GameMode.SURVIVAL) player.setGameMode(GameMode.ADVENTURE);
            if ((player.getGameMode() == GameMode.ADVENTURE || player.getGameMode() == GameMode.SURVIVAL)
                    && !player.getAllowFlight()) player.setAllowFlight(true);
            player.setFoodLevel(20);
            if (host == null && player.getGameMode() != GameMode.CREATIVE
                    && player.getGameMode() != GameMode.SPECTATOR && !player.isDead()) host = player;
            if (fallback == null && player.getGameMode() != GameMode.SPECTATOR) fallback = player;
        }
        // Without a match the tick only auto-starts one; whether the player may be reset is left
        // to hub().nothingToLose.
        if (!running) {
            // sin partida: empieza sola si el jugador no tiene nada que perder
            if (host != null && plugin.hub().nothingToLose(host)) start(host);
            return;
        }
        if (host == null) host = fallback; // si no, vale cualquiera que no sea espectador
        // Same teardown as stop, done here because no player is left to call it.
        if (host == null) {
            // nadie en el coliseo: se apaga
            running = false;
            phase = Phase.PAUSED;
            heldOver.clear();
            clearArmies();
            closeGates(world, false);
            for (Player player : Bukkit.getOnlinePlayers()) hideHud(player);
            barViewers.clear();
            return;
        }
        // Keeps the stored host while that player is online and in the arena; otherwise the player
        // found above takes over.
        if (this.host == null || Bukkit.getPlayer(this.host) == null
                || !isVsWorld(Bukkit.getPlayer(this.host).getWorld())) this.host = host.getUniqueId();

        // Drops roster entries whose entity is gone or invalid, then trims lastHit and the
        // scoreboard teams to match.
        units.keySet().removeIf(id -> {
            Entity entity = Bukkit.getEntity(id);
            return entity == null || !entity.isValid() || entity.isDead();
        });
        lastHit.keySet().retainAll(units.keySet());
        pruneScoreboardTeams();
        if (phase != Phase.BATTLE) {
            // fuera de batalla el warden sigue pendiente del enemigo más cercano
            for (Unit unit : units.values()) {
                if (unit.kind.id().equals("warden")
                        && Bukkit.getEntity(unit.id) instanceof Warden warden) {
                    LivingEntity near = nearestEnemy(warden.getLocation(), unit.team, 64);
                    // A small increase each second keeps the warden's anger on the nearest enemy
                    // without the full battle level.
                    if (near != null) warden.increaseAnger(near, 1);
                }
            }
        }
        if (!heroHold) for (Unit unit : units.values()) {
            // frozen counts down only outside hero combat; AI returns on the tick it reaches
            // exactly zero, so a unit frozen for 6 s moves again six ticks later.
            if (unit.frozen > 0 && --unit.frozen == 0
                    && Bukkit.getEntity(unit.id) instanceof Mob mob) mob.setAI(true);
        }

        // Returning here also skips updateHud, so the HUD stands still along with the clock.
        if (heroHold) return; // el combate del héroe para el reloj
        switch (phase) {
            case RECRUIT -> {
                secs--;
                // Queued and waiting units count too, so a team whose only gift is a pending boss
                // can still start a battle.
                boolean red = alive(Team.RED) + waiting(Team.RED) > 0;
                boolean blue = alive(Team.BLUE) + waiting(Team.BLUE) > 0;
                if (secs <= 0) {
                    if (red && blue) {
                        beginBattle(world);
                    } else {
                        // Missing warriors add another 15 s and the check repeats; missing is null
                        // when both teams are empty.
                        secs = EXTRA_RECRUIT;
                        Team missing = !red && !blue ? null : red ? Team.BLUE : Team.RED;
                        title(world, Component.text("⏳ ¡FALTAN GUERREROS!", NamedTextColor.YELLOW, TextDecoration.BOLD),
                                Component.text(missing == null ? "Los dos equipos necesitan regalos" :
                                        "El equipo " + missing.label + " necesita regalos para pelear", NamedTextColor.WHITE));
                    }
                }
            }
            case BATTLE -> {
                // Waiting bosses are not counted here since they enter only at the next battle; a
                // team with queued spawns left is still in the fight.
                int armyRed = alive(Team.RED) + queue.get(Team.RED).size();
                int armyBlue = alive(Team.BLUE) + queue.get(Team.BLUE).size();
                if (armyRed == 0 && armyBlue == 0) endRound(world, null, "No quedó nadie en pie");
                else if (armyRed == 0) endRound(world, Team.BLUE, "El ejército rojo cayó");
                else if (armyBlue == 0) endRound(world, Team.RED, "El ejército azul cayó");
                else {
                    secs--;
                    if (secs <= 0) {
                        double red = strength(Team.RED), blue = strength(Team.BLUE);
                        // Strength within 0.5 is a draw: red 12.3 against blue 12.0 differs by 0.3
                        // and ends the round without a winner.
                        if (Math.abs(red - blue) < 0.5) {
                            endRound(world, null, "Se acabó el tiempo con fuerzas iguales");
                        } else {
                            endRound(world, red > blue ? Team.RED : Team.BLUE, "Se acabó el tiempo: más fuerza en pie");
                        }
                    }
                }
                // en batalla el warden se enfada al máximo con el enemigo más cercano
                for (Unit unit : units.values()) {
                    if (unit.kind.id().equals("warden")
                            && Bukkit.getEntity(unit.id) instanceof Warden warden) {
                        // Setting anger to 150 and adding 1 pushes the warden to full anger at the
                        // nearest enemy every second of battle.
                        LivingEntity near = nearestEnemy(warden.getLocation(), unit.team, 64);
                        if (near != null) {
                            warden.setAnger(near, 150);
                            warden.increaseAnger(near, 1);
                        }
                    }
                }
            }
            case ROUND_END -> {
                if (--secs <= 0 && phase == Phase.ROUND_END) beginRecruit(world, false);
            }
            case OVER -> {
                // The next match starts through start with the stored host; while that host is
                // dead secs stays at least 1, so the restart waits for the respawn.
                Player streamer = this.host != null ? Bukkit.getPlayer(this.host) : null;
                if (streamer != null && streamer.isDead()) {
                    secs = Math.max(secs, 1); // espera a que reaparezca
                } else if (--secs <= 0) {
                    if (streamer != null) start(streamer);
                    // start has already refreshed the HUD, so the update below is skipped.
                    return;
                }
            }
            case PAUSED -> { }
        }
        updateHud(world);
    }

    /**
     * Cada cuarto de segundo: saca refuerzos de la cola, reapunta cada dos pasadas
     * y devuelve a su sitio a quien se sale de su zona.
     */
    private void fast() {
        World world = world();
        // Nothing spawns, moves back or retargets while paused, after a match or during hero
        // combat.
        if (world == null || !running || phase == Phase.PAUSED || phase == Phase.OVER || heroHold) return;
        for (Team team : Team.values()) {
            Spec head = queue.get(team).peek();
            // One spawn per team per pass, at most four per second, and only while the team has
            // fewer than MAX_ALIVE registered units; peeking first keeps the head in line while
            // the team is full.
            if (head == null || alive(team) >= MAX_ALIVE) continue;
            queue.get(team).poll();
            spawnUnit(world, head, false);
        }
        if (++spawnFlip % 2 == 0) retarget(false);
        int[] arena = settings.arena();
        for (Unit unit : units.values()) {
            if (!(Bukkit.getEntity(unit.id) instanceof LivingEntity zombie) || !zombie.isValid()) continue;
            Location where = zombie.getLocation();
            boolean out;
            // In battle the bounds are the arena rectangle with half a block of slack on the low
            // side and one and a half on the high side: with arena -22 -12 22 12, X may range from
            // -22.5 to 23.5, so block 22 itself is inside.
            if (phase == Phase.BATTLE) {
                out = where.getX() < arena[0] - 0.5 || where.getX() > arena[2] + 1.5
                        || where.getZ() < arena[1] - 0.5 || where.getZ() > arena[3] + 1.5;
            } else {
                // fuera de batalla cada uno se queda tras su reja
                out = unit.team == Team.RED
                        ? where.getX() > settings.redGate()[0] - 0.2 || where.getX() < arena[0] - 0.5
                        : where.getX() < settings.blueGate()[0] + 1.2 || where.getX() > arena[2] + 1.5;
                out = out || where.getZ() < arena[1] - 0.5 || where.getZ() > arena[3] + 1.5;
            }
            // Anything more than 7 blocks above or 4 below the spawn height also goes back to its
            // home, or to a fresh spawn spot if it has none.
            if (out || where.getY() > spawnY() + 7 || where.getY() < spawnY() - 4) {
                zombie.teleport(unit.home != null ? unit.home : spawnSpot(world, unit.team));
            }
        }
    }

    /**
     * Height of the first red spawn, used as the floor level of the whole arena.
     */
    private int spawnY() {
        return settings.redSpawns().get(0)[1];
    }

    /** Cada guerrero busca al enemigo más cercano; force reapunta aunque ya tenga objetivo. */
    private void retarget(boolean force) {
        // Outside battle this only clears targets.
        if (phase != Phase.BATTLE) {
            for (Unit unit : units.values()) {
                if (Bukkit.getEntity(unit.id) instanceof Mob mob && mob.getTarget() != null) {
                    mob.setTarget(null); // fuera de batalla nadie persigue a nadie
                }
            }
            return;
        }
        World world = world();
        if (world == null) return;
        // Valid living units are collected once per pass, so the pair search below compares
        // positions without looking entities up again; with 40 per side that is up to 80 × 40
        // distance checks.
        Map<Unit, LivingEntity> living = new LinkedHashMap<>();
        for (Unit unit : units.values()) {
            if (world.getEntity(unit.id) instanceof LivingEntity zombie
                    && zombie.isValid() && !zombie.isDead()) living.put(unit, zombie);
        }
        for (Map.Entry<Unit, LivingEntity> entry : living.entrySet()) {
            Unit unit = entry.getKey();
            if (!(entry.getValue() instanceof Mob mob)) continue;
            if (unit.frozen > 0 || heroHold) continue;
            LivingEntity current = mob.getTarget();
            Location from = mob.getLocation();
            // A current target is kept when the pass is not forced and it is alive, on the other
            // team and within 24 blocks (576 squared); otherwise the nearest enemy within 64
            // blocks (4096 squared) is chosen.
            boolean reuse = !force && current != null && current.isValid() && !current.isDead()
                    && teamOf(current) == unit.team.other()
                    && current.getLocation().distanceSquared(from) < 24 * 24;
            if (reuse) continue;
            LivingEntity nearest = null;
            double best = 64.0 * 64.0;
            for (Map.Entry<Unit, LivingEntity> other : living.entrySet()) {
                if (other.getKey().team == unit.team) continue;
                double distance = other.getValue().getLocation().distanceSquared(from);
                if (distance < best) {
                    best = distance;
                    nearest = other.getValue();
                }
            }
            // With nothing in range, or the nearest already targeted, the mob keeps its previous
            // target.
            if (nearest != null && nearest != current) mob.setTarget(nearest);
        }
    }

    /**
     * Distances are compared squared: range 64 keeps enemies closer than 4096 squared blocks, and
     * the closest of them wins.
     */
    private LivingEntity nearestEnemy(Location from, Team team, double range) {
        LivingEntity nearest = null;
        double best = range * range;
        for (Unit unit : units.values()) {
            if (unit.team == team) continue;
            if (!(Bukkit.getEntity(unit.id) instanceof LivingEntity zombie)
                    || !zombie.isValid() || zombie.isDead()) continue;
            double distance = zombie.getLocation().distanceSquared(from);
            if (distance < best) {
                best = distance;
                nearest = zombie;
            }
        }
        return nearest;
    }

    /* ===== ejércitos ===== */

    private int alive(Team team) {
        // Counts registered units whether or not their entity is still valid; tick prunes vanished
        // ones each second, so this may lag by up to a second.
        int count = 0;
        for (Unit unit : units.values()) {
            if (unit.team == team) count++;
        }
        return count;
    }

    private int waiting(Team team) {
        // Pending units: queued spawns plus bosses held for the next battle.
        return queue.get(team).size() + bossWaiting.get(team).size();
    }

    private double strength(Team team) {
        // Each unit adds its power scaled by remaining health, so a golem (6) at half health adds
        // 3. Queued spawns add their full power; bosses waiting for the next battle count only
        // outside battle, when they will still join it.
        double sum = 0;
        for (Unit unit : units.values()) {
            if (unit.team != team) continue;
            if (!(Bukkit.getEntity(unit.id) instanceof LivingEntity zombie)) continue;
            AttributeInstance maxHealth = zombie.getAttribute(Attribute.MAX_HEALTH);
            // A unit without a max-health attribute counts at full power.
            double ratio = maxHealth == null ? 1 : zombie.getHealth() / maxHealth.getValue();
            sum += unit.kind.power() * ratio;
        }
        for (Spec spec : queue.get(team)) sum += spec.kind().power();
        if (phase != Phase.BATTLE) {
            for (Spec spec : bossWaiting.get(team)) sum += spec.kind().power();
        }
        return sum;
    }

    private Location spawnSpot(World world, Team team) {
        List<int[]> spots = team == Team.RED ? settings.redSpawns() : settings.blueSpawns();
        // Picks one configured spot at random and shifts X and Z by -1, 0 or 1, giving the 3×3
        // area around it; the +0.5 centres on the block.
        int[] base = spots.get(ThreadLocalRandom.current().nextInt(spots.size()));
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Location spot = new Location(world, base[0] + random.nextInt(-1, 2) + 0.5, base[1],
                base[2] + random.nextInt(-1, 2) + 0.5);
        spot.setYaw(team == Team.RED ? -90f : 90f); // miran hacia el rival
        return spot;
    }

    private static ItemStack dyed(Material armor, Color color) {
        // Unbreakable so the armour is never lost to durability; the colour is applied only when
        // the meta is leather armour meta.
        ItemStack piece = new ItemStack(armor);
        ItemMeta meta = piece.getItemMeta();
        meta.setUnbreakable(true);
        if (meta instanceof LeatherArmorMeta leather) leather.setColor(color);
        piece.setItemMeta(meta);
        return piece;
    }

    /** Saca un guerrero a su corral con colores, nombre y equipo. */
    private LivingEntity spawnUnit(World world, Spec spec, boolean announce) {
        Kind kind = spec.kind();
        // Looks the kind's entity name up in the registry; a missing or non-spawnable type returns
        // null and nothing is registered.
        org.bukkit.entity.EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(kind.entity()));
        if (type == null || !type.isSpawnable()) return null;
        Location spot = spawnSpot(world, spec.team());
        Entity spawned = world.spawnEntity(spot, type,
                kind.id().equals("warden")); // datos aleatorios solo para el warden
        if (!(spawned instanceof LivingEntity zombie) || !spawned.isValid()) {
            spawned.remove();
            return null;
        }
        // The team tag is what teamOf, the damage handlers and the cleanup passes rely on; kind
        // and nick are tagged alongside it.
        PersistentDataContainer tags = zombie.getPersistentDataContainer();
        tags.set(teamKey, org.bukkit.persistence.PersistentDataType.INTEGER, spec.team().id);
        tags.set(kindKey, org.bukkit.persistence.PersistentDataType.STRING, kind.id());
        if (spec.nick() != null) tags.set(nickKey, org.bukkit.persistence.PersistentDataType.STRING, spec.nick());

        // Only the "baby" kind is made a baby; every other ageable kind is forced adult.
        if (zombie instanceof Ageable ageable) {
            if (kind.id().equals("baby")) ageable.setBaby(); else ageable.setAdult();
        }
        // Keeps brutes from turning into zombified piglins outside the Nether.
        if (zombie instanceof PiglinAbstract brute) brute.setImmuneToZombification(true);
        if (zombie instanceof org.bukkit.entity.Zombie z) {
            z.setShouldBurnInDay(false); // no arde al sol
            z.setCanBreakDoors(false);
        }
        if (zombie instanceof org.bukkit.entity.AbstractSkeleton skeleton) skeleton.setShouldBurnInDay(false);
        if (zombie instanceof org.bukkit.entity.IronGolem golem) golem.setPlayerCreated(false);

        if (zombie instanceof Mob mob) {
            EntityEquipment gear = mob.getEquipment();
            if (gear != null) {
                if (kind.armor()) {
                    gear.setHelmet(dyed(Material.LEATHER_HELMET, spec.team().dye));
                    gear.setChestplate(dyed(Material.LEATHER_CHESTPLATE, spec.team().dye));
                    // Zero drop chances so the armour never falls; onDeath clears drops as well.
                    gear.setHelmetDropChance(0f);
                    gear.setChestplateDropChance(0f);
                }
                // "sword" and "stone_sword" both give a stone sword; "none" and any unknown value
                // leave the hand empty.
                ItemStack weapon = switch (kind.weapon()) {
                    case "sword" -> new ItemStack(Material.STONE_SWORD);
                    case "iron_sword" -> new ItemStack(Material.IRON_SWORD);
                    case "stone_sword" -> new ItemStack(Material.STONE_SWORD);
                    case "axe" -> new ItemStack(Material.IRON_AXE);
                    case "golden_axe" -> new ItemStack(Material.GOLDEN_AXE);
                    case "bow" -> new ItemStack(Material.BOW);
                    case "crossbow" -> new ItemStack(Material.CROSSBOW);
                    default -> null;
                };
                if (weapon != null) {
                    gear.setItemInMainHand(weapon);
                    gear.setItemInMainHandDropChance(0f);
                }
            }
            mob.setCanPickupItems(false);
            // Not removed when far from players; together with setPersistent below, units stay
            // until killed or cleared.
            mob.setRemoveWhenFarAway(false);
            // ven al enemigo de una punta a otra de la arena
            AttributeInstance range = mob.getAttribute(Attribute.FOLLOW_RANGE);
            if (range != null) range.setBaseValue(64);
        }

        // Bosses get their maximum raised and are healed to it, for example the warden to 250.
        if (kind.hp() > 0) {
            AttributeInstance maxHealth = zombie.getAttribute(Attribute.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.setBaseValue(kind.hp());
                zombie.setHealth(kind.hp());
            }
        }
        // The giant is a zombie scaled 2.2 times with base attack damage 9.
        if (kind.id().equals("giant")) {
            AttributeInstance scale = zombie.getAttribute(Attribute.SCALE);
            if (scale != null) scale.setBaseValue(2.2);
            AttributeInstance damage = zombie.getAttribute(Attribute.ATTACK_DAMAGE);
            if (damage != null) damage.setBaseValue(9);
        }

        zombie.setPersistent(true);
        zombie.setGlowing(true);    // brillo con el color del equipo de marcador
        zombie.customName(Component.text(spec.team().icon + " ", spec.team().color)
                .append(Component.text(spec.nick() != null ? spec.nick() : kind.label(),
                        spec.team().color, TextDecoration.BOLD))
                .append(kind.boss() ? Component.text(" · " + kind.label(), NamedTextColor.GOLD) : Component.empty()));
        // The tag shows above the mob only for viewer-owned warriors and bosses; others keep the
        // name for the kill feed.
        zombie.setCustomNameVisible(spec.nick() != null || kind.boss());

        // Home is the exact spot used for spawning, so fast returns strays there.
        Unit unit = new Unit(zombie.getUniqueId(), spec.team(), kind, spec.nick());
        unit.home = spot;
        units.put(zombie.getUniqueId(), unit);
        // Before ensureBoard has created the scoreboard this does nothing; ensureBoard then adds
        // every existing unit itself.
        joinScoreboardTeam(zombie, spec.team());

        world.spawnParticle(Particle.DUST, spot.clone().add(0, 1, 0), 30, 0.4, 0.7, 0.4, 0,
                new Particle.DustOptions(spec.team().dye, 1.6f));
        world.playSound(spot, Sound.ENTITY_EVOKER_CAST_SPELL, 0.6f, 1.4f);

        // beginBattle passes announce for the bosses it releases, and bosses that come from the
        // queue during battle get the same effect through kind.boss().
        if (announce || kind.boss()) {
            world.strikeLightningEffect(spot);
            title(world, Component.text("👑 ¡JEFE " + spec.team().label + "!", spec.team().color, TextDecoration.BOLD),
                    Component.text(kind.label() + (spec.nick() != null ? " de " + spec.nick() : ""),
                            NamedTextColor.WHITE));
        }
        // A unit spawned mid-battle targets the nearest enemy at once; outside battle onTarget
        // would refuse it anyway.
        if (phase == Phase.BATTLE && zombie instanceof Mob mob) {
            LivingEntity nearest = nearestEnemy(mob.getLocation(), spec.team(), 64);
            if (nearest != null) mob.setTarget(nearest);
        }
        return zombie;
    }

    /** Jefes vivos de un equipo en la arena. */
    private int aliveBosses(Team team) {
        int count = 0;
        for (Unit unit : units.values()) {
            if (unit.team == team && unit.kind.boss()) count++;
        }
        return count;
    }

    /** Mete en la cola y suma el poder del nick; los jefes que no caben, a la espera. */
    private int enqueue(Team team, Kind kind, int quantity, String nick) {
        int queued = 0;
        // en batalla cuentan los jefes vivos y los que ya esperan en la cola
        long boss = kind.boss() && phase == Phase.BATTLE
                ? aliveBosses(team) + queue.get(team).stream().filter(sp -> sp.kind().boss()).count() : 0;
        for (int i = 0; i < quantity; i++) {
            // Trace: in battle with 14 bosses counted, a giant goes to the queue and the count
            // becomes 15; the next one goes to bossWaiting. Outside battle every boss waits.
            if (kind.boss() && (phase != Phase.BATTLE || boss >= MAX_BOSSES_BATTLE)) {
                if (bossWaiting.get(team).size() >= MAX_BOSSES_PENDING) break;
                bossWaiting.get(team).add(new Spec(kind, nick, team));
            } else {
                if (queue.get(team).size() >= MAX_QUEUE) break;
                queue.get(team).add(new Spec(kind, nick, team));
                if (kind.boss()) boss++;
            }
            // queued counts only placed specs, so a full queue cuts a gift short: 30 zombies with
            // 140 already queued places 10.
            queued++;
        }
        // Credits the viewer with power × placed count, so three vindicators add 9; anonymous
        // gifts add nothing.
        if (queued > 0 && nick != null) power.get(team).merge(nick, kind.power() * queued, Integer::sum);
        return queued;
    }

    /* ===== marcador ===== */
    private final Map<Team, Map<String, Integer>> power = new EnumMap<>(Team.class);
    /**
     * rounds and kills reset with every start; matches only grows, keeping the match score across
     * the session.
     */
    private final Map<Team, Integer> rounds = new EnumMap<>(Team.class);
    private final Map<Team, Integer> kills = new EnumMap<>(Team.class);
    private final Map<Team, Integer> matches = new EnumMap<>(Team.class);

    // último atacante de cada guerrero, para anunciar quién lo tumbó
    private final Map<UUID, UUID> lastHit = new HashMap<>();

    /** Pasa la entidad al equipo de marcador de su bando (da el color del brillo). */
    private void joinScoreboardTeam(Entity entry, Team team) {
        // Entries are the mobs' UUID strings; the rival team entry is removed first, which matters
        // when traitor moves a unit.
        if (sb == null) return;
        org.bukkit.scoreboard.Team rival = sb.getTeam("vs_" + team.other().name().toLowerCase(Locale.ROOT));
        if (rival != null) rival.removeEntry(entry.getUniqueId().toString());
        org.bukkit.scoreboard.Team mine = sb.getTeam("vs_" + team.name().toLowerCase(Locale.ROOT));
        if (mine != null) mine.addEntry(entry.getUniqueId().toString());
    }

    /** Quita las entradas UUID que ya no son guerreros vivos. */
    private void pruneScoreboardTeams() {
        if (sb == null) return;
        for (Team team : Team.values()) {
            org.bukkit.scoreboard.Team bucket = sb.getTeam("vs_" + team.name().toLowerCase(Locale.ROOT));
            if (bucket == null) continue;
            for (String entry : new ArrayList<>(bucket.getEntries())) {
                // Other entries are left alone; a 36-character string that is not a UUID is
                // skipped through the caught exception.
                if (entry.length() != 36) continue; // solo entradas con forma de UUID
                try {
                    if (!units.containsKey(UUID.fromString(entry))) bucket.removeEntry(entry);
                } catch (IllegalArgumentException ignored) { }
            }
        }
    }

    /* ===== HUD ===== */
    private void ensureBoard() {
        // Built once and reused; the blank number format leaves only the custom row names visible
        // in the sidebar.
        if (sb != null) return;
        sb = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = sb.registerNewObjective("foxy_vs", Criteria.DUMMY,
                Component.text("⚔ ESPECTADORES VS", NamedTextColor.GOLD, TextDecoration.BOLD));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        objective.numberFormat(NumberFormat.blank());
        for (Team team : Team.values()) {
            sb.registerNewTeam("vs_" + team.name().toLowerCase(Locale.ROOT)).color(team.color);
        }
        // Adds units spawned before the board existed.
        for (Unit unit : units.values()) {
            Entity zombie = Bukkit.getEntity(unit.id);
            if (zombie != null) joinScoreboardTeam(zombie, unit.team);
        }
    }

    private void showHud(Player player) {
        ensureBoard();
        // The three bars are built once, on first display, and shared by every viewer; red and
        // blue use 20 notches.
        if (phaseBar == null) {
            phaseBar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
            redBar = BossBar.bossBar(Component.empty(), 0.5f, BossBar.Color.RED, BossBar.Overlay.NOTCHED_20);
            blueBar = BossBar.bossBar(Component.empty(), 0.5f, BossBar.Color.BLUE, BossBar.Overlay.NOTCHED_20);
        }
        if (barViewers.add(player.getUniqueId())) {
            player.showBossBar(phaseBar);
            player.showBossBar(redBar);
            player.showBossBar(blueBar);
        }
        if (player.getScoreboard() != sb) player.setScoreboard(sb);
    }

    private void hideHud(Player player) {
        // Bars are hidden only if this player was recorded as a viewer; the main scoreboard is
        // restored only if ours is still shown, leaving any other board in place.
        if (barViewers.remove(player.getUniqueId()) && phaseBar != null) {
            player.hideBossBar(phaseBar);
            player.hideBossBar(redBar);
            player.hideBossBar(blueBar);
        }
        if (sb != null && player.getScoreboard() == sb) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    private static String mmss(int seconds) {
        // 90 gives "1:30" and 5 gives "0:05"; the seconds part is clamped at zero for negative
        // input.
        return (seconds / 60) + ":" + String.format("%02d", Math.max(0, seconds % 60));
    }

    private void updateHud(World world) {
        // Every player in the arena world gets the HUD on each update, even one who arrived
        // without start.
        for (Player player : world.getPlayers()) showHud(player);
        // quita el HUD a quien ya no está en el coliseo
        for (UUID id : new ArrayList<>(barViewers)) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && isVsWorld(player.getWorld())) continue;
            if (player != null) hideHud(player); else barViewers.remove(id);
        }
        if (phaseBar == null) return;
        int aliveRed = alive(Team.RED), aliveBlue = alive(Team.BLUE);
        double red = strength(Team.RED), blue = strength(Team.BLUE);
        double total = red + blue;
        // Red's share of total strength: red 30 and blue 10 give 0.75 on the red bar and 0.25 on
        // the blue one; with no strength on either side both sit at 0.5.
        float redShare = total > 0 ? (float) (red / total) : 0.5f;
        String countdown = switch (phase) {
            case RECRUIT -> "🛡 RECLUTAMIENTO · la batalla empieza en " + mmss(secs);
            case BATTLE -> "⚔ ¡BATALLA! · " + mmss(secs);
            case ROUND_END -> "Fin de la ronda " + (round - 1);
            case OVER -> "🏆 Partida terminada · otra en " + secs + " s";
            case PAUSED -> "⏸ En pausa";
        };
        int shownRound = phase == Phase.ROUND_END || phase == Phase.OVER ? round - 1 : round;
        phaseBar.name(Component.text("Ronda " + Math.max(1, shownRound) + " · " + countdown, NamedTextColor.GOLD));
        // Progress is secs over the phase's full length, clamped to 0..1; after a 15 s recruit
        // extension in round 1 it starts from 15/40.
        int phaseMax = switch (phase) {
            case RECRUIT -> round == 1 ? FIRST_RECRUIT : RECRUIT;
            case BATTLE -> BATTLE;
            case OVER -> OVER;
            default -> ROUND_END;
        };
        phaseBar.progress(Math.max(0f, Math.min(1f, (float) secs / Math.max(1, phaseMax))));
        phaseBar.color(phase == Phase.BATTLE ? BossBar.Color.RED : phase == Phase.RECRUIT ? BossBar.Color.YELLOW : BossBar.Color.WHITE);

        redBar.name(Component.text("🔴 ROJO · " + aliveRed + " guerreros"
                + (waiting(Team.RED) > 0 ? " (+" + waiting(Team.RED) + ")" : "")
                + " · fuerza " + Math.round(red) + " · rondas " + rounds.get(Team.RED), NamedTextColor.RED));
        redBar.progress(redShare);
        blueBar.name(Component.text("🔵 AZUL · " + aliveBlue + " guerreros"
                + (waiting(Team.BLUE) > 0 ? " (+" + waiting(Team.BLUE) + ")" : "")
                + " · fuerza " + Math.round(blue) + " · rondas " + rounds.get(Team.BLUE), NamedTextColor.BLUE));
        blueBar.progress(1f - redShare);

        ensureBoard();
        Objective objective = sb.getObjective("foxy_vs");
        if (objective == null) return;
        // Rows in display order: round, each team's round stars and alive count, kills, viewer
        // counts, up to three top viewers per team and the match score; at most 14 rows, within
        // the 15 lines.
        List<Component> rows = new ArrayList<>();
        rows.add(Component.text("Ronda  ", NamedTextColor.GRAY)
                .append(Component.text(Math.max(1, shownRound) + "  ·  gana con " + settings.roundsToWin(),
                        NamedTextColor.WHITE, TextDecoration.BOLD)));
        rows.add(Component.text("🔴 Rojo  ", NamedTextColor.RED)
                .append(Component.text(dots(rounds.get(Team.RED)), NamedTextColor.GOLD))
                .append(Component.text("  " + aliveRed + " vivos", NamedTextColor.GRAY)));
        rows.add(Component.text("🔵 Azul  ", NamedTextColor.BLUE)
                .append(Component.text(dots(rounds.get(Team.BLUE)), NamedTextColor.GOLD))
                .append(Component.text("  " + aliveBlue + " vivos", NamedTextColor.GRAY)));
        rows.add(Component.text("Bajas  ", NamedTextColor.GRAY)
                .append(Component.text("" + kills.get(Team.RED), NamedTextColor.RED))
                .append(Component.text(" vs ", NamedTextColor.GRAY))
                .append(Component.text("" + kills.get(Team.BLUE), NamedTextColor.BLUE)));
        rows.add(Component.text("Equipos  ", NamedTextColor.GRAY)
                .append(Component.text(count(Team.RED) + "", NamedTextColor.RED))
                .append(Component.text(" vs ", NamedTextColor.GRAY))
                .append(Component.text(count(Team.BLUE) + " espectadores", NamedTextColor.BLUE)));
        for (Team team : Team.values()) {
            List<Map.Entry<String, Integer>> top = power.get(team).entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(3).toList();
            if (top.isEmpty()) continue;
            rows.add(Component.text("Top " + team.icon + " " + team.label, team.color,
                    TextDecoration.UNDERLINED));
            String[] medal = {"①", "②", "③"};
            for (int i = 0; i < top.size(); i++) {
                rows.add(Component.text(medal[i] + " " + top.get(i).getKey() + " ", NamedTextColor.WHITE)
                        .append(Component.text(top.get(i).getValue() + "⚡", team.color)));
            }
        }
        if (matches.get(Team.RED) + matches.get(Team.BLUE) > 0) {
            rows.add(Component.text("Partidas  ", NamedTextColor.GRAY)
                    .append(Component.text("" + matches.get(Team.RED), NamedTextColor.RED))
                    .append(Component.text(" - ", NamedTextColor.GRAY))
                    .append(Component.text("" + matches.get(Team.BLUE), NamedTextColor.BLUE)));
        }
        // Each row is the entry "l0".."l14" with score 15 minus its index, so the first row sorts
        // to the top; the custom name replaces the entry text.
        for (int i = 0; i < lines.length; i++) {
            String entry = "l" + i;
            if (i < rows.size()) {
                String plain = PlainTextComponentSerializer.plainText().serialize(rows.get(i));
                // A row is written only when its plain text changed.
                if (!plain.equals(lines[i])) {
                    Score score = objective.getScore(entry);
                    score.setScore(lines.length - i);
                    score.customName(rows.get(i));
                    lines[i] = plain;
                }
            } else if (lines[i] != null) {
                sb.resetScores(entry);
                lines[i] = null;
            }
        }
    }

    /** Rondas en estrellas: ★ ganada, ☆ pendiente. */
    private String dots(int won) {
        // Three rounds to win with one won gives "★☆☆".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < settings.roundsToWin(); i++) out.append(i < won ? '★' : '☆');
        return out.toString();
    }

    private int count(Team team) {
        int total = 0;
        // Counts assigned viewers, not warriors.
        for (Team assigned : viewerTeam.values()) if (assigned == team) total++;
        return total;
    }

    /** Título para todos los jugadores del coliseo. */
    private static void title(World world, Component main, Component sub) {
        for (Player player : world.getPlayers()) {
            // Fade in 150 ms, stay 2.6 s, fade out 0.5 s, for every player in the arena world.
            player.showTitle(Title.title(main, sub,
                    Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(2600), Duration.ofMillis(500))));
        }
    }

    private static void bar(World world, Component message) {
        // Action-bar line for every player in the arena world, used for team joins, recruitments
        // and the kill feed.
        for (Player player : world.getPlayers()) player.sendActionBar(message);
    }

    /* ===== espectadores ===== */

    private final Map<String, Team> viewerTeam = new HashMap<>();

    /** Equipo de un espectador: el que ya tenía, el pedido o el más pequeño; al unirse se anuncia. */
    private Team viewer(String nick, Team preset, World announce) {
        // An anonymous gift is never recorded, so each one picks its team on its own.
        if (nick == null) return preset != null ? preset : smaller();
        String key = nick.toLowerCase(Locale.ROOT);
        Team existing = viewerTeam.get(key);
        // A known viewer keeps their team even if the gift asks for the other one; only the join
        // action changes it.
        if (existing != null) return existing;
        Team team = preset != null ? preset : smaller();
        viewerTeam.put(key, team);
        if (announce != null) {
            bar(announce, Component.text(team.icon + " " + nick, team.color, TextDecoration.BOLD)
                    .append(Component.text(" se une al equipo " + team.label, NamedTextColor.WHITE)));
        }
        return team;
    }

    private Team smaller() {
        // Balances first by viewer count, then by strength when it differs by more than 0.5, and
        // only then by a coin flip.
        int red = count(Team.RED), blue = count(Team.BLUE);
        if (red != blue) return red < blue ? Team.RED : Team.BLUE;
        double redStrength = strength(Team.RED), blueStrength = strength(Team.BLUE);
        if (Math.abs(redStrength - blueStrength) > 0.5) return redStrength < blueStrength ? Team.RED : Team.BLUE;
        return ThreadLocalRandom.current().nextBoolean() ? Team.RED : Team.BLUE;
    }

    /* ===== poderes de los regalos ===== */

    private List<LivingEntity> army(Team team) {
        List<LivingEntity> out = new ArrayList<>();
        for (Unit unit : units.values()) {
            if (unit.team != team) continue;
            if (Bukkit.getEntity(unit.id) instanceof LivingEntity z && z.isValid() && !z.isDead()) out.add(z);
        }
        return out;
    }

    private static void hurt(LivingEntity zombie, double amount) {
        // Resets the invulnerability ticks so the damage lands even if the unit was hit moments
        // before.
        if (!zombie.isValid() || zombie.isDead()) return;
        zombie.setNoDamageTicks(0);
        zombie.damage(amount);
    }

    /** !curar: +50 % de la vida máxima, regeneración y corazones. */
    private int heal(Team team) {
        List<LivingEntity> army = army(team);
        for (LivingEntity zombie : army) {
            AttributeInstance maxHealth = zombie.getAttribute(Attribute.MAX_HEALTH);
            // Adds half the maximum, capped at it: max 20 with 6 health gives 16, with 15 gives
            // 20.
            if (maxHealth != null) zombie.setHealth(Math.min(maxHealth.getValue(),
                    zombie.getHealth() + maxHealth.getValue() * 0.5));
            zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(
                    org.bukkit.potion.PotionEffectType.REGENERATION, 100, 1));
            zombie.getWorld().spawnParticle(Particle.HEART, zombie.getLocation().add(0, zombie.getHeight() + 0.3, 0), 3, 0.3, 0.2, 0.3, 0);
        }
        return army.size();
    }

    /** !furia (fuerza + velocidad) y !escudo (resistencia + absorción) durante secs segundos. */
    private int buff(Team team, int secs, boolean fury) {
        List<LivingEntity> army = army(team);
        for (LivingEntity zombie : army) {
            // Durations are in ticks, secs × 20; amplifier 1 is level II, and absorption amplifier
            // 2 is level III.
            if (fury) {
                zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(
                        org.bukkit.potion.PotionEffectType.STRENGTH, secs * 20, 1));
                zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(
                        org.bukkit.potion.PotionEffectType.SPEED, secs * 20, 1));
                zombie.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, zombie.getLocation().add(0, zombie.getHeight(), 0), 3, 0.3, 0.3, 0.3, 0);
            } else {
                zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(
                        org.bukkit.potion.PotionEffectType.RESISTANCE, secs * 20, 1));
                zombie.addPotionEffect(new org.bukkit.potion.PotionEffect(
                        org.bukkit.potion.PotionEffectType.ABSORPTION, secs * 20, 2));
                zombie.getWorld().spawnParticle(Particle.END_ROD, zombie.getLocation().add(0, 1, 0), 6, 0.4, 0.6, 0.4, 0.02);
            }
        }
        return army.size();
    }

    /** !rayos: unos cuantos impactos repartidos al azar. */
    private int lightning(Team team, int strikes) {
        List<LivingEntity> army = army(team);
        // Shuffling picks random victims; with fewer warriors than strikes every warrior is hit
        // once.
        Collections.shuffle(army);
        int hits = 0;
        for (LivingEntity zombie : army) {
            if (hits >= strikes) break;
            // The lightning effect is visual only; the 10 damage and 3 s of fire (60 ticks) are
            // applied separately.
            zombie.getWorld().strikeLightningEffect(zombie.getLocation());
            hurt(zombie, 10);
            zombie.setFireTicks(60);
            hits++;
        }
        return hits;
    }

    /** !bomba: TNT encendida sobre hasta cuatro guerreros del equipo rival. */
    private int bomb(World world, Team team) {
        // Targets the rival of the giving team.
        List<LivingEntity> army = army(team.other());
        if (army.isEmpty()) return 0;
        Collections.shuffle(army);
        int launched = Math.min(4, army.size());
        for (int i = 0; i < launched; i++) {
            // Each TNT falls from 6 blocks above its target with a 30-tick (1.5 s) fuse and the
            // giver's team tag, so onDamage cancels its damage to the giver's side; a TNT kill
            // shows no killer because TNT is not a unit, and onExplode keeps the blocks intact.
            world.spawn(army.get(i).getLocation().add(0, 6, 0), TNTPrimed.class, tnt -> {
                tnt.setFuseTicks(30);
                tnt.getPersistentDataContainer().set(teamKey,
                        org.bukkit.persistence.PersistentDataType.INTEGER, team.id);
            });
        }
        world.playSound(army.get(0).getLocation(), Sound.ENTITY_TNT_PRIMED, 2f, 1f);
        return launched;
    }

    /** !congelar: sin IA durante secs segundos. */
    private int freeze(Team team, int secs) {
        List<LivingEntity> army = army(team);
        for (LivingEntity zombie : army) {
            Unit unit = units.get(zombie.getUniqueId());
            if (unit == null || !(zombie instanceof Mob mob)) continue;
            // tick counts frozen down and restores AI at zero; retarget skips the unit meanwhile.
            unit.frozen = secs;
            mob.setAI(false);
            mob.setTarget(null);
            zombie.getWorld().spawnParticle(Particle.SNOWFLAKE, zombie.getLocation().add(0, 1, 0), 15, 0.3, 0.7, 0.3, 0.01);
        }
        return army.size();
    }

    /** !traicion: un guerrero rival al azar (no jefe) se pasa al equipo dado. */
    private LivingEntity traitor(Team team) {
        // Candidates are the non-boss units of the giver's rival.
        List<LivingEntity> spies = army(team.other());
        spies.removeIf(zombie -> {
            Unit unit = units.get(zombie.getUniqueId());
            return unit == null || unit.kind.boss(); // los jefes no cambian de bando
        });
        if (spies.isEmpty()) return null;
        LivingEntity spy = spies.get(ThreadLocalRandom.current().nextInt(spies.size()));
        Unit unit = units.get(spy.getUniqueId());
        // The unit and its tag change sides; power already credited to its viewer stays with the
        // old team.
        unit.team = team;
        unit.home = spawnSpot(spy.getWorld(), team);
        spy.getPersistentDataContainer().set(teamKey,
                org.bukkit.persistence.PersistentDataType.INTEGER, team.id);
        if (spy instanceof Mob mob) {
            mob.setTarget(null);
            EntityEquipment gear = mob.getEquipment();
            // Only armoured kinds are recoloured; the rest wear no armour to recolour.
            if (gear != null && unit.kind.armor()) {
                gear.setHelmet(dyed(Material.LEATHER_HELMET, team.dye));
                gear.setChestplate(dyed(Material.LEATHER_CHESTPLATE, team.dye));
            }
        }
        spy.customName(Component.text(team.icon + " ", team.color)
                .append(Component.text(unit.nick != null ? unit.nick : unit.kind.label(),
                        team.color, TextDecoration.BOLD))
                .append(Component.text(" 💜", NamedTextColor.LIGHT_PURPLE)));
        joinScoreboardTeam(spy, team);
        spy.getWorld().spawnParticle(Particle.WITCH, spy.getLocation().add(0, 1, 0), 40, 0.4, 0.8, 0.4, 0.1);
        spy.getWorld().playSound(spy.getLocation(), Sound.ENTITY_EVOKER_PREPARE_WOLOLO, 2f, 1f);
        if (phase != Phase.BATTLE) spy.teleport(unit.home); // fuera de batalla va a su nuevo corral
        return spy;
    }

    /* ===== daño: solo entre bandos ===== */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        // Applies only to tagged mobs; players carry no tag.
        Team team = teamOf(event.getEntity());
        if (team == null || event.getEntity() instanceof Player) return;
        Entity newTarget = event.getTarget();
        if (newTarget == null) return; // soltar el objetivo siempre se permite
        // solo atacan a guerreros del otro bando, y solo en batalla
        if (phase != Phase.BATTLE || teamOf(newTarget) != team.other() || !units.containsKey(newTarget.getUniqueId())) {
            // Targets are refused outside battle, on the same side, or on tagged entities missing
            // from the roster, such as leftovers.
            event.setCancelled(true);
            if (event.getEntity() instanceof org.bukkit.entity.Warden warden && newTarget instanceof LivingEntity who) {
                // Warden anger is kept apart from its target, so the anger toward the refused
                // entity is cleared as well.
                warden.clearAnger(who);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        if (!isVsWorld(victim.getWorld())) return;
        Team damagerTeam = teamOf(event.getDamager());
        Team victimTeam = teamOf(victim);
        if (victim instanceof Player) {
            // los jugadores no reciben daño de entidades en el coliseo
            event.setCancelled(true);
            return;
        }
        // quien pega de verdad: el tirador del proyectil o el propio atacante
        Entity originator = event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Entity shooter ? shooter : event.getDamager();
        // Players may not hurt any tagged entity, their own arena's warriors included.
        if (originator instanceof Player && victimTeam != null) {
            event.setCancelled(true);
            return;
        }
        // los fuegos artificiales no hacen daño
        if (event.getDamager() instanceof org.bukkit.entity.Firework) {
            event.setCancelled(true);
            return;
        }
        if (damagerTeam != null && damagerTeam == victimTeam) event.setCancelled(true); // sin fuego amigo
        else if (victimTeam != null && damagerTeam != null) {
            // Only hits between two tagged sides are recorded; originator is the shooter for
            // projectiles, so archers get the credit, while fangs stay attributed to the fangs
            // entity and show no killer.
            lastHit.put(victim.getUniqueId(), originator.getUniqueId());
        }
    }

    /** Los jugadores solo reciben daño del vacío o de /kill. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerHurt(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isVsWorld(player.getWorld())) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.VOID) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.KILL) return;
        event.setCancelled(true);
    }

    /** Ningún efecto dañino para los jugadores, salvo de plugins o comandos. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerEffect(org.bukkit.event.entity.EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player) || event.getNewEffect() == null) return;
        if (!isVsWorld(player.getWorld())) return;
        // Neutral and beneficial effects always pass.
        if (event.getNewEffect().getType().getEffectCategory()
                != org.bukkit.potion.PotionEffectType.Category.HARMFUL) return;
        if (event.getCause() == org.bukkit.event.entity.EntityPotionEffectEvent.Cause.PLUGIN
                || event.getCause() == org.bukkit.event.entity.EntityPotionEffectEvent.Cause.COMMAND) return;
        event.setCancelled(true);
    }

    /** Las pociones de un guerrero no afectan a jugadores ni a su propio equipo. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSplash(org.bukkit.event.entity.PotionSplashEvent event) {
        Team team = teamOf(event.getEntity());
        if (team == null) return;
        // Iterates a copy so setIntensity can run meanwhile; intensity 0 removes the effect for
        // that entity.
        for (LivingEntity entity : new ArrayList<>(event.getAffectedEntities())) {
            if (entity instanceof Player || teamOf(entity) == team) event.setIntensity(entity, 0);
        }
    }

    /** Los guerreros solo arden por bloques o por enemigos. */
    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        Team team = teamOf(event.getEntity());
        if (team == null) return;
        if (event instanceof EntityCombustByEntityEvent by) {
            // Fire from an enemy or a block is allowed; in the by-entity case only same-team
            // igniters are cancelled.
            if (teamOf(by.getCombuster()) == team) event.setCancelled(true);
        } else if (!(event instanceof EntityCombustByBlockEvent)) {
            event.setCancelled(true); // el sol, entre otros
        }
    }

    /** Los guerreros no se transforman en otros mobs. */
    @EventHandler(ignoreCancelled = true)
    public void onTransform(org.bukkit.event.entity.EntityTransformEvent event) {
        if (teamOf(event.getEntity()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(EntityDeathEvent event) {
        // Player deaths are left to other handlers.
        if (event instanceof org.bukkit.event.entity.PlayerDeathEvent) return;
        Unit dead = units.remove(event.getEntity().getUniqueId());
        if (dead == null) {
            // con etiqueta de equipo pero sin registrar: tampoco suelta nada
            if (teamOf(event.getEntity()) != null) {
                event.getDrops().clear();
                event.setDroppedExp(0);
            }
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);
        // The kill always goes to the dead unit's rival team, whatever killed it; lastHit only
        // decides the name in the message, and only while the attacker is still a registered unit.
        UUID lastId = lastHit.remove(event.getEntity().getUniqueId());
        Unit killer = lastId != null ? units.get(lastId) : null;
        kills.merge(dead.team.other(), 1, Integer::sum);
        World world = event.getEntity().getWorld();
        world.spawnParticle(Particle.DUST, event.getEntity().getLocation().add(0, 1, 0), 20,
                0.4, 0.6, 0.4, 0, new Particle.DustOptions(dead.team.dye, 1.2f));
        Component deadName = Component.text(dead.team.icon + " " + (dead.nick != null ? dead.nick : dead.kind.label()),
                dead.team.color);
        bar(world, killer != null
                ? Component.text(killer.team.icon + " " + (killer.nick != null ? killer.nick : killer.kind.label()),
                      killer.team.color, TextDecoration.BOLD)
                  .append(Component.text(" ⚔ ", NamedTextColor.GRAY)).append(deadName)
                  .append(Component.text(" (" + dead.kind.label() + ")", NamedTextColor.DARK_GRAY))
                : Component.text("☠ ", NamedTextColor.GRAY).append(deadName)
                  .append(Component.text(" cayó (" + dead.kind.label() + ")", NamedTextColor.DARK_GRAY)));
        if (dead.kind.boss()) {
            title(world, Component.text("💀 ¡CAYÓ EL JEFE " + dead.team.label + "!", dead.team.color, TextDecoration.BOLD),
                    Component.text(dead.kind.label(), NamedTextColor.WHITE));
        }
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Entities loaded with chunks are checked against the roster, and tagged ones missing from
        // it, for example after a restart, are removed; fireworks tagged 9 do not count as tagged
        // here.
        if (!isVsWorld(event.getWorld())) return;
        // guerreros huérfanos de una sesión anterior: fuera
        for (Entity entity : event.getEntities()) {
            if (teamOf(entity) != null && !(entity instanceof Player) && !units.containsKey(entity.getUniqueId())) {
                entity.remove();
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (!isVsWorld(event.getPlayer().getWorld())) return;
        // un tick después, cuando el jugador ya no cuenta en el mundo
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Nobody left playing stops the match; otherwise only the leaving player's HUD goes.
            if (!anyHostIn()) stop(event.getPlayer());
            else hideHud(event.getPlayer());
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        if (!isVsWorld(player.getWorld())) return;
        // Read inside the event, before the new mode applies; the task below runs afterwards with
        // the new mode.
        boolean wasFlying = player.isFlying() || player.getGameMode() == GameMode.SPECTATOR;
        // un tick después, con el modo nuevo ya puesto: conserva el vuelo
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || !isVsWorld(player.getWorld())) return;
            GameMode mode = player.getGameMode();
            if (mode == GameMode.ADVENTURE || mode == GameMode.SURVIVAL) {
                player.setAllowFlight(true);
                // Flight resumes only if the player was flying and is still in the air.
                if (wasFlying && !player.isOnGround()) player.setFlying(true);
            }
            if (running) showHud(player);
        });
    }

    @EventHandler(ignoreCancelled = true)
    public void onWorldChange(org.bukkit.event.player.PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (isVsWorld(event.getFrom()) && !isVsWorld(player.getWorld())) {
            hideHud(player);
            // fuera del coliseo se pierde el vuelo
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline() || isVsWorld(player.getWorld())) return;
                GameMode mode = player.getGameMode();
                if (mode == GameMode.ADVENTURE || mode == GameMode.SURVIVAL) {
                    player.setFlying(false);
                    player.setAllowFlight(false);
                }
            }, 2L);
        }
    }

    /** Las explosiones no rompen bloques del coliseo. */
    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        // Explosions still hurt entities; only the block list is emptied.
        if (isVsWorld(event.getLocation().getWorld())) event.blockList().clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(org.bukkit.event.block.BlockExplodeEvent event) {
        if (isVsWorld(event.getBlock().getWorld())) event.blockList().clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(org.bukkit.event.block.BlockBurnEvent event) {
        if (isVsWorld(event.getBlock().getWorld())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFade(org.bukkit.event.block.BlockFadeEvent event) {
        if (isVsWorld(event.getBlock().getWorld())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onLeaves(org.bukkit.event.block.LeavesDecayEvent event) {
        if (isVsWorld(event.getBlock().getWorld())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onRain(org.bukkit.event.weather.WeatherChangeEvent event) {
        // Only changes toward rain or thunder are cancelled, so clearing weather is allowed.
        if (isVsWorld(event.getWorld()) && event.toWeatherState()) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onThunder(org.bukkit.event.weather.ThunderChangeEvent event) {
        if (isVsWorld(event.getWorld()) && event.toThunderState()) event.setCancelled(true);
    }

    /** Solo el mechero de un jugador en creativo prende fuego. */
    @EventHandler(ignoreCancelled = true)
    public void onIgnite(org.bukkit.event.block.BlockIgniteEvent event) {
        if (!isVsWorld(event.getBlock().getWorld())) return;
        // Any other cause is cancelled, as is flint and steel outside creative.
        if (event.getCause() != org.bukkit.event.block.BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL
                || event.getPlayer() == null
                || event.getPlayer().getGameMode() != GameMode.CREATIVE) event.setCancelled(true);
    }

    /** Ni mobs ni proyectiles cambian bloques. */
    @EventHandler(ignoreCancelled = true)
    public void onMobGrief(org.bukkit.event.entity.EntityChangeBlockEvent event) {
        if (!isVsWorld(event.getBlock().getWorld())) return;
        if (event.getEntity() instanceof Projectile
                || (event.getEntity() instanceof LivingEntity && !(event.getEntity() instanceof Player)))
            event.setCancelled(true);
    }

    /** Cuadros y marcos solo se rompen en creativo. */
    @EventHandler(ignoreCancelled = true)
    public void onHangingBreak(org.bukkit.event.hanging.HangingBreakEvent event) {
        if (!isVsWorld(event.getEntity().getWorld())) return;
        // Only a creative player breaking it directly is allowed; physics, explosions and other
        // removers are cancelled.
        if (event instanceof org.bukkit.event.hanging.HangingBreakByEntityEvent by
                && by.getRemover() instanceof Player player
                && player.getGameMode() == GameMode.CREATIVE) return;
        event.setCancelled(true);
    }

    /** Soportes de armadura y colgantes solo se dañan en creativo. */
    @EventHandler(ignoreCancelled = true)
    public void onDecorHurt(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof org.bukkit.entity.ArmorStand) && !(entity instanceof org.bukkit.entity.Hanging)) return;
        if (!isVsWorld(entity.getWorld())) return;
        if (event instanceof EntityDamageByEntityEvent by
                && by.getDamager() instanceof Player player
                && player.getGameMode() == GameMode.CREATIVE) return;
        event.setCancelled(true);
    }

    /** Los marcos se miran, no se tocan (salvo en creativo). */
    @EventHandler(ignoreCancelled = true)
    public void onFrameUse(PlayerInteractEntityEvent event) {
        if (event.getRightClicked() instanceof org.bukkit.entity.Hanging
                && isVsWorld(event.getPlayer().getWorld())
                && event.getPlayer().getGameMode() != GameMode.CREATIVE) event.setCancelled(true);
    }

    /** Los soportes de armadura tampoco se manipulan (salvo en creativo). */
    @EventHandler(ignoreCancelled = true)
    public void onStandUse(org.bukkit.event.player.PlayerArmorStandManipulateEvent event) {
        if (isVsWorld(event.getPlayer().getWorld())
                && event.getPlayer().getGameMode() != GameMode.CREATIVE) event.setCancelled(true);
    }

    /** Fuera de creativo el mapa queda como está: ni placas, ni contenedores, ni bloques que cambian. */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(org.bukkit.event.player.PlayerInteractEvent event) {
        if (!isVsWorld(event.getPlayer().getWorld())
                || event.getPlayer().getGameMode() == GameMode.CREATIVE) return;
        // PHYSICAL covers pressure plates and trampling.
        if (event.getAction() == org.bukkit.event.block.Action.PHYSICAL) {
            event.setCancelled(true); // ni la placa de presión
        } else if (event.getClickedBlock() != null
                && event.getClickedBlock().getState(false) instanceof org.bukkit.block.Container) {
            event.setCancelled(true); // las cajas son decoración
        } else if (event.getClickedBlock() != null
                && event.getClickedBlock().getType() == Material.ENDER_CHEST) {
            event.setCancelled(true); // la ender chest no abre en el coliseo
        } else if (event.getClickedBlock() != null
                && event.getAction() == org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK
                && FoxyPlugin.changesMapBlock(event.getClickedBlock().getType())) {
            // Denies only the block's own use; the item in hand may still be used.
            event.setUseInteractedBlock(org.bukkit.event.Event.Result.DENY);
        }
    }

    /** Sin apariciones naturales, patrullas, generadores ni gólems construidos. */
    @EventHandler(ignoreCancelled = true)
    public void onNaturalSpawn(CreatureSpawnEvent event) {
        if (!isVsWorld(event.getLocation().getWorld())) return;
        switch (event.getSpawnReason()) {
            // Reasons not listed, such as plugin spawns, pass, so spawnUnit's warriors and the
            // fireworks still appear.
            case NATURAL, CHUNK_GEN, PATROL, RAID, VILLAGE_INVASION, REINFORCEMENTS, TRAP,
                    JOCKEY, MOUNT, SPAWNER, BUILD_IRONGOLEM, BUILD_SNOWMAN -> event.setCancelled(true);
            default -> { }
        }
    }

    /** En el coliseo no se tiran objetos (salvo en creativo). */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(org.bukkit.event.player.PlayerDropItemEvent event) {
        if (isVsWorld(event.getPlayer().getWorld())
                && event.getPlayer().getGameMode() != GameMode.CREATIVE) event.setCancelled(true);
    }

    /* ===== comandos (/foxy vs <jugador> ...) ===== */

    boolean command(CommandSender sender, Player player, String[] args) {
        // Dispatches one action for the given player; returns true on success and otherwise sends
        // an error line to the sender.
        if (player == null) {
            sender.sendMessage("Error: vs necesita un jugador");
            return false;
        }
        String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        // status, reload, start and stop work wherever the player is; every other action requires
        // the player in the arena world.
        if (action.equals("status")) {
            sender.sendMessage(status(player));
            return true;
        }
        if (action.equals("reload")) {
            // The file is read here only to compare the world name; a change is refused while a
            // match, open gates or warriors exist in the old world.
            String newWorld = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "coliseo.yml"))
                    .getString("world", DEFAULT_WORLD);
            if (!newWorld.equalsIgnoreCase(worldName) && (running || gatesOpen || !units.isEmpty())) {
                sender.sendMessage("Error: coliseo.yml cambia de mundo (" + worldName + " → " + newWorld
                        + "): primero saca a los jugadores del coliseo");
                return false;
            }
            loadSettings();
            // Clears the gate cache so the next open or close captures the possibly moved gates.
            gateBlocks.clear();
            sender.sendMessage("FoxyTikTok: coliseo.yml recargado");
            return true;
        }
        if (action.equals("start") || action.equals("resume") || action.equals("seguir")) {
            if (player.isDead()) {
                sender.sendMessage("Error: " + player.getName() + " está muerto (espera a que reaparezca)");
                return false;
            }
            // Outside the arena, start has the hub move the player there instead of starting.
            if (!isVsWorld(player.getWorld())) return plugin.hub().go(sender, player, "arena-vs");
            start(player);
            sender.sendMessage("FoxyTikTok: Espectadores VS Espectadores empezado para " + player.getName());
            return true;
        }
        if (action.equals("stop")) {
            if (!isVsWorld(player.getWorld())) {
                sender.sendMessage("Error: " + player.getName() + " no está en el coliseo");
                return false;
            }
            // Leaving goes through the hub; the match ends by itself once no non-spectator
            // remains, through tick or onQuit.
            return plugin.hub().go(sender, player, "lobby");
        }
        if (!isVsWorld(player.getWorld())) {
            sender.sendMessage("Error: " + player.getName() + " no está en el coliseo");
            return false;
        }
        World world = player.getWorld();
        if (action.equals("pause") || action.equals("pausa")) {
            // pause is a full reset that stays PAUSED; reset restarts at once.
            start(player, true);
            sender.sendMessage("FoxyTikTok: coliseo en pausa y reiniciado (sigue con start)");
            return true;
        }
        if (action.equals("reset")) {
            start(player);
            return true;
        }
        // Any other action auto-starts a match first, which lands in RECRUIT.
        if (!running) start(player);
        boolean joining = action.equals("join") || action.equals("unir") || action.equals("equipo");
        // Only join is allowed while paused.
        if (phase == Phase.PAUSED && !joining) {
            sender.sendMessage("Error: el coliseo está en pausa (sigue con start)");
            return false;
        }
        // After a match, unit and boss gifts are stored with their full arguments and replayed by
        // the next start; powers are refused.
        if (phase == Phase.OVER && (action.equals("spawn") || action.equals("unit") || action.equals("army")
                || action.equals("boss") || action.equals("jefe"))) {
            // partida terminada: el regalo se guarda para la siguiente
            if (heldOver.size() >= MAX_HELD) {
                sender.sendMessage("Error: ya hay 200 regalos guardados");
                return false;
            }
            heldOver.add(args.clone());
            player.sendActionBar(Component.text("🎁 Regalo guardado para la próxima partida", NamedTextColor.GOLD));
            sender.sendMessage("FoxyTikTok: regalo guardado (" + heldOver.size() + ")");
            return true;
        }
        if (phase == Phase.OVER && !joining) {
            sender.sendMessage("Error: la partida terminó (empieza otra en " + secs + " s)");
            return false;
        }
        // opciones "clave=valor" aparte; el resto son palabras (tipo, número, nick)
        Map<String, String> options = new HashMap<>();
        List<String> words = new ArrayList<>();
        // Words from index 1 that FoxyPlugin.isCommandOption accepts are split at the first "="
        // into a lowercase key and value; everything else keeps its order and case as words.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (FoxyPlugin.isCommandOption(args[i])) {
                options.put(args[i].substring(0, eq).toLowerCase(Locale.ROOT),
                        args[i].substring(eq + 1).toLowerCase(Locale.ROOT));
            } else {
                words.add(args[i]);
            }
        }
        // team=rojo or team=blue sets the team of a new or anonymous viewer; an unknown value
        // gives null and is ignored.
        Team preset = Team.parse(options.get("team"));
        switch (action) {
            case "join", "unir", "equipo" -> {
                // A team or "auto" in first place is consumed and the rest, joined with spaces, is
                // the nick: "join azul some name" puts "some name" in blue, while "join some name"
                // keeps "some" in the nick and picks the smaller team.
                Team wanted = words.isEmpty() ? null : Team.parse(words.get(0));
                if (wanted != null || !words.isEmpty() && words.get(0).equalsIgnoreCase("auto")) words.remove(0);
                String nick = words.isEmpty() ? null : String.join(" ", words);
                if (nick == null) {
                    sender.sendMessage("Error: join: falta el nick");
                    return false;
                }
                Team current = viewerTeam.get(nick.toLowerCase(Locale.ROOT));
                // A known viewer with no or the same requested team just hears their team again.
                if (current != null && (wanted == null || wanted == current)) {
                    bar(world, Component.text(current.icon + " " + nick + " ya es del equipo " + current.label,
                            current.color));
                    return true;
                }
                if (current != null) {
                    // Only the mapping changes; warriors already spawned or queued for this viewer
                    // stay on their old side.
                    viewerTeam.put(nick.toLowerCase(Locale.ROOT), wanted);
                    bar(world, Component.text(wanted.icon + " " + nick, wanted.color, TextDecoration.BOLD)
                            .append(Component.text(" se cambia al equipo " + wanted.label, NamedTextColor.WHITE)));
                    return true;
                }
                viewer(nick, wanted, world);
                return true;
            }
            case "spawn", "unit", "army" -> {
                // The first word is the kind, defaulting to random; "random" draws from
                // RANDOM_POOL.
                String type = words.isEmpty() ? "random" : words.remove(0).toLowerCase(Locale.ROOT);
                if (type.equals("random")) {
                    type = RANDOM_POOL.get(ThreadLocalRandom.current().nextInt(RANDOM_POOL.size()));
                }
                Kind kind = kind(type);
                // Bosses are refused here so they only arrive through the boss action and its
                // limits.
                if (kind == null || kind.boss()) {
                    sender.sendMessage("Error: spawn: tipo desconocido (zombie, husk, baby, skeleton, stray, creeper, pillager, vindicator, witch, blaze, wither_skeleton, brute, golem, random; los jefes con «boss»)");
                    return false;
                }
                // n= sets how many, from 1 to 30.
                int amount = FoxyPlugin.clamp(FoxyPlugin.parseInt(options.getOrDefault("n", "1"), 1), 1, 30);
                String nick = words.isEmpty() ? null : String.join(" ", words);
                Team team = viewer(nick, preset, world);
                // The team is fixed before enqueue, so the first gift from an unknown nick both
                // assigns and announces that team.
                int queued = enqueue(team, kind, amount, nick);
                if (queued == 0) {
                    sender.sendMessage("Error: el ejército " + team.label + " ya tiene demasiados guerreros esperando");
                    return false;
                }
                bar(world, Component.text(team.icon + " " + (nick != null ? nick : team.label), team.color,
                                TextDecoration.BOLD)
                        .append(Component.text(" recluta " + (queued > 1 ? queued + " × " : "") + kind.label(),
                                NamedTextColor.WHITE)));
                return true;
            }
            case "boss", "jefe" -> {
                // Only a boss name is consumed as the kind; "random" is consumed and picks one of
                // three; any other first word stays in the nick and a ravager is used, so "boss
                // some nick" gives a ravager for "some nick".
                String type = words.isEmpty() ? "random" : words.get(0).toLowerCase(Locale.ROOT);
                Kind kind = kind(type);
                if (kind != null && kind.boss()) {
                    words.remove(0);
                } else if (type.equals("random")) {
                    if (!words.isEmpty()) words.remove(0);
                    kind = kind(List.of("ravager", "giant", "warden").get(ThreadLocalRandom.current().nextInt(3)));
                } else {
                    kind = kind("ravager");
                }
                String nick = words.isEmpty() ? null : String.join(" ", words);
                Team team = viewer(nick, preset, world);
                int before = bossWaiting.get(team).size();
                // One boss per gift; zero placed means 100 bosses already wait.
                if (enqueue(team, kind, 1, nick) == 0) {
                    sender.sendMessage("Error: el equipo " + team.label + " ya tiene 100 jefes esperando");
                    return false;
                }
                // In battle a grown bossWaiting means the 15-boss limit was hit; outside battle
                // every boss waits, and a boss queued in battle gets its title from spawnUnit
                // instead.
                if (phase == Phase.BATTLE && bossWaiting.get(team).size() > before) {
                    title(world, Component.text("👑 JEFE " + team.label + " EN ESPERA", team.color, TextDecoration.BOLD),
                            Component.text(kind.label() + (nick != null ? " de " + nick : "")
                                    + " · ya hay 15 jefes: entra en la ronda siguiente", NamedTextColor.WHITE));
                } else if (phase != Phase.BATTLE) {
                    title(world, Component.text("👑 JEFE " + team.label + " EN LA PUERTA", team.color, TextDecoration.BOLD),
                            Component.text(kind.label() + (nick != null ? " de " + nick : "")
                                    + " · entra al empezar la batalla", NamedTextColor.WHITE));
                }
                return true;
            }
            case "heal", "curar", "rage", "furia", "shield", "escudo", "lightning", "rayos", "bomb", "bomba",
                    "freeze", "congelar", "traitor", "traicion", "traición" -> {
                String nick = null;
                List<String> rest = new ArrayList<>(words);
                boolean timed = switch (action) {
                    case "rage", "furia", "shield", "escudo", "lightning", "rayos", "freeze", "congelar" -> true;
                    default -> false;
                };
                // un número delante es la duración o la cantidad (si no, podría ser parte del nick)
                int number = -1;
                // A leading number of 1 to 4 digits is taken as the amount only for timed actions
                // or when more words follow: "rage 20 some nick" lasts 20 s, while "heal 3" treats
                // "3" as the nick.
                if (!rest.isEmpty() && rest.get(0).matches("\\d{1,4}") && (timed || rest.size() > 1)) {
                    number = FoxyPlugin.parseInt(rest.remove(0), -1);
                }
                if (!rest.isEmpty()) nick = String.join(" ", rest);
                Team team = viewer(nick, preset, world);
                // Titles name the giver, or the team when the gift is anonymous.
                String by = nick != null ? nick : "el equipo " + team.label;
                switch (action) {
                    case "heal", "curar" -> {
                        int healed = heal(team);
                        title(world, Component.text("❤ " + team.label + " SE CURA", team.color, TextDecoration.BOLD),
                                Component.text(healed + " guerreros · " + by, NamedTextColor.WHITE));
                        world.playSound(center(world), Sound.BLOCK_BEACON_POWER_SELECT, 2f, 1.4f);
                    }
                    case "rage", "furia" -> {
                        // Default 15 s, limited to 3..60.
                        int seconds = FoxyPlugin.clamp(number > 0 ? number : 15, 3, 60);
                        int buffed = buff(team, seconds, true);
                        title(world, Component.text("😡 ¡FURIA " + team.label + "!", team.color, TextDecoration.BOLD),
                                Component.text(buffed + " guerreros con fuerza y velocidad " + seconds + " s · " + by,
                                        NamedTextColor.WHITE));
                        world.playSound(center(world), Sound.ENTITY_RAVAGER_ROAR, 2f, 1.2f);
                    }
                    case "shield", "escudo" -> {
                        int seconds = FoxyPlugin.clamp(number > 0 ? number : 15, 3, 60);
                        int buffed = buff(team, seconds, false);
                        title(world, Component.text("🛡 ESCUDO " + team.label, team.color, TextDecoration.BOLD),
                                Component.text(buffed + " guerreros resisten " + seconds + " s · " + by,
                                        NamedTextColor.WHITE));
                        world.playSound(center(world), Sound.ITEM_SHIELD_BLOCK, 2f, 0.8f);
                    }
                    case "lightning", "rayos" -> {
                        // Strikes the rival team: 3 strikes by default, 1 to 10.
                        int hits = lightning(team.other(), FoxyPlugin.clamp(number > 0 ? number : 3, 1, 10));
                        title(world, Component.text("⚡ RAYOS SOBRE EL " + team.other().label, team.other().color,
                                        TextDecoration.BOLD),
                                Component.text(hits + " impactos · " + by, NamedTextColor.WHITE));
                    }
                    case "bomb", "bomba" -> {
                        // Zero means the rival had no living warriors, so nothing was spawned.
                        if (bomb(world, team) == 0) {
                            sender.sendMessage("Error: el equipo " + team.other().label + " no tiene guerreros");
                            return false;
                        }
                        title(world, Component.text("💣 ¡BOMBAS AL " + team.other().label + "!", team.other().color,
                                        TextDecoration.BOLD),
                                Component.text(by, NamedTextColor.WHITE));
                    }
                    case "freeze", "congelar" -> {
                        // Freezes the rival team: 6 s by default, 1 to 30.
                        int seconds = FoxyPlugin.clamp(number > 0 ? number : 6, 1, 30);
                        int frozen = freeze(team.other(), seconds);
                        title(world, Component.text("❄ " + team.other().label + " CONGELADO", team.other().color,
                                        TextDecoration.BOLD),
                                Component.text(frozen + " guerreros quietos " + seconds + " s · " + by,
                                        NamedTextColor.WHITE));
                        world.playSound(center(world), Sound.BLOCK_GLASS_BREAK, 2f, 0.6f);
                    }
                    default -> {
                        // traitor takes a warrior from the rival and gives it to the giver's team.
                        if (traitor(team) == null) {
                            sender.sendMessage("Error: el equipo " + team.other().label + " no tiene guerreros para robar");
                            return false;
                        }
                        title(world, Component.text("💜 ¡TRAICIÓN!", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD),
                                Component.text("Un guerrero " + team.other().label + " se pasa al " + team.label
                                        + " · " + by, NamedTextColor.WHITE));
                    }
                }
                return true;
            }
            case "battle", "batalla", "charge", "carga" -> {
                // Only during recruiting, cutting the rest of the countdown.
                if (phase != Phase.RECRUIT) {
                    sender.sendMessage("Error: ya hay una batalla en marcha");
                    return false;
                }
                // Same condition tick applies when recruiting ends: each side needs a warrior
                // alive or pending.
                if (alive(Team.RED) + waiting(Team.RED) != 0 && alive(Team.BLUE) + waiting(Team.BLUE) != 0) {
                    beginBattle(world);
                    return true;
                }
                sender.sendMessage("Error: los dos equipos necesitan guerreros para pelear");
                return false;
            }
            default -> {
                sender.sendMessage("Error: vs: acción desconocida \"" + args[0] + "\"");
                return false;
            }
        }
    }

    String status(Player player) {
        // Builds the JSON by hand; queued reports waiting(), which includes bosses held for the
        // next battle, and strength is rounded to a whole number.
        return "{\"active\":" + running + ",\"player\":\"" + player.getName() + "\",\"inMap\":"
                + isVsWorld(player.getWorld()) + ",\"map\":" + available() + ",\"phase\":\""
                + phase.name().toLowerCase(Locale.ROOT) + "\",\"round\":" + round + ",\"secs\":" + secs
                + ",\"gatesOpen\":" + gatesOpen + ",\"red\":{\"alive\":" + alive(Team.RED) + ",\"queued\":"
                + waiting(Team.RED) + ",\"rounds\":" + rounds.get(Team.RED) + ",\"kills\":"
                + kills.get(Team.RED) + ",\"viewers\":" + count(Team.RED) + ",\"strength\":"
                + Math.round(strength(Team.RED)) + "},\"blue\":{\"alive\":" + alive(Team.BLUE) + ",\"queued\":"
                + waiting(Team.BLUE) + ",\"rounds\":" + rounds.get(Team.BLUE) + ",\"kills\":"
                + kills.get(Team.BLUE) + ",\"viewers\":" + count(Team.BLUE) + ",\"strength\":"
                + Math.round(strength(Team.BLUE)) + "},\"matches\":[" + matches.get(Team.RED) + ","
                + matches.get(Team.BLUE) + "]}";
    }

    String teamOfViewer(String nick) {
        // Case-insensitive like viewer(); unknown nicks give "none", otherwise "red" or "blue".
        Team team = viewerTeam.get(nick.toLowerCase(Locale.ROOT));
        return team == null ? "none" : team.name().toLowerCase(Locale.ROOT);
    }
}
