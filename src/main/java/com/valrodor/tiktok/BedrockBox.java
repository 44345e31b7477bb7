/*
 * Runs a single-player block-filling minigame inside a bedrock box in a dedicated empty world.
 * Commands start a session: the player's inventory, position and stats are saved to a per-player
 * YAML file, the box is built, and a building kit is handed out. A repeating tick counts the
 * filled cells, starts the hold countdown once the box is full, and resets that countdown whenever
 * a gap opens. Commands can also fill cells, drop queued TNT, spawn zombies or build glass
 * prisons. Event listeners keep the player and the box within the rules, and stopping the session
 * or the player rejoining gives the saved state back.
 */
package com.valrodor.tiktok;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * FoxyTikTok: "Bedrock Box" — una caja de bedrock con paredes rectas en un mundo vacío. Construyes
 * poniendo bloques. Llénala del todo y aguanta el tiempo configurado para ganar;
 * si se abre un hueco el contador se reinicia y hay que volver a llenarla. La piedra de bedrock no se
 * puede romper ni para escapar. ¿Cuántas veces consigues llenarla?
 */
final class BedrockBox implements Listener {

    /**
     * Name of the world that holds the box; isBoxWorld compares world names against it, so every
     * listener ignores other worlds.
     */
    static final String WORLD = "foxy_bedrockbox";

    private final FoxyPlugin plugin;
    /**
     * Folder that holds one "<uuid>.yml" save per player, plus renamed copies such as
     * ".pendiente-", ".broken-" and ".aplicado-" files.
     */
    private final File dataDir;

    // sesión
    private UUID playerId;             // null = inactivo
    /**
     * Edge length of the cube and seconds the box must stay full; start clamps them to 3..15 and
     * 5..600 and keeps these defaults when no arguments are given.
     */
    private int size = 9, holdSec = 10;
    /**
     * Created once on the first start and reused afterwards; stop hides it instead of discarding
     * it.
     */
    private BossBar bar;
    /**
     * Wall-clock milliseconds: holdEndsAt is 0 unless the box is full and the countdown is
     * running, and nextRoundAt is 0 unless the post-win intermission is running. Both are pushed
     * forward by the time the player was offline.
     */
    private long holdEndsAt, nextRoundAt;
    private boolean paused;            // el jugador se desconectó: todo se congela
    /**
     * Moment the tick first noticed the player offline; only set on the transition into paused, so
     * repeated offline ticks don't move it.
     */
    private long pausedAt;
    /**
     * Per-session counters: wins counts completed holds and breaks counts holds lost to a gap;
     * both reset when a session starts fresh and in stop.
     */
    private int wins, breaks;
    /**
     * Cache of countFilled refreshed every tick; status() and the boss bar read it between ticks.
     */
    private int filledCells;

    /**
     * Y of the bedrock floor; the interior spans BASE_Y+1 to BASE_Y+size, so a size-9 box fills Y
     * 101..109.
     */
    private static final int BASE_Y = 100;
    private static final int WALL_EXTRA = 0;        // paredes justo al tamaño de la caja (ni una casilla más)
    private static final int ABOVE = 6;             // margen por encima de la caja
    private static final int ROAM = 7;              // margen por los lados: si el jugador sale más, vuelve al centro
    // qué bloque se pone en cada altura: tercios inferior/medio/superior.
    private static final Material[] TIERS = {Material.IRON_BLOCK, Material.GOLD_BLOCK, Material.DIAMOND_BLOCK};
    /**
     * Picks the kit block for a height by splitting the interior into thirds. With size 9: Y 101
     * gives h=0, so 0*3/9=0 (iron); Y 104 gives h=3, 9/9=1 (gold); Y 109 gives h=8, 24/9=2
     * (diamond). The clamp keeps h in 0..size-1, so Y values outside the box map to the first or
     * last tier.
     */
    private Material tierFor(int y) {
        int h = Math.max(0, Math.min(size - 1, y - BASE_Y - 1));
        return TIERS[Math.min(2, (h * 3) / size)];
    }
    private static final int MAX_TNT_LIVE = 300;           // cupo de TNT viva en el mundo
    private static final int TNT_AT_ONCE = 100;            // hasta 100 sueltas ya
    private static final int TNT_WAVE = 100;               // tamaño de cada ronda de la cola
    /**
     * Orders are clamped to this in the command, and tnt() also caps the whole queue at it, so
     * pending TNT never exceeds 10,001.
     */
    private static final int MAX_TNT_ORDER = 10_001;       // pedido máximo; lo demás se ignora
    private static final int MAX_ZOMBIES_LIVE = 100;       // cupo de zombis
    private final Map<Block, Long> prisonGlass = new HashMap<>();   // cristal de prisión -> su fin (ms)
    /**
     * Pruned of invalid entities every tick; liveTnt and mobs count only valid entries, and
     * killSpawned removes and empties it.
     */
    private final List<Entity> spawned = new ArrayList<>(); // TNT/zombis para limpiar
    // el mundo vacío se precarga poco después de prender el server y se descarga cuando queda vacío
    private BukkitTask unloadTask;

    /** Generador de mundo vacío con spawn fijo sobre la caja. */
    private static final class VoidGenerator extends ChunkGenerator {
        /**
         * Players entering the world without a set location land at the centre of cell (0,0), one
         * block above the bedrock floor at Y 100.
         */
        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            return new Location(world, 0.5, 101, 0.5);
        }
    }

    /**
     * The tick timer is started once here and runs for the plugin's lifetime every 10 server ticks
     * (twice a second at 20 ticks per second); tick() returns at once while no session is active.
     */
    BedrockBox(FoxyPlugin plugin) {
        this.plugin = plugin;
        this.dataDir = new File(plugin.getDataFolder(), "bedrockbox");
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 10L);
    }

    /**
     * A session exists exactly while playerId is set; stop() clears it and start() sets it.
     */
    boolean active() { return playerId != null; }

    boolean isPlayer(Player p) { return playerId != null && p != null && p.getUniqueId().equals(playerId); }

    /**
     * Null-safe, and compares by name, so a world unloaded and reloaded still matches.
     */
    boolean isBoxWorld(World w) { return w != null && w.getName().equals(WORLD); }

    /**
     * Precarga el mundo poco después de prender el server; al terminar programa su
     * descarga si nadie lo usa.
     */
    void preloadAfterStartup() {
        // Deferred 400 ticks (20 s at 20 ticks per second) after startup; if a session began in
        // the meantime, the world is in use and no unload is scheduled from here.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (active()) return;                 // ya hay una sesión: el mundo está en uso
            World w = world();
            if (w == null) return;
            // Loads the 3x3 chunks around the origin, which cover every box size up to 15 plus the
            // cleared margin of buildBox.
            List<CompletableFuture<org.bukkit.Chunk>> fs = new ArrayList<>();
            for (int cx = -1; cx <= 1; cx++)
                for (int cz = -1; cz <= 1; cz++) fs.add(w.getChunkAtAsync(cx, cz));
            // whenComplete fires whether or not any chunk load failed, so the unload is still
            // scheduled after a failed load.
            CompletableFuture.allOf(fs.toArray(new CompletableFuture[0]))
                    .whenComplete((v, e) -> {
                        // The completion can arrive after the plugin was disabled, and scheduling
                        // a task then would fail, so it is skipped.
                        if (!plugin.isEnabled()) return;
                        // The completion callback may run off the main thread; logging and
                        // scheduling are moved back onto it.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            plugin.getLogger().info("bedrockbox: mundo precargado");
                            scheduleUnload(40L);
                        });
                    });
        }, 400L);
    }

    /** Programa el apagado del mundo si queda vacío; reprograma si alguien sigue dentro. */
    private void scheduleUnload(long ticks) {
        // Only one unload is ever pending: a new request cancels the earlier one, so the latest
        // delay wins.
        if (unloadTask != null) unloadTask.cancel();
        unloadTask = Bukkit.getScheduler().runTaskLater(plugin, this::unloadIfIdle, ticks);
    }

    private void unloadIfIdle() {
        // Cleared first because this task has now run; a later scheduleUnload must not cancel a
        // finished task.
        unloadTask = null;
        if (active()) return;
        World w = Bukkit.getWorld(WORLD);
        if (w == null) return;
        // While anyone is still in the world, the check repeats every 200 ticks instead of
        // unloading, and repeats indefinitely until it is empty.
        if (!w.getPlayers().isEmpty()) { scheduleUnload(10L * 20L); return; }  // alguien sigue dentro: revisa más tarde
        // The second argument saves the world before unloading; a false result leaves the world
        // loaded and is only logged.
        if (Bukkit.unloadWorld(w, true))
            plugin.getLogger().info("bedrockbox: mundo apagado");
        else
            plugin.getLogger().warning("bedrockbox: no se pudo apagar el mundo");
    }

    /**
     * Returns the loaded box world, creating it with the void generator and no structures if
     * needed; null only when creation fails. Every call also resets the time to 6000 and clears
     * rain.
     */
    private World world() {
        World w = Bukkit.getWorld(WORLD);
        if (w == null) {
            w = new WorldCreator(WORLD).generator(new VoidGenerator()).generateStructures(false).createWorld();
            if (w == null) return null;
        }
        w.setTime(6000); w.setStorm(false);
        return w;
    }

    /** ¿El bloque está dentro de la caja? */
    private boolean inInterior(Block b) {
        int x = b.getX(), y = b.getY(), z = b.getZ();
        // Interior test in world coordinates. With size 9: x and z in 0..8 and Y in 101..109. The
        // bedrock walls at x or z = -1 and = size, and the floor at Y 100, are outside.
        return x >= 0 && x < size && z >= 0 && z < size && y > BASE_Y && y <= BASE_Y + size;
    }

    /**
     * Wipes a wide area first, then lays a (size+2)-square bedrock floor at Y 100 and walls up to
     * the box's top. For size 9 the wipe covers x and z -3..17 and Y 100..140, which also removes
     * leftovers of a larger earlier box.
     */
    private void buildBox(World w) {
        // With WALL_EXTRA 0 the walls end exactly at the top interior layer, so nothing rises
        // above the last layer the player fills.
        int top = BASE_Y + size + WALL_EXTRA;
        // limpiar todo el sector alrededor de la caja, hasta Y=140
        for (int x = -3; x <= Math.max(size, 15) + 2; x++)
            for (int z = -3; z <= Math.max(size, 15) + 2; z++)
                for (int y = BASE_Y; y <= 140; y++) {
                    // Physics are off (false) so removing blocks does not trigger updates in
                    // neighbours that are about to be cleared too.
                    Block b = w.getBlockAt(x, y, z);
                    if (!b.getType().isAir()) b.setType(Material.AIR, false);
                }
        // suelo y paredes en rectángulo Y=100..top, con vacío por encima (cielo abierto)
        for (int x = -1; x <= size; x++)
            for (int z = -1; z <= size; z++) {
                // Floor covers x and z from -1 to size, so it also runs under the walls.
                w.getBlockAt(x, BASE_Y, z).setType(Material.BEDROCK, false);
                // Only the outer ring of the footprint gets wall columns; inner cells keep just
                // the floor.
                boolean wall = x == -1 || z == -1 || x == size || z == size;
                if (wall) for (int y = BASE_Y + 1; y <= top; y++) w.getBlockAt(x, y, z).setType(Material.BEDROCK, false);
            }
    }

    /** Borra el interior de la caja (sin tocar las paredes) y el cristal de prisión. */
    private void clearInterior(World w) {
        // Clears up to ABOVE blocks over the top layer as well, so blocks stacked above the box do
        // not survive into the next round.
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++)
                for (int y = BASE_Y + 1; y <= BASE_Y + size + ABOVE; y++) {
                    // incluye el margen por encima de la caja
                    Block b = w.getBlockAt(x, y, z);
                    if (!b.getType().isAir()) b.setType(Material.AIR, false);
                }
        // Prison glass may sit outside the interior (around a player standing on top), so it is
        // removed from the tracked map rather than by position; blocks whose type is no longer
        // glass are left alone.
        for (Block b : prisonGlass.keySet()) if (b.getType() == Material.GLASS) b.setType(Material.AIR, false);
        prisonGlass.clear();
    }

    /** Quita del mundo monstruos, TNT encendida, items tirados, bloques cayendo y orbes de experiencia. */
    private void clearBoxEntities(World w) {
        // Scans every entity in the world, not only those in spawned, so leftovers from any source
        // (drops, falling blocks, orbs, stray monsters) are removed. Players and other entity
        // kinds are kept.
        for (Entity e : w.getEntities())
            if (e instanceof Monster || e instanceof TNTPrimed || e instanceof Item
                    || e instanceof FallingBlock || e instanceof ExperienceOrb)
                e.remove();
    }

    /**
     * A cell counts as filled only when it holds a solid block; air and non-solid blocks leave it
     * open.
     */
    private static boolean filled(Block b) { Material m = b.getType(); return !m.isAir() && m.isSolid(); }

    /**
     * Full scan of size³ cells each call; for size 15 that is 3,375 block reads per tick.
     */
    private int countFilled(World w) {
        int n = 0;
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++)
                for (int y = BASE_Y + 1; y <= BASE_Y + size; y++)
                    if (filled(w.getBlockAt(x, y, z))) n++;
        return n;
    }

    /** Capa de bloques más alta con algo (la última en llenarse); BASE_Y si la caja está vacía. */
    private int topLayer(World w) {
        // Scans downward from the top layer and returns the first Y holding any filled cell. For
        // example, if only Y 101 and 102 have blocks, it returns 102. An empty interior returns
        // BASE_Y, which clearLayer treats as nothing to remove.
        for (int y = BASE_Y + size; y > BASE_Y; y--)
            for (int x = 0; x < size; x++)
                for (int z = 0; z < size; z++)
                    if (filled(w.getBlockAt(x, y, z))) return y;
        return BASE_Y;
    }

    /** Spawn seguro: sobre el punto más alto del centro. */
    private Location safeSpot(World w) {
        // Looks only at the centre column. With size 9 the centre is (4,4); if that column is
        // filled up to Y 103, the spot is Y 104. If the column is empty, the spot is BASE_Y+1,
        // right on the floor. Other columns are ignored, so the spot may be beside a taller stack.
        int cx = size / 2, cz = size / 2, top = BASE_Y + 1;
        for (int y = BASE_Y + size; y > BASE_Y; y--)
            if (filled(w.getBlockAt(cx, y, cz))) { top = y + 1; break; }
        return new Location(w, cx + 0.5, top, cz + 0.5);
    }

    // ---- estado persistente (sobrevive reinicios / caídas en medio de una sesión) ----

    private File saveFile(UUID id) { return new File(dataDir, id + ".yml"); }

    /** ¿Hay inventario guardado por devolver? */
    boolean hasPendingState(Player p) { return saveFile(p.getUniqueId()).exists(); }

    /**
     * Writes the player's location, game mode, inventory, health, food, level and experience
     * before a session. An earlier unreturned save is never overwritten: it is kept as is when the
     * player is already in the box, or moved aside under a timestamped name otherwise. Throws when
     * a file cannot be moved aside or the new save cannot be verified, and start then aborts.
     */
    private void saveState(Player p) throws Exception {
        File f = saveFile(p.getUniqueId());
        // A readable older save means state was never given back. The player is either still in
        // the box after a restart, or a previous return failed.
        if (f.exists()) {
            if (readState(f) != null) {
                // Inside the box the current inventory is the kit, so saving it would replace the
                // real inventory with the kit; the existing file is kept instead.
                if (isBoxWorld(p.getWorld())) return; // reinicio a media sesión: conservar el guardado original
                // hay un estado anterior sin devolver: se aparta con otro nombre para no sobrescribirlo
                File apartado = new File(dataDir, p.getUniqueId() + ".pendiente-" + System.currentTimeMillis() + ".yml");
                // A failed rename aborts the save entirely, because writing now would replace the
                // only copy of the older state.
                if (!f.renameTo(apartado)) throw new IOException("hay un estado anterior sin devolver y no se pudo apartar (" + f.getName() + ")");
                plugin.getLogger().warning("bedrockbox: estado sin devolver de " + p.getName() + " apartado como " + apartado.getName());
            } else {
                // estado anterior que no se pudo leer: se aparta (nombre con fecha, no pisa otros)
                File roto = new File(dataDir, p.getUniqueId() + ".broken-" + System.currentTimeMillis() + ".yml");
                if (!f.renameTo(roto)) throw new IOException("el estado guardado está dañado y no se pudo apartar (" + f.getName() + ")");
                plugin.getLogger().warning("bedrockbox: estado dañado de " + p.getName() + " apartado como " + roto.getName());
            }
        }
        // The folder may not exist on the first save; mkdirs does nothing when it already exists.
        dataDir.mkdirs();
        YamlConfiguration y = new YamlConfiguration();
        Location loc = p.getLocation();
        // formato propio y explícito (NO se guarda el Location con ConfigurationSerialization:
        // si el mundo no está cargado al leerlo, el archivo no se puede leer). Con campos
        // sueltos, lo peor es usar el spawn del mundo.
        y.set("format", 2);
        y.set("name", p.getName());
        y.set("where.world", loc.getWorld() == null ? "" : loc.getWorld().getName());
        y.set("where.x", loc.getX()); y.set("where.y", loc.getY()); y.set("where.z", loc.getZ());
        y.set("where.yaw", (double) loc.getYaw()); y.set("where.pitch", (double) loc.getPitch());
        y.set("gamemode", p.getGameMode().name());
        ItemStack[] inv = p.getInventory().getContents();
        // The list keeps null entries for empty slots, so its length equals the inventory size and
        // each index maps back to the same slot on restore.
        y.set("inventory", Arrays.asList(inv));
        y.set("health", p.getHealth());
        y.set("food", p.getFoodLevel());
        y.set("level", p.getLevel());
        y.set("exp", (double) p.getExp());
        // guardado seguro: a un .tmp, RELEER y comprobar que el inventario se guardó completo,
        // y recién entonces renombrar sobre el archivo real.
        File tmp = new File(dataDir, p.getUniqueId() + ".yml.tmp");
        // Written to a temporary name first, so a crash mid-write leaves the real save file
        // untouched.
        y.save(tmp);
        // Reading the file back proves it parses; the length check then catches an inventory list
        // that came back truncated or missing.
        YamlConfiguration probe = readState(tmp);
        List<?> inv2 = probe == null ? null : probe.getList("inventory");
        if (inv2 == null || inv2.size() != inv.length) {
            tmp.delete();
            throw new IOException("el estado guardado no se pudo verificar");
        }
        // rename atómico si se puede: el archivo real nunca está a medio escribir
        try {
            // ATOMIC_MOVE makes the replacement all-or-nothing where the file system supports it;
            // otherwise the plain move below is used, and it still replaces any existing target.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns the parsed save or null; it never throws. Files that fail to parse get one more try
     * with the top-level "location" key removed, so an older-format file whose location cannot be
     * read still gives back its inventory.
     */
    private YamlConfiguration readState(File f) {
        String raw;
        try { raw = Files.readString(f.toPath(), StandardCharsets.UTF_8); }
        catch (Exception e) { plugin.getLogger().warning("bedrockbox: no se pudo leer " + f.getName() + ": " + e); return null; }
        YamlConfiguration y = new YamlConfiguration();
        try {
            // Parsing goes through a string read as UTF-8 rather than loading from the file
            // directly, so the raw text is at hand for the retry below.
            y.loadFromString(raw);
            return y;
        } catch (Exception e) {
            // el valor "location" (Location serializado de versiones viejas) a veces no se puede
            // leer (mundo no cargado): se prueba cargar el resto, sin esa clave. Así se devuelve
            // el inventario y se cae al spawn del mundo en vez de perderlo todo.
            String sinLoc = stripTopLevel(raw, "location");
            // Only retries when removing the key actually changed the text; otherwise the second
            // parse would fail the same way.
            if (!sinLoc.equals(raw)) {
                try {
                    YamlConfiguration y2 = new YamlConfiguration();
                    y2.loadFromString(sinLoc);
                    plugin.getLogger().warning("bedrockbox: " + f.getName() + ": el lugar guardado no se pudo leer (¿mundo no cargado?); se usa el spawn");
                    return y2;
                } catch (Exception ignored) { /* seguirá dañado */ }
            }
            plugin.getLogger().warning("bedrockbox: estado dañado en " + f.getName() + ": " + e);
            return null;
        }
    }

    /** Quita una clave de nivel superior y sus líneas anidadas de un YAML. */
    private static String stripTopLevel(String raw, String key) {
        // Line-based removal of one key at indentation zero. For "location:\n  world: w\n  x:
        // 1\ninventory:" only "inventory:" survives: the key line is dropped, and so is every
        // following line that is empty, indented, or starts with "-", until a line at column zero
        // appears.
        StringBuilder out = new StringBuilder();
        boolean skip = false;
        // A limit of -1 keeps trailing empty strings, so no line is lost before the rebuild; every
        // kept line gets a '\n' appended.
        for (String line : raw.split("\n", -1)) {
            if (skip) {
                String l2 = line.replace("\r", "");
                // Lines starting with "-" are skipped too, because YAML allows list items of the
                // removed key at column zero.
                if (l2.isEmpty() || l2.startsWith(" ") || l2.startsWith("\t") || l2.startsWith("-")) continue;
                skip = false; // volvió a indentación 0: ya no es la clave a quitar
            }
            // The match needs the colon right after the name, so a key that merely starts with the
            // same letters is kept.
            if (line.startsWith(key + ":")) { skip = true; continue; }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    /** Dónde debe volver el jugador: el lugar guardado si su mundo está cargado y no es la caja; si no, null. */
    private Location savedLocation(YamlConfiguration y) {
        // Builds the return location from the "where" fields when their world is loaded, otherwise
        // from the older serialized "location". It returns null when the world is missing,
        // unloaded or is the box world itself, and callers then use fallbackSpawn.
        Location loc = null;
        if (y.isConfigurationSection("where")) {
            World w = Bukkit.getWorld(y.getString("where.world", ""));
            if (w != null) loc = new Location(w, y.getDouble("where.x"), y.getDouble("where.y"), y.getDouble("where.z"),
                    (float) y.getDouble("where.yaw"), (float) y.getDouble("where.pitch"));
        } else {
            Object legacy = y.get("location"); // formato v1 (Location serializado), por compatibilidad
            // The older value is used only when it deserialized to a Location whose world is
            // currently loaded.
            if (legacy instanceof Location l && l.isWorldLoaded()) loc = l;
        }
        if (loc == null || loc.getWorld() == null || isBoxWorld(loc.getWorld())) return null;
        return loc;
    }

    /**
     * Spawn of the first loaded world, moved by half a block on x and z so the player stands in
     * the middle of the block.
     */
    private static Location fallbackSpawn() {
        return Bukkit.getWorlds().get(0).getSpawnLocation().add(0.5, 0, 0.5);
    }

    /**
     * Devuelve el inventario (y posición, vida, hambre, nivel y modo de juego) guardado.
     * @param relocate también devuelve al jugador a su lugar guardado.
     */
    boolean restoreState(Player p, boolean relocate) {
        // Gives back the saved state and consumes the save file. It returns true only when the
        // inventory was applied. When the file is unreadable, or cannot be moved aside before
        // applying, the file is kept, the inventory is left alone, and it returns false so a later
        // join or respawn can try again.
        File f = saveFile(p.getUniqueId());
        // Dead or offline players cannot receive items or be teleported; the file stays for the
        // respawn or join handlers.
        if (!f.exists() || p.isDead() || !p.isOnline()) return false;
        YamlConfiguration y = readState(f);
        List<?> inv = y == null ? null : y.getList("inventory");
        if (inv == null) {
            // NO borrar el archivo sin poder leer el inventario: es la única copia.
            plugin.getLogger().warning("bedrockbox: el estado de " + p.getName() + " no se pudo leer; se conserva " + f.getName() + " y no se toca su inventario");
            // Even without a readable save, a player being sent back is not left in the box
            // holding the kit.
            if (relocate && isBoxWorld(p.getWorld())) { stripKit(p); tp(p, fallbackSpawn()); }
            return false;
        }
        try {
            // Sized to the current inventory: saved entries past its end are dropped, and any
            // entry that did not load as an ItemStack leaves its slot empty.
            ItemStack[] items = new ItemStack[p.getInventory().getSize()];
            for (int i = 0; i < inv.size() && i < items.length; i++) {
                if (inv.get(i) instanceof ItemStack is) items[i] = is;
            }
            Location loc = savedLocation(y);
            GameMode gm = GameMode.SURVIVAL;
            // An unknown or missing mode name falls back to SURVIVAL rather than failing the
            // restore.
            try { gm = GameMode.valueOf(y.getString("gamemode", "SURVIVAL")); } catch (IllegalArgumentException ignored) { }
            if (relocate) {
                p.setFallDistance(0f);
                // If going to the saved place fails while the player is still in the box world, a
                // second attempt goes to the main spawn.
                if (!tp(p, loc != null ? loc : fallbackSpawn()) && isBoxWorld(p.getWorld())) tp(p, fallbackSpawn());
            }
            // apartar el archivo ANTES de cargar el inventario: si no se puede mover ni borrar,
            // el inventario no se entrega (se devolvería dos veces)
            File consumed = new File(f.getPath() + ".aplicado-" + System.currentTimeMillis());
            // Renaming is tried first and deleting second; either one removes the live save before
            // items are handed out, so a later call cannot apply the same file twice.
            boolean moved = f.renameTo(consumed) || f.delete();
            if (!moved) {
                plugin.getLogger().warning("bedrockbox: no se pudo apartar " + f.getName() + "; se devuelve más tarde");
                stripKit(p);
                p.sendMessage(Component.text("No se pudo abrir tu inventario guardado: se devuelve al volver a entrar.", NamedTextColor.RED));
                return false; // NO limpiar el resto del estado: el archivo no se entregó
            }
            // The whole inventory is replaced by the saved slots, which also drops the kit; the
            // player already went through closeInventory in stop.
            p.getInventory().setContents(items);
            if (consumed.exists() && !consumed.delete()) plugin.getLogger().warning("bedrockbox: no se pudo borrar " + consumed.getName());
            // Clamped ranges: food 0..20, level at least 0, and experience progress 0..1; missing
            // keys fall back to 20, 0 and 0.
            p.setFoodLevel(Math.max(0, Math.min(20, y.getInt("food", 20))));
            p.setLevel(Math.max(0, y.getInt("level", 0)));
            p.setExp((float) Math.max(0, Math.min(1, y.getDouble("exp", 0))));
            AttributeInstance maxAttr = p.getAttribute(Attribute.MAX_HEALTH);
            double maxHp = maxAttr == null ? 20.0 : maxAttr.getValue();
            // Health is kept between 1 and the current max. A saved 30 with max 20 gives 20; a
            // saved 0 gives 1, so a restore never kills the player.
            p.setHealth(Math.max(1, Math.min(maxHp, y.getDouble("health", maxHp))));
            // With the hub present, the game mode is applied through it and the player's hub state
            // is persisted; without it, the mode is set directly.
            if (plugin.hub() != null) {
                plugin.hub().restoreGameMode(p, gm); // el hub aplica el modo de juego guardado
                plugin.hub().persist(p);
            } else {
                p.setGameMode(gm);
            }
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("bedrockbox: no se pudo devolver el estado de " + p.getName() + ": " + e);
            return false;
        }
    }

    /** Teletransporte de vuelta a un jugador ya online: por el Hub si está cargado. */
    private boolean tp(Player p, Location loc) {
        // Returns whether the teleport happened; restoreState uses a false result to try the
        // fallback spawn.
        return plugin.hub() != null ? plugin.hub().teleportQuiet(p, loc) : p.teleport(loc);
    }

    /** Quita los bloques y el pico del kit de la sesión y saca al jugador de creativo. */
    void stripKit(Player p) {
        // Removes every stack of the three tier blocks and every diamond pickaxe from all slots,
        // wherever it sits, then drops creative to survival. Used when a player leaves the box
        // without a readable save.
        ItemStack[] items = p.getInventory().getContents();
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i];
            if (it == null) continue;
            Material t = it.getType();
            if (t == TIERS[0] || t == TIERS[1] || t == TIERS[2] || t == Material.DIAMOND_PICKAXE)
                p.getInventory().setItem(i, null);
        }
        if (p.getGameMode() == GameMode.CREATIVE) p.setGameMode(GameMode.SURVIVAL);
    }

    // ---- kit de construcción ----

    private void giveKit(Player p) {
        // Clears the whole inventory first, so saveState must have run before this. Slots 0..2
        // hold 64 of each tier, slot 7 the hub compass when a hub exists, slot 8 the pickaxe, and
        // slot 0 is selected.
        p.getInventory().clear();
        for (int i = 0; i < 3; i++) p.getInventory().setItem(i, new ItemStack(TIERS[i], 64));
        p.getInventory().setItem(8, new ItemStack(Material.DIAMOND_PICKAXE));
        if (plugin.hub() != null) p.getInventory().setItem(7, plugin.hub().compass());
        p.getInventory().setHeldItemSlot(0);
    }

    // ---- comandos ----

    /** /foxy bedrockbox &lt;jugador&gt; &lt;acción&gt; [cantidad] [nombre]. Devuelve si tuvo éxito. */
    boolean command(CommandSender sender, Player target, String[] args) {
        // Dispatches /foxy bedrockbox actions. "start", "stop" and "status" are handled first;
        // every other action needs the target to be the session player, and all of them except
        // "reset" also need that player inside the box world.
        if (target == null) { sender.sendMessage("Error: bedrockbox necesita un jugador (no una posición)"); return false; }
        if (args.length == 0) {
            sender.sendMessage("Error: uso: /foxy bedrockbox <jugador> start|reset|stop|status|fill|filllayer|haste|heal|tnt|lightning|hole|prison|mobs|clear");
            return false;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        // A numeric second argument becomes the amount; otherwise amount stays -1 and each action
        // uses its default.
        int amount = args.length > 1 ? FoxyPlugin.parseInt(args[1], -1) : -1;
        int ni = amount >= 0 ? 2 : 1;
        // Everything after the amount, or after the action when there is no number, is joined as
        // the sender label. For ["mobs","5","foo","bar"] amount is 5 and names is "foo bar"; for
        // ["mobs","foo"] amount is -1 and names is "foo".
        String names = args.length > ni ? String.join(" ", Arrays.copyOfRange(args, ni, args.length)) : "";
        // start: primero se saca al jugador de su minijuego; si no se puede, no se empieza
        if (action.equals("start") && (!active() || !target.getUniqueId().equals(playerId))
                && !target.isDead() && plugin.hub() != null && plugin.hub().inKitGame(target)
                && !plugin.hub().toLobby(target, false)) {
            // A player in another kit game who is not the current session player must be moved to
            // the lobby first; if the hub refuses, nothing is started or saved.
            sender.sendMessage("Error: no se pudo sacar a " + target.getName() + " de su minijuego");
            return false;
        }
        // Handled before the session checks: "stop" also runs with no active session so pending
        // saved state can still be returned, and "status" works for any target.
        switch (action) {
            case "start" -> { return start(sender, target, args); }
            // During a session only its own player can be stopped; with no session, any target may
            // get their saved state back.
            case "stop" -> {
                if (active() && !target.getUniqueId().equals(playerId)) {
                    sender.sendMessage("Error: " + target.getName() + " no está jugando el Bedrock Box");
                    return false;
                }
                return stop(sender, target, true);
            }
            case "status" -> {
                sender.sendMessage(status());
                return true;
            }
        }
        // All remaining actions act on the running session, so the target must be its player.
        if (!active() || !target.getUniqueId().equals(playerId)) {
            sender.sendMessage("Error: " + target.getName() + " no está jugando el Bedrock Box (usa: /foxy bedrockbox " + target.getName() + " start)");
            return false;
        }
        if (target.isDead() && (action.equals("reset") || action.equals("heal"))) {
            // reset y heal no se aplican a un jugador muerto
            sender.sendMessage("Error: " + target.getName() + " está muerto (espera a que reaparezca)");
            return false;
        }
        // Also resets the world's time and weather, since world() does that on every call.
        World w = world();
        if (w == null) { sender.sendMessage("Error: no se pudo cargar el mundo " + WORLD); return false; }
        // "reset" is allowed outside the box because newRound teleports the player back in.
        if (!action.equals("reset") && !isBoxWorld(target.getWorld())) {
            sender.sendMessage("Error: " + target.getName() + " no está dentro de la caja");
            return false;
        }
        switch (action) {
            // Default 27 cells, clamped to 1..size³; success means at least one cell was still
            // empty and got filled.
            case "fill" -> { return fillCells(w, FoxyPlugin.clamp(amount < 0 ? 27 : amount, 1, size * size * size)) > 0; }
            case "filllayer" -> {
                // Repeats fillLayer n times, clamped to 1..size; each pass fills up to a layer's
                // worth of cells.
                int n = FoxyPlugin.clamp(amount < 0 ? 1 : amount, 1, size);
                for (int i = 0; i < n; i++) fillLayer(w);
                return true;
            }
            case "haste" -> {
                // Seconds clamped to 5..300 and converted to ticks (x20); haste and speed at
                // amplifier 1, jump boost at 0.
                int secs = FoxyPlugin.clamp(amount < 0 ? 30 : amount, 5, 300);
                target.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, secs * 20, 1));
                target.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, secs * 20, 1));
                target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, secs * 20, 0));
                return true;
            }
            case "reset" -> { newRound(w, target, false); return true; }
            case "heal" -> { heal(target); return true; }
            // Sends the order to tnt(), which drops it at once or queues it; default 1, clamped to
            // 1..MAX_TNT_ORDER.
            case "tnt" -> { tnt(w, FoxyPlugin.clamp(amount < 0 ? 1 : amount, 1, MAX_TNT_ORDER), names); return true; }
            case "lightning" -> {
                w.strikeLightningEffect(target.getLocation());
                // topLayer gives the highest row holding any block; clearLayer ignores the BASE_Y
                // it returns when the box is empty.
                clearLayer(w, topLayer(w)); // vacía la capa más alta con bloques
                return true;
            }
            case "hole" -> { hole(w); return true; }
            case "prison" -> { prison(w, target, FoxyPlugin.clamp(amount < 0 ? 6 : amount, 2, 30)); return true; }
            case "mobs" -> { mobs(w, target, FoxyPlugin.clamp(amount < 0 ? 3 : amount, 1, 8), names); return true; }
            // Wipes the interior and prison glass but not entities, then puts the player back on
            // the centre spot.
            case "clear" -> { w.strikeLightningEffect(target.getLocation()); clearInterior(w); target.teleport(safeSpot(w)); return true; }
            default -> {
                sender.sendMessage("Error: bedrockbox: acción desconocida \"" + args[0] + "\"");
                return false;
            }
        }
    }

    /**
     * Begins a session, or restarts the current one with new size and hold. State is saved only
     * when no session is running, so a restart does not save the kit as the player's inventory.
     */
    private boolean start(CommandSender sender, Player target, String[] args) {
        // ¿otra sesión en curso? una sola a la vez
        if (active() && !target.getUniqueId().equals(playerId)) {
            // Only one session at a time; the other player's name is shown only if they are
            // online.
            Player other = Bukkit.getPlayer(playerId);
            sender.sendMessage("Error: ya hay un Bedrock Box en curso" + (other != null ? " (" + other.getName() + ")" : ""));
            return false;
        }
        // args[1] and args[2] here are size and hold seconds; non-numeric values use 9 and 10,
        // then are clamped to 3..15 and 5..600.
        int newSize = args.length > 1 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[1], 9), 3, 15) : 9;
        int newHold = args.length > 2 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[2], 10), 5, 600) : 10;
        if (target.isDead()) { sender.sendMessage("Error: " + target.getName() + " está muerto"); return false; }
        World w = world();
        if (w == null) { sender.sendMessage("Error: no se pudo crear el mundo " + WORLD); return false; }
        // On a restart by the same player the save and counters are kept, so wins carry over.
        if (!active()) {
            // cerrar ventanas ANTES de guardar, para que lo que haya en el cursor vuelva al inventario
            target.closeInventory();
            // A save failure aborts before anything changes, so the player keeps their inventory
            // and no session starts.
            try { saveState(target); }
            catch (Exception e) {
                sender.sendMessage("Error: no se pudo guardar el inventario de " + target.getName() + ": " + e.getMessage());
                return false;
            }
            // Counters reset only for a fresh session.
            wins = 0; breaks = 0;
        }
        // playerId is set before newRound and the tick, since both rely on active() and on finding
        // the player.
        size = newSize; holdSec = newHold; playerId = target.getUniqueId(); paused = false;
        // newRound builds again as well; this earlier call makes sure the walls already have the
        // new size.
        buildBox(w);
        if (bar == null) {
            bar = Bukkit.createBossBar("Bedrock Box", BarColor.YELLOW, BarStyle.SEGMENTED_10);
        }
        // removeAll drops a previous session's viewer before the new player is added.
        bar.removeAll(); bar.addPlayer(target); bar.setVisible(true);
        // Teleports the player in; if a listener cancels that teleport, the player is still
        // outside the box world afterwards.
        newRound(w, target, true);
        // Stops without announcing, which restores the saved state, so the player is not left with
        // the kit outside the box.
        if (!isBoxWorld(target.getWorld())) { // el teletransporte se canceló: no quedar a medio armar
            stop(sender, target, false);
            sender.sendMessage("Error: no se pudo llevar a " + target.getName() + " a la caja (teletransporte cancelado)");
            return false;
        }
        sender.sendMessage("FoxyTikTok: Bedrock Box de " + size + "x" + size + "x" + size + " para " + target.getName()
                + " (" + holdSec + " s llena para ganar)");
        return true;
    }

    /**
     * Resets the box for another round: wipes blocks, spawned entities and loose entities, clears
     * both timers, rebuilds the walls, and sets the player up in creative with the kit and full
     * health. The teleport comes last, after the box is empty, so safeSpot lands on the floor.
     */
    private void newRound(World w, Player target, boolean first) {
        clearInterior(w);
        killSpawned();
        clearBoxEntities(w);      // quita lo que quedó de la ronda anterior
        holdEndsAt = 0; nextRoundAt = 0;
        // Rebuilt after clearing because explosions or the hole action may have changed things;
        // buildBox also resets the wider area to air.
        buildBox(w);              // re-levanta la caja
        target.setGameMode(GameMode.CREATIVE); // vuelo libre
        giveKit(target);
        heal(target);             // cada ronda empieza con vida y hambre llenas
        target.setFallDistance(0f);
        target.leaveVehicle();
        // After clearInterior the centre column is empty, so this is always BASE_Y+1 at the
        // centre.
        target.teleport(safeSpot(w));
        target.showTitle(Title.title(Component.text("BEDROCK BOX", NamedTextColor.GOLD),
                Component.text(first ? "¡Llena la caja y aguanta " + holdSec + " s!" : "¡Otra ronda!", NamedTextColor.WHITE),
                Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(2500), Duration.ofMillis(400))));
        target.playSound(target.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.2f);
    }

    /**
     * Ends the session: drops queued TNT, removes spawned entities, hides the bar, clears the
     * interior, resets all session fields, gives the player their state back, and schedules a
     * world unload. With no session it only tries to return a pending save for the target.
     */
    boolean stop(CommandSender sender, Player target, boolean announce) {
        // descartar la TNT en cola
        tntWaves.clear(); tntWaveUsers.clear(); updateTntBar();
        // Without a session this doubles as a manual return of a save left behind by an earlier
        // failure.
        if (!active()) {
            if (target != null && restoreState(target, true)) {
                if (announce) sender.sendMessage("FoxyTikTok: estado de " + target.getName() + " devuelto");
                return true;
            }
            if (announce) sender.sendMessage("Error: no hay ningún Bedrock Box en curso");
            return false;
        }
        // May be null when the player is offline; their save then waits for the join handler.
        Player player = Bukkit.getPlayer(playerId);
        killSpawned();
        if (bar != null) { bar.removeAll(); bar.setVisible(false); }
        World w = Bukkit.getWorld(WORLD);
        if (w != null) clearInterior(w);
        // Cleared before restoreState so the listeners no longer treat the player as the session
        // player during the return teleport.
        playerId = null; holdEndsAt = 0; nextRoundAt = 0;
        if (player != null) {
            player.removePotionEffect(PotionEffectType.HASTE);
            player.removePotionEffect(PotionEffectType.SPEED);
            player.removePotionEffect(PotionEffectType.JUMP_BOOST);
            player.closeInventory(); // lo del cursor vuelve al inventario antes de devolver el estado
            restoreState(player, true);
        }
        if (announce) sender.sendMessage("FoxyTikTok: Bedrock Box terminado (" + wins + " victorias)");
        // Counters are cleared after the announcement so the message shows the final win count.
        wins = 0; breaks = 0; filledCells = 0;
        // el mundo ya no se usa: se descarga si queda vacío
        if (plugin.isEnabled()) scheduleUnload(200L);
        // With a session, always returns true, even if restoreState failed; a failed restore keeps
        // the file for a later attempt.
        return true;
    }

    /**
     * Hand-built JSON-like status line. holdLeft is -1 when no countdown is running, otherwise the
     * seconds left rounded up: 1,500 ms left gives (1500+999)/1000 = 2. Percent uses integer
     * division, so 80 of 729 cells gives 10.
     */
    String status() {
        Player p = active() ? Bukkit.getPlayer(playerId) : null;
        int total = size * size * size;
        long holdLeft = holdEndsAt > 0 ? Math.max(0, (holdEndsAt - System.currentTimeMillis() + 999) / 1000) : -1;
        return "{\"active\":" + active() + ",\"player\":\"" + (p != null ? p.getName() : "") + "\"" +
                ",\"size\":" + size + ",\"filled\":" + filledCells + ",\"total\":" + total +
                ",\"percent\":" + (total > 0 ? (filledCells * 100) / total : 0) +
                ",\"holdLeft\":" + holdLeft + ",\"wins\":" + wins + ",\"breaks\":" + breaks +
                ",\"tntPending\":" + tntPending() + "}";
    }

    // ---- ayudas ----

    private void heal(Player p) {
        // Dead players are skipped because setting health on them is not meaningful; otherwise
        // health goes to the max-health attribute, or 20 when it is absent.
        if (p.isDead()) return;
        AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
        p.setHealth(attr == null ? 20.0 : attr.getValue());
        p.setFoodLevel(20); p.setSaturation(10f);
        p.setFireTicks(0);
    }

    /**
     * Llena celdas vacías al azar, capa por capa desde abajo; después sube al jugador si quedó
     * dentro de un bloque.
     */
    private int fillCells(World w, int n) {
        // Fills up to n empty cells, finishing each layer before moving up, with cells shuffled
        // within a layer; returns how many were placed. With size 9 and an empty box, n=27 fills
        // 27 random cells of Y 101 only.
        Player p = Bukkit.getPlayer(playerId);
        int done = 0;
        // The outer condition stops at the first layer where the quota runs out, so higher layers
        // are untouched.
        for (int y = BASE_Y + 1; y <= BASE_Y + size && done < n; y++) {
            List<Block> free = new ArrayList<>();
            for (int x = 0; x < size; x++)
                for (int z = 0; z < size; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    if (!filled(b)) free.add(b);
                }
            // Shuffling the free list gives the random pick within a layer; the material still
            // comes from tierFor, so heights get their tier.
            Collections.shuffle(free);
            for (Block b : free) {
                if (done >= n) break;
                b.setType(tierFor(b.getY()), false);
                done++;
            }
        }
        // New blocks may land in the player's cells, so the player is lifted out afterwards.
        if (p != null) liftIfInside(w, p); // no dejar al jugador enterrado
        return done;
    }

    /** ¿El jugador ocupa la celda (en los dos bloques que mide)? */
    private static boolean occupiedByPlayer(Player p, Block b) {
        // Compares block coordinates with the feet block and the block above it, the two cells a
        // standing player occupies.
        if (p == null) return false;
        Location l = p.getLocation();
        return b.getX() == l.getBlockX() && b.getZ() == l.getBlockZ()
                && (b.getY() == l.getBlockY() || b.getY() == l.getBlockY() + 1);
    }

    /** Sube al jugador por las capas llenas hasta que quede en el aire. */
    private void liftIfInside(World w, Player p) {
        // Does nothing unless the feet or head cell is filled; otherwise it moves up until both
        // cells at that Y are open, then teleports the player there with x, z and facing kept.
        Block at = p.getLocation().getBlock();
        if (!filled(at) && !filled(at.getRelative(0, 1, 0))) return;
        int y = at.getY();
        // Capped at ABOVE blocks over the box top, so the loop always ends even if the column is
        // filled all the way up.
        while (y < BASE_Y + size + ABOVE
                && (filled(w.getBlockAt(at.getX(), y, at.getZ())) || filled(w.getBlockAt(at.getX(), y + 1, at.getZ()))))
            y++;
        Location to = p.getLocation().clone();
        to.setY(y);
        p.teleport(to);
    }

    /** Si queda alguna capa con huecos, llena tantas celdas como tiene una capa. */
    private void fillLayer(World w) {
        // Finds the lowest layer with any gap and then asks fillCells for size² cells, which may
        // spread into the layers above. Example, size 9: if the bottom layer has 5 gaps, those 5
        // are filled plus 76 cells in the next layer. A full box does nothing.
        for (int y = BASE_Y + 1; y <= BASE_Y + size; y++) {
            boolean free = false;
            for (int x = 0; x < size && !free; x++)
                for (int z = 0; z < size && !free; z++)
                    if (!filled(w.getBlockAt(x, y, z))) free = true;
            if (!free) continue;
            fillCells(w, size * size);
            return;
        }
    }

    /** Vacía una capa de la caja. */
    private void clearLayer(World w, int y) {
        // Removes every block in one layer and drops any of them from prisonGlass so tickPrison
        // won't touch them later; a Y of BASE_Y or below means an empty box.
        if (y <= BASE_Y) return; // caja vacía: no hay nada que quitar
        for (int x = 0; x < size; x++)
            for (int z = 0; z < size; z++) {
                Block b = w.getBlockAt(x, y, z);
                if (!b.getType().isAir()) { b.setType(Material.AIR, false); prisonGlass.remove(b); }
            }
        w.playSound(new Location(w, size / 2.0, y, size / 2.0), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.4f);
    }

    /** Abre un agujero de 3x3 en toda la altura de la caja, en un lugar al azar. */
    private void hole(World w) {
        // The 3x3 start is picked so the whole square fits inside. Size 9 gives nextInt(7), x in
        // 0..6, covering up to x 8; size 3 gives nextInt(1), so x is always 0.
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int x = rnd.nextInt(Math.max(1, size - 2)), z = rnd.nextInt(Math.max(1, size - 2));
        for (int xx = x; xx < Math.min(size, x + 3); xx++)
            for (int zz = z; zz < Math.min(size, z + 3); zz++)
                for (int y = BASE_Y + 1; y <= BASE_Y + size; y++) {
                    Block b = w.getBlockAt(xx, y, zz);
                    if (!b.getType().isAir()) { b.setType(Material.AIR, false); prisonGlass.remove(b); }
                }
        // Effect centre is the middle of the 3x3 square at half the box's height; the sound comes
        // from its top.
        Location c = new Location(w, x + 1.5, BASE_Y + size / 2.0, z + 1.5);
        w.spawnParticle(Particle.EXPLOSION, c, 6, 1, size / 3.0, 1);
        w.playSound(new Location(w, x + 1.5, BASE_Y + size, z + 1.5), Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.8f);
    }

    /**
     * Cola de pedidos grandes de TNT: se sueltan en rondas de TNT_WAVE, cada una cuando la
     * anterior ya explotó.
     */
    private final ArrayDeque<int[]> tntWaves = new ArrayDeque<>();
    /**
     * Parallel to tntWaves: each queued order and its sender label are added and removed together,
     * so the two heads always belong to the same order.
     */
    private final ArrayDeque<String> tntWaveUsers = new ArrayDeque<>(); // nombre de cada pedido en cola
    /**
     * Only the TNT of the wave currently falling; tickTntWaves waits until it is empty before
     * releasing the next wave.
     */
    private final List<Entity> waveTnt = new ArrayList<>(); // TNT de la ronda en curso

    /**
     * Small orders drop at once when they fit: at most TNT_AT_ONCE and within MAX_TNT_LIVE of live
     * TNT. Anything else is queued whole as one entry and released in waves of TNT_WAVE. For
     * example, 250 with no other queue becomes waves of 100, 100 and 50.
     */
    private void tnt(World w, int amount, String user) {
        // Immediate drops are not tracked in waveTnt, so they do not hold back the queue.
        if (amount <= TNT_AT_ONCE && liveTnt() + amount <= MAX_TNT_LIVE) {
            dropTnt(w, amount, user, null);
        } else {
            // acotar el total en cola
            int room = MAX_TNT_ORDER - tntPending();
            // Queue already holds MAX_TNT_ORDER: the order is dropped without any message.
            if (room <= 0) return;
            // A partly fitting order is cut down: with 10,000 pending, an order of 500 queues only
            // 1.
            amount = Math.min(amount, room);
            tntWaves.addLast(new int[]{amount});
            tntWaveUsers.addLast(user);
            tntBarTotal += amount;
            updateTntBar();
        }
    }

    /** TNT encendida/cayendo ya. */
    private int liveTnt() {
        // Counts valid primed TNT in spawned, which includes both immediate drops and queued
        // waves.
        int n = 0;
        for (Entity e : spawned) if (e instanceof TNTPrimed && e.isValid()) n++;
        return n;
    }

    /** TNT encoladas desde que la cola estaba vacía (para la barra); vuelve a cero al vaciarse. */
    private int tntBarTotal;

    /** Barra de TNT con las que quedan en cola. */
    private void updateTntBar() {
        // Shows queued TNT to the session player as a red bar filled in proportion to what is
        // left. It is hidden when nothing is pending or the player is offline, and the total used
        // for the proportion resets once the queue is empty.
        int pending = tntPending();
        Player p = active() ? Bukkit.getPlayer(playerId) : null;
        if (pending <= 0 || p == null) {
            if (tntBar != null) { tntBar.removeAll(); tntBar.setVisible(false); }
            // Reset only when the queue is truly empty, not just while the player is away, so
            // progress survives a disconnect.
            if (pending <= 0) tntBarTotal = 0;
            return;
        }
        if (tntBar == null) tntBar = Bukkit.createBossBar("TNT", BarColor.RED, BarStyle.SOLID);
        tntBar.setColor(BarColor.RED);
        tntBar.setTitle("TNT pendientes: " + pending);
        // proporción de lo que queda frente al total encolado
        double base = Math.max(1, tntBarTotal);
        // Share still waiting. Example: 500 queued since the queue was last empty, 300 still
        // pending, gives 0.6; max(1, ...) avoids dividing by zero.
        tntBar.setProgress(Math.max(0.0, Math.min(1.0, pending / base)));
        // Keeps exactly one viewer; after a rejoin the player object can differ from the one added
        // before.
        if (!tntBar.getPlayers().contains(p)) { tntBar.removeAll(); tntBar.addPlayer(p); }
        tntBar.setVisible(true);
    }

    /**
     * Created on demand in updateTntBar and reused afterwards.
     */
    private BossBar tntBar;

    /**
     * Sums the remaining counts of queued orders; TNT already dropped is not included.
     */
    private int tntPending() {
        int n = 0;
        for (int[] wv : tntWaves) n += wv[0];
        return n;
    }

    /**
     * Runs from the tick: prunes exploded TNT from the current wave and, once none is left, drops
     * the next wave of up to TNT_WAVE from the head order. The head order is removed once its
     * count reaches zero.
     */
    private void tickTntWaves(World w) {
        // Exploded or removed TNT becomes invalid, which is how a wave counts as finished.
        waveTnt.removeIf(en -> !en.isValid());
        // se avanza solo cuando la ronda actual ya explotó (0 vivas)
        if (tntWaves.isEmpty() || !waveTnt.isEmpty()) return;
        // The head array is changed in place, so a large order shrinks by one wave per release.
        int[] wave = tntWaves.peekFirst();
        String user = tntWaveUsers.peekFirst();
        // Example: a head order of 250 releases 100 now, leaving 150.
        int n = Math.min(TNT_WAVE, wave[0]);
        dropTnt(w, n, user, waveTnt);
        wave[0] -= n;
        // Both deques are polled together to keep them aligned.
        if (wave[0] <= 0) { tntWaves.pollFirst(); tntWaveUsers.pollFirst(); }
        updateTntBar();
    }

    /** Suelta TNT sobre la caja, en caída libre desde el cielo. */
    private void dropTnt(World w, int amount, String user, List<Entity> sink) {
        // Spawns primed TNT at random cells high above the box, staggered over ten heights, with
        // fuses timed to explode near the current build height. The optional sink also collects
        // the TNT, so a wave can be tracked.
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Build height is read once, so every TNT in this drop uses the same target.
        int ground = Math.max(BASE_Y, topLayer(w)); // tope de lo construido
        for (int i = 0; i < amount; i++) {
            // Random cell centres across the interior; every TNT falls inside the walls.
            double x = rnd.nextInt(size) + 0.5, z = rnd.nextInt(size) + 0.5;
            // escalonadas en 10 alturas
            int y = BASE_Y + size + ABOVE + 13 + (i % 10) * 3 + rnd.nextInt(2);
            // mecha a la medida de la caída: explota al llegar al tope de lo construido
            int fall = Math.max(1, y - (ground + 1));
            // Fuse from the free-fall time t = sqrt(2·d/a) with a = 0.04 blocks per tick², plus 8
            // ticks. Size 9 and an empty box: y = 100+9+6+13 = 128 for i=0 gives fall 128-101 =
            // 27, sqrt(1350) ≈ 36.7, rounded up to 37, so the fuse is 45 ticks.
            int fuse = (int) Math.ceil(Math.sqrt(2.0 * fall / 0.04)) + 8;
            // The initializer runs before the entity is added, so velocity, fuse and yield are in
            // place from its first tick.
            TNTPrimed t = w.spawn(new Location(w, x, y, z), TNTPrimed.class, en -> {
                en.setVelocity(new Vector(0, -0.3, 0));
                en.setFuseTicks(fuse);
                en.setYield(3.5f);
                // el nombre de quien la mandó
                if (!user.isEmpty()) { en.customName(Component.text(user, NamedTextColor.RED)); en.setCustomNameVisible(true); }
            });
            // Tracked in spawned so killSpawned and liveTnt see it.
            spawned.add(t);
            if (sink != null) sink.add(t);
        }
    }

    /** Encierra al jugador en cristal que se quita solo; el tiempo se suma al de la prisión vigente. */
    private void prison(World w, Player p, int seconds) {
        // Builds a glass shell one block around the player's two cells, 3x3 wide and 4 high (34
        // blocks), skipping bedrock. Every piece of glass shares one expiry, and a new prison
        // extends the old one. Example: glass due in 4 s plus a 6 s order ends 10 s from now.
        Location l = p.getLocation();
        int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
        long now = System.currentTimeMillis();
        // prisiones seguidas: el tiempo se suma al que queda
        long end = now;
        // Latest expiry among existing glass, or now when there is none, so the added time starts
        // from whichever is later.
        for (Long end0 : prisonGlass.values()) end = Math.max(end, end0);
        end += seconds * 1000L;
        // el cristal que ya había dura hasta el nuevo fin
        for (Map.Entry<Block, Long> e : prisonGlass.entrySet()) e.setValue(end);
        // All existing glass is moved to the new end first, so old and new pieces disappear
        // together.
        for (int xx = x - 1; xx <= x + 1; xx++)
            for (int zz = z - 1; zz <= z + 1; zz++)
                for (int yy = y - 1; yy <= y + 2; yy++) {
                    // Leaves the two centre cells at the player's feet and head empty; every other
                    // cell of the 3x3x4 block is filled.
                    if (xx != x || zz != z || (yy != y && yy != y + 1)) { // hueco donde cabe el jugador (2 de alto)
                        Block b = w.getBlockAt(xx, yy, zz);
                        // Bedrock floor and walls stay, so a prison against a wall uses the wall
                        // as part of the shell.
                        if (b.getType() == Material.BEDROCK) continue;
                        b.setType(Material.GLASS, false);
                        prisonGlass.put(b, end);
                    }
                }
        // centrar al jugador en el hueco
        p.teleport(new Location(w, x + 0.5, y, z + 0.5, l.getYaw(), l.getPitch()));
        // Sound plays at the position before centring, which differs by less than one block.
        p.playSound(l, Sound.BLOCK_GLASS_PLACE, 1f, 0.7f);
    }

    /**
     * Ten minutes offline (600,000 ms) ends the session without a win.
     */
    private static final long DISCONNECT_MINUTES = 10; // desconectado este tiempo, la partida termina

    /**
     * Removes every piece whose time is up and plays one break sound per tick at the first one. A
     * block's type is checked so anything that replaced the glass is not wiped.
     */
    private void tickPrison(World w) {
        if (prisonGlass.isEmpty()) return;
        long now = System.currentTimeMillis();
        Location pop = null;
        // quitar el cristal vencido (un solo sonido por tick)
        for (Iterator<Map.Entry<Block, Long>> it = prisonGlass.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Block, Long> e = it.next();
            // Ends are wall-clock ms; the tick pushes them forward after a disconnect.
            if (e.getValue() > now) continue;
            Block b = e.getKey();
            it.remove();
            // Entry is removed from the map either way, so glass already destroyed is not tracked
            // again.
            if (b.getType() == Material.GLASS) b.setType(Material.AIR, false);
            if (pop == null) pop = b.getLocation();
        }
        if (pop != null) w.playSound(pop, Sound.BLOCK_GLASS_BREAK, 1f, 1f);
    }

    /** Zombis adultos que persiguen al jugador; no arden al sol. Con tope de zombis vivos. */
    private void mobs(World w, Player p, int amount, String user) {
        // Caps valid zombies in spawned at MAX_ZOMBIES_LIVE; with 98 alive, an order of 8 spawns
        // 2, and with 100 or more none spawn.
        int existing = 0;
        for (Entity en : spawned) if (en instanceof Zombie && en.isValid()) existing++;
        int n = Math.min(amount, MAX_ZOMBIES_LIVE - existing);
        for (int i = 0; i < n; i++) {
            // Random offset of -2..2 on x and z around the centre spot; the Y stays at the centre
            // column's top.
            Location at = safeSpot(w).add(ThreadLocalRandom.current().nextInt(-2, 3), 0,
                    ThreadLocalRandom.current().nextInt(-2, 3));
            // Offsets that leave the interior range fall back to the centre spot itself.
            if (at.getX() < 0 || at.getZ() < 0 || at.getX() >= size || at.getZ() >= size) at = safeSpot(w);
            // Setup runs before the zombie is added, so it already targets the player and does not
            // burn in its first tick.
            Zombie z = w.spawn(at, Zombie.class, mob -> {
                mob.setShouldBurnInDay(false); // no arde de día
                mob.setAdult(); // siempre adulto
                if (!user.isEmpty()) { mob.customName(Component.text(user, NamedTextColor.RED)); mob.setCustomNameVisible(true); }
                mob.setTarget(p); // persigue al jugador desde el principio
            });
            spawned.add(z);
        }
    }

    /**
     * Removes every tracked entity that still exists; waveTnt is emptied too because its entries
     * were all in spawned.
     */
    private void killSpawned() {
        for (Entity e : spawned) if (e.isValid()) e.remove();
        spawned.clear();
        waveTnt.clear(); // la ronda en caída ya se quitó arriba
    }

    // ---- tick principal ----

    private void tick() {
        // Main session loop, every 10 ticks. In order, it handles disconnect and resume, ends the
        // session if the player left the world, ticks prison and TNT, pins time and weather,
        // enforces creative and full food, pulls back a wandering player, counts cells, then runs
        // the intermission, fill and hold logic and updates the bar.
        if (!active()) return;
        Player p = Bukkit.getPlayer(playerId);
        // Nothing advances while the player is away; timers are shifted later on resume instead.
        if (p == null) { // se desconectó: todo se congela hasta que vuelva (nada corre en su ausencia)
            if (!paused) pausedAt = System.currentTimeMillis(); // marca el momento de la desconexión
            paused = true;
            // pasado el tiempo de espera, la partida termina sin victoria
            if (System.currentTimeMillis() - pausedAt > DISCONNECT_MINUTES * 60_000L) {
                plugin.getLogger().info("bedrockbox: el jugador lleva " + DISCONNECT_MINUTES + " minutos desconectado; la partida termina");
                // No target is passed because the player is offline; their save stays until the
                // join handler returns it.
                stop(Bukkit.getConsoleSender(), null, false);
            }
            return;
        }
        World w = Bukkit.getWorld(WORLD);
        if (w == null) return;
        // Resume: every wall-clock deadline moves forward by the time away. A hold with 4 s left
        // before a 60 s absence still has 4 s left.
        if (paused) { // volvió: se descongela todo lo corrido en su ausencia
            paused = false;
            long away = Math.max(0, System.currentTimeMillis() - pausedAt);
            if (holdEndsAt > 0) holdEndsAt += away;     // los tiempos se corren lo que estuvo fuera
            if (nextRoundAt > 0) nextRoundAt += away;
            // Prison glass is shifted too, so cells keep the remaining time they had.
            for (Map.Entry<Block, Long> e : prisonGlass.entrySet()) e.setValue(e.getValue() + away); // trampas: duran lo que tenían
            if (bar != null) bar.addPlayer(p);
            updateTntBar(); // vuelve a mostrar la barra de TNT
        }
        // Same object as p; the rest of the tick uses target.
        Player target = p;

        // se fue de la caja: la partida termina
        if (!isBoxWorld(target.getWorld())) {
            // Any teleport out of the box world ends the session and gives the saved state back.
            stop(Bukkit.getConsoleSender(), target, false);
            target.sendMessage(Component.text("Bedrock Box terminado: saliste de la caja", NamedTextColor.YELLOW));
            return;
        }
        // quitar de la lista las entidades que ya no existen
        spawned.removeIf(en -> !en.isValid());
        // Expired prison glass is removed before the fill count below is taken.
        tickPrison(w);
        // la cola de TNT se detiene durante el intermedio tras una victoria y mientras Herobrine la retiene
        if (nextRoundAt != 0) updateTntBar(); else if (!Herobrine.isHolding()) { tickTntWaves(w); }
        // mediodía fijo, salvo cuando Herobrine trae la noche
        if (!Herobrine.nightIn(w)) w.setTime(6000);
        // Rain is cleared whenever it starts, so the box world stays dry.
        if (w.hasStorm()) w.setStorm(false);
        // Backs up onFood: food is topped to 20 on each tick as well.
        if (target.getFoodLevel() < 20) target.setFoodLevel(20);
        // A dead player is not switched; the check repeats after respawn.
        if (target.getGameMode() != GameMode.CREATIVE && !target.isDead())
            target.setGameMode(GameMode.CREATIVE);

        // Limits for size 9: below Y 99, beyond x or z of -8 or 18, or above Y 100+9+6+6+7 = 128
        // sends the player back to the centre spot.
        Location loc = target.getLocation();
        // red de seguridad: si se aleja demasiado de la caja, vuelve a la superficie
        if (!target.isDead() && (loc.getY() < BASE_Y - 1 || loc.getX() < -ROAM - 1 || loc.getZ() < -ROAM - 1
                || loc.getX() > size + 1 + ROAM || loc.getZ() > size + 1 + ROAM
                || loc.getY() > BASE_Y + size + ABOVE + ABOVE + ROAM)) {
            // Fall distance is reset before the teleport so no fall is carried over.
            target.setFallDistance(0f);
            target.teleport(safeSpot(w));
        }

        // The count is refreshed here, every tick including the intermission, so status() stays
        // current.
        long now = System.currentTimeMillis();
        int total = size * size * size;
        filledCells = countFilled(w);

        // tras una victoria hay un intermedio de 5 s: muestra la victoria y re-arma la caja
        if (nextRoundAt > 0) {
            // newRound waits until the player is alive, so a player dead when the intermission
            // ends starts the round on the first tick after respawn.
            if (now >= nextRoundAt && !target.isDead()) newRound(w, target, false);
            return;
        }

        // Full means every interior cell passes filled(); total is size³, e.g. 729 for size 9.
        boolean full = filledCells >= total;
        // Starts the countdown only on the transition to full; later full ticks keep the existing
        // end.
        if (full && holdEndsAt == 0) {
            holdEndsAt = now + holdSec * 1000L;
            target.showTitle(Title.title(Component.text("¡CAJA LLENA!", NamedTextColor.GREEN),
                    Component.text("Aguanta " + holdSec + " s", NamedTextColor.WHITE),
                    Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1500), Duration.ofMillis(300))));
            target.playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
        } else if (!full && holdEndsAt > 0) {
            // Any gap while the countdown runs cancels it and counts a break; the next full tick
            // starts a fresh countdown.
            holdEndsAt = 0;
            breaks++;
            target.showTitle(Title.title(Component.text("¡SE ROMPIÓ!", NamedTextColor.RED),
                    Component.text("Vuelve a llenarla", NamedTextColor.WHITE),
                    Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1500), Duration.ofMillis(300))));
            target.playSound(loc, Sound.ENTITY_VILLAGER_NO, 1f, 0.8f);
        }

        // Checked after the transitions, so the box must still be full on the tick where the time
        // runs out.
        if (holdEndsAt > 0 && now >= holdEndsAt) {
            win(w, target);
            return;
        }

        // barra
        if (bar != null) {
            // Integer percentage: 400 of 729 gives 54.
            int pct = filledCells * 100 / total;
            if (holdEndsAt > 0) {
                // Seconds left rounded up, like status().
                long left = (holdEndsAt - now + 999) / 1000;
                bar.setColor(BarColor.GREEN);
                bar.setTitle("¡LLENA! Aguanta " + left + " s  ·  Victorias: " + wins);
                // Share of the hold left: 4 s left of a 10 s hold gives 0.4.
                double progress = Math.max(0, Math.min(1, (holdEndsAt - now) / (double) (holdSec * 1000L)));
                bar.setProgress(progress);
            } else {
                bar.setColor(BarColor.YELLOW);
                bar.setTitle("Bedrock Box: " + pct + " % (" + filledCells + "/" + total + ")  ·  Victorias: " + wins);
                bar.setProgress(Math.max(0, Math.min(1, filledCells / (double) total)));
            }
        }
    }

    /**
     * Counts the win, stops the countdown and starts the 5 s intermission that tick() uses to
     * start the next round; the box keeps its blocks until newRound clears them.
     */
    private void win(World w, Player target) {
        wins++;
        holdEndsAt = 0;
        // The tick sees nextRoundAt > 0, skips the fill logic and pauses the TNT queue until this
        // time.
        nextRoundAt = System.currentTimeMillis() + 5000L;
        if (bar != null) { bar.setColor(BarColor.PURPLE); bar.setTitle("¡GANASTE! Victorias: " + wins); bar.setProgress(1); }
        target.showTitle(Title.title(Component.text("¡GANASTE!", NamedTextColor.GOLD),
                Component.text("Victoria " + wins + " · otra ronda en 5 s", NamedTextColor.WHITE),
                Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(3500), Duration.ofMillis(500))));
        target.playSound(target.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        // Four fireworks at random cells two blocks above the box top.
        for (int i = 0; i < 4; i++) {
            Firework fw = w.spawn(new Location(w, ThreadLocalRandom.current().nextInt(size) + 0.5, BASE_Y + size + 2,
                    ThreadLocalRandom.current().nextInt(size) + 0.5), Firework.class);
            FireworkMeta m = fw.getFireworkMeta();
            m.addEffect(FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE).withColor(Color.ORANGE, Color.YELLOW).withFade(Color.WHITE).build());
            m.setPower(1);
            fw.setFireworkMeta(m);
        }
    }

    // ---- listeners ----

    private boolean isSessionPlayer(Player p) { return active() && p.getUniqueId().equals(playerId); }

    /**
     * Inside the box world, placement is limited to the interior, except for creative players who
     * are not in the session. For the session player the block is switched to its height's tier
     * and the used stack is topped back up to 64.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (!isBoxWorld(e.getBlock().getWorld())) return;
        // otros jugadores en creativo construyen libremente
        Player placer = e.getPlayer();
        // Creative players outside the session place freely anywhere in the world.
        if (placer.getGameMode() == GameMode.CREATIVE && !isSessionPlayer(placer)) return;
        // Covers the session player and non-creative outsiders: nothing goes on the walls, the
        // floor or outside the box.
        if (!inInterior(e.getBlockPlaced())) { e.setCancelled(true); return; } // fuera de la caja no se coloca
        // Non-creative outsiders may place inside, but without the tier swap and refill.
        if (!isSessionPlayer(placer)) return;
        // al tick siguiente: el bloque toma el material de su altura y el stack vuelve a 64
        Player p = e.getPlayer();
        Block placed = e.getBlockPlaced();
        Material expected = tierFor(placed.getY());
        // Slot 40 is the off-hand slot; otherwise the hotbar slot in use. The slot is captured now
        // so the refill later targets the slot that placed the block.
        final int slot = e.getHand() == EquipmentSlot.OFF_HAND ? 40 : p.getInventory().getHeldItemSlot();
        Material held = e.getItemInHand().getType();
        // Runs after the event returns, when the placement is in the world; it checks again that
        // the player is still in the session and in the box.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!isSessionPlayer(p) || !isBoxWorld(p.getWorld())) return;
            // A block already broken, or replaced by another change, is left alone; only a placed
            // block of a different tier is swapped.
            if (placed.getType() != expected && !placed.getType().isAir() && inInterior(placed))
                placed.setType(expected, false);
            ItemStack inHand = p.getInventory().getItem(slot);
            // An emptied slot gets a fresh 64 of the same item; a slot that now holds something
            // else is not touched.
            if (inHand == null || inHand.getType().isAir()) p.getInventory().setItem(slot, new ItemStack(held, 64));
            else if (inHand.getType() == held) inHand.setAmount(64);
        });
    }

    /** Dentro de la caja se rompe sin botín; el cristal de prisión y lo de fuera no se rompen. */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Other worlds are not affected.
        if (!isBoxWorld(e.getBlock().getWorld())) return;
        // Creative players outside the session break anything.
        if (e.getPlayer().getGameMode() == GameMode.CREATIVE && !isSessionPlayer(e.getPlayer())) return;
        // Prison glass cannot be broken by hand, so a prison only ends by time, a layer clear, a
        // hole or an explosion.
        if (prisonGlass.containsKey(e.getBlock()) || !inInterior(e.getBlock())) e.setCancelled(true);
        else { e.setDropItems(false); e.setExpToDrop(0); } // roto sin botín
    }

    // en el mundo de la caja no hay daño por caída, explosiones, rayos, asfixia ni fuego;
    // el vacío se cancela y a quien no juega la sesión y cae muy abajo se lo saca del mundo
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // Only players in the box world; mobs there take normal damage.
        if (!(e.getEntity() instanceof Player p) || !isBoxWorld(p.getWorld())) return;
        switch (e.getCause()) {
            // These causes are cancelled for every player in the world, including the session
            // player hit by TNT or lightning.
            case FALL, BLOCK_EXPLOSION, ENTITY_EXPLOSION, LIGHTNING, SUFFOCATION, FIRE, FIRE_TICK -> e.setCancelled(true);
            case VOID -> {
                e.setCancelled(true);
                // Outsiders who fall below Y -60 are sent out through the hub or, failing that, to
                // the main spawn; the session player is handled by the roam limit in the tick
                // instead.
                if (!isSessionPlayer(p) && p.getGameMode() != GameMode.SPECTATOR && p.getLocation().getY() < -60
                        && (plugin.hub() == null || !plugin.hub().leaveBoxWorld(p))) {
                    tp(p, fallbackSpawn()); // el hub no lo sacó: al spawn del mundo principal
                }
            }
            default -> { }
        }
    }

    /**
     * Only drops are cancelled; gains in food still apply.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        // Cancelling any change to a level below 20 keeps the session player's food full.
        if (e.getEntity() instanceof Player p && isSessionPlayer(p) && e.getFoodLevel() < 20) e.setCancelled(true);
    }

    /**
     * Blocks dropping kit items out of the box while the session player is inside.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (isSessionPlayer(e.getPlayer()) && isBoxWorld(e.getPlayer().getWorld())) e.setCancelled(true);
    }

    /** Morir dentro de la caja no hace perder inventario ni nivel. */
    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // Only deaths of the session player in the box keep everything; other players die
        // normally.
        if (isSessionPlayer(e.getEntity()) && isBoxWorld(e.getEntity().getWorld())) {
            e.setKeepInventory(true);
            e.getDrops().clear();
            e.setKeepLevel(true);
            e.setDroppedExp(0);
        }
    }

    /** El jugador de la sesión reaparece en la caja; a otros con estado guardado se les devuelve al tick siguiente. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        // HIGHEST priority runs late, so the respawn location set here overrides ones set by
        // lower-priority handlers.
        Player p = e.getPlayer();
        // Players outside the session get their pending save back one tick after respawning, once
        // they count as alive and online.
        if (!isSessionPlayer(p)) {
            // sin estado guardado: reaparece normal
            if (!saveFile(p.getUniqueId()).exists()) return;
            // The checks run again inside the task because the player's situation can change
            // within that tick.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline() && !p.isDead() && !isSessionPlayer(p) && restoreState(p, true))
                    p.sendMessage(Component.text("Bedrock Box: te devolvimos tu inventario y tu lugar", NamedTextColor.YELLOW));
            }, 1L);
            return;
        }
        World w = Bukkit.getWorld(WORLD);
        // Session player respawns on the centre spot of the box.
        if (w != null) e.setRespawnLocation(safeSpot(w));
    }

    /** Ni perlas de ender ni efectos de consumibles sacan al jugador de la sesión de la caja. */
    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        // Only teleports of the session player that start in the box world are checked.
        if (!isSessionPlayer(e.getPlayer()) || !isBoxWorld(e.getFrom().getWorld())) return;
        PlayerTeleportEvent.TeleportCause cause = e.getCause();
        // Ender pearls and consumable effects are cancelled; other teleports go through, and the
        // tick ends the session if they leave the world.
        if (cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL || cause == PlayerTeleportEvent.TeleportCause.CONSUMABLE_EFFECT)
            e.setCancelled(true);
    }

    /**
     * On join, outsiders get any pending save back after 20 ticks. If there is nothing to return
     * and they are still in the box world, they are sent out. The session player is left to the
     * tick, which handles resume.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // el chequeo va un segundo después del join, ya con la posición final
        Player p = e.getPlayer();
        if (!isSessionPlayer(p)) {
            // si quedó estado guardado se le devuelve; si no, y sigue en la caja, se lo saca
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Players who disconnected again, died, or became the session player in the
                // meantime are skipped.
                if (!p.isOnline() || isSessionPlayer(p) || p.isDead()) return;
                if (restoreState(p, true)) {
                    p.sendMessage(Component.text("Bedrock Box: te devolvimos tu inventario y tu lugar", NamedTextColor.YELLOW));
                } else if (isBoxWorld(p.getWorld()) && (plugin.hub() == null || !plugin.hub().leaveBoxWorld(p))) {
                    // Used only when the hub is missing or could not move the player.
                    stripKit(p); // sin estado que devolver: fuera el kit
                    tp(p, fallbackSpawn());
                }
            }, 20L);
        }
    }

    // las explosiones solo rompen el interior de la caja, nunca bedrock
    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        // Explosions elsewhere are untouched.
        if (!isBoxWorld(e.getLocation().getWorld())) return;
        // Keeps only interior non-bedrock blocks in the blast list, so walls, floor and anything
        // outside survive.
        e.blockList().removeIf(b -> b.getType() == Material.BEDROCK || !inInterior(b));
        e.setYield(0f); // sin drops
    }

    /** Termina la sesión en curso al apagar. */
    void shutdown() {
        // Session ends quietly; the save goes back to the player if they are online, otherwise it
        // waits for their next join.
        if (active()) stop(Bukkit.getConsoleSender(), null, false);
    }
}
