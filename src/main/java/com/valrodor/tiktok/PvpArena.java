/*
 * Runs a round-based fight arena in its own world: one player battles mobs that spectator gifts
 * queue through command(), while other gifts raise the player's kit, enchantments and extra
 * hearts. At startup the map is copied on a worker thread from a source world folder into the
 * arena folder, limited to the configured area, and a loopback HTTP server offers the map's
 * resource pack. world() then loads that copy with a generator whose new chunks are empty and
 * later get barrier floors from fillHoles. A one-second tick moves every Match through PREP,
 * FIGHT, PAUSE and OVER, spawning queued champions, scoring rounds and redrawing the boss bar and
 * sidebar. Event handlers keep the copied map intact, guard a small safe zone around the spawn,
 * credit damage to the spectator who sent each champion, and pause a match while its player is
 * offline.
 */
package com.valrodor.tiktok;

import com.sun.net.httpserver.HttpServer;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Warden;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * PVP Arena: el streamer pelea por rondas contra campeones (mobs) que mandan
 * los espectadores con regalos; otros regalos mejoran su kit. El mapa se copia
 * desde una carpeta de mundo del servidor al mundo propio "foxy_pvparena".
 */
final class PvpArena implements Listener {

    /**
     * Name of both the arena world and its folder inside the server's world container;
     * isArenaWorld compares against it case-insensitively, so every handler below uses it to
     * decide whether an event belongs to the arena.
     */
    static final String WORLD = "foxy_pvparena";

    // --- configuración del mapa (pvparena.yml) ---

    /** Carpetas buscadas por defecto dentro de la carpeta de mundos. */
    private static final String[] SOURCES = {"ArenaPVPx", "ArenaPVP", "PVPArena", "PvpArena"};
    /** Radio de la zona segura alrededor del spawn: sin mobs ni daño. */
    private static final int SAFE_RADIUS = 3;
    /** Tamaño del borde del mundo cuando no hay área configurada. */
    private static final int BORDER = 1000;

    // --- timings (segundos) ---

    private static final int PREP = 20;
    /**
     * Length of a round in tick() calls, one per second. If it reaches zero with champions still
     * alive or queued, endRound scores a draw and nobody gets a point.
     */
    private static final int FIGHT = 90;
    /**
     * Short break between rounds. During it the boss bar shows lastResult and the number of the
     * next round; when it reaches zero the round number goes up and beginPrep runs.
     */
    private static final int PAUSE = 5;
    /**
     * Countdown after a player or the spectators reach the goal. When it runs out, tick() resets
     * the score, the kit and the damage table and starts the next match by itself.
     */
    private static final int OVER = 10;

    /** Puntos para ganar la partida por defecto. */
    private static final int GOAL = 5;
    /** Límite de campeones vivos a la vez. */
    private static final int MAX_ALIVE = 24;
    /** Tope de la cola de campeones esperando. */
    private static final int MAX_QUEUE = 60;
    /** Jefes (ravager/warden) vivos a la vez. */
    private static final int MAX_BOSSES = 1;

    /**
     * Used to schedule tasks, build the persistent-data keys, log, and reach the hub and
     * temporary-entity helpers.
     */
    private final FoxyPlugin plugin;
    /**
     * Present on every champion. It holds the owning player's UUID as a string, which matchOf
     * turns back into a Match; onEntitiesLoad, refreshName and onChampionDeath also use it to tell
     * champions apart from other mobs.
     */
    private final NamespacedKey champKey;
    /**
     * Spectator nick stored on champions and on hazard TNT. nickOf and onHurt read it to credit
     * damage in the MVP table and to name the last attacker.
     */
    private final NamespacedKey ownerKey;
    /**
     * Star tier 1–5 of a champion, read back by championName to pick the name colour and decide
     * whether health is shown.
     */
    private final NamespacedKey tierKey;
    /**
     * One Match per player UUID. An entry survives while its player is offline and is dropped only
     * by stop, a restart, shutdown, or the away pause expiring in tick().
     */
    private final Map<UUID, Match> matches = new HashMap<>();

    /**
     * True from the moment startImport begins a copy until its completion task runs on the main
     * thread. While it is set, world() refuses to load the half-written folder and later
     * startImport calls only queue their callbacks.
     */
    private volatile boolean importing;
    /**
     * Null after a successful copy. Otherwise it holds a readable reason that status() puts into
     * its JSON; each new copy clears it first.
     */
    private String importError;

    /**
     * Replaced whole by saveSpawn. copiesRegion also reads it from the import worker thread,
     * because the record itself is never mutated.
     */
    private Settings settings;

    /** Contenido de pvparena.yml cuando no existe. */
    private static final String DEFAULT_SETTINGS = """
            # PVP Arena (FoxyTikTok): qué mapa se usa y dónde se juega.
            # Si cambias el mapa o la zona, la próxima vez que arranque el servidor el mundo de la arena se vuelve a copiar
            # (lo que hayas construido dentro de la arena se pierde; tu carpeta del mapa nunca se toca).
            #
            # source: carpeta del mapa dentro de la carpeta del servidor
            source: ArenaPVPx
            # area: zona donde se juega, x1,z1,x2,z2 (solo se copia esa parte del mapa). Vacío = todo el mapa.
            # (por defecto: el valle de la aldea del mapa ArenaPVPx, borde de 212 bloques alrededor de 0 0)
            area: -106,-106,105,105
            # spawn: dónde aparece el jugador, x,y,z. Vacío = el spawn del mapa. También: /foxy pvparena <jugador> setspawn
            # (alrededor del spawn hay una zona segura de 7x7: no entran mobs y no se recibe daño)
            spawn: 0,65,9
            # border: borde azul del mundo alrededor de la zona
            border: true
            """;

    /** Último error de la importación (null si fue bien). */
    String importError() {
        return importError;
    }

    /**
     * @param area esquinas x1,z1,x2,z2 a copiar; null = todo el mapa
     * @param spawn dónde aparece el jugador; null = spawn del mapa de origen
     */
    private record Settings(String source, int[] area, int[] spawn, boolean border) {
    }

    PvpArena(FoxyPlugin plugin) {
        this.plugin = plugin;
        this.champKey = new NamespacedKey(plugin, "arena_champion");
        this.ownerKey = new NamespacedKey(plugin, "arena_owner");
        this.tierKey = new NamespacedKey(plugin, "arena_tier");
        // Loaded before anything is scheduled, since source(), stamp() and world() all read it
        // from the first task onward.
        this.settings = loadSettings();
        // The game loop runs every 20 ticks, starting one second after construction; all phase
        // timers count these calls, not real seconds.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20, 20);
        // cada 2 ticks: los mobs no llegan a quedarse dentro de la zona segura
        Bukkit.getScheduler().runTaskTimer(plugin, this::keepMobsOutOfSafeZone, 25, 2);
        // si el mapa copiado está al día, el mundo se carga ya
        Bukkit.getScheduler().runTask(plugin, () -> plugin.safely("pvparena: cargar el mundo",
                () -> {
                    // On the first tick the world is loaded only if the copy on disk still matches
                    // the current source and area stamp, or if no source folder exists at all. A
                    // stale copy is left unloaded so the check at 40 ticks can still replace it,
                    // because startImport refuses once the world is loaded.
                    File source = source();
                    if (worldFolderReady() && (source == null || stamp(source)
                            .equals(markerValue("stamp")))) {
                        world(); // carga el mundo que está en el disco; no copia nada
                    }
                }));
        // y si cambió (o falta) el mapa de origen, se copia en segundo plano
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Two seconds in, a copy starts when a source exists, the world is not loaded yet, and
            // the folder is either missing or stamped for a different map or area.
            File source = source();
            if (source != null && Bukkit.getWorld(WORLD) == null
                    && (!worldFolderReady() || !stamp(source).equals(markerValue("stamp")))) {
                startImport(null);
            } else {
                // The import path calls preparePack itself after copying, so it is only called
                // here when no copy is started.
                preparePack();
            }
        }, 40);
    }

    // --- configuración (pvparena.yml) ---

    private Settings loadSettings() {
        // The default file is written only when missing. A failed write is ignored:
        // loadConfiguration then sees no file and every value falls back to the in-code default.
        File file = new File(plugin.getDataFolder(), "pvparena.yml");
        if (!file.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                Files.writeString(file.toPath(), DEFAULT_SETTINGS, StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
        }
        // With keys missing, the source falls back to "ArenaPVP", the area and spawn to null and
        // the border to true.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // The area needs exactly four numbers and the spawn three. Any other count, or any text
        // that is not an integer, turns the value into null, which callers read as "not set".
        int[] area = ints(yaml.getString("area", ""), 4);
        int[] spawn = ints(yaml.getString("spawn", ""), 3);
        if (area != null) {
            // Puts the corners in min/max order, so "100,50,-20,-30" becomes -20,-30,100,50.
            // copiesRegion and the world-border math rely on a[0],a[1] being the low corner and
            // a[2],a[3] the high one.
            area = new int[]{Math.min(area[0], area[2]), Math.min(area[1], area[3]),
                    Math.max(area[0], area[2]), Math.max(area[1], area[3])};
        }
        return new Settings(yaml.getString("source", "ArenaPVP").trim(), area, spawn,
                yaml.getBoolean("border", true));
    }

    /** "a,b,c,d" → n números; null si falta o no parsea todo. */
    private static int[] ints(String text, int n) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // The split accepts commas, spaces or both, so "0, 65, 9" and "0 65 9" both give three
        // parts.
        String[] parts = text.split("[,\\s]+");
        if (parts.length != n) {
            return null;
        }
        int[] numbers = new int[n];
        try {
            for (int i = 0; i < n; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
            return numbers;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // --- el mapa: copia desde la carpeta de origen ---

    /** Tamaño de los .mca relevantes: el cambio de mapa se detecta por esto, sin parsear chunks. */
    private String stamp(File source) {
        long bytes = 0;
        int count = 0;
        // listFiles returns null when the source has no region folder; the stamp then records a
        // count and byte total of zero.
        File[] regions = new File(source, "region")
                .listFiles((dir, name) -> name.endsWith(".mca"));
        if (regions != null) {
            for (File region : regions) {
                // Only regions that would actually be copied count, so changing region files
                // outside the play area does not trigger a new copy.
                if (copiesRegion(region.getName())) {
                    bytes += region.length();
                    count++;
                }
            }
        }
        int[] a = settings.area();
        String area = a == null ? "all" : a[0] + "," + a[1] + "," + a[2] + "," + a[3];
        // Example result: "ArenaPVPx|-106,-106,105,105|4|N", where 4 is the number of matching
        // region files and N their total size. The import stores this string in the marker, and
        // the constructor compares it to decide whether the copy is stale.
        return source.getName() + "|" + area + "|" + count + "|" + bytes;
    }

    /** Si la región (por nombre "r.x.z.mca") cae en la zona elegida (con margen). */
    private boolean copiesRegion(String name) {
        int[] a = settings.area();
        // With no area set, every region file in the source is copied.
        if (a == null) {
            return true;
        }
        String[] parts = name.split("\\.");
        // Region files are named like "r.0.-1.mca", which splits into four parts; any other name
        // is skipped.
        if (parts.length != 4) {
            return false;
        }
        try {
            int rx = Integer.parseInt(parts[1]);
            int rz = Integer.parseInt(parts[2]);
            // Each region spans 512 blocks per axis and is kept when it overlaps the area grown by
            // 32 blocks. With area -106..105, region r.0.0 (0..511) and r.-1.0 (-512..-1) both
            // pass, while r.1.0 starts at 512, which is beyond 137, so it is dropped.
            int pad = 32;
            return rx * 512 + 511 >= a[0] - pad && rx * 512 <= a[2] + pad
                    && rz * 512 + 511 >= a[1] - pad && rz * 512 <= a[3] + pad;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /** Valor de una línea "clave: valor" del foxy-arena.yml del mundo copiado. */
    private String markerValue(String key) {
        // The marker file is read fresh on every call. A missing file, a missing key or any read
        // error gives "", so a stamp comparison against it simply fails.
        try {
            for (String line : Files.readAllLines(
                    new File(worldDir(), "foxy-arena.yml").toPath(), StandardCharsets.UTF_8)) {
                // Matches "key: " at the start of a line and returns the first hit, trimmed, so
                // "stamp: abc" yields "abc".
                if (line.startsWith(key + ": ")) {
                    return line.substring(key.length() + 2).trim();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** ¿Es el mundo de la arena? */
    static boolean isArenaWorld(World world) {
        return world != null && world.getName().equalsIgnoreCase(WORLD);
    }

    private File container() {
        return Bukkit.getWorldContainer();
    }

    private File worldDir() {
        return new File(container(), WORLD);
    }

    /**
     * The import never copies level.dat, so on a fresh copy only the marker, written as the copy's
     * last step, makes the folder count as ready. level.dat only appears once the server has
     * created the world there.
     */
    private boolean worldFolderReady() {
        File dir = worldDir();
        return new File(dir, "level.dat").exists() || new File(dir, "foxy-arena.yml").exists();
    }

    /** Carpeta del mapa de origen: la del config o una de las conocidas. */
    private File source() {
        List<String> candidates = new ArrayList<>();
        // The configured folder is tried first, then the built-in names in order.
        if (settings != null && !settings.source().isBlank()) {
            candidates.add(settings.source());
        }
        candidates.addAll(List.of(SOURCES));
        for (String name : candidates) {
            File folder = new File(container(), name);
            File[] regions = new File(folder, "region")
                    .listFiles((dir, file) -> file.endsWith(".mca"));
            // A folder qualifies only if its region subfolder holds at least one .mca file; an
            // empty or misnamed world folder is passed over.
            if (regions != null && regions.length > 0) {
                return folder;
            }
        }
        return null;
    }

    /** ¿Se puede armar la partida? (mapa copiado o de origen, o el mundo ya creado). */
    boolean available() {
        // True if the world is loaded, a copy is on disk, or a source to copy from exists. Even
        // the last case is enough, since a start can trigger an import first.
        return Bukkit.getWorld(WORLD) != null || worldFolderReady() || source() != null;
    }

    /**
     * El mundo de la arena: lo que haya en el disco (mapa copiado). Nunca
     * empieza una copia; síncrono.
     */
    World world() {
        World loaded = Bukkit.getWorld(WORLD);
        if (loaded != null) {
            return loaded;
        }
        // Never loads while a copy is being written or before any copy exists; callers get null
        // and must wait for startImport.
        if (importing || !worldFolderReady()) {
            return null; // copiando o sin mapa copiado
        }
        // A spawn from pvparena.yml wins over the one the import read from the source level.dat.
        int[] spawn = settings.spawn() != null ? settings.spawn()
                : ints(markerValue("spawn"), 3);
        // The generator only fixes the spawn point, so chunks outside the copied regions come out
        // empty; onNewChunk and fillHoles later give them a barrier floor.
        World created = new WorldCreator(WORLD)
                .generator(new HoleGenerator(spawn))
                .generateStructures(false)
                .createWorld();
        if (created == null) {
            return null;
        }
        // spawn y borde: una sola vez por copia del mapa
        File marker = new File(worldDir(), "foxy-arena.yml");
        // Spawn and border are set only once per copy. Each import deletes the folder and writes a
        // fresh marker without "configured", so a new copy gets configured again.
        if (!markerValue("configured").equals("true")) {
            if (spawn != null) {
                created.setSpawnLocation(spawn[0], spawn[1], spawn[2]);
            }
            int[] a = settings.area();
            if (settings.border() && a != null) {
                // borde justo al área
                created.getWorldBorder().setCenter((a[0] + a[2] + 1) / 2.0, (a[1] + a[3] + 1) / 2.0);
                created.getWorldBorder().setSize(Math.max(a[2] - a[0], a[3] - a[1]) + 1);
            } else if (settings.border() && spawn != null) {
                created.getWorldBorder().setCenter(spawn[0] + 0.5, spawn[2] + 0.5);
                created.getWorldBorder().setSize(BORDER);
            }
            try {
                // The line is appended, not written over, so the stamp and spawn lines the import
                // wrote stay readable by markerValue.
                String existing = marker.exists()
                        ? Files.readString(marker.toPath(), StandardCharsets.UTF_8) : "";
                Files.writeString(marker.toPath(), existing + "configured: true\n",
                        StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
        } else if (settings.spawn() != null) {
            // On later loads, a spawn from pvparena.yml is applied again, so editing the file
            // takes effect without copying the map again.
            created.setSpawnLocation(spawn[0], spawn[1], spawn[2]);
        }
        // Champions need a non-peaceful difficulty to exist; tick() also switches PEACEFUL back to
        // NORMAL each second.
        created.setDifficulty(Difficulty.NORMAL);
        Hub.keepDayClear(created);
        return created;
    }

    /** /foxy pvparena <jugador> setspawn: guarda la posición en pvparena.yml. */
    private void saveSpawn(Location spot) {
        // The in-memory settings are updated at once, so a later world() load in this session uses
        // the new spawn.
        settings = new Settings(settings.source(), settings.area(),
                new int[]{spot.getBlockX(), spot.getBlockY(), spot.getBlockZ()}, settings.border());
        File file = new File(plugin.getDataFolder(), "pvparena.yml");
        try {
            List<String> lines = new ArrayList<>(
                    Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++) {
                // Comment lines begin with "#", so only real "spawn:" keys are replaced. The rest
                // of the file, comments included, is written back unchanged.
                if (lines.get(i).startsWith("spawn:")) {
                    lines.set(i, "spawn: " + spot.getBlockX() + "," + spot.getBlockY() + ","
                            + spot.getBlockZ());
                    replaced = true;
                }
            }
            // If the file had no spawn key, one is added at the end.
            if (!replaced) {
                lines.add("spawn: " + spot.getBlockX() + "," + spot.getBlockY() + ","
                        + spot.getBlockZ());
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("pvparena: no se pudo guardar el spawn en pvparena.yml: " + e);
        }
    }

    /**
     * Callbacks from startImport calls made while a copy was already running. They are drained on
     * the main thread right after the running copy's own callback.
     */
    private final List<Runnable> importWaiting = new ArrayList<>();

    /**
     * Empieza la copia si hay un mapa de origen: los .mca de la zona, los
     * mapas (data), el resources.zip y el spawn leído del level.dat. `done`
     * corre en el hilo principal al terminar.
     */
    void startImport(Runnable done) {
        if (importing) {
            // A second call during a copy does not start another one; its callback simply waits
            // for the copy that is already running.
            if (done != null) {
                importWaiting.add(done);
            }
            return;
        }
        File source = source();
        if (source == null) {
            // On both early-error paths the callback still runs at once, so a caller can read
            // importError right away.
            importError = "no está la carpeta del mapa (" + settings.source() + ") en el servidor";
            if (done != null) {
                done.run();
            }
            return;
        }
        if (Bukkit.getWorld(WORLD) != null) {
            // The folder of a loaded world cannot be replaced while it is open, so changing the
            // map needs a restart.
            importError = "el mundo de la arena está cargado: reinicia el servidor para cambiar de mapa";
            if (done != null) {
                done.run();
            }
            return;
        }
        importing = true;
        importError = null;
        // The stamp is taken on the main thread before copying, so the marker records the state
        // that was about to be copied.
        String stamp = stamp(source);
        plugin.getLogger().info("pvparena: preparando el mapa desde " + source.getName()
                + (settings.area() != null ? " (solo la zona de juego)" : "") + " → " + WORLD);
        // All disk work from here on runs off the main thread; only completion goes back through
        // runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String error = null;
            try {
                // The previous copy is deleted entirely, marker included. Until the new marker is
                // written, worldFolderReady stays false.
                if (worldDir().exists()) {
                    deleteTree(worldDir().toPath());
                }
                // regiones, entidades y POI, sólo la zona; cada archivo se escribe
                // a un .tmp y se mueve, para no dejar una región a medias
                for (String kind : new String[]{"region", "entities", "poi"}) {
                    File folder = new File(source, kind);
                    File[] files = folder.listFiles((dir, n) -> n.endsWith(".mca")
                            && copiesRegion(n));
                    // A source without entities or poi folders simply skips that kind.
                    if (files == null) {
                        continue;
                    }
                    File target = new File(worldDir(), kind);
                    target.mkdirs();
                    for (File file : files) {
                        // Zero-length region files are left out of the copy.
                        if (file.length() == 0) {
                            continue;
                        }
                        // Each file is written under a .tmp name and then moved, so a crash
                        // mid-copy never leaves a truncated .mca under the real name.
                        File tmp = new File(target, file.getName() + ".tmp");
                        Files.copy(file.toPath(), tmp.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        Files.move(tmp.toPath(), new File(target, file.getName()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // idcounts + mapas
                File[] data = new File(source, "data").listFiles((dir, n) ->
                        n.matches("map_\\d+\\.dat|idcounts\\.dat"));
                if (data != null && data.length > 0) {
                    File target = new File(worldDir(), "data");
                    target.mkdirs();
                    for (File file : data) {
                        Files.copy(file.toPath(), new File(target, file.getName()).toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                // el paquete de recursos del mapa, si trae uno
                File resources = new File(source, "resources.zip");
                if (resources.isFile()) {
                    Files.copy(resources.toPath(), new File(worldDir(), "resources.zip").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                // Null when level.dat is missing or cannot be parsed; the marker then has no spawn
                // line and world() falls back to the config or to the generator default.
                int[] spawn = readSpawn(new File(source, "level.dat"));
                String marker = "# Mapa de la PVP Arena copiado de " + source.getName()
                        + " (FoxyTikTok). Lo maneja el plugin: no editar.\n"
                        + "source: " + source.getName() + "\n"
                        + "stamp: " + stamp + "\n"
                        + (spawn != null ? "spawn: " + spawn[0] + "," + spawn[1] + "," + spawn[2]
                        + "\n" : "");
                // Written last on purpose: its presence makes worldFolderReady true, so a copy
                // that fails earlier leaves a folder that is not ready and gets copied again on a
                // later start.
                Files.writeString(new File(worldDir(), "foxy-arena.yml").toPath(), marker,
                        StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Any failure, I/O or parsing, ends the copy and becomes the message reported
                // below.
                error = e.toString();
            }
            String message = error;
            // Bukkit refuses tasks from a disabled plugin, so after a shutdown the worker just
            // ends without reporting.
            if (!plugin.isEnabled()) {
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Back on the main thread: the flag clears before callbacks run, so they can
                // already load the world through world().
                importing = false;
                importError = message;
                if (message != null) {
                    plugin.getLogger().warning("pvparena: no se pudo copiar el mapa: " + message);
                } else {
                    plugin.getLogger().info("pvparena: mapa listo");
                }
                // Called after every copy, successful or not, because the resources.zip may have
                // changed or vanished.
                preparePack();
                if (done != null) {
                    done.run();
                }
                // The list is copied and cleared before running, so a callback that calls
                // startImport again can queue itself without changing the list being looped over.
                List<Runnable> waiting = new ArrayList<>(importWaiting);
                importWaiting.clear();
                for (Runnable next : waiting) {
                    next.run();
                }
            });
        });
    }

    private static void deleteTree(Path path) throws IOException {
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before the folder that holds them.
            for (Path entry : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    // --- mandar las texturas del mapa al cliente ---

    /** id fijo del pack del mapa: reaplicar cambia las texturas sin duplicar la entrada. */
    private static final UUID PACK_ID =
            UUID.nameUUIDFromBytes("foxytiktok:pvparena-pack".getBytes(StandardCharsets.UTF_8));
    /** SHA-1 del zip: el cliente lo usa para verificar y cachear el pack. */
    private volatile String packSha1;
    /**
     * Read by the HTTP handler at request time, so a later preparePack's zip is served without
     * restarting the server.
     */
    private volatile File packFile;
    /** el zip sale por una URL local: la API de packs sólo acepta URLs. */
    private volatile HttpServer packServer;
    /**
     * Created with the server and shut down with it in shutdown, both while holding the same lock.
     */
    private ExecutorService packPool;
    /** a quién se le mandó, para retirarlo al salir de la arena. */
    private final Set<UUID> packSent = new HashSet<>();

    /**
     * Calcula el hash del resources.zip del mapa y arranca (una vez) el
     * servidor local que lo sirve. Sin resources.zip, no hay pack.
     */
    void preparePack() {
        File zip = new File(worldDir(), "resources.zip");
        // Without a zip both values are cleared, so sendPack offers nothing; a server that is
        // already running is left up.
        if (!zip.isFile()) {
            packSha1 = null;
            packFile = null;
            return;
        }
        // Hashing reads the whole zip, so it runs on a worker thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-1");
                try (InputStream in = Files.newInputStream(zip.toPath())) {
                    byte[] buf = new byte[65536];
                    int read;
                    while ((read = in.read(buf)) > 0) {
                        sha.update(buf, 0, read);
                    }
                }
                // Produces the usual 40-character lowercase hex string, which the client compares
                // against the download.
                StringBuilder hex = new StringBuilder();
                for (byte part : sha.digest()) {
                    hex.append(String.format("%02x", part));
                }
                // Shares the lock with shutdown, so the server cannot be created twice or
                // recreated after shutdown has stopped it.
                synchronized (PvpArena.this) {
                    if (packServer == null && plugin.isEnabled()) {
                        // Bound to the loopback address on port 0, so the system picks a free
                        // port; sendPack reads the real port from getAddress.
                        packServer = HttpServer.create(
                                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                        // The context matches any path under /pvparena/. The file name in the URL
                        // is ignored, and the hash in it only gives each pack version its own URL.
                        packServer.createContext("/pvparena/", exchange -> {
                            File served = packFile;
                            // cerrar el exchange termina la respuesta
                            try (exchange) {
                                // Answers 404 with no body when there is nothing to serve or the
                                // request is not a GET.
                                if (served == null || !served.isFile()
                                        || !"GET".equals(exchange.getRequestMethod())) {
                                    exchange.sendResponseHeaders(404, -1);
                                    return;
                                }
                                exchange.getResponseHeaders().set("Content-Type",
                                        "application/zip");
                                // The content length is the file size, sent before the body is
                                // copied.
                                exchange.sendResponseHeaders(200, served.length());
                                try (OutputStream out = exchange.getResponseBody()) {
                                    Files.copy(served.toPath(), out);
                                }
                            } catch (IOException ignored) {
                            }
                        });
                        // hilos daemon propios: no frenan el apagado del servidor
                        packPool = Executors.newFixedThreadPool(2, r -> {
                            Thread t = new Thread(r, "FoxyTikTok-pack");
                            t.setDaemon(true);
                            return t;
                        });
                        packServer.setExecutor(packPool);
                        packServer.start();
                    }
                }
                // The file is published before the hash; since both fields are volatile, anyone
                // who sees the new hash also sees the file.
                packFile = zip;
                packSha1 = hex.toString();
                // Integer division: a 5.9 MB zip is logged as 5 MB.
                plugin.getLogger().info("pvparena: paquete de recursos del mapa listo ("
                        + zip.length() / (1024 * 1024) + " MB)");
            } catch (Exception e) {
                plugin.getLogger().warning("pvparena: no se pudo preparar el paquete de recursos: " + e);
            }
        });
    }

    /** Entrar a la arena le ofrece al jugador las texturas del mapa (una vez). */
    private void sendPack(Player player) {
        // Each volatile is read once. Nothing is sent until hashing and the server are ready, and
        // each player gets it once per stay; since tick() calls this every second, a pack that
        // becomes ready late is still offered.
        String sha1 = packSha1;
        HttpServer server = packServer;
        if (sha1 == null || server == null || packSent.contains(player.getUniqueId())) {
            return;
        }
        URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort()
                + "/pvparena/" + sha1 + ".zip");
        player.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                .packs(ResourcePackInfo.resourcePackInfo(PACK_ID, uri, sha1))
                .prompt(Component.text("Texturas y sonidos del mapa de la PVP Arena",
                        NamedTextColor.GOLD))
                .required(false) // se puede rechazar
                .replace(false) // no quita los packs que ya tenga el jugador
                .build());
        // Marked only after sending. onQuit and the away pause remove the mark so the pack is
        // offered again on return.
        packSent.add(player.getUniqueId());
    }

    /** Al salir de la arena, el pack se retira. */
    private void removePack(Player player) {
        // Only players who were sent the pack get a removal request, and only while online.
        if (packSent.remove(player.getUniqueId()) && player.isOnline()) {
            player.removeResourcePacks(PACK_ID);
        }
    }

    // --- spawn del level.dat (mini-parser NBT) ---

    /** Lee Data.SpawnX/Y/Z (o Data.spawn.pos) del level.dat. */
    static int[] readSpawn(File levelDat) {
        if (!levelDat.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(Files.newInputStream(levelDat.toPath())))) {
            // NBT tag type 10 is a compound; anything else as the root means this is not a
            // level.dat layout the parser handles.
            if (in.readByte() != 10) {
                return null; // el root es un compound
            }
            in.readUTF(); // su nombre (vacío)
            Map<String, Integer> found = new HashMap<>();
            // Collects int values keyed by dotted paths, such as "Data.SpawnX", into found.
            readCompound(in, "", found);
            Integer x = found.get("Data.SpawnX");
            Integer y = found.get("Data.SpawnY");
            Integer z = found.get("Data.SpawnZ");
            // Older saves keep the spawn as three int tags under Data. Newer ones keep it as an
            // int array at Data.spawn.pos, which readPayload stores as pos0..pos2.
            if (x == null) { // versiones nuevas: Data.spawn.pos0/1/2
                x = found.get("Data.spawn.pos0");
                y = found.get("Data.spawn.pos1");
                z = found.get("Data.spawn.pos2");
            }
            if (x == null || y == null || z == null) {
                return null;
            }
            return new int[]{x, y, z};
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void readCompound(DataInputStream in, String path, Map<String, Integer> out)
            throws IOException {
        while (true) {
            // Each entry is a type byte, a UTF name and a payload; type 0 (end tag) closes the
            // compound and has no name.
            byte type = in.readByte();
            if (type == 0) {
                return;
            }
            String name = in.readUTF();
            // Names are joined with dots, so SpawnX inside Data becomes "Data.SpawnX".
            readPayload(in, type, path.isEmpty() ? name : path + "." + name, out);
        }
    }

    private static void readPayload(DataInputStream in, byte type, String path,
                                    Map<String, Integer> out) throws IOException {
        switch (type) {
            case 1 -> in.readByte(); // byte
            case 2 -> in.readShort(); // short
            case 3 -> {
                int value = in.readInt();
                // Only ints at most two levels deep are kept. "Data.SpawnX" is stored, while
                // "Data.Player.x" has three parts and is read but dropped, which keeps the map
                // small.
                if (path.split("\\.").length <= 2) {
                    out.put(path, value);
                }
            }
            case 4 -> in.readLong(); // long
            case 5 -> in.readFloat(); // float
            case 6 -> in.readDouble(); // double
            // A byte array is a length prefix followed by that many bytes, skipped unread.
            case 7 -> in.skipNBytes(in.readInt()); // byte array
            case 8 -> in.readUTF(); // string
            case 9 -> {
                // A list carries its element type and count; elements have no names and are parsed
                // under path + "[]". An empty list with count 0 reads no elements.
                byte listType = in.readByte();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    readPayload(in, listType, path + "[]", out);
                }
            }
            case 10 -> readCompound(in, path, out);
            case 11 -> {
                int count = in.readInt();
                // Only the spawn position array is kept, as Data.spawn.pos0, pos1 and pos2; any
                // other int array is skipped at 4 bytes per element.
                if (path.equals("Data.spawn.pos")) {
                    for (int i = 0; i < count; i++) {
                        out.put(path + i, in.readInt());
                    }
                } else {
                    in.skipNBytes(4L * count);
                }
            }
            // A long array is skipped at 8 bytes per element.
            case 12 -> in.skipNBytes(8L * in.readInt()); // long array
            // An unknown type stops the parse, since its payload size cannot be known; readSpawn
            // turns this into null.
            default -> throw new IOException("NBT desconocido " + type);
        }
    }

    // --- generador: los chunks fuera del mapa copiado quedan vacíos; sólo fija el spawn ---

    private static final class HoleGenerator extends ChunkGenerator {
        /**
         * Null when neither the config nor the source level.dat gave a spawn.
         */
        private final int[] spawn;

        HoleGenerator(int[] spawn) {
            this.spawn = spawn;
        }

        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            // With no spawn, null leaves the choice to the server; otherwise the spawn is the
            // centre of the given block.
            return spawn == null ? null
                    : new Location(world, spawn[0] + 0.5, spawn[1], spawn[2] + 0.5);
        }
    }

    /** Chunks recién generados (vacíos) que esperan un piso de barrera. */
    private final Set<Long> pendingHoles = new HashSet<>();
    /** Veces que cada chunk se revisó: sin vecinos legibles tras 30 intentos se descarta. */
    private final Map<Long, Integer> holeTries = new HashMap<>();

    /**
     * Only chunks generated right now count. Chunks from the copied region files already exist on
     * disk, so only empty generated ones are queued as holes.
     */
    @EventHandler
    public void onNewChunk(ChunkLoadEvent event) {
        if (!event.isNewChunk() || !isArenaWorld(event.getWorld())) {
            return;
        }
        pendingHoles.add(key(event.getChunk().getX(), event.getChunk().getZ()));
    }

    private static long key(int x, int z) {
        // Packs x into the high 32 bits and z into the low 32. z is masked so a negative value
        // does not sign-extend over x; for x=-1, z=2 the key is 0xFFFFFFFF00000002, and fillHoles
        // reads back x with >>32 and z with a cast to int.
        return (long) x << 32 ^ (z & 0xffffffffL);
    }

    /**
     * Los chunks recién generados quedan vacíos: dentro del borde se les pone
     * un piso de barrera a la altura mediana del terreno de los chunks vecinos,
     * para no caer al vacío. Si aún no hay vecinos legibles se reintenta; tras
     * 30 intentos sin vecinos, o fuera del borde, se descarta sin tapar.
     */
    private void fillHoles(World world) {
        if (pendingHoles.isEmpty()) {
            return;
        }
        // At most eight chunks get a floor per call, about one call per second, which bounds the
        // block writes per tick.
        int budget = 8; // como mucho 8 chunks tapados por llamada
        for (Iterator<Long> it = pendingHoles.iterator(); it.hasNext() && budget > 0; ) {
            long key = it.next();
            int cx = (int) (key >> 32);
            int cz = (int) key;
            List<Integer> neighbor = new ArrayList<>();
            int floor = world.getMinHeight();
            for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = cx + side[0];
                int nz = cz + side[1];
                // Neighbours that are unloaded, or are themselves pending holes and so have no
                // terrain, give no samples.
                if (!world.isChunkLoaded(nx, nz) || pendingHoles.contains(key(nx, nz))) {
                    continue;
                }
                // Takes six columns (i = 0, 3, …, 15) along the neighbour's edge that touches this
                // chunk. For the east neighbour, nx << 4 is its westmost column and z runs along
                // this chunk.
                for (int i = 0; i < 16; i += 3) {
                    int bx = side[0] != 0 ? (side[0] > 0 ? (nx << 4) : (nx << 4) + 15)
                            : (cx << 4) + i;
                    int bz = side[0] != 0 ? (cz << 4) + i
                            : (side[1] > 0 ? (nz << 4) : (nz << 4) + 15);
                    int topY = world.getHighestBlockYAt(bx, bz,
                            HeightMap.MOTION_BLOCKING_NO_LEAVES);
                    // An empty column reports about the world's minimum height, so anything at
                    // most one block above it is not treated as terrain.
                    if (topY > floor + 1) { // terreno real, no una columna vacía
                        neighbor.add(topY);
                    }
                }
            }
            // Each visit counts as one attempt, whether or not it finds samples.
            int attempts = holeTries.merge(key, 1, Integer::sum);
            // With no samples yet, the chunk is retried up to 29 more times, roughly half a minute
            // at one call per second.
            if (neighbor.isEmpty() && attempts < 30) {
                continue; // ningún vecino legible todavía: probar de nuevo luego
            }
            // A floor is laid only when samples exist and the chunk's centre lies inside the world
            // border; otherwise the chunk is dropped unfilled.
            if (!neighbor.isEmpty()
                    && world.getWorldBorder().isInside(new Location(world, (cx << 4) + 8, 0, (cz << 4) + 8))) {
                neighbor.sort(null);
                // Median of the sorted samples: for [62, 63, 64, 70] the index is 4/2 = 2, giving
                // 64, so one tall tree or cliff does not lift the floor.
                int y = neighbor.get(neighbor.size() / 2); // mediana: sin picos del relieve
                // Kept between one block above the world floor and four below the top.
                y = Math.max(floor + 1, Math.min(world.getMaxHeight() - 4, y));
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        Block block = world.getBlockAt((cx << 4) + x, y, (cz << 4) + z);
                        // Only air is replaced, so nothing already in the chunk is overwritten;
                        // physics is skipped for each placed block.
                        if (block.getType().isAir()) {
                            block.setType(Material.BARRIER, false);
                        }
                    }
                }
                // Dropped chunks use no budget, so a backlog of abandoned chunks cannot stall the
                // filling.
                budget--; // sólo los que se taparon gastan del tope
            }
            // Filled or abandoned, the chunk leaves both sets here; only the retry path above
            // keeps it queued.
            it.remove();
            holeTries.remove(key);
        }
    }

    // --- nada volado, nada quemado, nada roto: el mapa queda intacto ---

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (isArenaWorld(event.getLocation().getWorld())) {
            // Emptying the block list keeps the explosion's damage and knockback but breaks no
            // blocks.
            event.blockList().clear();
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (isArenaWorld(event.getBlock().getWorld())) {
            event.blockList().clear();
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (isArenaWorld(event.getBlock().getWorld())) {
            // Fire never consumes blocks of the map.
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (!isArenaWorld(event.getBlock().getWorld())) {
            return;
        }
        // sólo el mechero enciende fuego; el resto se cancela
        if (event.getCause() == BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL) {
            return;
        }
        event.setCancelled(true);
    }

    /** Mobs y proyectiles no cambian bloques del mapa. */
    @EventHandler(ignoreCancelled = true)
    public void onMobGrief(EntityChangeBlockEvent event) {
        // Projectiles and any living entity other than a player are stopped from changing map
        // blocks.
        if (isArenaWorld(event.getBlock().getWorld())
                && (event.getEntity() instanceof Projectile
                || event.getEntity() instanceof LivingEntity && !(event.getEntity() instanceof Player))) {
            event.setCancelled(true);
        }
    }

    /** Los cuadros y marcos sólo los rompe un jugador; nada más los bota. */
    @EventHandler(ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        if (!isArenaWorld(event.getEntity().getWorld())) {
            return;
        }
        // Only a player as the remover may break paintings and frames; explosions, physics and
        // mobs are cancelled.
        if (event instanceof HangingBreakByEntityEvent by && by.getRemover() instanceof Player) {
            return;
        }
        event.setCancelled(true);
    }

    /** Soportes y decoración colgada sólo reciben daño directo de un jugador. */
    @EventHandler(ignoreCancelled = true)
    public void onDecorHurt(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        // Only armor stands and hanging entities are guarded; all other damage is left alone.
        if (!(entity instanceof ArmorStand) && !(entity instanceof Hanging)) {
            return;
        }
        if (!isArenaWorld(entity.getWorld())) {
            return;
        }
        // Only a player as the direct damager passes. An arrow a player shoots has the arrow as
        // damager, so it is cancelled too.
        if (event instanceof EntityDamageByEntityEvent by && by.getDamager() instanceof Player) {
            return; // golpe directo de un jugador
        }
        event.setCancelled(true);
    }

    /** Un rayo no transforma a los mobs del mapa (p. ej. aldeano en bruja). */
    @EventHandler(ignoreCancelled = true)
    public void onTransform(EntityTransformEvent event) {
        if (isArenaWorld(event.getEntity().getWorld())
                && event.getTransformReason() == EntityTransformEvent.TransformReason.LIGHTNING) {
            event.setCancelled(true);
        }
    }

    /** Campeones guardados que ya no pertenecen a ninguna partida se borran al cargar. */
    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        if (!isArenaWorld(event.getWorld())) {
            return;
        }
        for (Entity entity : event.getEntities()) {
            // Only entities tagged as champions are checked.
            if (!entity.getPersistentDataContainer().has(champKey, PersistentDataType.STRING)) {
                continue;
            }
            boolean inMatch = false;
            // Champions kept in a match's set, including those of a player who is away, stay. Any
            // other saved champion, for example one left after a restart, is removed.
            for (Match match : matches.values()) {
                if (match.champions.contains(entity.getUniqueId())) {
                    inMatch = true;
                    break;
                }
            }
            if (!inMatch) {
                entity.remove(); // huérfano
            }
        }
    }

    /** Nada de cultivo pisoteado ni bloques del mapa cambiados al usarlos. */
    @EventHandler(ignoreCancelled = true)
    public void onTrample(PlayerInteractEvent event) {
        // Trampling farmland is a physical interaction and is cancelled outright.
        if (event.getAction() == Action.PHYSICAL
                && event.getClickedBlock() != null
                && event.getClickedBlock().getType() == Material.FARMLAND
                && isArenaWorld(event.getPlayer().getWorld())) {
            event.setCancelled(true);
        } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK
                && event.getClickedBlock() != null
                && isArenaWorld(event.getPlayer().getWorld())
                && event.getPlayer().getGameMode() != GameMode.CREATIVE
                && FoxyPlugin.changesMapBlock(event.getClickedBlock().getType())) {
            // bloques que cambian al usarlos: fuera de creativo no se usan
            event.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    /** Sin spawns naturales, de patrullas, asaltos, trampas ni spawners en la arena. */
    @EventHandler(ignoreCancelled = true)
    public void onNaturalSpawn(CreatureSpawnEvent event) {
        if (!isArenaWorld(event.getLocation().getWorld())) {
            return;
        }
        switch (event.getSpawnReason()) {
            // Plugin spawns such as spawnChampion's are not in this list, so champions still
            // appear.
            case NATURAL, CHUNK_GEN, PATROL, RAID, VILLAGE_INVASION, REINFORCEMENTS,
                    TRAP, JOCKEY, MOUNT, SPAWNER, TRIAL_SPAWNER -> event.setCancelled(true);
            default -> {
            }
        }
    }

    // --- zona segura: alrededor del spawn no entra ningún mob y ningún
    //     jugador recibe daño, fuego ni efectos dañinos. ---

    boolean inSafeZone(Location location) {
        if (location == null || !isArenaWorld(location.getWorld())) {
            return false;
        }
        // The zone is a column around the world spawn: with spawn (0,65,9), x runs -3..3 and z
        // 6..12, a 7×7 area, from y 57 to 89.
        Location spawn = location.getWorld().getSpawnLocation();
        return Math.abs(location.getBlockX() - spawn.getBlockX()) <= SAFE_RADIUS
                && Math.abs(location.getBlockZ() - spawn.getBlockZ()) <= SAFE_RADIUS
                && location.getY() >= spawn.getY() - 8
                && location.getY() <= spawn.getY() + 24;
    }

    /** Mob de verdad (no jugador, armor stand ni maniquí). */
    private static boolean isMobLike(Entity entity) {
        // Armor stands and mannequins are living entities but not treated as mobs, so they are
        // never pushed out of the zone.
        return entity instanceof LivingEntity && !(entity instanceof Player)
                && !(entity instanceof ArmorStand) && !(entity instanceof Mannequin);
    }

    /** Nada spawnea dentro de la zona segura, sea cual sea la causa. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSafeZoneSpawn(CreatureSpawnEvent event) {
        // Runs at HIGH priority for every spawn reason, including plugin spawns; spawnSpot also
        // keeps champions out of the zone.
        if (isMobLike(event.getEntity()) && inSafeZone(event.getLocation())) {
            event.setCancelled(true);
        }
    }

    /** En la zona segura los jugadores no reciben daño. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSafeZoneDamage(EntityDamageEvent event) {
        // LOW priority cancels early, so later handlers that ignore cancelled events skip this
        // damage.
        if (!(event.getEntity() instanceof Player player) || !inSafeZone(player.getLocation())) {
            return;
        }
        // kill, vacío y suicidio se respetan
        switch (event.getCause()) {
            // /kill, void falls and suicide still go through, so a player can always leave a stuck
            // state.
            case KILL, VOID, SUICIDE -> {
            }
            default -> {
                event.setCancelled(true);
                // Cancelling burn damage does not put out the fire, so the fire ticks are cleared
                // here.
                player.setFireTicks(0);
            }
        }
    }

    /** En la zona segura nadie se prende fuego. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSafeZoneBurn(EntityCombustEvent event) {
        // Stops a player in the zone from catching fire at all, on top of the cancelled burn
        // damage.
        if (event.getEntity() instanceof Player player && inSafeZone(player.getLocation())) {
            event.setCancelled(true);
        }
    }

    /** Efectos dañinos no llegan a la zona segura (salvo de plugin o comando). */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSafeZoneEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player) || event.getNewEffect() == null
                || !inSafeZone(player.getLocation())) {
            return;
        }
        // Beneficial and neutral effects are always allowed.
        if (event.getNewEffect().getType().getEffectCategory() != PotionEffectType.Category.HARMFUL) {
            return; // los efectos no dañinos se respetan
        }
        switch (event.getCause()) {
            // Effects added by a plugin or a command, such as the buff gift, still apply.
            case PLUGIN, COMMAND -> {
            }
            default -> event.setCancelled(true);
        }
    }

    /**
     * Repasa la zona segura (cada 2 ticks): los mobs que la pisan se
     * teletransportan a su orilla, por el lado por donde entraron, con un
     * empujón hacia afuera. Los montados se dejan quietos.
     */
    private void keepMobsOutOfSafeZone() {
        World world = Bukkit.getWorld(WORLD);
        // Skipped while the arena world is not loaded or nobody is in it.
        if (world == null || world.getPlayers().isEmpty()) {
            return;
        }
        Location spawn = world.getSpawnLocation();
        double centerX = spawn.getBlockX() + 0.5;
        double centerZ = spawn.getBlockZ() + 0.5;
        // A ±3 block range plus half a block on each side gives 3.5 from the centre, the edge of
        // the 7×7 area.
        double half = SAFE_RADIUS + 0.5;
        Location center = new Location(world, centerX, spawn.getY(), centerZ);
        // Returns at once if the spawn chunk is not loaded.
        if (!world.isChunkLoaded(center.getBlockX() >> 4, center.getBlockZ() >> 4)) {
            return; // chunk del spawn sin cargar
        }
        // The box runs from 8 blocks below to 25 above the spawn, close to inSafeZone's vertical
        // range.
        BoundingBox zone = new BoundingBox(centerX - half, spawn.getBlockY() - 8,
                centerZ - half, centerX + half, spawn.getBlockY() + 25, centerZ + half);
        // The search centre is 8 blocks up with half-sizes 6, 18 and 6, which covers the whole
        // zone box.
        for (Entity entity : world.getNearbyEntities(center.clone().add(0, 8, 0), 6, 18, 6)) {
            // A mob is moved as soon as its bounding box touches the zone, not only when its feet
            // are inside.
            if (!(isMobLike(entity)) || entity.isDead() || !entity.getBoundingBox().overlaps(zone)) {
                continue;
            }
            // sale por el lado de la zona más cercano a donde está
            Location at = entity.getLocation();
            // The exit side follows the larger offset from the centre. With the centre at x 0.5
            // and a mob at x 2.0, z offset 0.2, it leaves along +x; a mob 0.6 wide gets reach 3.5
            // + 0.3 + 0.3 = 4.1 and lands at x 4.6.
            double mx = at.getX() - centerX;
            double mz = at.getZ() - centerZ;
            if (Math.abs(mx) < 0.01 && Math.abs(mz) < 0.01) {
                mx = 1; // justo al centro: dirección cualquiera
            }
            // Half the mob's width plus 0.3 keeps its whole box outside the zone after the
            // teleport.
            double reach = half + entity.getWidth() / 2 + 0.3;
            double x = at.getX();
            double z = at.getZ();
            if (Math.abs(mx) >= Math.abs(mz)) {
                x = centerX + Math.signum(mx) * reach;
            } else {
                z = centerZ + Math.signum(mz) * reach;
            }
            // The candidate starts one block above the mob and goes through Hub.safeSpot.
            Location landing = Hub.safeSpot(new Location(world, x, at.getY() + 1,
                    z, at.getYaw(), at.getPitch()));
            // si el piso seguro queda muy arriba o abajo, se usa la misma altura
            if (Math.abs(landing.getY() - at.getY()) > 6) {
                landing = new Location(world, x, at.getY(), z, at.getYaw(), at.getPitch());
            }
            // x and z are set back so the landing point is exactly on the zone edge, whatever
            // safeSpot returned.
            landing.setX(x);
            landing.setZ(z);
            // A mob riding another entity is left in place.
            if (entity.isInsideVehicle()) {
                continue; // montado: no se teletransporta
            }
            entity.teleport(landing);
            // The push points from the centre to the landing point, scaled to 0.4 sideways plus
            // 0.1 up, so the mob keeps moving away.
            Vector push = new Vector(landing.getX() - centerX, 0,
                    landing.getZ() - centerZ);
            if (push.lengthSquared() > 0) {
                entity.setVelocity(push.normalize().multiply(0.4).setY(0.1));
            }
        }
    }

    /** Sin lluvia ni tormenta en la arena. */
    @EventHandler(ignoreCancelled = true)
    public void onRain(WeatherChangeEvent event) {
        // Only the start of rain is cancelled; clearing the weather is always allowed.
        if (isArenaWorld(event.getWorld()) && event.toWeatherState()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onThunder(ThunderChangeEvent event) {
        // Same for thunder: only turning it on is cancelled.
        if (isArenaWorld(event.getWorld()) && event.toThunderState()) {
            event.setCancelled(true);
        }
    }

    /** Con partida en la arena no se suelta nada. */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        // Drops are blocked only for players who have a match and are in the arena.
        if (matches.containsKey(event.getPlayer().getUniqueId())
                && isArenaWorld(event.getPlayer().getWorld())) {
            event.setCancelled(true);
        }
    }

    /** En la arena no se abre el cofre de ender ni los contenedores del mapa. */
    @EventHandler(ignoreCancelled = true)
    public void onEnderChest(InventoryOpenEvent event) {
        if (!isArenaWorld(event.getPlayer().getWorld())) {
            return;
        }
        // The ender chest is closed to everyone in the arena, creative players included.
        if (event.getInventory().getType() == InventoryType.ENDER_CHEST) {
            event.setCancelled(true);
            return;
        }
        // fuera de creativo no se abren contenedores
        if (event.getPlayer().getGameMode() != GameMode.CREATIVE
                && event.getInventory().getHolder(false) instanceof Container) {
            event.setCancelled(true);
        }
    }

    // --- estado ---

    enum Phase {
        /**
         * Order of a match: PREP → FIGHT → PAUSE → PREP for the next round, or FIGHT → OVER → PREP
         * for a new match once a side reaches the goal.
         */
        PREP, FIGHT, PAUSE, OVER
    }

    /** Las piezas que se mejoran regalando, en orden del HUD y del comando. */
    private static final String[] PIECES =
            {"helmet", "chest", "legs", "boots", "sword", "bow"};

    /**
     * Per-player match state. It is only touched from the main thread: the tick, event handlers
     * and commands.
     */
    private static final class Match {
        final UUID player;
        /** Puntos para ganar la partida. */
        int goal = GOAL;
        /**
         * Starts at 1. It goes up when a PAUSE ends and goes back to 1 when an OVER ends.
         */
        int round = 1;
        /**
         * Rounds won by the player; endRound compares it with goal.
         */
        int streamer;
        /**
         * Rounds won by the spectators, scored when the player dies during FIGHT.
         */
        int chat;
        /**
         * Seconds left in the current phase; tick() decrements it once per call and switches phase
         * when it reaches zero.
         */
        int secs = PREP;
        Phase phase = Phase.PREP;
        /**
         * UUIDs of champions alive in the world. tick() prunes it, removeChampions empties it and
         * onChampionDeath removes single entries.
         */
        final Set<UUID> champions = new HashSet<>();
        /** Campeones pendientes de spawnear (tipo, nivel y nombre del que lo mandó). */
        final Deque<Spec> queue = new ArrayDeque<>();
        /** Nivel (0-5) de cada pieza de PIECES. */
        final int[] kit = new int[PIECES.length];
        /** Nivel de cada encantamiento: sharpness, protection, fire, knockback, power. */
        final Map<String, Integer> ench = new HashMap<>();
        /** Daño acumulado por espectador en la partida (MVP). */
        final Map<String, Double> damage = new LinkedHashMap<>();
        /** Regalos guardados para cuando reaparezca o empiece la próxima partida. */
        final List<String[]> held = new ArrayList<>();
        /** Nick del último que te pegó (cuenta si te matan). */
        String lastHitBy;
        /**
         * System time of lastHitBy, in milliseconds; onPlayerDeath only credits the kill if that
         * hit was under 15 seconds ago.
         */
        long lastHitAt;
        boolean diedThisRound;
        /**
         * Text shown in the boss bar during PAUSE, set by endRound.
         */
        String lastResult = "";
        /**
         * Created by start; reshown by resumeAway after a reconnect and hidden by cleanup.
         */
        BossBar bar;
        /**
         * Per-match sidebar, created lazily by showBoard.
         */
        Scoreboard sb;
        /**
         * Plain text last written to each of the 8 sidebar lines, so updateHud only rewrites lines
         * that changed.
         */
        final String[] lines = new String[8];
        // el jugador se desconectó: la partida y sus campeones esperan
        final PausaAusente away = new PausaAusente();

        Match(UUID player) {
            this.player = player;
        }
    }

    /** ¿Se queda en la arena al reconectarse? (tiene partida y está en ella). */
    boolean keepsOnJoin(Player player) {
        // Used when a player rejoins, to decide whether they stay in the arena and resume their
        // match.
        return matches.containsKey(player.getUniqueId()) && isArenaWorld(player.getWorld());
    }

    /** El jugador volvió: barra y scoreboard de nuevo; la partida sigue. */
    private void resumeAway(Player player, Match match) {
        // Ends the away pause and returns the time spent offline in milliseconds, used only for
        // the log line.
        long millis = match.away.end();
        if (match.bar != null) {
            player.showBossBar(match.bar);
        }
        // The match sidebar is set back on the player's scoreboard.
        showBoard(player, match);
        player.sendMessage(Component.text("PVP Arena: la partida sigue donde quedó",
                NamedTextColor.YELLOW));
        plugin.getLogger().info("pvparena: " + player.getName() + " volvió; la partida sigue"
                + " (fuera " + millis / 1000 + " s)");
    }

    /** Un campeón en cola: tipo, nivel y nick del espectador que lo mandó. */
    private record Spec(Kind kind, int tier, String nick) {
    }

    /**
     * tier is the default star level when a gift gives none; weapon picks equip's weapon branch;
     * boss limits concurrency through MAX_BOSSES; seconds is passed to plugin.temporary.
     */
    private record Kind(String id, String entity, String label, int tier,
                        String weapon, boolean boss, int seconds) {
    }

    /**
     * Bosses carry weapon "none" and equip gives them no gear.
     */
    private static final List<Kind> KINDS = List.of(
            new Kind("zombie", "zombie", "Zombi", 1, "sword", false, 300),
            new Kind("husk", "husk", "Husk", 1, "sword", false, 300),
            new Kind("skeleton", "skeleton", "Esqueleto", 1, "bow", false, 300),
            new Kind("stray", "stray", "Esqueleto glacial", 2, "bow", false, 300),
            new Kind("vindicator", "vindicator", "Vindicador", 2, "axe", false, 300),
            new Kind("pillager", "pillager", "Saqueador", 2, "crossbow", false, 300),
            new Kind("piglin_brute", "piglin_brute", "Piglin bruto", 3, "axe", false, 300),
            new Kind("wither_skeleton", "wither_skeleton", "Esqueleto wither", 3, "sword", false, 300),
            new Kind("ravager", "ravager", "Devastador", 4, "none", true, 120),
            new Kind("warden", "warden", "Warden", 5, "none", true, 120));

    private static Kind kind(String name) {
        // Lowercased with any "minecraft:" prefix removed, so "minecraft:Zombie" finds "zombie".
        String id = name.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        if (id.equals("random")) {
            // "random" picks uniformly among non-boss kinds, so gifts can only produce a boss by
            // naming it.
            List<Kind> mobs = KINDS.stream().filter(kind -> !kind.boss()).toList();
            return mobs.get(ThreadLocalRandom.current().nextInt(mobs.size()));
        }
        // Unknown names give null, which the command reports as an error.
        return KINDS.stream().filter(kind -> kind.id().equals(id)).findFirst().orElse(null);
    }

    /** ¿El jugador tiene partida? */
    boolean inMatch(Player player) {
        return matches.containsKey(player.getUniqueId());
    }

    /**
     * ¿Puede empezar un hero con este jugador? Tiene que tener partida, estar
     * en la arena y la partida no haber terminado.
     */
    boolean heroCanStart(Player player) {
        Match match = matches.get(player.getUniqueId());
        // False once the match is OVER or the player is outside the arena.
        return match != null && isArenaWorld(player.getWorld()) && match.phase != Phase.OVER;
    }

    /** Los campeones vivos de la partida del jugador. */
    List<LivingEntity> heroChampions(Player player) {
        Match match = matches.get(player.getUniqueId());
        List<LivingEntity> champions = new ArrayList<>();
        if (match != null) {
            for (UUID id : match.champions) {
                // Only champions whose entities are loaded are returned; missing ones are skipped.
                if (Bukkit.getEntity(id) instanceof LivingEntity living) {
                    champions.add(living);
                }
            }
        }
        return champions;
    }

    // --- ciclo de la partida ---

    /** Empieza (o reinicia) la partida para el jugador, en su posición actual. */
    void start(Player player, int goal) {
        // An existing match is cleaned up first, so its champions and boss bar do not outlive the
        // restart.
        Match old = matches.remove(player.getUniqueId());
        if (old != null) {
            cleanup(player, old);
        }
        Match match = new Match(player.getUniqueId());
        match.goal = goal;
        // Registered before the kit is applied, so handlers that look up matches already see the
        // new match.
        matches.put(player.getUniqueId(), match);
        // Levels are reset before applyKit, which reads them; clearing the inventory first makes
        // applyKit refill the food and shield slots as well.
        resetKitLevels(match);
        clearExtraHearts(player);
        player.getInventory().clear();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        plugin.hub().restoreGameMode(player, GameMode.ADVENTURE);
        healFull(player);
        player.setLevel(0);
        player.setExp(0f);
        applyKit(player, match);
        match.bar = BossBar.bossBar(Component.empty(), 1f,
                BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
        player.showBossBar(match.bar);
        showBoard(player, match);
        // Offers the pack now; tick() retries every second if it is not ready yet.
        sendPack(player);
        // The first PREP uses the "gifts equip you" subtitle, not the score line.
        beginPrep(player, match, true);
    }

    /** Termina la partida del jugador y limpia sus efectos y el pack. */
    void stop(Player player) {
        Match match = matches.remove(player.getUniqueId());
        // Hearts and effects are also cleared for a player who stands in the arena without a
        // match.
        boolean wasIn = match != null || isArenaWorld(player.getWorld());
        if (match != null) {
            cleanup(player, match);
        }
        if (wasIn) {
            clearExtraHearts(player);
            for (PotionEffect effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
        }
        // Runs even without a match, so a pack sent earlier is always withdrawn.
        removePack(player);
    }

    private void cleanup(Player player, Match match) {
        clearExtraHearts(player);
        // Champions are removed without smoke, since the match is going away.
        removeChampions(match, false);
        match.queue.clear();
        if (match.bar != null) {
            player.hideBossBar(match.bar);
        }
        // The scoreboard is switched back to the main one only if the player still shows this
        // match's board, so a board set by something else is left alone.
        if (match.sb != null && player.getScoreboard() == match.sb) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    /** Apagado del plugin: terminan todas las partidas y se para el servidor del pack. */
    void shutdown() {
        // The keys are copied first, because the loop removes entries from matches.
        for (UUID id : new ArrayList<>(matches.keySet())) {
            Player player = Bukkit.getPlayer(id);
            Match match = matches.remove(id);
            if (player != null) {
                cleanup(player, match);
                removePack(player);
            } else {
                // For an offline player only the champions can be cleaned up.
                removeChampions(match, false);
            }
        }
        synchronized (this) {
            // Stopped while holding the same lock preparePack uses, so a hash finishing late
            // cannot start a new server after this point.
            if (packServer != null) {
                packServer.stop(0);
                packServer = null;
            }
            if (packPool != null) {
                packPool.shutdownNow();
                packPool = null;
            }
        }
    }

    /** Jugadores conectados que ya están en la arena sin partida: se les empieza una. */
    void resumeOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Dead players, players already in a match and creative players are skipped, so
            // builders in the arena are not pulled into a match.
            if (!isArenaWorld(player.getWorld()) || player.isDead()
                    || inMatch(player) || player.getGameMode() == GameMode.CREATIVE) {
                continue;
            }
            start(player, GOAL);
        }
    }

    private void resetKitLevels(Match match) {
        Arrays.fill(match.kit, 0);
        // Base kit: leather on all four armor slots (level 1), a stone sword (level 2), no bow
        // (level 0), and no enchantments.
        for (int slot = 0; slot < 4; slot++) {
            match.kit[slot] = 1; // armadura base de cuero
        }
        match.kit[4] = 2; // espada de piedra (base)
        match.ench.clear();
    }

    // --- rondas ---

    private void beginPrep(Player player, Match match, boolean reset) {
        match.phase = Phase.PREP;
        match.secs = PREP;
        match.diedThisRound = false;
        // Cleared so a hit from an earlier round cannot be credited for a death in this one.
        match.lastHitBy = null; // un golpe de la ronda anterior no cuenta
        title(player, Component.text("RONDA " + match.round, NamedTextColor.GOLD,
                        TextDecoration.BOLD),
                Component.text(reset ? "Armería: los regalos te equipan"
                        : "Armería · " + match.streamer + " - " + match.chat, NamedTextColor.WHITE));
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.6f, 1.4f);
        // The HUD is drawn at once instead of waiting for the next tick.
        updateHud(player, match);
    }

    private void beginFight(Player player, Match match) {
        match.phase = Phase.FIGHT;
        match.secs = FIGHT;
        // sin campeones en cola → oleada predeterminada que sube con la ronda
        if (match.queue.isEmpty()) {
            int wave = Math.min(2 + match.round, 10);
            int tier = Math.min(1 + match.round / 2, 4);
            for (int i = 0; i < wave; i++) {
                match.queue.add(new Spec(kind(i % 3 == 2 ? "skeleton" : "zombie"), tier, null));
            }
        }
        // Spawns up to the live cap; whatever is left is released in later ticks.
        int spawned = spawnQueued(player, match);
        title(player, Component.text("¡COMBATE!", NamedTextColor.RED, TextDecoration.BOLD),
                Component.text(spawned + (spawned == 1 ? " campeón" : " campeones")
                        + " en la arena", NamedTextColor.WHITE));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7f, 1.2f);
        updateHud(player, match);
    }

    private void endRound(Player player, Match match, String result, String killer) {
        // Champions left over vanish in a puff without dying, so there are no drops or death
        // messages.
        removeChampions(match, true);
        switch (result) {
            case "streamer" -> {
                match.streamer++;
                title(player, Component.text("+1 STREAMER", NamedTextColor.GREEN, TextDecoration.BOLD),
                        Component.text("¡Ronda ganada! " + match.streamer + " - " + match.chat,
                                NamedTextColor.WHITE));
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
                // A round won by the player restores full health; after a lost round, respawning
                // does the same.
                healFull(player);
                match.lastResult = "Ganaste la ronda " + match.round;
            }
            case "chat" -> {
                match.chat++;
                title(player, Component.text("☠ +1 ESPECTADORES", NamedTextColor.RED, TextDecoration.BOLD),
                        Component.text(killer != null ? "Te venció " + killer : "Los espectadores ganan la ronda",
                                NamedTextColor.WHITE));
                match.lastResult = killer != null ? "Te venció " + killer : "Perdiste la ronda " + match.round;
            }
            // Any result other than "streamer" or "chat" counts as a draw, which scores nothing.
            default -> {
                title(player, Component.text("EMPATE", NamedTextColor.YELLOW, TextDecoration.BOLD),
                        Component.text("Se acabó el tiempo", NamedTextColor.WHITE));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.7f);
                match.lastResult = "Empate en la ronda " + match.round;
            }
        }
        // With the default goal of 5, the fifth point for either side ends the match.
        if (match.streamer >= match.goal || match.chat >= match.goal) {
            match.phase = Phase.OVER;
            match.secs = OVER;
            boolean streamerWon = match.streamer >= match.goal;
            String mvp = topNick(match);
            // The final title comes 50 ticks (2.5 s) later, after the round title. It is skipped
            // if the player left or the match was replaced meanwhile.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline() || matches.get(player.getUniqueId()) != match) {
                    return;
                }
                title(player, Component.text(streamerWon ? "¡CAMPEÓN DE LA ARENA!" : "GANAN LOS ESPECTADORES",
                                streamerWon ? NamedTextColor.GOLD : NamedTextColor.DARK_RED, TextDecoration.BOLD),
                        Component.text(match.streamer + " - " + match.chat
                                + (!streamerWon && mvp != null ? " · MVP: " + mvp : ""), NamedTextColor.WHITE));
                player.playSound(player.getLocation(),
                        streamerWon ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_WITHER_DEATH, 1f, 1f);
                if (streamerWon) {
                    fireworks(player);
                }
            }, 50L);
        } else {
            // Not over yet: a five-second break before the next round.
            match.phase = Phase.PAUSE;
            match.secs = PAUSE;
        }
        updateHud(player, match);
    }

    private void fireworks(Player player) {
        // Four rockets up to 3 blocks around the player; onFireworkHurt keeps them from hurting
        // anyone in the arena.
        for (int i = 0; i < 4; i++) {
            Location at = player.getLocation().add(
                    ThreadLocalRandom.current().nextDouble(-3, 3), 1,
                    ThreadLocalRandom.current().nextDouble(-3, 3));
            player.getWorld().spawn(at, Firework.class, firework -> {
                FireworkMeta meta = firework.getFireworkMeta();
                meta.addEffect(FireworkEffect.builder().withColor(Color.ORANGE, Color.YELLOW)
                        .with(FireworkEffect.Type.BALL_LARGE).build());
                meta.setPower(1);
                firework.setFireworkMeta(meta);
            });
        }
    }

    // --- tick (1 Hz) ---

    private void tick() {
        World world = Bukkit.getWorld(WORLD);
        if (world != null) {
            // Champions cannot exist in peaceful, so the arena is forced back to NORMAL.
            if (world.getDifficulty() == Difficulty.PEACEFUL) {
                world.setDifficulty(Difficulty.NORMAL); // en pacífico los campeones no existirían
            }
            Hub.keepDayClear(world);
            fillHoles(world);
        }
        // The keys are copied because entries may be removed during the loop.
        for (UUID id : new ArrayList<>(matches.keySet())) {
            Player player = Bukkit.getPlayer(id);
            Match match = matches.get(id);
            if (player == null) {
                // Catches a player who went offline when onQuit did not start the pause. Champion
                // ids are handed over as a copy and the pack is marked to be sent again.
                if (!match.away.away()) {
                    match.away.begin(plugin, new ArrayList<>(match.champions));
                    packSent.remove(id); // el pack se vuelve a mandar al volver
                }
                // Past PausaAusente's time limit the match ends: its champions are removed and the
                // entry dropped.
                if (match.away.expired()) {
                    plugin.getLogger().info("pvparena: el jugador lleva "
                            + PausaAusente.limitMinutes() + " min desconectado; la partida termina");
                    removeChampions(match, false);
                    match.away.clear();
                    matches.remove(id);
                }
                continue; // desconectado: la partida queda en pausa
            }
            // Leaving the arena world by any means ends the match.
            if (!isArenaWorld(player.getWorld())) {
                stop(player);
                continue;
            }
            if (match.away.away()) {
                resumeAway(player, match);
            }
            // Called every tick while the player is online, with a test for whether an id belongs
            // to this match's champions.
            match.away.thaw(plugin, match.champions::contains, uuid -> true);
            // While dead only the HUD updates, so timers freeze until respawn.
            if (player.isDead()) {
                updateHud(player, match);
                continue;
            }
            sendPack(player); // sólo lo manda si aún no se mandó
            // campeones que ya no existen (y no están retenidos por la pausa): fuera de la lista
            match.champions.removeIf(cid -> {
                Entity champion = Bukkit.getEntity(cid);
                return champion == null && !match.away.holds(cid)
                        || champion != null && (!champion.isValid() || champion.isDead());
            });
            switch (match.phase) {
                case PREP -> {
                    // PREP counts from 20; the twentieth tick reaches zero and starts the fight.
                    if (--match.secs <= 0) {
                        beginFight(player, match);
                    }
                }
                case FIGHT -> {
                    // la cola entra a medida que el tope de vivos lo permite
                    if (match.champions.size() < MAX_ALIVE && !match.queue.isEmpty()) {
                        spawnQueued(player, match);
                    }
                    keepChampionsOnPlayer(player, match);
                    // A round is won only when nobody is alive and nobody is queued; otherwise the
                    // timer running out is a draw.
                    if (match.champions.isEmpty() && match.queue.isEmpty()) {
                        endRound(player, match, "streamer", null);
                    } else if (--match.secs <= 0) {
                        endRound(player, match, "draw", null);
                    }
                }
                case PAUSE -> {
                    if (--match.secs <= 0) {
                        match.round++;
                        beginPrep(player, match, false);
                    }
                }
                case OVER -> {
                    if (--match.secs <= 0) {
                        // A new match starts automatically with score, damage table and kit reset.
                        match.round = 1;
                        match.streamer = 0;
                        match.chat = 0;
                        match.damage.clear();
                        resetKitLevels(match);
                        clearExtraHearts(player);
                        player.getInventory().clear();
                        applyKit(player, match);
                        healFull(player);
                        // beginPrep runs before releaseHeld, because releaseHeld does nothing
                        // while the phase is still OVER.
                        beginPrep(player, match, true);
                        releaseHeld(player, match); // regalos guardados para la nueva partida
                    }
                }
                default -> {
                }
            }
            updateHud(player, match);
        }
    }

    /** Saca campeones de la cola hasta el tope de vivos (respetando el tope de jefes). */
    private int spawnQueued(Player player, Match match) {
        int spawned = 0;
        // Stops at MAX_ALIVE or when the queue is empty.
        while (!match.queue.isEmpty() && match.champions.size() < MAX_ALIVE) {
            Spec spec = match.queue.peekFirst();
            // With a boss already alive, a boss at the head is moved to the back so normal
            // champions behind it can spawn. If every queued entry is a boss, the loop stops and
            // the bosses wait for a later tick.
            if (spec.kind().boss() && bosses(match) >= MAX_BOSSES) {
                // no se pierde el regalo: espera su turno al final
                if (match.queue.stream().allMatch(other -> other.kind().boss())) {
                    break;
                }
                match.queue.pollFirst();
                match.queue.addLast(spec);
                continue;
            }
            match.queue.pollFirst();
            // Counted only when an entity actually appeared.
            if (spawnChampion(player, match, spec) != null) {
                spawned++;
            } else if (Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(spec.kind().entity())) != null) {
                match.queue.addFirst(spec); // entidad existente: no se pierde el regalo
                break;
            } // entidad que ya no existe: se salta
        }
        return spawned;
    }

    /**
     * Counts only loaded ravagers and wardens among this match's champions.
     */
    private int bosses(Match match) {
        int count = 0;
        for (UUID id : match.champions) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null && (entity.getType() == EntityType.RAVAGER
                    || entity.getType() == EntityType.WARDEN)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Indexed by tier − 1, so a tier 3 name is aqua.
     */
    private static final TextColor[] TIER_COLORS = {
            NamedTextColor.WHITE, NamedTextColor.GREEN, NamedTextColor.AQUA,
            NamedTextColor.LIGHT_PURPLE, NamedTextColor.GOLD};
    /** Desde este nivel (y en los jefes) el nombre muestra la vida. */
    private static final int HP_IN_NAME_TIER = 4;

    /**
     * Returns null when the type is not spawnable or the spawned entity is not a valid living
     * entity; spawnQueued uses that to decide whether to requeue.
     */
    private LivingEntity spawnChampion(Player player, Match match, Spec spec) {
        EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(spec.kind().entity()));
        if (type == null || !type.isSpawnable()) {
            return null;
        }
        // Always a spot outside the safe zone, 8–16 blocks from the player when possible.
        Location spot = spawnSpot(player);
        // randomizeData sólo para el warden
        Entity entity = player.getWorld().spawnEntity(spot, type, type == EntityType.WARDEN);
        if (!(entity instanceof LivingEntity living) || !entity.isValid()) {
            entity.remove(); // no es un ser vivo válido: se descarta
            return null;
        }
        int tier = spec.tier();
        String nick = spec.nick();
        living.getPersistentDataContainer().set(tierKey, PersistentDataType.INTEGER, tier);
        if (nick != null) {
            living.getPersistentDataContainer().set(ownerKey, PersistentDataType.STRING, nick);
        }
        living.setCustomNameVisible(true);
        // Only mobs get gear and a target; warden anger is set separately because the warden hunts
        // by anger.
        if (living instanceof Mob mob) {
            equip(mob, spec.kind(), tier);
            mob.setTarget(player);
        }
        // el warden nace enojado con el jugador
        if (living instanceof Warden warden) {
            warden.setAnger(player, 150);
            warden.increaseAnger(player, 1);
        }
        // Keeps piglin brutes from turning into zombified piglins in the overworld.
        if (living instanceof PiglinAbstract piglin) {
            piglin.setImmuneToZombification(true);
        }
        // Forces adults, so no champion spawns as a baby.
        if (living instanceof Ageable ageable) {
            ageable.setAdult();
        }
        AttributeInstance health = living.getAttribute(Attribute.MAX_HEALTH);
        if (health != null) {
            // The warden is fixed at 150 HP. Others gain 20% per tier above 1: a tier 3 mob with a
            // base of 20 gets 20 × 1.4 = 28.
            double hp = type == EntityType.WARDEN
                    ? 150d
                    : health.getBaseValue() * (1 + 0.2 * (tier - 1)); // +20 % de vida por nivel
            health.setBaseValue(hp);
            living.setHealth(hp);
        }
        // Keeps champions from despawning when the player runs off; keepChampionsOnPlayer brings
        // them back instead.
        living.setRemoveWhenFarAway(false);
        // The owner tag is written before the name, because refreshName and matchOf both check for
        // it.
        living.getPersistentDataContainer().set(champKey, PersistentDataType.STRING,
                player.getUniqueId().toString());
        living.customName(championName(living));
        // Each kind's seconds value goes to plugin.temporary, so bosses use 120 and others 300.
        plugin.temporary(living, spec.kind().seconds(), true); // se quita pasado el tiempo de su tipo
        match.champions.add(living.getUniqueId());
        player.getWorld().spawnParticle(Particle.LARGE_SMOKE, spot.clone().add(0, 1, 0),
                25, 0.4, 0.8, 0.4, 0.02);
        player.getWorld().playSound(spot, Sound.ENTITY_EVOKER_PREPARE_SUMMON, 0.8f, 1.1f);
        // Gift champions announce their sender in the action bar; default-wave guards have no nick
        // and stay silent.
        if (nick != null) {
            player.sendActionBar(Component.text("⚔ ", NamedTextColor.RED)
                    .append(Component.text(nick, NamedTextColor.GOLD))
                    .append(Component.text(" entra a la arena ("
                            + spec.kind().label() + " " + "★".repeat(tier) + ")", NamedTextColor.WHITE)));
        }
        return living;
    }

    /** Nombre con el dueño, su nivel y (desde el nivel 4 o en jefes) su vida. */
    private Component championName(LivingEntity entity) {
        var tags = entity.getPersistentDataContainer();
        String nick = tags.get(ownerKey, PersistentDataType.STRING);
        // Tier is clamped to 1–5 so the colour index and star count stay valid even with a missing
        // or odd tag.
        int tier = Math.max(1, Math.min(5, tags.getOrDefault(tierKey, PersistentDataType.INTEGER, 1)));
        Component name = nick != null
                ? Component.text(nick, TIER_COLORS[tier - 1], TextDecoration.BOLD)
                .append(Component.text(" " + "★".repeat(tier), NamedTextColor.YELLOW))
                : Component.text("Guardia de la arena", NamedTextColor.GRAY);
        boolean boss = entity.getType() == EntityType.RAVAGER || entity.getType() == EntityType.WARDEN;
        // Tier 4 and up, and any boss, show health: 27.3 of 28 HP reads "❤ 28/28", since current
        // health rounds up and the maximum rounds to nearest.
        if (tier >= HP_IN_NAME_TIER || boss) {
            AttributeInstance health = entity.getAttribute(Attribute.MAX_HEALTH);
            long max = Math.round(health != null ? health.getValue() : entity.getHealth());
            long hp = Math.max(0, (long) Math.ceil(entity.getHealth()));
            name = name.append(Component.text(" ❤ ", NamedTextColor.RED))
                    .append(Component.text(hp + "/" + max, NamedTextColor.WHITE));
        }
        return name;
    }

    /** Refresca el nombre de un campeón un tick después de un cambio de vida. */
    private void refreshName(Entity entity) {
        // Non-champions are ignored, so the two MONITOR handlers below cost little for other
        // entities.
        if (!(entity instanceof LivingEntity living)
                || !living.getPersistentDataContainer().has(champKey, PersistentDataType.STRING)) {
            return;
        }
        // Delayed one tick because damage and regain events fire before the new health is applied.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (living.isValid() && !living.isDead()) {
                living.customName(championName(living));
            }
        });
    }

    /**
     * MONITOR with ignoreCancelled, so only damage that actually happens updates the name.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChampionHurt(EntityDamageEvent event) {
        refreshName(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChampionHeal(EntityRegainHealthEvent event) {
        refreshName(event.getEntity());
    }

    /** Sitio al azar a 8-16 bloques del jugador, fuera de la zona segura. */
    private Location spawnSpot(Player player) {
        Location base = player.getLocation();
        World world = base.getWorld();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Up to 24 random tries on a ring 8–16 blocks out; spots in unloaded chunks, outside the
        // border, more than 8 blocks off the player's height, on a barrier floor or in the safe
        // zone are rejected.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble(2 * Math.PI);
            double radius = 8 + random.nextDouble(8);
            int x = (int) Math.floor(base.getX() + Math.cos(angle) * radius);
            int z = (int) Math.floor(base.getZ() + Math.sin(angle) * radius);
            if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                continue;
            }
            if (!world.getWorldBorder().isInside(new Location(world, x, base.getY(), z))) {
                continue;
            }
            // The candidate starts 4 blocks above the player's height and goes through
            // Hub.safeSpot.
            Location spot = Hub.safeSpot(new Location(world, x, base.getBlockY() + 4, z));
            if (Math.abs(spot.getY() - base.getY()) > 8) {
                continue; // demasiado arriba o abajo del jugador
            }
            // Barrier floors from fillHoles lie at the edges of the copied map, so spawning on
            // them is avoided.
            if (spot.clone().subtract(0, 1, 0).getBlock().getType() == Material.BARRIER) {
                continue; // encima de un piso de barrera
            }
            if (inSafeZone(spot)) {
                continue; // nunca dentro de la zona segura
            }
            return spot;
        }
        // When all tries fail, the fallback is a diagonal 3 blocks away, one block up.
        Location fallback = Hub.safeSpot(base.clone().add(random.nextBoolean() ? 3 : -3,
                1, random.nextBoolean() ? 3 : -3));
        // If the fallback lands in the safe zone, the spot moves 6 blocks (SAFE_RADIUS + 3) from
        // spawn along the axis where the player is farther out. A player at dx=2, dz=−1 gets x =
        // spawn + 6.
        if (inSafeZone(fallback)) {
            // jugador en la zona segura: se spawnea justo afuera, del lado donde está
            Location spawn = world.getSpawnLocation();
            int dx = base.getBlockX() - spawn.getBlockX();
            int dz = base.getBlockZ() - spawn.getBlockZ();
            int spotX = spawn.getBlockX();
            int spotZ = spawn.getBlockZ();
            if (Math.abs(dx) >= Math.abs(dz)) {
                spotX += (dx >= 0 ? 1 : -1) * (SAFE_RADIUS + 3);
            } else {
                spotZ += (dz >= 0 ? 1 : -1) * (SAFE_RADIUS + 3);
            }
            fallback = Hub.safeSpot(new Location(world, spotX, base.getBlockY() + 2, spotZ));
        }
        return fallback;
    }

    /**
     * Equipo fijo por nivel: armadura del material del nivel y arma según el
     * tipo (los jefes van sin equipo). Nada de lo que llevan se suelta.
     */
    private void equip(Mob mob, Kind kind, int tier) {
        EntityEquipment gear = mob.getEquipment();
        if (gear == null) {
            return;
        }
        // Bosses skip all gear; the drop chances below are still zeroed for every mob.
        if (!kind.boss()) {
            // {casco, peto, pantalón, botas} por tier
            Material[][] armor = {
                    {Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, null, null},
                    {Material.CHAINMAIL_HELMET, Material.CHAINMAIL_CHESTPLATE, Material.CHAINMAIL_LEGGINGS, null},
                    {Material.IRON_HELMET, Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_BOOTS},
                    {Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS},
                    {Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE, Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS}};
            ItemStack[] pieces = new ItemStack[4];
            for (int slot = 0; slot < 4; slot++) {
                // Tier must be 1–5 here; every caller gets its tier from a kind or the [1-5]
                // command check. Tier 1 wears only a helmet and chestplate, tier 2 adds leggings.
                Material material = armor[tier - 1][slot];
                if (material == null) {
                    continue;
                }
                ItemStack piece = new ItemStack(material);
                ItemMeta meta = piece.getItemMeta();
                if (meta instanceof LeatherArmorMeta leather) {
                    leather.setColor(Color.fromRGB(0xB02E26));
                }
                if (slot == 0) {
                    // The helmet cannot break, so a champion keeps its head covered.
                    meta.setUnbreakable(true); // el casco no se gasta
                }
                piece.setItemMeta(meta);
                if (tier >= 4) { // desde diamante: protección
                    piece.addUnsafeEnchantment(Enchantment.PROTECTION, tier - 3);
                }
                pieces[slot] = piece;
            }
            gear.setHelmet(pieces[0]);
            gear.setChestplate(pieces[1]);
            gear.setLeggings(pieces[2]);
            gear.setBoots(pieces[3]);
            ItemStack weapon = switch (kind.weapon()) {
                case "bow" -> {
                    ItemStack bow = new ItemStack(Material.BOW);
                    if (tier > 1) {
                        // Bows get Power tier − 1, so a tier 3 archer has Power II.
                        bow.addUnsafeEnchantment(Enchantment.POWER, tier - 1);
                    }
                    yield bow;
                }
                case "crossbow" -> {
                    ItemStack cross = new ItemStack(Material.CROSSBOW);
                    if (tier >= 3) {
                        // Crossbows get Quick Charge from tier 3: level 1 at tier 3, 2 at tier 4,
                        // 3 at tier 5.
                        cross.addUnsafeEnchantment(Enchantment.QUICK_CHARGE, Math.min(3, tier - 2));
                    }
                    yield cross;
                }
                // Axes go iron, then gold at tier 3, diamond at 4 and netherite at 5.
                case "axe" -> new ItemStack(tier >= 5 ? Material.NETHERITE_AXE
                        : tier >= 4 ? Material.DIAMOND_AXE
                        : tier >= 3 ? Material.GOLDEN_AXE : Material.IRON_AXE);
                case "sword" -> new ItemStack((new Material[]{
                        Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD,
                        Material.DIAMOND_SWORD, Material.NETHERITE_SWORD})[tier - 1]);
                default -> null; // sin arma
            };
            if (weapon != null && tier >= 4
                    && !kind.weapon().equals("bow") && !kind.weapon().equals("crossbow")) {
                weapon.addUnsafeEnchantment(Enchantment.SHARPNESS, tier - 3);
            }
            // A null weapon clears the main hand, so a spawned item is not kept.
            gear.setItemInMainHand(weapon);
        }
        // nunca sueltan su equipo: un campeón no es botín
        gear.setHelmetDropChance(0);
        gear.setChestplateDropChance(0);
        gear.setLeggingsDropChance(0);
        gear.setBootsDropChance(0);
        gear.setItemInMainHandDropChance(0);
        gear.setItemInOffHandDropChance(0);
        // Champions cannot pick up items either, so they cannot add to their gear during a fight.
        mob.setCanPickupItems(false);
    }

    /** Los campeones siguen al jugador: se los acerca si se alejan y se les fija el objetivo. */
    private void keepChampionsOnPlayer(Player player, Match match) {
        for (UUID id : match.champions) {
            Entity entity = Bukkit.getEntity(id);
            if (!(entity instanceof Mob mob)) {
                continue;
            }
            // Champions more than 40 blocks away, in another world or within 5 blocks of the world
            // bottom are moved back to a fresh spawnSpot.
            if (!mob.getWorld().equals(player.getWorld())
                    || mob.getLocation().distanceSquared(player.getLocation()) > 40 * 40
                    || mob.getLocation().getY() < player.getWorld().getMinHeight() + 5) {
                mob.teleport(spawnSpot(player)); // lejos, en otro mundo o cayendo al vacío
            }
            // Creative and spectator players are not retargeted.
            if (mob.getTarget() != player && player.getGameMode() != GameMode.CREATIVE
                    && player.getGameMode() != GameMode.SPECTATOR) {
                mob.setTarget(player);
            }
            if (mob instanceof Warden warden) {
                // la ira no puede agotarse: un warden calmado ya no caza
                if (warden.getAnger(player) < 120) {
                    warden.setAnger(player, 150);
                }
                warden.increaseAnger(player, 1);
            }
        }
    }

    /** Quita a todos los campeones (con nube de humo si poof). */
    private void removeChampions(Match match, boolean poof) {
        for (UUID id : match.champions) {
            Entity entity = Bukkit.getEntity(id);
            if (entity == null) {
                continue;
            }
            if (poof) {
                entity.getWorld().spawnParticle(Particle.POOF,
                        entity.getLocation().add(0, 1, 0), 15, 0.4, 0.6, 0.4, 0.02);
            }
            // remove() fires no death event, so onChampionDeath and its action-bar message do not
            // run here.
            entity.remove(); // sin muerte: sin drops, sin XP
        }
        // The set is emptied even for ids whose entities were not loaded.
        match.champions.clear();
    }

    // --- puntos: el daño de un campeón cuenta para quien lo mandó
    //     (directo, con proyectil o con TNT). ---

    /** Partida a la que pertenece la entidad (o su tirador/origen si es proyectil o TNT). */
    private Match matchOf(Entity entity) {
        // Damage from an arrow or TNT is traced to whoever shot or lit it, so matchOf works on
        // projectiles and on the champion itself.
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            entity = shooter;
        }
        if (entity instanceof TNTPrimed tnt && tnt.getSource() != null) {
            entity = tnt.getSource();
        }
        if (entity == null) {
            return null;
        }
        String owner = entity.getPersistentDataContainer().get(champKey, PersistentDataType.STRING);
        if (owner == null) {
            return null;
        }
        try {
            // A malformed UUID tag or a match that no longer exists gives null.
            return matches.get(UUID.fromString(owner));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Nick del que mandó al campeón (directo o vía proyectil). */
    private String nickOf(Entity entity) {
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            entity = shooter;
        }
        // TNT is not followed here; onHurt reads the nick from the TNT entity itself.
        return entity == null ? null : entity.getPersistentDataContainer()
                .get(ownerKey, PersistentDataType.STRING);
    }

    /** Los fuegos artificiales no hacen daño en la arena. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFireworkHurt(EntityDamageByEntityEvent event) {
        // HIGH priority cancels before onHurt's MONITOR, so firework damage is never counted.
        if (event.getDamager() instanceof Firework && isArenaWorld(event.getEntity().getWorld())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHurt(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player player) {
            // daño de un campeón o de la TNT de un espectador: cuenta para el MVP
            Match victim = matches.get(player.getUniqueId());
            if (victim == null) {
                return;
            }
            Entity damager = event.getDamager();
            // The nick comes from the champion or the arrow's shooter; hazard TNT carries it
            // directly.
            String attacker = nickOf(damager);
            if (damager instanceof TNTPrimed tnt) {
                attacker = tnt.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
            }
            if (attacker != null) {
                // getFinalDamage is the amount after armor and effects; repeated hits add up per
                // nick in the insertion-ordered table.
                victim.damage.merge(attacker, event.getFinalDamage(), Double::sum);
                victim.lastHitBy = attacker;
                victim.lastHitAt = System.currentTimeMillis();
            }
            // Damage to anything other than a player is not scored.
            return;
        }
    }

    /** Muere un campeón: sin drops ni XP, y el nombre de su dueño en la action bar. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onChampionDeath(EntityDeathEvent event) {
        // Player deaths are EntityDeathEvents too and are left to onPlayerDeath.
        if (event instanceof PlayerDeathEvent) {
            return; // la muerte del jugador la resuelve onPlayerDeath
        }
        if (!event.getEntity().getPersistentDataContainer().has(champKey, PersistentDataType.STRING)) {
            return;
        }
        // Drops and XP are cleared for any tagged champion, even one whose match is gone.
        event.getDrops().clear();
        event.setDroppedExp(0);
        Match match = matchOf(event.getEntity());
        if (match == null) {
            return;
        }
        // Removing the id here lets the FIGHT check in tick() see an empty arena right away.
        match.champions.remove(event.getEntity().getUniqueId());
        Player player = Bukkit.getPlayer(match.player);
        String owner = nickOf(event.getEntity());
        if (player != null && owner != null) {
            player.sendActionBar(Component.text("☠ Derrotaste a ", NamedTextColor.GREEN)
                    .append(Component.text(owner, NamedTextColor.GOLD)));
        }
    }

    // --- muerte del jugador: reaparece en el spawn del mapa y sigue la partida ---

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Match match = matches.get(player.getUniqueId());
        if (match == null || !isArenaWorld(player.getWorld())) {
            return;
        }
        // nada se suelta: inventario, nivel y XP se conservan
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setKeepLevel(true);
        event.setDroppedExp(0);
        // morir devuelve el kit y los encantamientos a lo básico
        match.diedThisRound = true;
        // Death drops the kit to the base levels; onRespawn then equips the reduced kit.
        resetKitLevels(match);
        if (match.phase == Phase.FIGHT) {
            // Only a death during FIGHT scores for the spectators. The last attacker is named only
            // if their hit landed within 15,000 ms.
            endRound(player, match, "chat",
                    match.lastHitBy != null
                            && System.currentTimeMillis() - match.lastHitAt < 15_000
                            ? match.lastHitBy : null);
        }
    }

    /**
     * HIGHEST priority gives the arena spawn the last word over other respawn handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        Match match = matches.get(player.getUniqueId());
        if (match == null) {
            return;
        }
        World arena = Bukkit.getWorld(WORLD);
        if (arena == null) {
            return; // sin mundo de la arena: reaparece donde lo mande el servidor
        }
        event.setRespawnLocation(Hub.safeSpot(arena.getSpawnLocation()));
        // Re-equipping waits 2 ticks, because the respawned player is not fully in place during
        // the event.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || matches.get(player.getUniqueId()) != match
                    || !isArenaWorld(player.getWorld())) {
                return;
            }
            clearExtraHearts(player);
            player.getInventory().clear(); // volver a equipar el kit actual
            applyKit(player, match);
            healFull(player);
            // Survival or spectator is switched to adventure; creative is kept for builders.
            if (player.getGameMode() != GameMode.ADVENTURE
                    && player.getGameMode() != GameMode.CREATIVE) {
                player.setGameMode(GameMode.ADVENTURE);
            }
            // Heart gifts held while the player was dead are applied now.
            releaseHeld(player, match);
        }, 2L);
    }

    // --- desconexiones: la partida en la arena queda en pausa hasta que vuelva ---

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Match match = matches.get(player.getUniqueId());
        // Leaving from inside the arena pauses the match. Leaving from anywhere else ends it
        // through stop.
        if (match != null && isArenaWorld(player.getWorld())) {
            match.away.begin(plugin, new ArrayList<>(match.champions));
            packSent.remove(player.getUniqueId()); // al volver se le manda de nuevo
            return; // la partida y sus campeones esperan
        }
        stop(player);
    }

    // --- kit + regalos ---

    private static final Material[][] ARMOR = {
            {Material.LEATHER_HELMET, Material.CHAINMAIL_HELMET, Material.IRON_HELMET,
                    Material.DIAMOND_HELMET, Material.NETHERITE_HELMET},
            {Material.LEATHER_CHESTPLATE, Material.CHAINMAIL_CHESTPLATE, Material.IRON_CHESTPLATE,
                    Material.DIAMOND_CHESTPLATE, Material.NETHERITE_CHESTPLATE},
            {Material.LEATHER_LEGGINGS, Material.CHAINMAIL_LEGGINGS, Material.IRON_LEGGINGS,
                    Material.DIAMOND_LEGGINGS, Material.NETHERITE_LEGGINGS},
            {Material.LEATHER_BOOTS, Material.CHAINMAIL_BOOTS, Material.IRON_BOOTS,
                    Material.DIAMOND_BOOTS, Material.NETHERITE_BOOTS}};
    /**
     * Indexed by sword level − 1: level 1 wood up to level 5 netherite.
     */
    private static final Material[] SWORDS = {Material.WOODEN_SWORD, Material.STONE_SWORD,
            Material.IRON_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_SWORD};
    /**
     * Highest level each gift enchantment can reach; the enchant command caps the sum at these
     * values.
     */
    private static final Map<String, Integer> ENCH_MAX = Map.of(
            "sharpness", 5, "protection", 4, "fire", 2, "knockback", 2, "power", 5);
    /**
     * Stack size of cooked beef that applyKit keeps in slot 8.
     */
    private static final int FOOD = 32;

    /** Pieza del kit: irrompible, con irrompibilidad III, reparación y los encantamientos dados. */
    private ItemStack kitItem(Material material, Map<Enchantment, Integer> ench) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Unbreakable, so the kit never wears out; unbreaking and mending are added on top.
        meta.setUnbreakable(true);
        if (meta instanceof LeatherArmorMeta leather) {
            leather.setColor(Color.fromRGB(0xF9801D));
        }
        item.setItemMeta(meta);
        item.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        item.addUnsafeEnchantment(Enchantment.MENDING, 1);
        ench.forEach((enchantment, level) -> {
            // Zero levels are skipped, so enchantments not yet gifted do not appear.
            if (level > 0) {
                item.addUnsafeEnchantment(enchantment, level);
            }
        });
        return item;
    }

    /** (Re)equipa el kit de la partida: armadura, espada, arco y flechas, comida y escudo. */
    private void applyKit(Player player, Match match) {
        PlayerInventory inv = player.getInventory();
        int protection = match.ench.getOrDefault("protection", 0);
        ItemStack[] armor = new ItemStack[4];
        for (int slot = 0; slot < 4; slot++) {
            // Armor level 0 leaves the slot empty; level n uses ARMOR[slot][n − 1]. Protection
            // from gifts applies to every piece.
            armor[slot] = match.kit[slot] > 0
                    ? kitItem(ARMOR[slot][match.kit[slot] - 1],
                    Map.of(Enchantment.PROTECTION, protection))
                    : null;
        }
        inv.setHelmet(armor[0]);
        inv.setChestplate(armor[1]);
        inv.setLeggings(armor[2]);
        inv.setBoots(armor[3]);
        // The sword never drops below wood, even if level 0 were stored.
        inv.setItem(0, kitItem(SWORDS[Math.max(1, match.kit[4]) - 1], Map.of(
                Enchantment.SHARPNESS, match.ench.getOrDefault("sharpness", 0),
                Enchantment.FIRE_ASPECT, match.ench.getOrDefault("fire", 0),
                Enchantment.KNOCKBACK, match.ench.getOrDefault("knockback", 0))));
        if (match.kit[5] > 0) {
            // Bow level 1 gives Power 0; each level above it adds one, plus gifted Power, capped
            // at 5. Bow level 3 with Power 4 gifted gives 2 + 4 = 6, capped to 5.
            int power = Math.min(5, match.kit[5] - 1 + match.ench.getOrDefault("power", 0));
            inv.setItem(1, kitItem(Material.BOW, Map.of(Enchantment.POWER, power)));
            inv.setItem(7, new ItemStack(Material.ARROW, 64));
        } else {
            // With no bow, its slot and the arrow slot are cleared.
            inv.setItem(1, null);
            inv.setItem(7, null);
        }
        // comida en el slot 8: se repone si falta o quedó por debajo de FOOD
        ItemStack current = inv.getItem(8);
        // Food is refilled only when missing, of another type or below FOOD, so a full stack is
        // not replaced.
        if (current == null || current.getType() != Material.COOKED_BEEF
                || current.getAmount() < FOOD) {
            inv.setItem(8, new ItemStack(Material.COOKED_BEEF, FOOD));
        }
        // The shield is added only if the off hand holds none, so an existing one is kept.
        if (inv.getItemInOffHand().getType() != Material.SHIELD) {
            inv.setItemInOffHand(kitItem(Material.SHIELD, Map.of()));
        }
    }

    /** "2" / "iron" / "hierro" / "up" / "+1" / "max" → nivel 0-5, o -1 si no se entiende. */
    private static int levelOf(String arg, int current) {
        return switch (arg.toLowerCase(Locale.ROOT)) {
            // "up" adds one level, capped at 5, so a piece already at netherite stays at 5.
            case "up", "+1", "next" -> Math.min(5, current + 1);
            case "wood", "wooden", "leather", "madera", "cuero" -> 1;
            case "stone", "chain", "chainmail", "piedra", "cota" -> 2;
            // Gold names map to level 3, the iron tier, since no gold level exists in the kit.
            case "iron", "hierro", "gold", "golden", "oro" -> 3;
            case "diamond", "diamante" -> 4;
            case "netherite", "netherita", "max" -> 5;
            default -> {
                // Plain numbers 0–5 are accepted; anything else is −1, reported as an unknown
                // level.
                int number = FoxyPlugin.parseInt(arg, -1);
                yield number >= 0 && number <= 5 ? number : -1;
            }
        };
    }

    private static final Map<String, String> PIECE_ALIAS = Map.ofEntries(
            Map.entry("helmet", "helmet"), Map.entry("casco", "helmet"),
            Map.entry("chest", "chest"), Map.entry("chestplate", "chest"), Map.entry("peto", "chest"),
            Map.entry("legs", "legs"), Map.entry("leggings", "legs"), Map.entry("pantalon", "legs"),
            Map.entry("boots", "boots"), Map.entry("botas", "boots"),
            Map.entry("sword", "sword"), Map.entry("espada", "sword"),
            Map.entry("bow", "bow"), Map.entry("arco", "bow"),
            Map.entry("all", "all"), Map.entry("armor", "armor"));
    /**
     * Indexed by armor level 0–5; SWORD_NAMES below does the same for the sword.
     */
    private static final String[] LEVEL_NAMES = {"nada", "cuero", "cota de malla", "hierro", "diamante", "netherita"};
    private static final String[] SWORD_NAMES = {"nada", "madera", "piedra", "hierro", "diamante", "netherita"};
    /** Tope de regalos guardados por partida. */
    private static final int MAX_HELD = 200;
    /** Tope de vida extra acumulable (absorción: 400 = 200 corazones). */
    private static final double MAX_EXTRA_HP = 400;

    /**
     * Returns false with an error message to the sender on bad input, true once a command was
     * applied or held.
     */
    boolean command(CommandSender sender, Player player, String[] args) {
        if (player == null) {
            sender.sendMessage("Error: pvparena necesita un jugador");
            return false;
        }
        String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        // --- acciones que no necesitan partida ---
        if (action.equals("status")) {
            sender.sendMessage(status(player));
            return true;
        }
        if (action.equals("start")) {
            // muerto no se arranca: el kit no se podría equipar
            if (player.isDead()) {
                sender.sendMessage("Error: " + player.getName()
                        + " está muerto (espera a que reaparezca)");
                return false;
            }
            // The goal defaults to GOAL and is clamped to 1–50.
            int goal = args.length > 1 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[1], GOAL), 1, 50) : GOAL;
            if (!isArenaWorld(player.getWorld())) {
                // Outside the arena the player is sent to the "pvp-arena" destination first. If a
                // match exists right after that call, its goal is set to the requested one.
                if (!plugin.hub().go(sender, player, "pvp-arena")) {
                    return false;
                }
                // si el viaje ya empezó la partida, se le pone la meta pedida
                if (inMatch(player)) {
                    matches.get(player.getUniqueId()).goal = goal;
                }
                return true;
            }
            start(player, goal);
            sender.sendMessage("FoxyTikTok: PVP Arena empezada para " + player.getName()
                    + " (meta " + goal + ")");
            return true;
        }
        if (action.equals("stop")) {
            if (!isArenaWorld(player.getWorld())) {
                sender.sendMessage("Error: " + player.getName()
                        + " no está en la PVP Arena");
                return false;
            }
            // fuera de la arena, el tick termina la partida
            return plugin.hub().go(sender, player, "lobby");
        }
        Match match = matches.get(player.getUniqueId());
        if (match == null || !isArenaWorld(player.getWorld())) {
            sender.sendMessage("Error: " + player.getName() + " no está en la PVP Arena");
            return false;
        }
        if (player.isDead() && (action.equals("reset") || action.equals("heal"))) {
            sender.sendMessage("Error: " + player.getName()
                    + " está muerto (espera a que reaparezca)");
            return false;
        }
        // --- regalos que no se pueden aplicar ahora: con la partida terminada
        //     (corazones, kit, encantamiento) se guardan para la próxima; muerto,
        //     los corazones se guardan para cuando reaparezca. ---
        boolean lateOn = action.equals("hearts") || action.equals("extrahearts")
                || action.equals("absorption");
        // With the match OVER, heart, kit and enchant gifts are held for the next match. A dead
        // player's heart gifts wait for respawn instead.
        boolean nextMatch = match.phase == Phase.OVER
                && (lateOn || action.equals("kit") || action.equals("enchant"));
        if (nextMatch || (player.isDead() && lateOn)) {
            if (match.held.size() >= MAX_HELD) {
                sender.sendMessage("Error: ya hay " + MAX_HELD + " regalos guardados");
                return false;
            }
            // A copy of the arguments is stored, and releaseHeld replays it through command()
            // later, in arrival order.
            match.held.add(args.clone());
            player.sendActionBar(Component.text("🎁 Regalo guardado para "
                    + (nextMatch ? "la próxima partida" : "cuando reaparezcas"), NamedTextColor.GOLD));
            sender.sendMessage("FoxyTikTok: regalo guardado (" + match.held.size() + ")");
            return true;
        }
        switch (action) {
            case "reset" -> {
                // start cleans up the old match and begins a new one with the same goal.
                start(player, match.goal); // nueva partida, misma meta
                sender.sendMessage("FoxyTikTok: PVP Arena reiniciada");
                return true;
            }
            case "setspawn" -> {
                // el spawn pasa a ser donde está el jugador
                Location here = player.getLocation();
                // Updates the live world spawn (and with it the safe zone) and persists it to
                // pvparena.yml.
                player.getWorld().setSpawnLocation(here);
                saveSpawn(here);
                sender.sendMessage("FoxyTikTok: spawn de la PVP Arena en "
                        + here.getBlockX() + " " + here.getBlockY() + " " + here.getBlockZ());
                return true;
            }
            case "champion" -> {
                if (args.length < 2) {
                    sender.sendMessage("Error: uso: champion <tipo|random> [nivel 1-5] [nombre]");
                    return false;
                }
                Kind kind = kind(args[1]);
                if (kind == null) {
                    sender.sendMessage("Error: tipo de campeón desconocido \"" + args[1] + "\"");
                    return false;
                }
                boolean random = args[1].equalsIgnoreCase("random");
                int i = 2;
                // For "random", −1 means each pick keeps its own kind's tier; a digit 1–5 after
                // the type overrides it.
                int tier = random ? -1 : kind.tier(); // random: el nivel de cada tipo
                if (args.length > i && args[i].matches("[1-5]")) {
                    tier = Integer.parseInt(args[i]);
                    i++;
                }
                // Everything after the optional tier becomes the sender's nick, up to 32
                // characters.
                return addChampions(sender, player, match, kind, random, 1, tier, join(args, i));
            }
            case "wave" -> {
                // Count defaults to 3 and is clamped to 1–20. A second argument that is not a
                // digit 1–5 is taken as the type; otherwise the type stays "random".
                int count = args.length > 1 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[1], 3), 1, 20) : 3;
                int i = 2;
                String type = "random";
                if (args.length > i && !args[i].matches("[1-5]")) {
                    type = args[i];
                    i++;
                }
                Kind kind = kind(type);
                if (kind == null) {
                    sender.sendMessage("Error: tipo de campeón desconocido \"" + type + "\"");
                    return false;
                }
                int tier = -1; // sin nivel: el de cada tipo
                if (args.length > i && args[i].matches("[1-5]")) {
                    tier = Integer.parseInt(args[i]);
                    i++;
                }
                return addChampions(sender, player, match, kind, type.equalsIgnoreCase("random"), count, tier, join(args, i));
            }
            case "kit" -> {
                if (args.length < 2) {
                    sender.sendMessage("Error: uso: kit <helmet|chest|legs|boots|sword|bow|armor|all> [up|wood…netherite|0-5]");
                    return false;
                }
                String pieceAlias = PIECE_ALIAS.get(args[1].toLowerCase(Locale.ROOT));
                if (pieceAlias == null) {
                    sender.sendMessage("Error: pieza desconocida \"" + args[1] + "\"");
                    return false;
                }
                String levelArg = args.length > 2 ? args[2] : "up";
                List<Integer> slots = new ArrayList<>();
                switch (pieceAlias) {
                    case "all" -> {
                        for (int i = 0; i < PIECES.length; i++) {
                            slots.add(i);
                        }
                    }
                    case "armor" -> slots.addAll(List.of(0, 1, 2, 3));
                    // A single piece maps to its index in PIECES: helmet 0 … bow 5.
                    default -> slots.add(List.of(PIECES).indexOf(pieceAlias));
                }
                // upgrade marks the "up", "+1" and "next" forms; numbers and material names are
                // absolute levels.
                boolean upgrade = levelOf(levelArg, 0) >= 0
                        && (levelArg.equalsIgnoreCase("up") || levelArg.equals("+1")
                        || levelArg.equalsIgnoreCase("next"));
                int changed = 0;
                for (int slot : slots) {
                    int level = levelOf(levelArg, match.kit[slot]);
                    if (level < 0) {
                        sender.sendMessage("Error: nivel desconocido \"" + levelArg + "\"");
                        return false;
                    }
                    if (slot == 4) {
                        level = Math.max(1, level); // la espada nunca baja de madera
                    }
                    // Levels never go down except with an explicit digit. With a helmet at 3,
                    // "diamond" sets 4, "leather" is skipped, and "1" sets 1. "up" at level 5 is
                    // skipped, leaving changed at 0, which the message reports as "kit al máximo".
                    if (level <= match.kit[slot] && (upgrade || !levelArg.matches("\\d"))) {
                        continue; // no se baja de nivel salvo con un número explícito
                    }
                    if (match.kit[slot] != level) {
                        changed++;
                    }
                    match.kit[slot] = level;
                }
                // The kit is re-equipped even when nothing changed, which also restocks the food.
                applyKit(player, match);
                player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_NETHERITE, 1, 1.1f);
                String shown = slots.size() == 1 ? kitLabel(slots.get(0), match)
                        : pieceAlias.equals("armor") ? "armadura mejorada" : "kit mejorado";
                player.sendActionBar(Component.text("🛡 " + (changed > 0 ? shown : "kit al máximo"),
                        NamedTextColor.AQUA));
                return true;
            }
            case "enchant" -> {
                if (args.length < 2) {
                    sender.sendMessage("Error: uso: enchant <sharpness|protection|fire|knockback|power>");
                    return false;
                }
                String ench = switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "sharpness", "filo" -> "sharpness";
                    case "protection", "proteccion" -> "protection";
                    case "fire", "fire_aspect", "fuego" -> "fire";
                    case "knockback", "empuje" -> "knockback";
                    case "power", "poder" -> "power";
                    default -> null;
                };
                if (ench == null) {
                    sender.sendMessage("Error: encantamiento desconocido \"" + args[1] + "\"");
                    return false;
                }
                // suma 1-5 niveles, hasta el máximo del encantamiento
                int amount = args.length > 2
                        ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[2].replace("+", ""), 1), 1, 5) : 1;
                // The total is capped by ENCH_MAX: sharpness at 4 plus 3 gives 5.
                match.ench.put(ench, Math.min(ENCH_MAX.get(ench),
                        match.ench.getOrDefault(ench, 0) + amount));
                // Gifting Power to a player without a bow gives them a level 1 bow, so the
                // enchantment has something to apply to.
                if (ench.equals("power") && match.kit[5] == 0) {
                    match.kit[5] = 1;
                }
                applyKit(player, match);
                player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1, 1.2f);
                player.sendActionBar(Component.text("✨ " + enchLabel(ench) + " "
                        + match.ench.get(ench), NamedTextColor.LIGHT_PURPLE));
                return true;
            }
            case "heal" -> {
                // "all"/"full": vida completa y absorción; un número: esos corazones
                String heal = args.length > 1 ? args[1] : "all";
                if (heal.equalsIgnoreCase("all") || heal.equalsIgnoreCase("full")) {
                    healFull(player);
                    // Full heal adds Absorption II for 600 ticks (30 s).
                    player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 600, 1, false, true, true));
                } else {
                    // A number heals that many hearts (1–20, default 2), two health points each,
                    // up to the maximum.
                    int hearts = FoxyPlugin.clamp(FoxyPlugin.parseInt(heal, 2), 1, 20);
                    AttributeInstance health = player.getAttribute(Attribute.MAX_HEALTH);
                    player.setHealth(Math.min(
                            health != null ? health.getValue() : 20,
                            player.getHealth() + hearts * 2));
                }
                player.getWorld().spawnParticle(Particle.HEART,
                        player.getLocation().add(0, 2, 0), 6, 0.4, 0.3, 0.4, 0);
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.6f);
                return true;
            }
            case "hearts", "extrahearts", "absorption" -> {
                // corazones encima del máximo (absorción), acumulables hasta MAX_EXTRA_HP
                int hearts = args.length > 1 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[1], 3), 1, 50) : 3;
                // Adds to the current absorption, capped at MAX_EXTRA_HP: 10 hearts on top of 5
                // already there gives 10 + 20 = 30 points, or 15 hearts.
                double extra = Math.min(MAX_EXTRA_HP, player.getAbsorptionAmount() + hearts * 2.0);
                // la absorción no pasa de MAX_ABSORPTION: se sube el máximo
                AttributeInstance absorption = player.getAttribute(Attribute.MAX_ABSORPTION);
                // Absorption cannot go above the MAX_ABSORPTION attribute, so its base is raised
                // first when too low; clearExtraHearts sets it back to 0.
                if (absorption != null && absorption.getBaseValue() < extra) {
                    absorption.setBaseValue(extra);
                }
                player.setAbsorptionAmount(extra);
                player.getWorld().spawnParticle(Particle.HEART,
                        player.getLocation().add(0, 2, 0), 4, 0.4, 0.3, 0.4, 0);
                player.playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.4f, 1.8f);
                player.sendActionBar(Component.text("💛 +" + hearts + " corazones extra ("
                        + Math.round(extra / 2) + " en total)", NamedTextColor.YELLOW));
                return true;
            }
            case "buff" -> {
                if (args.length < 3) {
                    sender.sendMessage("Error: uso: buff <streamer|espectadores> <speed|strength|resistance|regeneration> [segundos=15]");
                    return false;
                }
                PotionEffectType effect = switch (args[2].toLowerCase(Locale.ROOT)) {
                    case "speed", "velocidad" -> PotionEffectType.SPEED;
                    case "strength", "fuerza" -> PotionEffectType.STRENGTH;
                    case "resistance", "resistencia" -> PotionEffectType.RESISTANCE;
                    case "regeneration", "regen", "regeneracion" -> PotionEffectType.REGENERATION;
                    default -> null;
                };
                if (effect == null) {
                    sender.sendMessage("Error: efecto desconocido \"" + args[2] + "\"");
                    return false;
                }
                // Duration 1–120 seconds, default 15; amplifier 1 gives level II.
                int seconds = args.length > 3 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[3], 15), 1, 120) : 15;
                PotionEffect potion = new PotionEffect(effect, seconds * 20, 1, false, true, true);
                // "chat", "espectadores" or "viewers" in any case buffs every loaded champion; any
                // other first argument buffs the player.
                if (args[1].matches("(?i)chat|espectadores|viewers")) {
                    // el efecto va a todos los campeones vivos
                    int buffed = 0;
                    for (UUID id : match.champions) {
                        if (Bukkit.getEntity(id) instanceof LivingEntity living) {
                            living.addPotionEffect(potion);
                            buffed++;
                        }
                    }
                    player.sendActionBar(Component.text("⚠ Los campeones de los espectadores tienen "
                            + buffLabel(effect) + " (" + buffed + ")", NamedTextColor.RED));
                } else {
                    player.addPotionEffect(potion);
                    player.sendActionBar(Component.text("💪 " + buffLabel(effect) + " " + seconds + " s", NamedTextColor.GREEN));
                }
                return true;
            }
            case "hazard" -> {
                // tnt (con el nick del que la mandó, para el MVP) o rayos
                String hazard = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "tnt";
                String nick = join(args, 2);
                Location at = player.getLocation();
                ThreadLocalRandom random = ThreadLocalRandom.current();
                if (hazard.equals("lightning")) {
                    for (int i = 0; i < 3; i++) {
                        // Three bolts land within 3 blocks of the player; the map is protected by
                        // the fire and transform handlers.
                        player.getWorld().strikeLightning(at.clone().add(
                                random.nextDouble(-3, 3), 0, random.nextDouble(-3, 3)));
                    }
                } else if (hazard.equals("tnt")) {
                    // Three TNT blocks fall from 6, 7 and 8 blocks up with fuses of 50, 60 and 70
                    // ticks, so they go off half a second apart. onExplode keeps blocks intact.
                    for (int i = 0; i < 3; i++) { // mechas escalonadas
                        TNTPrimed tnt = player.getWorld().spawn(
                                at.clone().add(random.nextDouble(-2.5, 2.5), 6 + i,
                                        random.nextDouble(-2.5, 2.5)), TNTPrimed.class);
                        tnt.setFuseTicks(50 + i * 10);
                        // The nick on each TNT lets onHurt credit its damage to the spectator who
                        // sent it.
                        if (nick != null) {
                            tnt.getPersistentDataContainer().set(ownerKey,
                                    PersistentDataType.STRING, nick);
                        }
                    }
                } else {
                    sender.sendMessage("Error: peligro desconocido \"" + hazard + "\" (tnt | lightning)");
                    return false;
                }
                return true;
            }
            default -> {
                sender.sendMessage("Error: pvparena: acción desconocida \"" + args[0] + "\"");
                return false;
            }
        }
    }

    /** Aplica los regalos guardados (en el orden en que llegaron). */
    private void releaseHeld(Player player, Match match) {
        // Held gifts wait while the player is dead or the match is OVER.
        if (match.held.isEmpty() || player.isDead() || match.phase == Phase.OVER) {
            return;
        }
        List<String[]> gifts = new ArrayList<>(match.held);
        // Cleared before replaying, because command() may hold a gift again, for example a heart
        // gift if the player died meanwhile.
        match.held.clear(); // se vacía antes: command() puede volver a guardar
        for (String[] args : gifts) {
            // Replayed with the console as sender, so error messages go to the console.
            command(Bukkit.getConsoleSender(), player, args);
        }
    }

    private boolean addChampions(CommandSender sender, Player player, Match match, Kind kind,
                                 boolean random, int count, int tier, String nick) {
        int added = 0;
        // Stops at MAX_QUEUE, so a wave can be only partly added; it fails only when not a single
        // champion fit.
        for (int i = 0; i < count && match.queue.size() < MAX_QUEUE; i++) {
            // Random waves pick a kind for each champion.
            Kind current = random ? kind("random") : kind;
            match.queue.add(new Spec(current, tier > 0 ? tier : current.tier(), nick));
            added++;
        }
        if (added == 0) {
            sender.sendMessage("Error: la cola de campeones está llena (" + MAX_QUEUE + ")");
            return false;
        }
        // During FIGHT they spawn at once if there is room; otherwise they wait for beginFight.
        if (match.phase == Phase.FIGHT) {
            spawnQueued(player, match); // entra ya si hay lugar
        } else if (nick != null) {
            player.sendActionBar(Component.text("⏳ ", NamedTextColor.YELLOW)
                    .append(Component.text(nick, NamedTextColor.GOLD))
                    .append(Component.text(" espera en la puerta ("
                            + (added == 1 ? match.queue.getLast().kind().label() : added + " campeones") + ")", NamedTextColor.WHITE)));
        }
        updateHud(player, match);
        return true;
    }

    /** Args desde `from` hasta el final como nombre (máx. 32 caracteres; null si vacío). */
    private static String join(String[] args, int from) {
        if (args.length <= from) {
            return null;
        }
        String name = String.join(" ", Arrays.copyOfRange(args, from, args.length)).trim();
        // Blank input gives null; longer names are cut to 32 characters.
        return name.isEmpty() ? null : name.length() > 32 ? name.substring(0, 32) : name;
    }

    private String kitLabel(int slot, Match match) {
        String[] pieces = {"Casco", "Peto", "Pantalón", "Botas", "Espada", "Arco"};
        if (slot == 5) {
            // The bow label shows the base Power from its level: bow level 3 reads "Arco (Poder
            // 2)", matching applyKit.
            return "Arco" + (match.kit[5] > 1 ? " (Poder " + (match.kit[5] - 1) + ")" : "");
        }
        return pieces[slot] + " de " + (slot == 4 ? SWORD_NAMES[match.kit[slot]] : LEVEL_NAMES[match.kit[slot]]);
    }

    private static String enchLabel(String ench) {
        return switch (ench) {
            case "sharpness" -> "Filo";
            case "protection" -> "Protección";
            case "fire" -> "Aspecto ígneo";
            case "knockback" -> "Empuje";
            default -> "Poder";
        };
    }

    private static String buffLabel(PotionEffectType effect) {
        if (effect == PotionEffectType.SPEED) {
            return "Velocidad";
        }
        if (effect == PotionEffectType.STRENGTH) {
            return "Fuerza";
        }
        if (effect == PotionEffectType.RESISTANCE) {
            return "Resistencia";
        }
        // Anything not matched above is labelled as regeneration, the only other buff the command
        // accepts.
        return "Regeneración";
    }

    /** Estado de la partida en JSON. */
    String status(Player player) {
        Match match = matches.get(player.getUniqueId());
        if (match == null) {
            // Without a match: whether the player is in the arena, whether a map is present,
            // whether a copy is running and any import error. Backslashes and quotes in the error
            // are replaced so the JSON string stays well-formed.
            return "{\"active\":false,\"player\":\"" + player.getName() + "\","
                    + "\"inArena\":" + isArenaWorld(player.getWorld()) + ","
                    // hay mapa: el mundo está cargado o su carpeta está lista
                    + "\"map\":" + (Bukkit.getWorld(WORLD) != null || worldFolderReady()) + ","
                    + "\"importing\":" + importing
                    + (importError != null ? ",\"error\":\""
                    + importError.replace("\\", "/").replace("\"", "'") + "\"" : "") + "}";
        }
        StringBuilder kit = new StringBuilder();
        for (int i = 0; i < PIECES.length; i++) {
            // Kit levels keyed by piece name, e.g. "helmet":1,…,"bow":0.
            kit.append(i > 0 ? "," : "").append('"').append(PIECES[i]).append("\":").append(match.kit[i]);
        }
        return "{\"active\":true,\"player\":\"" + player.getName() + "\","
                + "\"phase\":\"" + match.phase.name().toLowerCase(Locale.ROOT) + "\","
                + "\"round\":" + match.round + ","
                + "\"streamer\":" + match.streamer + ","
                + "\"chat\":" + match.chat + ","
                + "\"goal\":" + match.goal + ","
                + "\"time\":" + match.secs + ","
                + "\"alive\":" + match.champions.size() + ","
                + "\"queued\":" + match.queue.size() + ","
                + "\"kit\":{" + kit + "}}";
    }

    /** Título con tiempos cortos fijos. */
    private static void title(Player player, Component main, Component sub) {
        // Fade in 150 ms, stay 1.8 s, fade out 300 ms, so titles in quick succession do not pile
        // up.
        player.showTitle(Title.title(main, sub,
                Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1800), Duration.ofMillis(300))));
    }

    private static void clearExtraHearts(Player player) {
        AttributeInstance absorption = player.getAttribute(Attribute.MAX_ABSORPTION);
        // The attribute base is reset only if a heart gift raised it, then the absorption itself
        // is cleared.
        if (absorption != null && absorption.getBaseValue() != 0) {
            absorption.setBaseValue(0); // quita los corazones extra regalados
        }
        player.setAbsorptionAmount(0);
    }

    private static void healFull(Player player) {
        // Setting health on a dead player is skipped; callers re-heal after respawn.
        if (player.isDead()) {
            return;
        }
        AttributeInstance health = player.getAttribute(Attribute.MAX_HEALTH);
        player.setHealth(health != null ? health.getValue() : 20);
        player.setFoodLevel(20);
        player.setSaturation(10f);
        player.setFireTicks(0);
    }

    private String topNick(Match match) {
        // The spectator with the most total damage, or null when nobody scored; shown as MVP when
        // the spectators win.
        return match.damage.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse(null);
    }

    // --- barra + scoreboard ---

    private void showBoard(Player player, Match match) {
        if (match.sb == null) {
            // Created once per match and kept; the objective's blank number format hides the score
            // numbers so only line text shows.
            match.sb = Bukkit.getScoreboardManager().getNewScoreboard();
            Objective objective = match.sb.registerNewObjective("foxy_arena", Criteria.DUMMY,
                    Component.text("⚔ PVP ARENA", NamedTextColor.GOLD, TextDecoration.BOLD));
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            objective.numberFormat(NumberFormat.blank());
        }
        // Only set when different, so the tick does not reassign the same board every second.
        if (player.getScoreboard() != match.sb) {
            player.setScoreboard(match.sb);
        }
    }

    private static String mmss(int seconds) {
        // 90 gives "1:30" and 5 gives "0:05".
        return (seconds / 60) + ":" + String.format("%02d", Math.max(0, seconds % 60));
    }

    private void updateHud(Player player, Match match) {
        if (match.bar != null) {
            switch (match.phase) {
                case PREP -> {
                    match.bar.name(Component.text("ARMERÍA · Ronda " + match.round
                            + " · " + mmss(match.secs)
                            + (match.queue.isEmpty() ? "" : " · " + match.queue.size() + " esperando"),
                            NamedTextColor.YELLOW));
                    match.bar.color(BossBar.Color.YELLOW);
                    // Progress is the share of the phase left: 10 of 20 PREP seconds is 0.5.
                    match.bar.progress(clamp01((float) match.secs / PREP));
                }
                case FIGHT -> {
                    match.bar.name(Component.text("COMBATE · Ronda " + match.round
                            + " · Campeones: " + (match.champions.size() + match.queue.size())
                            + " · " + mmss(match.secs), NamedTextColor.RED));
                    match.bar.color(BossBar.Color.RED);
                    match.bar.progress(clamp01((float) match.secs / FIGHT));
                }
                case PAUSE -> {
                    // Shows the next round's number, since round goes up only when the pause ends.
                    match.bar.name(Component.text(match.lastResult + " · Ronda "
                            + (match.round + 1) + " en " + match.secs + "…", NamedTextColor.GREEN));
                    match.bar.color(BossBar.Color.GREEN);
                    match.bar.progress(clamp01((float) match.secs / PAUSE));
                }
                case OVER -> {
                    match.bar.name(Component.text((match.streamer >= match.goal
                                    ? "¡Ganaste la partida!" : "Los espectadores ganaron la partida")
                                    + " · Nueva partida en " + match.secs + "…",
                            NamedTextColor.LIGHT_PURPLE));
                    match.bar.color(BossBar.Color.PURPLE);
                    match.bar.progress(clamp01((float) match.secs / OVER));
                }
            }
        }
        showBoard(player, match);
        // Returns early if the objective was somehow removed from the board.
        Objective objective = match.sb.getObjective("foxy_arena");
        if (objective == null) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.text("Ronda ", NamedTextColor.GRAY)
                .append(Component.text(match.round, NamedTextColor.WHITE, TextDecoration.BOLD))
                .append(Component.text(" · meta " + match.goal, NamedTextColor.GRAY)));
        lines.add(Component.text("Streamer  ", NamedTextColor.GREEN)
                .append(Component.text(match.streamer, NamedTextColor.WHITE, TextDecoration.BOLD)));
        lines.add(Component.text("Espectadores  ", NamedTextColor.RED)
                .append(Component.text(match.chat, NamedTextColor.WHITE, TextDecoration.BOLD)));
        lines.add(Component.text("Campeones  ", NamedTextColor.GOLD)
                .append(Component.text(match.champions.size()
                        + (match.queue.isEmpty() ? "" : " +" + match.queue.size()), NamedTextColor.WHITE)));
        // los 3 espectadores que más daño hicieron
        List<Map.Entry<String, Double>> mvp = match.damage.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed()).limit(3).toList();
        if (!mvp.isEmpty()) {
            lines.add(Component.text("Top espectadores", NamedTextColor.YELLOW, TextDecoration.UNDERLINED));
        }
        String[] medals = {"①", "②", "③"};
        for (int i = 0; i < mvp.size(); i++) {
            lines.add(Component.text(medals[i] + " " + mvp.get(i).getKey() + " ", NamedTextColor.WHITE)
                    .append(Component.text(Math.round(mvp.get(i).getValue()) + "❤", NamedTextColor.RED)));
        }
        // reescribir sólo lo que cambió (reescribir todo cada segundo titila)
        for (int slot = 0; slot < match.lines.length; slot++) {
            // Each line is a score entry named l0..l7 with a custom display name, so identical
            // texts on two lines never clash.
            String id = "l" + slot;
            if (slot < lines.size()) {
                String line = PlainTextComponentSerializer.plainText().serialize(lines.get(slot));
                // Compared as plain text, so only changed lines are rewritten; rewriting
                // everything each second makes the sidebar flicker.
                if (!line.equals(match.lines[slot])) {
                    Score score = objective.getScore(id);
                    score.setScore(match.lines.length - slot);
                    score.customName(lines.get(slot));
                    match.lines[slot] = line;
                }
            } else if (match.lines[slot] != null) {
                // Lines no longer needed, such as MVP rows after a reset, are removed from the
                // board.
                match.sb.resetScores(id);
                match.lines[slot] = null;
            }
        }
    }

    private static float clamp01(float value) {
        // Keeps boss-bar progress within 0–1, which a secs value outside its phase length could
        // otherwise break.
        return Math.max(0f, Math.min(1f, value));
    }
}
