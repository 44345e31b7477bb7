/*
 * Turns commands into in-game effects on players or on coordinates. onCommand parses `/foxy
 * <effect> <target> [options]`, resolves the target to players or a location, and checks each
 * target against the sets of effects barred in particular worlds. It then runs one of the effect
 * methods here or hands the rest of the arguments to one of the game objects built in onEnable.
 * The effects share several pieces of state: the cap of live gift mobs, per-player alert queues
 * drained by a repeating task, freeze deadlines read by several listeners, blocks borrowed by
 * anvil cages, and persistent-data keys marking temporary mobs, trap riders, armed chests and
 * stalker dragons. onEnable creates those keys before registering any listener, and onDisable
 * undoes what is still live.
 */
package com.valrodor.tiktok;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Beehive;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.Campfire;
import org.bukkit.block.Chest;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PigZombie;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.loot.LootContext;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.LootTables;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/** TikTok → juego. Usa /foxy help para la lista de efectos. */
public final class FoxyPlugin extends JavaPlugin implements TabCompleter, Listener {

    /**
     * Every first argument that reaches the per-target dispatch; herobrine and seguidor/seguidores
     * are handled before this list is checked, and help and version even earlier, so they never
     * reach the switch. A name missing from this list is rejected as unknown even if the switch
     * has a case for it. Tab completion offers this list plus herobrine.
     */
    private static final List<String> EFFECTS = List.of(
            "announce", "spawn", "lootchest", "webtrap",
            "waterdrop", "lavapit", "chunkclear", "tntbox",
            "anvilrain", "freeze", "smite", "zombietrap",
            "skeletontrap", "dragon", "bedrockbox", "hub",
            "skyblock", "oneblock", "pvparena", "montana", "towerdef", "vs", "explota",
            "version", "help"
    );

    /** Efectos que rompen bloques: no se usan dentro del Bedrock Box. */
    private static final Set<String> NOT_IN_BEDROCK_BOX = Set.of(
            "chunkclear", "waterdrop", "lavapit", "anvilrain", "dragon", "tntbox", "webtrap", "skyblock");
    /** Efectos que dañarían el mapa de la PVP Arena. */
    private static final Set<String> NOT_IN_PVP_ARENA = Set.of(
            "chunkclear", "lavapit", "webtrap", "skyblock", "tntbox", "lootchest", "waterdrop", "dragon");
    /** Efectos que dañarían los mapas fijos (Sube la montaña, Tower Defense, coliseo). */
    private static final Set<String> NOT_IN_MONTANA = Set.of(
            "chunkclear", "lavapit", "webtrap", "skyblock", "tntbox", "lootchest", "anvilrain", "waterdrop", "dragon");
    /** Efectos que no se aplican a un jugador muerto. */
    private static final Set<String> NOT_WHEN_DEAD = Set.of("lavapit", "chunkclear", "tntbox", "anvilrain", "webtrap");
    /** Efectos que romperían para siempre lo construido en SkyBlock u OneBlock. */
    private static final Set<String> NOT_IN_ISLANDS = Set.of("chunkclear", "tntbox", "lavapit");

    /** Tope global de mobs de regalos vivos a la vez; cada mob de un regalo se apunta en giftMobs. */
    private static final int MAX_GIFT_MOBS = 200;
    /**
     * UUIDs of living entities spawned by spawn, the creepers of tntbox and the zombie and
     * skeleton traps, mounts included. Nothing removes an entry when its mob dies; giftMobRoom
     * prunes dead or missing ones lazily each time the room is asked for.
     */
    private final Set<UUID> giftMobs = new HashSet<>();

    /** Cupos que quedan; antes poda los mobs muertos o desaparecidos. */
    private int giftMobRoom() {
        // Bukkit.getEntity returns null for entities that are not loaded, so mobs that died,
        // despawned or sit in unloaded chunks all leave the set here. Example: 205 entries of
        // which 12 are gone leave 193, so the room is 7. The result can be zero or negative, which
        // callers treat as no room.
        giftMobs.removeIf(id -> {
            Entity e = Bukkit.getEntity(id);
            return e == null || !e.isValid() || e.isDead();
        });
        return MAX_GIFT_MOBS - giftMobs.size();
    }

    /** Mensaje cuando el cupo de mobs de regalos no alcanza. */
    private boolean tooManyMobs(CommandSender sender, String verb) {
        // Always returns false, so a caller can return it directly as the effect's result and the
        // target is not counted as applied in onCommand.
        sender.sendMessage("Error: " + verb + ": tope de " + MAX_GIFT_MOBS
                + " mobs de regalos vivos a la vez (espera a que mueran o se vayan)");
        return false;
    }

    // ── juegos ──
    private Montana montana;
    /**
     * Game objects created once in onEnable and shut down in onDisable; each stays null until
     * onEnable reaches it, which is why onDisable checks every one for null before calling
     * shutdown.
     */
    private TowerDefense towerDefense;
    private ArenaVs arenaVs;
    private PvpArena pvpArena;
    private BedrockBox bedrockBox;
    private Hub hub;
    private Seguidores seguidores;
    private ExplotaPc explota;
    private Herobrine herobrine;
    private SurvivalOp survivalOp;
    private SkyBlock skyBlock;
    private OneBlockGame oneBlock;

    /**
     * Package-level getters that let the other game classes reach one another through the plugin;
     * each returns null if called before onEnable has built that object.
     */
    TowerDefense towerDefense() {
        return towerDefense;
    }

    ArenaVs arenaVs() {
        return arenaVs;
    }

    Montana montana() {
        return montana;
    }

    PvpArena pvpArena() {
        return pvpArena;
    }

    Hub hub() {
        return hub;
    }

    Seguidores seguidores() {
        return seguidores;
    }

    ExplotaPc explota() {
        return explota;
    }

    BedrockBox bedrockBox() {
        return bedrockBox;
    }

    SurvivalOp survivalOp() {
        return survivalOp;
    }

    OneBlockGame oneBlock() {
        return oneBlock;
    }

    /** Tiempo que cada alerta está en pantalla. */
    private static final long ALERT_MS = 2200;
    /** Alerta en cola: se muestra una por jugador cada ALERT_MS y el resto espera. */
    private static final class Alert {
        /**
         * announce compares user and effect exactly, case included, when deciding whether a new
         * alert merges into the last one queued for the same player.
         */
        final String user, effect;
        int count; // tope 1e9 para que sumar agrupados no desborde el int
        Alert(String user, String effect, int count) {
            this.user = user; this.effect = effect; this.count = count;
        }
    }
    /**
     * Per-player FIFO of pending alerts, and the time in ms until which the current alert occupies
     * that player's screen. tickAlerts drops both entries once the player is offline, or once the
     * queue is empty and the last alert's time has passed.
     */
    private final Map<UUID, Deque<Alert>> alertQueues = new HashMap<>();
    private final Map<UUID, Long> alertBusyUntil = new HashMap<>();
    /**
     * When the queue is full, announce discards the oldest alert; with one alert shown every 2.2
     * s, this keeps at most about 33 s of backlog per player.
     */
    private static final int MAX_QUEUE = 15; // tope de alertas en cola por jugador

    /**
     * Written to bordes.yml only when the file does not exist yet. Each key is a world name; its
     * value is either three numbers (centre x, centre z, side) or four (two opposite corner blocks
     * of a rectangle), and applyBorders splits it on spaces or commas. Lines starting with # are
     * YAML comments and carry no data.
     */
    private static final String DEFAULT_BORDERS = "# Borde del mundo (la pared azul de Minecraft) de cada mapa: \u00abMundo: centroX centroZ tama\u00f1o\u00bb.\n# tama\u00f1o = lado del cuadrado en bloques. Calculado sobre lo construido en la superficie de cada mapa\n# superplano (pasto alto, flores, \u00e1rboles, caminos\u2026) + 5 bloques libres por cada lado (pedido del usuario).\n# Se aplica solo cada 10 s (sin reiniciar). Para quitar el borde de un mundo, borra su l\u00ednea.\n#\n# LlegaALaCima (Sube la monta\u00f1a): lo construido va de -384 a 383 en x y en z (768 bloques)\nLlegaALaCima: 0 0 778\n# LobbyFoxy (lobby): lo construido va de -112 a 111 en x y en z (224 bloques)\nLobbyFoxy: 0 0 234\n# Rect\u00e1ngulo (mapas que no son cuadrados): \u00abMundo: x1 z1 x2 z2\u00bb = bloques permitidos (ya con los 5 de margen).\n# El jugador no puede salir del rect\u00e1ngulo (en creativo s\u00ed) y el borde azul cuadrado lo rodea por si acaso.\n# TowerDefenseJapon: lo construido va de x -128 a 127 y de z -224 a 127 (256 \u00d7 352)\nTowerDefenseJapon: -133 -229 132 132\n";

    /**
     * Order matters here: the namespaced keys must exist before any listener that reads persistent
     * data can fire, the hub is built after the Bedrock Box because its constructor receives it,
     * and the listeners that take the hub come after it. Loading fixed maps runs on the first
     * tick, and resuming players' games waits 5 ticks, so it runs after those loads.
     */
    @Override
    public void onEnable() {
        // getCommand returns null when the command is not declared in the plugin descriptor; the
        // command is then simply left unwired instead of failing startup.
        PluginCommand foxy = getCommand("foxy");
        if (foxy != null) {
            foxy.setExecutor(this);
            foxy.setTabCompleter(this);
        }
        superTrapKey = new NamespacedKey(this, "super_trap");
        superTrapByKey = new NamespacedKey(this, "super_trap_by");
        stalkerKey = new NamespacedKey(this, "stalker_dragon");
        riderKey = new NamespacedKey(this, "trap_rider");
        expiresKey = new NamespacedKey(this, "expires");
        noGriefKey = new NamespacedKey(this, "no_grief");
        // The plugin itself listens for freeze, loot chest, temporary-mob, rectangle border,
        // borrowed-block and dragon events.
        getServer().getPluginManager().registerEvents(this, this);
        bedrockBox = new BedrockBox(this);
        getServer().getPluginManager().registerEvents(bedrockBox, this);
        bedrockBox.preloadAfterStartup();
        survivalOp = new SurvivalOp(this);
        getServer().getPluginManager().registerEvents(survivalOp, this);
        skyBlock = new SkyBlock(this);
        getServer().getPluginManager().registerEvents(skyBlock, this);
        oneBlock = new OneBlockGame(this);
        getServer().getPluginManager().registerEvents(oneBlock, this);
        // el mundo del OneBlock solo se carga si su plugin está instalado
        if (OneBlockGame.installed()) safely("oneblock", oneBlock::loadWorld);
        pvpArena = new PvpArena(this);
        getServer().getPluginManager().registerEvents(pvpArena, this);
        montana = new Montana(this);
        getServer().getPluginManager().registerEvents(montana, this);
        towerDefense = new TowerDefense(this);
        getServer().getPluginManager().registerEvents(towerDefense, this);
        arenaVs = new ArenaVs(this);
        getServer().getPluginManager().registerEvents(arenaVs, this);
        explota = new ExplotaPc(this);
        getServer().getPluginManager().registerEvents(explota, this);
        // Runs on the first tick; safely logs any failure under the label "explota" without
        // affecting the other startup tasks.
        Bukkit.getScheduler().runTask(this, () -> safely("explota", explota::loadIfOccupied));
        seguidores = new Seguidores(this);
        getServer().getPluginManager().registerEvents(seguidores, this);
        hub = new Hub(this, bedrockBox);
        getServer().getPluginManager().registerEvents(hub, this);
        // tras el hub: estos usan el hub o viven en el lobby
        getServer().getPluginManager().registerEvents(new Dimensiones(this), this);
        getServer().getPluginManager().registerEvents(new EnderChests(this, hub), this);
        getServer().getPluginManager().registerEvents(new CamasPorJuego(this, hub), this);
        getServer().getPluginManager().registerEvents(new MobsAcciones(this), this);
        // Constructed but neither kept in a field nor registered as a listener here.
        new VisionNocturna(this);
        herobrine = new Herobrine(this, hub);
        getServer().getPluginManager().registerEvents(herobrine, this);
        // cargar los mapas fijos en el primer tick
        Bukkit.getScheduler().runTask(this, () -> safely("cargar los mapas", () -> {
            montana.loadWorld();
            towerDefense.loadWorld();
            arenaVs.loadWorld();
        }));
        // retomar las partidas de los jugadores que ya están conectados
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Each resume has its own safely call, so one game failing to resume does not stop the
            // others.
            safely("pvparena", pvpArena::resumeOnline);
            safely("montana", montana::resumeOnline);
            safely("towerdef", towerDefense::resumeOnline);
            safely("vs", arenaVs::resumeOnline);
        }, 5L);
        // /explota del jugador
        PluginCommand explotaCmd = getCommand("explota");
        // The executor always returns true, so Bukkit never prints the descriptor's usage line;
        // the game object reports its own errors.
        if (explotaCmd != null) explotaCmd.setExecutor((s, c, l, a) -> {
            explota.playerCommand(s, a);
            return true;
        });
        // /seguidores del jugador
        PluginCommand seguidoresCmd = getCommand("seguidores");
        if (seguidoresCmd != null) seguidoresCmd.setExecutor((s, c, l, a) -> {
            seguidores.playerCommand(s, a);
            return true;
        });
        // /lobby: vuelve al lobby
        PluginCommand lobbyCmd = getCommand("lobby");
        if (lobbyCmd != null) lobbyCmd.setExecutor((s, c, l, a) -> {
            if (s instanceof Player p) hub.lobbyCommand(p);
            else s.sendMessage("Solo para jugadores: /foxy hub <jugador> go lobby");
            return true;
        });
        // borde del mundo de bordes.yml, re-aplicado cada 10 s
        Bukkit.getScheduler().runTaskTimer(this, this::applyBorders, 40L, 200L);
        // Alerts are checked every 5 ticks (250 ms), so a queued alert starts at most about a
        // quarter second after the previous one's 2200 ms have run out.
        Bukkit.getScheduler().runTaskTimer(this, this::tickAlerts, 5L, 5L);
        // temporales y dragones guardados en chunks que ya estaban cargados al arrancar
        Bukkit.getScheduler().runTask(this, () -> {
            // Chunks loaded before this listener was registered fired their EntitiesLoadEvent too
            // early to be seen, so expired temporaries and orphan stalker dragons in them are
            // swept once here.
            for (World w : Bukkit.getWorlds()) checkLoadedEntities(w.getEntities());
        });
        getLogger().info("FoxyTikTok listo: /foxy help");
    }

    /**
     * Each shutdown gets its own safely call so one failure does not skip the rest. Stalker
     * dragons are finished from a copy of the list, because finish removes them from stalkers, and
     * without the particle effect. Falling anvils still in the air are removed, every borrowed
     * cage block is restored now instead of after its timer, frozen online players lose the freeze
     * visual, and all per-player maps are cleared.
     */
    @Override
    public void onDisable() {
        if (herobrine != null) safely("herobrine", herobrine::shutdown);
        if (bedrockBox != null) safely("bedrockbox", bedrockBox::shutdown);
        if (survivalOp != null) safely("survivalop", survivalOp::shutdown);
        if (skyBlock != null) safely("skyblock", skyBlock::shutdown);
        if (pvpArena != null) safely("pvparena", pvpArena::shutdown);
        if (montana != null) safely("montana", montana::shutdown);
        if (explota != null) safely("explota", explota::shutdown);
        if (towerDefense != null) safely("towerdef", towerDefense::shutdown);
        if (arenaVs != null) safely("vs", arenaVs::shutdown);
        // dragones acechadores: se quitan sin efecto
        for (StalkerDragon s : new ArrayList<>(stalkers)) safely("dragon", () -> s.finish(false));
        // yunques que aún caen
        for (Entity a : fallingAnvils) if (a.isValid()) a.remove();
        fallingAnvils.clear();
        // devolver ya los bloques prestados por las jaulas
        borrowed.forEach((b, br) -> safely("jaula", () -> restoreBorrowed(b, br.original)));
        borrowed.clear();
        // congelados: descongelar
        for (UUID id : frozenUntil.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.setFreezeTicks(0);
        }
        frozenUntil.clear();
        lastOwnCommand.clear();
        alertQueues.clear();
        alertBusyUntil.clear();
    }

    /** ¿Es un bloque del mapa que el jugador puede cambiar al usarlo (macetas, tartas, camas, etc.)? */
    static boolean changesMapBlock(Material m) {
        // Potted plants and candle cakes are matched by name, every bed colour by the beds tag,
        // and the rest by a fixed list. Example: POTTED_CACTUS and RED_BED return true, STONE
        // returns false.
        if (m == Material.FLOWER_POT || m.name().startsWith("POTTED_")) return true; // macetas
        if (m == Material.CAKE || m.name().endsWith("CANDLE_CAKE")) return true;      // tartas
        if (Tag.BEDS.isTagged(m)) return true;                                       // camas
        return switch (m) {
            case SWEET_BERRY_BUSH, CAVE_VINES, CAVE_VINES_PLANT,
                 CHISELED_BOOKSHELF, LECTERN, DECORATED_POT,
                 COMPOSTER, JUKEBOX,
                 RESPAWN_ANCHOR, BEEHIVE, BEE_NEST,
                 CAULDRON, WATER_CAULDRON, LAVA_CAULDRON, POWDER_SNOW_CAULDRON -> true;
            default -> false;
        };
    }

    /** Ejecuta un paso y registra cualquier fallo sin cortar los siguientes. */
    void safely(String what, Runnable step) {
        // Catches Throwable, not only Exception, so errors thrown by a step are logged at SEVERE
        // with their stack trace instead of escaping to the caller.
        try {
            step.run();
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, what + ": " + t, t);
        }
    }

    // ── borde del mundo ──
    private long bordersStamp = -1;
    /**
     * Keys are lowercased world names, so lookups in applyBorders and onRectBorder ignore case.
     * bordersStamp starts at -1 so the first run always reads the file.
     */
    private final Map<String, double[]> borders = new HashMap<>(); // mundo → {centro x, centro z, lado}
    private final Map<String, double[]> rects = new HashMap<>();   // mundo → {minX, minZ, maxX, maxZ}
    /**
     * Only worlds that this code gave a border are reset when their entry disappears; borders set
     * on other worlds by anything else are left alone.
     */
    private final Set<String> bordersApplied = new HashSet<>();    // mundos a los que se les puso borde

    // ── spawn ──
    private static final int BEE_ANGRY_SECONDS = 30;

    // ── cofres de loot ──
    private static final double TRAP_CHANCE = 0.06;
    /**
     * For a random lootchest the 1 % super-trap roll comes first and the 6 % ordinary-trap roll
     * applies to what is left, so about 5.94 % of random chests end up as ordinary traps.
     */
    private static final double SUPER_TRAP_CHANCE = 0.01;
    /**
     * superTrapKey arms a chest; superTrapByKey holds the gift sender's name, shown in the title
     * when the trap fires.
     */
    private NamespacedKey superTrapKey, superTrapByKey;
    /** Trampas que suelta como mucho un cofre súper trampa. */
    private static final int SUPER_TRAPS_PER_CHEST = 4;

    /**
     * Aplica el borde de bordes.yml a cada mundo (crea el archivo la primera vez y solo lo relee
     * si cambió). Centro y lado se fijan solo si difieren; un mundo sin entrada pierde el borde.
     */
    private void applyBorders() {
        // If writing the default file fails, a warning is logged and the method carries on. A
        // missing file has lastModified 0, which differs from the stamp, and reads as an empty
        // configuration, so no world receives a border.
        File f = new File(getDataFolder(), "bordes.yml");
        try {
            if (!f.exists()) {
                getDataFolder().mkdirs();
                Files.writeString(f.toPath(), DEFAULT_BORDERS, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            getLogger().warning("bordes.yml: no se pudo escribir: " + e);
        }
        // Because the file's modification time is compared on each 10 s run, an edit takes effect
        // on the next run without a restart.
        if (f.lastModified() != bordersStamp) { // solo se relee si cambió
            bordersStamp = f.lastModified();
            borders.clear();
            rects.clear();
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            // getKeys(false) returns only top-level keys, one per world.
            for (String key : y.getKeys(false)) {
                // Values are split on runs of whitespace or commas, so "0 0 234" and "0,0,234"
                // both give three tokens. A value with fewer than three tokens adds nothing and
                // logs no warning.
                String[] p = String.valueOf(y.get(key)).trim().split("[\\s,]+");
                try {
                    String mundo = key.toLowerCase(Locale.ROOT);
                    if (p.length >= 4) { // rectángulo: x1 z1 x2 z2
                        // Corners may be given in any order; min and max normalise them before
                        // use.
                        double x1 = Math.min(Double.parseDouble(p[0]), Double.parseDouble(p[2]));
                        double x2 = Math.max(Double.parseDouble(p[0]), Double.parseDouble(p[2]));
                        double z1 = Math.min(Double.parseDouble(p[1]), Double.parseDouble(p[3]));
                        double z2 = Math.max(Double.parseDouble(p[1]), Double.parseDouble(p[3]));
                        // el rectángulo limita en firme; el borde cuadrado lo rodea
                        rects.put(mundo, new double[]{x1, z1, x2, z2});
                        // The +1 turns block coordinates into block edges. Example: "-133 -229 132
                        // 132" gives x from -133 to 132 and z from -229 to 132; the centre is
                        // (-133+132+1)/2 = 0 by (-229+132+1)/2 = -48, and the side is max(266,
                        // 362) = 362, so the square covers both block ranges.
                        borders.put(mundo, new double[]{
                                (x1 + x2 + 1) / 2.0, (z1 + z2 + 1) / 2.0,
                                Math.max(x2 - x1 + 1, z2 - z1 + 1)});
                    } else if (p.length >= 3) { // cuadrado: centroX centroZ lado
                        // The side is forced to at least 1 block; the centre is used as written.
                        borders.put(mundo, new double[]{
                                Double.parseDouble(p[0]), Double.parseDouble(p[1]), Math.max(1, Double.parseDouble(p[2]))});
                    }
                } catch (NumberFormatException e) {
                    // A bad number in one entry skips only that entry; the others still load.
                    getLogger().warning("bordes.yml: valor no válido en " + key + ": " + y.get(key));
                }
            }
        }
        // Runs on every call, even when the file was not reread, so worlds loaded after startup
        // still receive their border on the next run.
        for (World w : Bukkit.getWorlds()) {
            String mundo = w.getName().toLowerCase(Locale.ROOT);
            double[] b = borders.get(mundo);
            if (b == null) { // sin entrada: se quita el borde que le habíamos puesto
                if (bordersApplied.remove(mundo)) {
                    w.getWorldBorder().reset();
                    getLogger().info("Borde de " + w.getName() + " quitado");
                }
                continue;
            }
            bordersApplied.add(mundo);
            WorldBorder wb = w.getWorldBorder();
            // The 0.01-block tolerance avoids calling setCenter when the border already sits at
            // the configured centre apart from rounding.
            if (Math.abs(wb.getCenter().getX() - b[0]) > 0.01 || Math.abs(wb.getCenter().getZ() - b[1]) > 0.01) {
                wb.setCenter(b[0], b[1]);
            }
            // Warning distance and the log line follow only a size change, so a border that is
            // already correct logs nothing every 10 s.
            if (Math.abs(wb.getSize() - b[2]) > 0.01) {
                wb.setSize(b[2]);
                wb.setWarningDistance(3);
                getLogger().info("Borde de " + w.getName() + ": " + (int) b[2] + " bloques alrededor de "
                        + b[0] + ", " + b[1]);
            }
        }
    }

    /** Límite de los mapas rectangulares: quien no está en creativo ni espectador no sale del rectángulo. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRectBorder(PlayerMoveEvent e) {
        // Runs for every movement event, so the cheapest exits come first: no rectangles at all,
        // then a move that stays inside the same block column (only height or rotation changed).
        if (rects.isEmpty()) return;
        Location to = e.getTo();
        if (to == null) return;
        if (to.getBlockX() == e.getFrom().getBlockX() && to.getBlockZ() == e.getFrom().getBlockZ()) return;
        double[] r = rects.get(to.getWorld().getName().toLowerCase(Locale.ROOT));
        if (r == null) return;
        var gm = e.getPlayer().getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return;
        // Block N covers N to N+1, so with x1 -133 and x2 132 any x from -133.0 up to, but not
        // including, 133.0 is inside.
        double x = to.getX(), z = to.getZ();
        // el bloque N ocupa de N a N+1
        if (x >= r[0] && x < r[2] + 1 && z >= r[1] && z < r[3] + 1) return;
        Location back = to.clone();
        // Clamps the destination to 0.3 blocks inside the rectangle's edge on each axis while
        // keeping the attempted height, yaw and pitch. Example: with x2 132, an attempted x of
        // 133.4 becomes 132.7.
        back.setX(Math.max(r[0] + 0.3, Math.min(r[2] + 0.7, x)));
        back.setZ(Math.max(r[1] + 0.3, Math.min(r[3] + 0.7, z)));
        e.setTo(back);
        e.getPlayer().sendActionBar(Component.text("⛔ Límite del mapa", NamedTextColor.RED));
    }

    // ── alertas: cola por jugador ──
    private void tickAlerts() {
        // For each queued player: drop the entry when the player is offline, or when the queue is
        // empty and the last alert's time is over; otherwise show the next alert once the previous
        // one has expired. An empty queue still inside its busy window is kept, so an alert
        // announced during that window waits its turn.
        long now = System.currentTimeMillis();
        var it = alertQueues.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Player p = Bukkit.getPlayer(entry.getKey());
            Deque<Alert> q = entry.getValue();
            long busy = alertBusyUntil.getOrDefault(entry.getKey(), 0L);
            if (p == null || (q.isEmpty() && now >= busy)) { // desconectado o cola vacía: fuera
                // The iterator's own remove is used because the map is being iterated.
                it.remove();
                alertBusyUntil.remove(entry.getKey());
            } else if (!q.isEmpty() && now >= busy) {
                showAlert(p, q.pollFirst());
                alertBusyUntil.put(entry.getKey(), now + ALERT_MS);
            }
        }
    }

    private void showAlert(Player p, Alert a) {
        // The title times 150 + 1800 + 250 ms add up to ALERT_MS, so the next alert starts as this
        // one finishes fading.
        Component sub = Component.text("te ha enviado ", NamedTextColor.WHITE)
                .append(Component.text("x" + a.count + " ", NamedTextColor.YELLOW))
                .append(Component.text(a.effect, NamedTextColor.AQUA));
        p.showTitle(Title.title(Component.text(a.user, NamedTextColor.GOLD), sub,
                Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1800), Duration.ofMillis(250))));
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.6f);
    }

    /**
     * /foxy announce <jugador> <cantidad> <usuario>|<efecto> — encola el aviso «Usuario te ha
     * enviado xN Efecto» para el jugador; avisos iguales seguidos se suman.
     */
    private boolean announce(CommandSender sender, Player target, String[] args) {
        // target is null when the command used an at location, since resolveTargets supplies no
        // players in that case.
        if (target == null) {
            sender.sendMessage("Error: announce necesita un jugador (no una posición)"); return false;
        }
        if (args.length < 2) {
            sender.sendMessage("Error: uso: /foxy announce <jugador> <cantidad> <usuario>|<efecto>"); return false;
        }
        // The count falls back to 1 for a non-number and is clamped to 1..1,000,000. The remaining
        // words are rejoined with spaces and split at the first '|'. Example: "20 Some User|Roses"
        // gives count 20, user "Some User" and effect "Roses"; without '|' the whole text is the
        // user.
        int count = clamp(parseInt(args[0], 1), 1, 1_000_000);
        String body = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        int bar = body.indexOf('|');
        String user = (bar >= 0 ? body.substring(0, bar) : body).trim();
        String effect = (bar >= 0 ? body.substring(bar + 1) : "").trim();
        if (user.isEmpty()) user = "Alguien";
        if (effect.isEmpty()) effect = "un regalo";
        Deque<Alert> q = alertQueues.computeIfAbsent(target.getUniqueId(), k -> new ArrayDeque<>());
        Alert last = q.peekLast();
        // Only the newest queued alert can absorb a new one, so identical alerts with a different
        // one between them stay separate. Example: a queued x5 plus a matching x3 becomes x8. The
        // sum is done in long and capped at 1,000,000,000.
        if (last != null && last.user.equals(user) && last.effect.equals(effect)) {
            last.count = (int) Math.min(1_000_000_000L, (long) last.count + count); // se suma al último
        } else {
            while (q.size() >= MAX_QUEUE) q.pollFirst(); // cola llena: se descarta lo más viejo
            q.addLast(new Alert(user, effect, count));
        }
        return true;
    }

    /**
     * Dispatch order: help and version first, then herobrine and seguidor/seguidores, which do
     * their own parsing, then herobrine.hold, which may consume the command, and only then the
     * EFFECTS check. After the targets are resolved, each location passes the world guards and
     * goes through the effect switch. A failing target is reported and skipped, and the summary
     * counts only targets whose effect returned true. The method always returns true, so Bukkit
     * never prints the descriptor's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // los argumentos vacíos se descartan antes de despachar
        String[] a = Arrays.stream(args).filter(s -> !s.isEmpty()).toArray(String[]::new);
        // Because empty arguments were filtered out, a command typed with double spaces still has
        // its effect in a[0] and its target right after.
        if (a.length == 0 || a[0].equalsIgnoreCase("help")) { sendHelp(sender); return true; }
        if (a[0].equalsIgnoreCase("version")) {
            sender.sendMessage("FoxyTikTok " + getPluginMeta().getVersion());
            return true;
        }

        // Matching uses the lowercased name, while error messages echo a[0] as it was typed.
        String effect = a[0].toLowerCase(Locale.ROOT);
        if (effect.equals("herobrine")) { herobrine.command(sender, a); return true; }
        if (effect.equals("seguidor") || effect.equals("seguidores")) { seguidores.command(sender, a); return true; }
        if (herobrine != null && herobrine.hold(sender, a)) return true;
        if (!EFFECTS.contains(effect)) {
            sender.sendMessage("Error: efecto desconocido \"" + a[0] + "\". Usa /foxy help"); return true;
        }

        // en spawn el objetivo va después de la entidad
        int targetIndex = effect.equals("spawn") ? 2 : 1;
        // Example: "spawn zombie Alex" has the entity at a[1] and the target at a[2], so spawn
        // needs at least three arguments and every other effect at least two.
        if (a.length <= targetIndex) {
            sender.sendMessage("Error: falta el objetivo. Usa /foxy help"); return true;
        }
        Targets targets = resolveTargets(sender, a, targetIndex);
        if (targets == null) return true;
        // rest holds the options after the target; for "at 10 64 -5 world_nether 3" it starts at
        // "3", because the world name was consumed as part of the target.
        String[] rest = Arrays.copyOfRange(a, targets.nextIndex, a.length);

        int applied = 0;
        // locations and players run in parallel; for an at target the players list is empty, so
        // player is null and player-only effects report an error.
        for (int index = 0; index < targets.locations.size(); index++) {
            Location origin = targets.locations.get(index);
            Player player = index < targets.players.size() ? targets.players.get(index) : null;
            // Guards run in order, and the first match reports the problem and skips only this
            // target; other players matched by a selector still receive the effect.
            if (NOT_IN_BEDROCK_BOX.contains(effect)
                    && origin.getWorld() != null && origin.getWorld().getName().equals("foxy_bedrockbox")) {
                sender.sendMessage("Error: " + effect + " no se usa dentro del Bedrock Box (rompería la caja)");
                continue;
            }
            // el lobby está protegido
            if ((NOT_IN_BEDROCK_BOX.contains(effect) || effect.equals("lootchest"))
                    && hub != null && hub.isLobby(origin.getWorld())) {
                sender.sendMessage("Error: " + effect + " no se usa en el lobby (está protegido)");
                continue;
            }
            // Dead players are skipped only for effects listed in NOT_WHEN_DEAD; every other
            // effect still runs on a dead target.
            if (player != null && player.isDead() && NOT_WHEN_DEAD.contains(effect)) {
                sender.sendMessage("Error: " + effect + ": " + player.getName() + " está muerto (espera a que reaparezca)");
                continue;
            }
            // The message wording depends on the effect: chunkclear gets a different verb from the
            // other barred effects.
            if (NOT_IN_ISLANDS.contains(effect) && SkyBlock.isSkyWorld(origin.getWorld())) {
                sender.sendMessage("Error: " + effect + " no se usa en SkyBlock ("
                        + (effect.equals("chunkclear") ? "borraría" : "rompería") + " la isla para siempre)");
                continue;
            }
            if (NOT_IN_ISLANDS.contains(effect) && OneBlockGame.isObWorld(origin.getWorld())) {
                sender.sendMessage("Error: " + effect + " no se usa en el OneBlock ("
                        + (effect.equals("chunkclear") ? "borraría" : "rompería") + " todo lo construido para siempre)");
                continue;
            }
            if (NOT_IN_PVP_ARENA.contains(effect) && PvpArena.isArenaWorld(origin.getWorld())) {
                sender.sendMessage("Error: " + effect + " no se usa en la PVP Arena (dañaría el mapa)");
                continue;
            }
            // NOT_IN_MONTANA is shared by the Tower Defense, arena and climbing worlds.
            if (NOT_IN_MONTANA.contains(effect) && TowerDefense.isTdWorld(origin.getWorld())) {
                sender.sendMessage("Error: " + effect + " no se usa en el Tower Defense (dañaría el mapa)");
                continue;
            }
            if (NOT_IN_MONTANA.contains(effect) && ArenaVs.isVsWorld(origin.getWorld())) {
                sender.sendMessage("Error: " + effect + " no se usa en el coliseo (dañaría el mapa)");
                continue;
            }
            if (NOT_IN_MONTANA.contains(effect) && Montana.isClimbWorld(origin.getWorld())) {
                sender.sendMessage("Error: " + effect + " no se usa en Sube la montaña (dañaría el mapa)");
                continue;
            }
            // Exceptions from one target are caught here so the loop goes on; the message shows
            // the exception's text, or its class name when there is none.
            try {
                boolean ok;
                switch (effect) {
                    case "announce"  -> ok = announce(sender, player, rest);
                    case "spawn"     -> ok = spawn(sender, a[1], origin, player, rest);
                    case "lootchest" -> ok = lootChest(sender, origin, player, rest);
                    case "webtrap"   -> ok = webTrap(origin, player);
                    case "waterdrop" -> ok = waterDrop(sender, player, rest);
                    case "lavapit"   -> ok = lavaPit(sender, origin, player);
                    case "chunkclear"-> ok = chunkClear(origin, player);
                    case "tntbox"    -> ok = tntBox(origin, player, rest);
                    case "freeze"    -> ok = freeze(sender, player, rest);
                    case "smite"     -> ok = smite(sender, player, rest);
                    case "anvilrain" -> {
                        ok = anvilCage(origin, player);
                        if (!ok) sender.sendMessage("Error: no hay espacio para la jaula (demasiado cerca del techo del mundo)");
                    }
                    // The trap is refused outright unless the room left covers one mob per
                    // OP_ZOMBIES row (10); the mounts spawned with some rows are recorded in
                    // giftMobs too but are not part of this check. Any words after the target
                    // become the mobs' name, or null when there are none.
                    case "zombietrap"   -> ok = (giftMobRoom() < OP_ZOMBIES.length)
                                    ? tooManyMobs(sender, effect)
                                    : zombieTrap(origin, player, rest.length > 0 ? String.join(" ", rest) : null);
                    // Same rule as the zombie trap, with one mob per SKELETON_TRAP row (10) as the
                    // required room.
                    case "skeletontrap" -> ok = (giftMobRoom() < SKELETON_TRAP.length)
                                    ? tooManyMobs(sender, effect)
                                    : skeletonTrap(origin, player, rest.length > 0 ? String.join(" ", rest) : null);
                    case "dragon"       -> ok = stalkerDragon(sender, player, rest);
                    case "bedrockbox" -> ok = bedrockBox.command(sender, player, rest);
                    case "hub"        -> ok = hub.command(sender, player, rest);
                    case "skyblock"   -> ok = skyBlock.command(sender, origin, player, rest);
                    case "oneblock"   -> ok = oneBlock.command(sender, player, rest);
                    case "pvparena"   -> ok = pvpArena.command(sender, player, rest);
                    case "montana"    -> ok = montana.command(sender, player, rest);
                    case "towerdef"   -> ok = towerDefense.command(sender, player, rest);
                    case "vs"         -> ok = arenaVs.command(sender, player, rest);
                    case "explota"    -> ok = explota.command(sender, player, rest);
                    default          -> ok = false;
                }
                if (ok) applied++;
            } catch (Exception ex) {
                sender.sendMessage("Error: " + effect + " falló: "
                        + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()));
                getLogger().log(Level.WARNING, effect + " falló: " + ex, ex);
            }
        }
        // los juegos solo confirman subcomandos que no sean status
        if (applied > 0 && !effect.equals("announce") && !effect.equals("bedrockbox")
                && !effect.equals("hub") && !effect.equals("explota")
                && (!(effect.equals("pvparena") || effect.equals("montana") || effect.equals("towerdef")
                        || effect.equals("vs"))
                        || rest.length > 0 && !rest[0].equalsIgnoreCase("status"))) {
            // Reached only when at least one target succeeded. The summary is never sent for
            // announce, bedrockbox, hub or explota, and for pvparena, montana, towerdef and vs
            // only when a subcommand is given and it is not status. Example: "vs Alex status"
            // prints nothing here, while "spawn zombie Alex" prints the applied count.
            sender.sendMessage("FoxyTikTok: " + effect + " aplicado a " + applied + " objetivo(s).");
        }
        return true;
    }

    /**
     * Text only; the real parsing lives in onCommand, the effect methods and the game objects.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("FoxyTikTok — /foxy <efecto> <objetivo> [opciones]");
        sender.sendMessage(" objetivo: jugador, @p/@a/@r, o: at <x> <y> <z> [mundo]");
        sender.sendMessage(" herobrine on|off|status  (test <jugador> = ahora, para probar)");
        sender.sendMessage(" seguidores on|off|status  (aviso en pantalla de cada nuevo seguidor; el jugador: /seguidores)");
        sender.sendMessage(" explota <jugador> start | stop | reset | new | delete | status  (mundo plano con casas y árboles de TNT; el jugador: /explota o la vara de blaze)");
        sender.sendMessage(" announce <jugador> <cantidad> <usuario>|<efecto>  (\"Juano te ha enviado x20 Zombies\")");
        sender.sendMessage(" spawn <entidad> <objetivo> [cantidad] [nombre]  (entidades extra: bee_angry, creeper_charged)");
        sender.sendMessage(" lootchest <objetivo> [random|op|trap|supertrap] [nombre]");
        sender.sendMessage(" anvilrain <objetivo>  (jaula de obsidiana sin techo + 9 yunques mortales; se quita a los 10 s)");
        sender.sendMessage(" freeze <jugador> [segundos=10]  (congelado: no se mueve, ve escarcha)");
        sender.sendMessage(" smite <jugador> [corazones=5]  (rayo que quita esos corazones aunque lleve armadura; con poca vida salta el tótem)");
        sender.sendMessage(" webtrap <objetivo>");
        sender.sendMessage(" waterdrop <jugador> [altura=75]  (el balde queda en el inventario, no en la barra)");
        sender.sendMessage(" lavapit <objetivo>");
        sender.sendMessage(" bedrockbox <jugador> start [tamaño=9] [segundos=10] | reset | stop | status  (llenar la caja y aguantar)");
        sender.sendMessage("   ayudas: fill [n] | filllayer [capas] | haste [s] | heal  ·  castigos: tnt [n] | lightning | hole | prison [s] | mobs [n] | clear");
        sender.sendMessage(" skyblock <objetivo> island [random|tree|ores|sand|nether|farm|end] | blockrain [n=16] [random|ores|cobble|sand|wood|dirt] | hole [s=8] | launch [fuerza=2] | rescue");
        sender.sendMessage(" oneblock <jugador> rescue | levelup [n=1] | leveldown [n=1] | status  (plugin Oneblock; islas, lluvias, agujero y lanzar: los de skyblock)");
        sender.sendMessage(" towerdef <jugador> start | stop | pause | resume | reset | status | reload | wave | enemy <tipo|random> [n=1] [nombre] | boss [ravager|giant] [nombre] | tower <archer|ice|fire|golem|cannon|lightning|warden|blaze|witch|random> [nombre] | heal [n] | hit [n] | nuke | freeze [s]");
        sender.sendMessage(" vs <jugador> start | stop | pause | resume | reset | status | reload | battle | join <rojo|azul|auto> <nick> | spawn <tipo|random> [n=1] [team=rojo|azul] [nick] | boss <ravager|giant|warden|random> [nick] | heal | rage [s] | shield [s] | lightning [n] | bomb | freeze [s] | traitor  (con [team=] [nick])");
        sender.sendMessage(" montana <jugador> start | stop | reset | status | tp <start|finish|random|back|next> | mob <tipo|random> [n=1] [kb=2] [weapon=…] [nombre] | tnt [n=1] [nombre] | launch | push | lightning | heal");
        sender.sendMessage(" pvparena <jugador> start [meta=5] | stop | reset | status | setspawn | champion <tipo|random> [nivel] [nombre] | wave <n> [tipo] [nivel] [nombre]");
        sender.sendMessage("   kit <pieza|armor|all> [up|wood…netherite] | enchant <sharpness|protection|fire|knockback|power> | heal [corazones|all] | hearts [n=3] (corazones extra que se suman) | buff <streamer|espectadores> <efecto> [s] | hazard <tnt|lightning> [nombre]");
        sender.sendMessage(" chunkclear <objetivo>");
        sender.sendMessage(" tntbox <objetivo> [creepers=4] [nombre]");
        sender.sendMessage(" zombietrap <objetivo> [nombre]  (10 tipos de zombies con netherite encantado)");
        sender.sendMessage(" skeletontrap <objetivo> [nombre]  (rayos + caballos esqueleto con jinetes y esqueletos a pie; armadura al azar)");
        sender.sendMessage(" dragon <jugador> [segundos=60, 0 = hasta que lo maten] [nombre]  (Ender Dragon que acecha al jugador; overworld y Nether)");
    }

    // ── resolución de objetivo ──
    private record Targets(List<Location> locations, List<Player> players, int nextIndex) {
    }

    /** Resuelve el objetivo que empieza en a[index]: jugador(es) o "at". null = error ya avisado. */
    private Targets resolveTargets(CommandSender sender, String[] a, int index) {
        // Returns the target locations, the matching players (empty for at) and the index of the
        // first word after the target. at needs three numbers; a fourth word is taken as the world
        // only if a loaded world has exactly that name, otherwise it stays for the effect's
        // options and the first loaded world is used.
        String spec = a[index];
        if (spec.equalsIgnoreCase("at")) {
            if (a.length < index + 4) {
                sender.sendMessage("Error: uso: at <x> <y> <z> [mundo]");
                return null;
            }
            try {
                double x = Double.parseDouble(a[index + 1]);
                double y = Double.parseDouble(a[index + 2]);
                double z = Double.parseDouble(a[index + 3]);
                int next = index + 4;
                World world = Bukkit.getWorlds().get(0);
                if (a.length > next && Bukkit.getWorld(a[next]) != null) {
                    world = Bukkit.getWorld(a[next]);
                    next++;
                }
                // parseDouble accepts "NaN" and "Infinity", which is why finiteness is tested
                // before the border check. Height must be at least the world's minimum and below
                // its maximum, for example -64 up to 319 in a default overworld.
                Location origin = new Location(world, x, y, z);
                // NaN/infinito o fuera del borde o de la altura del mundo
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                        || !world.getWorldBorder().isInside(origin)
                        || y < world.getMinHeight() || y >= world.getMaxHeight()) {
                    sender.sendMessage("Error: coordenadas fuera del mundo");
                    return null;
                }
                List<Location> locations = new ArrayList<>();
                locations.add(origin);
                return new Targets(locations, new ArrayList<>(), next);
            } catch (NumberFormatException e) {
                sender.sendMessage("Error: coordenadas inválidas");
                return null;
            }
        }
        List<Player> players = new ArrayList<>();
        // Selectors go through Bukkit.selectEntities with the sender as context, so @p is nearest
        // to the sender; non-player entities a selector matches are dropped.
        if (spec.startsWith("@")) {
            try {
                for (Entity entity : Bukkit.selectEntities(sender, spec)) {
                    if (entity instanceof Player p) players.add(p);
                }
            } catch (IllegalArgumentException e) {
                sender.sendMessage("Error: selector inválido " + spec);
                return null;
            }
        } else {
            // A plain name must match an online player's full name; getPlayerExact ignores case.
            Player p = Bukkit.getPlayerExact(spec);
            if (p != null) players.add(p);
        }
        if (players.isEmpty()) {
            sender.sendMessage("Error: jugador no encontrado: " + spec);
            return null;
        }
        List<Location> locations = new ArrayList<>();
        // Each player's location is captured now, and the effects run on these snapshots rather
        // than on where the player moves afterwards.
        for (Player p : players) locations.add(p.getLocation());
        return new Targets(locations, players, index + 1);
    }

    // ── efectos ──
    private boolean spawn(CommandSender sender, String rawType, Location origin, Player target, String[] rest) {
        // Options: an optional count, taken only if rest[0] is a plain integer and clamped to
        // 1..50, then the remaining words as a custom name. Example: "5 Fox Army" spawns 5 mobs
        // named "Fox Army"; "Fox" spawns one named "Fox".
        int count = 1;
        int at = 0;
        if (rest.length > 0 && isInteger(rest[0])) {
            count = clamp(parseInt(rest[0], 1), 1, 50);
            at = 1;
        }
        String name = joinFrom(rest, at);

        // Stripping "minecraft:" makes "minecraft:zombie" and "zombie" the same key. Two aliases
        // each select angry bees and charged creepers, which are spawned as the base type and
        // changed afterwards.
        String type = rawType.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        boolean angryBee = type.equals("bee_angry") || type.equals("angry_bee");
        boolean chargedCreeper = type.equals("creeper_charged") || type.equals("charged_creeper");
        String base = angryBee ? "bee" : chargedCreeper ? "creeper" : type;

        EntityType entityType = null;
        // solo caracteres válidos de clave; si no, fromString lanzaría
        if (base.matches("[a-z0-9_.\\-/:]+")) {
            NamespacedKey key = NamespacedKey.fromString(base);
            if (key != null) entityType = Registry.ENTITY_TYPE.get(key);
        }
        // Unknown, non-spawnable and player types are all rejected with the name as typed.
        if (entityType == null || !entityType.isSpawnable() || entityType == EntityType.PLAYER) {
            sender.sendMessage("Error: entidad desconocida \"" + rawType + "\"");
            return false;
        }
        // Ender Dragon y Wither no entran en el lobby, los mapas fijos ni el Bedrock Box
        World dw = origin.getWorld();
        if ((entityType == EntityType.ENDER_DRAGON || entityType == EntityType.WITHER) && dw != null
                && ((hub != null && hub.isLobby(dw)) || PvpArena.isArenaWorld(dw)
                || Montana.isClimbWorld(dw)
                || TowerDefense.isTdWorld(dw) || ArenaVs.isVsWorld(dw)
                || dw.getName().equals("foxy_bedrockbox"))) {
            sender.sendMessage("Error: " + type + " no se usa en este mapa (está protegido)");
            return false;
        }

        // cupo global: se recorta el lote al hueco disponible (solo entidades vivas)
        if (entityType.isAlive()) {
            // The batch is trimmed to the room left instead of being refused: with room for 3, a
            // request for 10 spawns 3. Non-living entities skip the cap entirely.
            count = Math.min(count, giftMobRoom());
            if (count <= 0) return tooManyMobs(sender, "spawn");
        }

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        int blocked = 0;
        for (int i = 0; i < count; i++) {
            // Each entity lands at a random spot within 2.5 blocks horizontally of the origin and
            // 0.2 above it.
            Location spot = origin.clone().add(rng.nextDouble(-2.5, 2.5), 0.2, rng.nextDouble(-2.5, 2.5));
            Entity entity = origin.getWorld().spawnEntity(spot, entityType);
            // un mob vivo que no quedó válido lo bloqueó el mapa
            if (entity instanceof LivingEntity && !entity.isValid()) {
                blocked++;
                continue;
            }
            if (entity instanceof LivingEntity) giftMobs.add(entity.getUniqueId());
            if (name != null && !name.isBlank()) {
                entity.customName(Component.text(name, NamedTextColor.GOLD));
                entity.setCustomNameVisible(true);
            }
            MobsAcciones.sinQuemarse(entity);
            if (chargedCreeper && entity instanceof Creeper creeper) creeper.setPowered(true);
            if (angryBee && entity instanceof Bee bee) keepBeeAngry(bee, target);
            // Bees are left out because keepBeeAngry already aims them, and iron and snow golems
            // get no target.
            if (entity instanceof Mob mob && target != null && !(entity instanceof Bee)
                    && entityType != EntityType.IRON_GOLEM && entityType != EntityType.SNOW_GOLEM) {
                mob.setTarget(target);
            }
        }
        // Blocked spawns still use up loop turns, so a batch can end smaller than asked; the
        // effect fails only when every single spawn was blocked.
        if (blocked == count) {
            sender.sendMessage("Error: spawn: no se pudo aparecer aquí (mapa protegido)");
            return false;
        }
        origin.getWorld().spawnParticle(Particle.POOF, origin.clone().add(0, 1, 0), 30, 1.5, 0.8, 1.5, 0.02);
        return true;
    }

    /** La abeja se calma sola: se le renueva la rabia cada segundo durante BEE_ANGRY_SECONDS. */
    private void keepBeeAngry(Bee bee, Player target) {
        // Anger starts at 700 ticks. Each second it is raised to at least 100 and hasStung is
        // cleared so the bee can sting again. The target is looked up again by UUID and set only
        // while alive and in the bee's world. The task stops after 30 runs or once the bee is
        // gone.
        bee.setAnger(700);
        bee.setHasStung(false);
        if (target != null) bee.setTarget(target);
        UUID targetId = target != null ? target.getUniqueId() : null;
        new BukkitRunnable() {
            int seconds = 0;
            @Override
            public void run() {
                if (!bee.isValid() || ++seconds > BEE_ANGRY_SECONDS) {
                    cancel();
                    return;
                }
                bee.setAnger(Math.max(bee.getAnger(), 100));
                bee.setHasStung(false); // que pueda volver a picar
                Player p = targetId != null ? Bukkit.getPlayer(targetId) : null;
                if (p != null && !p.isDead() && p.getWorld().equals(bee.getWorld())) bee.setTarget(p);
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    // ── cofres de loot ──
    private enum Rarity {
        //             etiqueta     color                      peso bono(min-max) encant.(min-max)
        COMUN       ("Común",     NamedTextColor.WHITE,        55, 2,  4,  5, 12),
        RARO        ("Raro",      NamedTextColor.AQUA,         28, 3,  5, 12, 20),
        EPICO       ("Épico",     NamedTextColor.LIGHT_PURPLE, 13, 4,  6, 20, 30),
        LEGENDARIO  ("LEGENDARIO",NamedTextColor.GOLD,          4, 5,  7, 30, 30);

        /**
         * Weights add up to 100 (55+28+13+4), so the chances are 55 % common, 28 % rare, 13 % epic
         * and 4 % legendary. minBonus..maxBonus is the inclusive number of extra items;
         * minEnchant..maxEnchant is the inclusive enchanting level for drops marked to enchant.
         */
        final String label;
        final NamedTextColor color;
        final int weight, minBonus, maxBonus, minEnchant, maxEnchant;
        Rarity(String label, NamedTextColor color, int weight, int minBonus, int maxBonus, int minEnchant, int maxEnchant) {
            this.label = label; this.color = color; this.weight = weight;
            this.minBonus = minBonus; this.maxBonus = maxBonus;
            this.minEnchant = minEnchant; this.maxEnchant = maxEnchant;
        }
    }

    /** Trampas del cofre súper trampa, con su peso. */
    private enum SuperTrap {
        /**
         * Weights add up to 69; triggerSuperTrap draws without replacement, so one chest never
         * repeats a trap. With all nine available, TNT's first-draw chance is 10/69, about 14.5 %.
         */
        TNT(10), CREEPERS(10), ZOMBIES(10), SPIDERS(9), LAVA(7), ANVILS(8), SKELETONS(9), WARDEN(3), WITHER(3);

        final int weight;
        SuperTrap(int weight) {
            this.weight = weight;
        }
    }

    /**
     * Entity key names; spawnTrapMobs skips any name the running server does not know or cannot
     * spawn.
     */
    private static final String[] ZOMBIE_TYPES = {"zombie", "husk", "drowned", "zombie_villager"};
    private static final String[] SKELETON_TYPES = {"skeleton", "stray", "bogged", "wither_skeleton", "parched"};

    /** Tablas de loot vanilla de cada rareza. */
    private static final EnumMap<Rarity, LootTables[]> VANILLA_LOOT = new EnumMap<>(Map.of(
            Rarity.COMUN, new LootTables[]{LootTables.SIMPLE_DUNGEON, LootTables.ABANDONED_MINESHAFT,
                    LootTables.SPAWN_BONUS_CHEST, LootTables.IGLOO_CHEST, LootTables.SHIPWRECK_SUPPLY,
                    LootTables.PILLAGER_OUTPOST, LootTables.VILLAGE_WEAPONSMITH, LootTables.VILLAGE_TOOLSMITH},
            Rarity.RARO, new LootTables[]{LootTables.DESERT_PYRAMID, LootTables.JUNGLE_TEMPLE,
                    LootTables.BURIED_TREASURE, LootTables.SHIPWRECK_TREASURE, LootTables.NETHER_BRIDGE,
                    LootTables.RUINED_PORTAL, LootTables.STRONGHOLD_CORRIDOR},
            Rarity.EPICO, new LootTables[]{LootTables.WOODLAND_MANSION, LootTables.BASTION_OTHER,
                    LootTables.ANCIENT_CITY, LootTables.STRONGHOLD_LIBRARY},
            Rarity.LEGENDARIO, new LootTables[]{LootTables.END_CITY_TREASURE, LootTables.BASTION_TREASURE,
                    LootTables.ANCIENT_CITY}));

    /** Objeto extra: material, cantidad mín-máx, peso y si se encanta. */
    private record Drop(Material material, int min, int max, int weight, boolean enchant) {
        /**
         * Plain stack of min..max items that is never enchanted.
         */
        static Drop of(Material material, int min, int max, int weight) {
            return new Drop(material, min, max, weight, false);
        }

        /**
         * Single item enchanted in makeItem with a level taken from the chest's rarity.
         */
        static Drop ench(Material material, int weight) {
            return new Drop(material, 1, 1, weight, true);
        }
    }

    /** Objetos extra que se añaden al loot vanilla según la rareza. */
    private static final EnumMap<Rarity, List<Drop>> BONUS = new EnumMap<>(Map.of(
            Rarity.COMUN, List.of(
                    Drop.of(Material.BREAD, 4, 12, 10), Drop.of(Material.COOKED_BEEF, 3, 10, 10),
                    Drop.of(Material.IRON_INGOT, 3, 9, 8), Drop.of(Material.COAL, 6, 16, 8),
                    Drop.of(Material.ARROW, 8, 24, 7), Drop.of(Material.TORCH, 8, 24, 7),
                    Drop.of(Material.OAK_LOG, 8, 24, 6), Drop.of(Material.GOLDEN_CARROT, 3, 8, 5),
                    Drop.of(Material.EXPERIENCE_BOTTLE, 2, 6, 4), Drop.of(Material.ENDER_PEARL, 1, 2, 3),
                    Drop.ench(Material.IRON_SWORD, 3), Drop.ench(Material.IRON_PICKAXE, 3),
                    Drop.of(Material.COBWEB, 1, 4, 2), Drop.of(Material.ROTTEN_FLESH, 2, 8, 2)),
            Rarity.RARO, List.of(
                    Drop.of(Material.DIAMOND, 1, 4, 8), Drop.of(Material.GOLD_INGOT, 4, 12, 8),
                    Drop.of(Material.EMERALD, 3, 10, 7), Drop.of(Material.GOLDEN_APPLE, 1, 3, 7),
                    Drop.ench(Material.IRON_CHESTPLATE, 5), Drop.ench(Material.IRON_HELMET, 5),
                    Drop.ench(Material.CROSSBOW, 4), Drop.ench(Material.BOW, 4),
                    Drop.of(Material.SHIELD, 1, 1, 4), Drop.of(Material.SADDLE, 1, 1, 3),
                    Drop.of(Material.NAME_TAG, 1, 2, 3), Drop.of(Material.BLAZE_ROD, 2, 6, 4),
                    Drop.of(Material.ENDER_PEARL, 2, 6, 5), Drop.ench(Material.BOOK, 4),
                    Drop.of(Material.EXPERIENCE_BOTTLE, 6, 12, 4)),
            Rarity.EPICO, List.of(
                    Drop.ench(Material.DIAMOND_SWORD, 6), Drop.ench(Material.DIAMOND_PICKAXE, 6),
                    Drop.ench(Material.DIAMOND_CHESTPLATE, 5), Drop.ench(Material.DIAMOND_HELMET, 5),
                    Drop.ench(Material.DIAMOND_BOOTS, 5), Drop.of(Material.DIAMOND, 4, 10, 7),
                    Drop.of(Material.GOLDEN_APPLE, 3, 6, 6), Drop.of(Material.TOTEM_OF_UNDYING, 1, 1, 4),
                    Drop.ench(Material.BOOK, 6), Drop.of(Material.NETHERITE_SCRAP, 1, 3, 4),
                    Drop.of(Material.EXPERIENCE_BOTTLE, 8, 16, 5), Drop.ench(Material.TRIDENT, 2),
                    Drop.of(Material.ENCHANTED_GOLDEN_APPLE, 1, 1, 2)),
            Rarity.LEGENDARIO, List.of(
                    Drop.of(Material.NETHERITE_INGOT, 1, 3, 6), Drop.of(Material.ENCHANTED_GOLDEN_APPLE, 1, 3, 6),
                    Drop.of(Material.ELYTRA, 1, 1, 4), Drop.of(Material.TOTEM_OF_UNDYING, 1, 2, 5),
                    Drop.ench(Material.DIAMOND_SWORD, 5), Drop.ench(Material.DIAMOND_CHESTPLATE, 5),
                    Drop.ench(Material.TRIDENT, 3), Drop.of(Material.HEART_OF_THE_SEA, 1, 1, 2),
                    Drop.of(Material.NETHER_STAR, 1, 1, 1), Drop.of(Material.BEACON, 1, 1, 1),
                    Drop.ench(Material.BOOK, 6), Drop.of(Material.DIAMOND_BLOCK, 1, 3, 3))));

    /** Basura del cofre trampa. */
    private static final List<Drop> TRAP_JUNK = List.of(
            Drop.of(Material.ROTTEN_FLESH, 4, 16, 5), Drop.of(Material.POISONOUS_POTATO, 2, 8, 4),
            Drop.of(Material.SPIDER_EYE, 1, 5, 3), Drop.of(Material.DEAD_BUSH, 1, 4, 3),
            Drop.of(Material.STICK, 2, 10, 3), Drop.of(Material.BONE, 2, 8, 3));

    /**
     * Cumulative-weight roll: each weight is subtracted until the roll goes negative. Example:
     * roll 60 passes COMUN (60-55 = 5) and lands on RARO (5-28 < 0). The fallback return cannot be
     * reached while the total is the sum of the same weights.
     */
    private static Rarity rollRarity(ThreadLocalRandom rng) {
        int total = 0;
        for (Rarity r : Rarity.values()) total += r.weight;
        int roll = rng.nextInt(total);
        for (Rarity r : Rarity.values()) {
            roll -= r.weight;
            if (roll < 0) return r;
        }
        return Rarity.COMUN;
    }

    /**
     * Uniform choice; options must not be empty or nextInt throws.
     */
    private static <T> T pick(T[] options, ThreadLocalRandom rng) {
        return options[rng.nextInt(options.length)];
    }

    /**
     * Same cumulative method as rollRarity, applied to Drop weights; the list needs a positive
     * total weight, because nextInt(0) throws.
     */
    private static Drop pickWeighted(List<Drop> drops, ThreadLocalRandom rng) {
        int roll = rng.nextInt(drops.stream().mapToInt(Drop::weight).sum());
        for (Drop d : drops) {
            roll -= d.weight();
            if (roll < 0) return d;
        }
        return drops.get(0);
    }

    private ItemStack makeItem(Drop drop, Rarity rarity, ThreadLocalRandom rng) {
        // Stack size is uniform in min..max. Enchanted drops get a random level within the
        // rarity's range through the item factory; treasure enchantments are allowed only for
        // legendary chests, and binding and vanishing curses are stripped afterwards. Example:
        // EPICO rolls levels 20 to 30.
        ItemStack stack = new ItemStack(drop.material(), drop.min() + rng.nextInt(drop.max() - drop.min() + 1));
        if (drop.enchant()) {
            int levels = rarity.minEnchant + rng.nextInt(rarity.maxEnchant - rarity.minEnchant + 1);
            stack = Bukkit.getItemFactory().enchantWithLevels(stack, levels, rarity == Rarity.LEGENDARIO, rng);
            removeCurses(stack);
        }
        return stack;
    }

    private static void removeCurses(ItemStack stack) {
        // Removes the curses whether applied directly or stored in an enchanted book's meta.
        stack.removeEnchantment(Enchantment.BINDING_CURSE);
        stack.removeEnchantment(Enchantment.VANISHING_CURSE);
        if (stack.getItemMeta() instanceof EnchantmentStorageMeta meta) {
            meta.removeStoredEnchant(Enchantment.BINDING_CURSE);
            meta.removeStoredEnchant(Enchantment.VANISHING_CURSE);
            stack.setItemMeta(meta);
        }
    }

    /** Pone el objeto en un hueco libre al azar (o donde quepa si no hay). */
    private static void putRandomSlot(Inventory inv, ItemStack stack, ThreadLocalRandom rng) {
        // Collects every empty slot and picks one uniformly. When none is empty, addItem merges
        // where it can and the leftover it returns is not placed anywhere.
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType().isAir()) empty.add(i);
        }
        if (empty.isEmpty()) inv.addItem(stack);
        else inv.setItem(empty.get(rng.nextInt(empty.size())), stack);
    }

    /**
     * The mode comes from rest[0] (random by default) and the remaining words form a name used
     * only by the super trap. The chest goes in a free air block near the origin and is filled
     * along one of four paths: op, super trap, trap, or vanilla loot of a rolled rarity plus
     * extras. Only random gets the 1 % super-trap roll; any mode other than op or supertrap still
     * gets the 6 % trap roll.
     */
    private boolean lootChest(CommandSender sender, Location origin, Player target, String[] rest) {
        String mode = rest.length > 0 ? rest[0] : "random";
        String name = rest.length > 1 ? String.join(" ", Arrays.copyOfRange(rest, 1, rest.length)) : null;
        Block block = freeBlockNear(origin);
        if (block == null) {
            sender.sendMessage("Error: no hay espacio libre cerca para poner el cofre");
            return false;
        }
        // Physics is off, so neighbouring blocks get no update from the placement.
        block.setType(Material.CHEST, false);
        World world = block.getWorld();
        Location top = block.getLocation().add(0.5, 1.0, 0.5);
        // getBlockInventory is this single chest's own inventory, even if the chest joins a
        // neighbour into a double chest.
        Inventory inv = ((Chest) block.getState()).getBlockInventory();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        Component title;
        Component subtitle;
        if (mode.equalsIgnoreCase("op")) {
            fillOpChest(inv);
            title = Component.text("¡COFRE OP!", NamedTextColor.GOLD);
            subtitle = Component.text("Te espera al frente", NamedTextColor.YELLOW);
            world.spawnParticle(Particle.TOTEM_OF_UNDYING, top, 40, 0.5, 0.5, 0.5, 0.2);
        } else if (mode.equalsIgnoreCase("supertrap")
                || (mode.equalsIgnoreCase("random") && rng.nextDouble() < SUPER_TRAP_CHANCE)) {
            // súper trampa disfrazada de legendario: salta al abrirlo (onChestOpen)
            inv.clear();
            // Bait in random slots so the chest looks legendary; the flag written below is what
            // arms onChestOpen.
            putRandomSlot(inv, new ItemStack(Material.DIAMOND, 2 + rng.nextInt(4)), rng);
            putRandomSlot(inv, new ItemStack(Material.GOLD_INGOT, 3 + rng.nextInt(6)), rng);
            putRandomSlot(inv, new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 1), rng);
            putRandomSlot(inv, new ItemStack(Material.ROTTEN_FLESH, 4 + rng.nextInt(8)), rng);
            // The flag is written on a new state and saved with update(true, false): forced, and
            // without physics.
            Chest state = (Chest) block.getState();
            state.getPersistentDataContainer().set(superTrapKey, PersistentDataType.BYTE, (byte) 1);
            if (name != null && !name.isBlank()) {
                state.getPersistentDataContainer().set(superTrapByKey, PersistentDataType.STRING, name);
            }
            state.update(true, false);
            sender.sendMessage("FoxyTikTok: cofre SÚPER TRAMPA (disfrazado de legendario)");
            title = Component.text("Cofre LEGENDARIO", NamedTextColor.GOLD);
            subtitle = Component.text("Te espera al frente", NamedTextColor.YELLOW);
            world.spawnParticle(Particle.TOTEM_OF_UNDYING, top, 60, 0.5, 0.5, 0.5, 0.2);
            world.playSound(top, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        } else if (mode.equalsIgnoreCase("trap") || mode.equalsIgnoreCase("trampa") || rng.nextDouble() < TRAP_CHANCE) {
            // trampa: basura y pececillos de plata
            inv.clear();
            // 3 to 6 junk stacks, plus 4 silverfish within 2 blocks of the chest top; these
            // silverfish are not recorded in giftMobs.
            int junk = 3 + rng.nextInt(4);
            for (int i = 0; i < junk; i++) {
                Drop d = pickWeighted(TRAP_JUNK, rng);
                putRandomSlot(inv, new ItemStack(d.material(), d.min() + rng.nextInt(d.max() - d.min() + 1)), rng);
            }
            for (int i = 0; i < 4; i++) {
                world.spawnEntity(top.clone().add(rng.nextDouble(-2.0, 2.0), 0.0, rng.nextDouble(-2.0, 2.0)),
                        EntityType.SILVERFISH);
            }
            sender.sendMessage("FoxyTikTok: cofre TRAMPA");
            title = Component.text("¡Cofre TRAMPA!", NamedTextColor.RED);
            subtitle = Component.text("No todo lo que brilla es oro...", NamedTextColor.GRAY);
            world.spawnParticle(Particle.SMOKE, top, 40, 0.5, 0.5, 0.5, 0.05);
        } else {
            // loot vanilla de una tabla de la rareza + objetos extra
            Rarity rarity = rollRarity(rng);
            inv.clear();
            // One random table of the rolled rarity fills the chest; if loot generation throws, a
            // warning is logged and the chest still receives its extras.
            LootTables tables = pick(VANILLA_LOOT.get(rarity), rng);
            LootTable lootTable = tables.getLootTable();
            if (lootTable != null) {
                try {
                    // The loot context carries only the chest top as location; no looter or luck
                    // is set.
                    lootTable.fillInventory(inv, rng, new LootContext.Builder(top).build());
                } catch (RuntimeException e) {
                    getLogger().warning("Loot " + tables.name() + " falló: " + e);
                }
            }
            // Example: RARO adds 3 to 5 extras, each drawn by weight from its BONUS list.
            int extra = rarity.minBonus + rng.nextInt(rarity.maxBonus - rarity.minBonus + 1);
            for (int i = 0; i < extra; i++) {
                putRandomSlot(inv, makeItem(pickWeighted(BONUS.get(rarity), rng), rarity, rng), rng);
            }
            sender.sendMessage("FoxyTikTok: cofre " + rarity.label + " (" + tables.name().toLowerCase(Locale.ROOT)
                    + " + " + extra + " extra)");
            title = Component.text("Cofre " + rarity.label, rarity.color);
            subtitle = Component.text("Te espera al frente", NamedTextColor.YELLOW);
            Particle particle = switch (rarity) {
                case RARO -> Particle.ENCHANT;
                case EPICO -> Particle.WITCH;
                case LEGENDARIO -> Particle.TOTEM_OF_UNDYING;
                default -> Particle.HAPPY_VILLAGER;
            };
            world.spawnParticle(particle, top, rarity == Rarity.LEGENDARIO ? 80 : 40, 0.5, 0.5, 0.5, 0.2);
            if (rarity == Rarity.LEGENDARIO) world.playSound(top, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        }
        world.playSound(top, Sound.BLOCK_CHEST_OPEN, 1.0f, 1.0f);
        // Only the action bar is sent, so an at target gets no message.
        if (target != null) {
            target.sendActionBar(title.append(Component.text(" · ", NamedTextColor.DARK_GRAY)).append(subtitle));
        }
        return true;
    }

    /**
     * Fixed kit that addItem packs from the first slot; one arrow is enough because the bow
     * carries Infinity.
     */
    private void fillOpChest(Inventory inv) {
        inv.clear();
        inv.addItem(
                ench(Material.NETHERITE_HELMET, Enchantment.PROTECTION, 4, Enchantment.UNBREAKING, 3,
                        Enchantment.MENDING, 1, Enchantment.RESPIRATION, 3, Enchantment.AQUA_AFFINITY, 1),
                ench(Material.NETHERITE_CHESTPLATE, Enchantment.PROTECTION, 4, Enchantment.UNBREAKING, 3,
                        Enchantment.MENDING, 1),
                ench(Material.NETHERITE_LEGGINGS, Enchantment.PROTECTION, 4, Enchantment.UNBREAKING, 3,
                        Enchantment.MENDING, 1),
                ench(Material.NETHERITE_BOOTS, Enchantment.PROTECTION, 4, Enchantment.UNBREAKING, 3,
                        Enchantment.MENDING, 1, Enchantment.FEATHER_FALLING, 4, Enchantment.DEPTH_STRIDER, 3),
                ench(Material.NETHERITE_SWORD, Enchantment.SHARPNESS, 5, Enchantment.FIRE_ASPECT, 2,
                        Enchantment.LOOTING, 3, Enchantment.UNBREAKING, 3, Enchantment.MENDING, 1,
                        Enchantment.SWEEPING_EDGE, 3),
                ench(Material.NETHERITE_PICKAXE, Enchantment.EFFICIENCY, 5, Enchantment.FORTUNE, 3,
                        Enchantment.UNBREAKING, 3, Enchantment.MENDING, 1),
                ench(Material.NETHERITE_AXE, Enchantment.SHARPNESS, 5, Enchantment.EFFICIENCY, 5,
                        Enchantment.UNBREAKING, 3, Enchantment.MENDING, 1),
                ench(Material.BOW, Enchantment.POWER, 5, Enchantment.FLAME, 1, Enchantment.INFINITY, 1,
                        Enchantment.UNBREAKING, 3),
                new ItemStack(Material.ARROW, 1),
                new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 16),
                new ItemStack(Material.GOLDEN_APPLE, 32),
                new ItemStack(Material.TOTEM_OF_UNDYING, 2),
                new ItemStack(Material.NETHERITE_INGOT, 8));
    }

    /** Objeto con encantamientos dados en pares (encantamiento, nivel). */
    private ItemStack ench(Material material, Object... pairs) {
        // pairs alternates Enchantment and Integer level; a trailing odd element is ignored and a
        // wrong type throws ClassCastException. addUnsafeEnchantment skips the level and
        // compatibility checks, allowing combinations the normal API refuses.
        ItemStack stack = new ItemStack(material);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            stack.addUnsafeEnchantment((Enchantment) pairs[i], (Integer) pairs[i + 1]);
        }
        return stack;
    }

    private boolean webTrap(Location origin, Player target) {
        // Fills only air within a 3x3 area from the origin's block up two levels (27 cells), so
        // existing blocks stay; cells outside the world's height range are skipped.
        Block base = origin.getBlock();
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = 0; dy <= 2; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    Block b = base.getRelative(dx, dy, dz);
                    if (b.getY() >= b.getWorld().getMinHeight() && b.getY() < b.getWorld().getMaxHeight()
                            && b.getType().isAir()) {
                        b.setType(Material.COBWEB, false);
                    }
                }
        origin.getWorld().playSound(origin, Sound.ENTITY_SPIDER_AMBIENT, 1.2f, 0.8f);
        if (target != null) target.sendActionBar(Component.text("🕸 ¡Atrapado en telarañas!", NamedTextColor.GRAY));
        return true;
    }

    private boolean waterDrop(CommandSender sender, Player target, String[] rest) {
        // Lifts the player about height blocks into the air and puts a water bucket in the main
        // inventory, outside the hotbar.
        if (target == null) {
            sender.sendMessage("Error: waterdrop necesita un jugador (no una posición)");
            return false;
        }
        if (target.isDead()) {
            sender.sendMessage("Error: waterdrop: " + target.getName() + " está muerto");
            return false;
        }
        // Height defaults to 75, also for a non-number, and is clamped to 10..200.
        int height = rest.length > 0 ? clamp(parseInt(rest[0], 75), 10, 200) : 75;
        World world = target.getWorld();
        Location from = target.getLocation();
        // hasCeiling is true for worlds such as the Nether, where there is no open sky above the
        // player.
        if (world.hasCeiling()) {
            sender.sendMessage("Error: waterdrop no funciona en mundos con techo (Nether)");
            return false;
        }
        Location up = safeDropSpot(from, height);
        if (up == null) {
            sender.sendMessage("Error: no hay espacio libre arriba del jugador para el water drop");
            return false;
        }
        // The player is dismounted first; if teleport still returns false the effect fails and no
        // bucket is given.
        target.leaveVehicle();
        if (!target.teleport(up)) {
            sender.sendMessage("Error: waterdrop: no se pudo subir a " + target.getName());
            return false;
        }
        // Clearing the fall distance makes the damage depend only on the fall from the new height.
        target.setFallDistance(0.0f);
        // el balde va a un hueco del inventario (no de la barra)
        PlayerInventory inv = target.getInventory();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        List<Integer> empty = new ArrayList<>();
        // Slots 9 to 35 of a PlayerInventory are the main inventory; 0 to 8 are the hotbar.
        for (int slot = 9; slot <= 35; slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType().isAir()) empty.add(slot);
        }
        // With no empty slot a random main slot is used and its item added back elsewhere;
        // whatever does not fit is dropped at the player's former position, not at the new height.
        int slot = empty.isEmpty() ? 9 + rng.nextInt(27) : empty.get(rng.nextInt(empty.size()));
        ItemStack previous = inv.getItem(slot);
        inv.setItem(slot, new ItemStack(Material.WATER_BUCKET));
        if (previous != null && !previous.getType().isAir()) {
            for (ItemStack left : inv.addItem(previous).values()) world.dropItemNaturally(from, left);
        }
        target.sendActionBar(Component.text("¡WATER DROP! ", NamedTextColor.AQUA)
                .append(Component.text("El balde está en tu inventario (E) ¡rápido!", NamedTextColor.WHITE)));
        world.playSound(up, Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.0f);
        return true;
    }

    /** Punto libre height bloques más arriba; si no, por encima del bloque más alto. null = no hay. */
    private static Location safeDropSpot(Location from, int height) {
        // top is two below the world's maximum, so the spot and the block above it both fit.
        // Example: feet at 64 and height 75 give y 139; if that is blocked and the highest block
        // is at 150, y becomes max(150+1+37, 160) = 188, capped at top. If that spot is blocked
        // too, null.
        World world = from.getWorld();
        int top = world.getMaxHeight() - 2;
        int x = from.getBlockX();
        int z = from.getBlockZ();
        int y = Math.min(from.getBlockY() + height, top);
        if (!isFree(world, x, y, z)) {
            int highest = world.getHighestBlockYAt(x, z);
            y = Math.min(Math.max(highest + 1 + height / 2, highest + 10), top);
            if (!isFree(world, x, y, z)) return null;
        }
        Location spot = from.clone();
        spot.setY(y);
        return spot;
    }

    private static boolean isFree(World world, int x, int y, int z) {
        // Both the block and the one above must be passable, which is the space a standing player
        // needs; passable also includes water and plants.
        return y + 1 < world.getMaxHeight() && world.getBlockAt(x, y, z).isPassable()
                && world.getBlockAt(x, y + 1, z).isPassable();
    }

    /**
     * A creative, spectator or dead target gets only the visual lightning, and the effect still
     * counts as applied.
     */
    private boolean smite(CommandSender sender, Player target, String[] rest) {
        if (target == null) {
            sender.sendMessage("Error: smite necesita un jugador (no una posición)");
            return false;
        }
        if (target.getGameMode() == GameMode.CREATIVE || target.getGameMode() == GameMode.SPECTATOR || target.isDead()) {
            sender.sendMessage("FoxyTikTok: smite sin daño (" + target.getName()
                    + " está en creativo/espectador o muerto)");
            target.getWorld().strikeLightningEffect(target.getLocation());
            return true;
        }
        // Hearts 1..20, defaulting to 5 also for a non-number, times 2 health points each.
        double damage = (rest.length > 0 ? clamp(parseInt(rest[0], 5), 1, 20) : 5) * 2.0;
        target.getWorld().strikeLightningEffect(target.getLocation());
        double absorption = target.getAbsorptionAmount();
        double health = target.getHealth();
        // A hit the player survives is subtracted by hand, so armour and resistance do not reduce
        // it. Example: 5 hearts (10 damage) on 4 absorption and 14 health leave 0 absorption and 8
        // health. Here health never drops below 0.5; a hit at or above health plus absorption goes
        // through damage() so a totem can trigger.
        if (health + absorption > damage) {
            // el daño se quita a mano, primero de la absorción, ignorando la armadura
            double fromAbsorption = Math.min(absorption, damage);
            target.setAbsorptionAmount(absorption - fromAbsorption);
            target.setHealth(Math.max(0.5, health - (damage - fromAbsorption)));
            target.playHurtAnimation(0.0f);
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT_ON_FIRE, 1.0f, 1.0f);
        } else {
            // golpe mortal: daño real para que salte el tótem
            target.damage(100000.0, DamageSource.builder(DamageType.LIGHTNING_BOLT).build());
        }
        // Sets fire for at least 160 ticks (8 s) after the strike, keeping a longer burn already
        // in place; a player who died gets none.
        if (!target.isDead()) target.setFireTicks(Math.max(target.getFireTicks(), 160));
        return true;
    }

    // ── congelar ──
    private final Map<UUID, Long> frozenUntil = new HashMap<>();

    /**
     * Deadlines in ms per player; merge with max means a new freeze only extends. Example: frozen
     * until now+4 s, a 10 s freeze moves it to now+10 s and a 2 s one changes nothing. Only the
     * first freeze starts the repeating task; later ones move the deadline the task reads.
     */
    private boolean freeze(CommandSender sender, Player target, String[] rest) {
        if (target == null) {
            sender.sendMessage("Error: freeze necesita un jugador (no una posición)");
            return false;
        }
        // Seconds default to 10 and are clamped to 1..600.
        int seconds = rest.length > 0 ? clamp(parseInt(rest[0], 10), 1, 600) : 10;
        UUID id = target.getUniqueId();
        long until = System.currentTimeMillis() + seconds * 1000L;
        boolean already = frozenUntil.containsKey(id);
        frozenUntil.merge(id, until, Math::max);
        target.leaveVehicle();
        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 0.6f);
        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_HURT_FREEZE, 1.0f, 1.0f);
        if (already) return true; // ya hay un temporizador en marcha
        new BukkitRunnable() {
            @Override
            public void run() {
                // Every 10 ticks while frozen: freeze ticks are held at 130 for the frost overlay,
                // and the seconds left are shown rounded up, so 2300 ms left shows 3 s.
                Long end = frozenUntil.get(id);
                Player p = Bukkit.getPlayer(id);
                if (end != null && p != null && System.currentTimeMillis() < end) {
                    long left = (end - System.currentTimeMillis() + 999L) / 1000L;
                    p.setFreezeTicks(130);
                    p.sendActionBar(Component.text("❄ ¡CONGELADO! ", NamedTextColor.AQUA)
                            .append(Component.text(left + " s ❄", NamedTextColor.WHITE)));
                    p.getWorld().spawnParticle(Particle.SNOWFLAKE, p.getLocation().add(0, 1, 0), 12, 0.4, 0.8, 0.4, 0.01);
                    return;
                }
                // Ends when the deadline passes or the player is offline; the entry is removed
                // either way, so logging out ends the freeze.
                frozenUntil.remove(id);
                lastOwnCommand.remove(id);
                if (p != null) {
                    p.setFreezeTicks(0);
                    p.sendActionBar(Component.text("¡Descongelado!", NamedTextColor.AQUA));
                }
                cancel();
            }
        }.runTaskTimer(this, 0L, 10L);
        return true;
    }

    /**
     * Package-level check for other classes; the isEmpty test keeps the usual case down to a
     * single size check.
     */
    boolean isFrozenPlayer(Player player) {
        return !frozenUntil.isEmpty() && isFrozen(player);
    }

    private boolean isFrozen(Player player) {
        Long until = frozenUntil.get(player.getUniqueId());
        return until != null && System.currentTimeMillis() < until;
    }

    /** El congelado solo puede mirar y caer. */
    @EventHandler(ignoreCancelled = true)
    public void onFrozenMove(PlayerMoveEvent event) {
        // Cancels sideways movement and climbing: the player stays at the old x and z, takes the
        // lower y when falling, and keeps the new yaw and pitch so looking around still works.
        if (frozenUntil.isEmpty() || !isFrozen(event.getPlayer())) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            Location stay = from.clone();
            if (to.getY() < from.getY()) stay.setY(to.getY());
            stay.setYaw(to.getYaw());
            stay.setPitch(to.getPitch());
            event.setTo(stay);
        }
    }

    /**
     * Time of the frozen player's last typed command; onFrozenTeleport treats a COMMAND teleport
     * within 2 s of it as the player's own.
     */
    private final Map<UUID, Long> lastOwnCommand = new HashMap<>();
    /**
     * Epoch ms at which a temporary entity is removed; its presence also makes the entity a trap
     * mob for trapMob.
     */
    private NamespacedKey expiresKey;
    /**
     * Byte flag: explosions by the entity, or by projectiles it shot, break no blocks, and the
     * entity cannot change blocks.
     */
    private NamespacedKey noGriefKey;

    /** Recuerda cuándo tecleó un comando el congelado, para bloquear el teleport que provoque. */
    @EventHandler(ignoreCancelled = true)
    public void onFrozenCommand(PlayerCommandPreprocessEvent event) {
        // Recorded before the command runs, so a teleport the command causes arrives inside the 2
        // s window.
        if (!frozenUntil.isEmpty() && isFrozen(event.getPlayer())) {
            lastOwnCommand.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }

    /** El congelado no escapa con perlas, chorus ni comandos propios. */
    @EventHandler(ignoreCancelled = true)
    public void onFrozenTeleport(PlayerTeleportEvent event) {
        // Causes are compared by name. Pearls, chorus fruit, consumable effects and teleports from
        // the player's own recent command are cancelled; every other teleport still goes through.
        if (frozenUntil.isEmpty() || !isFrozen(event.getPlayer())) return;
        String cause = event.getCause().name();
        Long last = lastOwnCommand.get(event.getPlayer().getUniqueId());
        boolean ownCommand = cause.equals("COMMAND") && last != null && System.currentTimeMillis() - last < 2000L;
        if (cause.equals("ENDER_PEARL") || cause.contains("CHORUS") || cause.equals("CONSUMABLE_EFFECT") || ownCommand) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.text("❄ Estás congelado, no puedes escapar", NamedTextColor.AQUA));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFrozenMount(VehicleEnterEvent event) {
        // Stops the frozen player entering vehicles; freeze already called leaveVehicle when it
        // started.
        if (event.getEntered() instanceof Player player && !frozenUntil.isEmpty() && isFrozen(player)) {
            event.setCancelled(true);
        }
    }

    /** Al abrir un cofre súper trampa, se desarma y a los 15 ticks salta la trampa. */
    @EventHandler(ignoreCancelled = true)
    public void onChestOpen(InventoryOpenEvent event) {
        // getHolder(false) reads the holder without taking a block-state snapshot; both halves of
        // a double chest are checked for the flag.
        if (!(event.getPlayer() instanceof Player player)) return;
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        InventoryHolder holder = event.getInventory().getHolder(false);
        List<Chest> chests = new ArrayList<>();
        if (holder instanceof Chest single) {
            chests.add(single);
        } else if (holder instanceof DoubleChest dbl) {
            if (dbl.getLeftSide(false) instanceof Chest left) chests.add(left);
            if (dbl.getRightSide(false) instanceof Chest right) chests.add(right);
        }
        for (Chest c : chests) {
            // The flag is read and removed on the live state (getState(false)) and saved at once,
            // so the trap is disarmed before it fires and a second opening finds nothing. The
            // first armed half found triggers and the method returns.
            Chest state = (Chest) c.getBlock().getState(false);
            PersistentDataContainer pdc = state.getPersistentDataContainer();
            if (!pdc.has(superTrapKey)) continue;
            String by = pdc.get(superTrapByKey, PersistentDataType.STRING);
            pdc.remove(superTrapKey);
            pdc.remove(superTrapByKey);
            state.update(true, false);
            UUID id = player.getUniqueId();
            // Runs 15 ticks later and looks the player up again by UUID, so a logout in between
            // drops the trap.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    p.closeInventory();
                    triggerSuperTrap(p, by);
                }
            }, 15L);
            return;
        }
    }

    /** Elige hasta SUPER_TRAPS_PER_CHEST trampas por peso y las lanza cada 10 ticks. */
    private void triggerSuperTrap(Player target, String by) {
        // Shows the title, filters the trap pool by the player's current world, draws up to four
        // traps by weight without repeats, and schedules them 10 ticks apart starting now: delays
        // 0, 10, 20 and 30.
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        Location loc = target.getLocation();
        World world = loc.getWorld();
        target.showTitle(Title.title(Component.text("¡SÚPER TRAMPA!", NamedTextColor.DARK_RED),
                Component.text(by != null ? "Cortesía de " + by + " 😈" : "Nada es gratis...", NamedTextColor.RED),
                Title.Times.times(Duration.ofMillis(100), Duration.ofSeconds(2), Duration.ofMillis(400))));
        world.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 1.0f, 1.6f);
        world.playSound(loc, Sound.ENTITY_EVOKER_PREPARE_WOLOLO, 1.0f, 0.8f);
        List<SuperTrap> pool = new ArrayList<>(List.of(SuperTrap.values()));
        // In the Bedrock Box world lava and anvils leave the pool; in the lobby and the fixed game
        // worlds TNT leaves it as well.
        if (world.getName().equals("foxy_bedrockbox")) {
            pool.removeIf(t -> t == SuperTrap.LAVA || t == SuperTrap.ANVILS);
        }
        if (PvpArena.isArenaWorld(world) || Montana.isClimbWorld(world) || TowerDefense.isTdWorld(world)
                || ArenaVs.isVsWorld(world) || (hub != null && hub.isLobby(world))) {
            pool.removeIf(t -> t == SuperTrap.LAVA || t == SuperTrap.ANVILS || t == SuperTrap.TNT);
        }
        List<SuperTrap> chosen = new ArrayList<>();
        // Weighted draw without replacement: the drawn trap is removed, so the next roll uses the
        // smaller total. With all nine available, four are drawn.
        while (chosen.size() < SUPER_TRAPS_PER_CHEST && !pool.isEmpty()) {
            int roll = rng.nextInt(pool.stream().mapToInt(t -> t.weight).sum());
            for (SuperTrap t : pool) {
                roll -= t.weight;
                if (roll < 0) {
                    chosen.add(t);
                    pool.remove(t);
                    break;
                }
            }
        }
        getLogger().info("Súper trampa para " + target.getName() + ": " + chosen);
        UUID id = target.getUniqueId();
        int delay = 0;
        for (SuperTrap trap : chosen) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                Player p = Bukkit.getPlayer(id);
                // Each scheduled trap checks the player again; an offline or dead player cancels
                // only that trap.
                if (p == null || p.isDead()) return;
                Location at = p.getLocation();
                World w = at.getWorld();
                // el jugador puede haber cambiado de mundo: se vuelve a mirar el mapa
                boolean protectedMap = PvpArena.isArenaWorld(w) || Montana.isClimbWorld(w)
                        || TowerDefense.isTdWorld(w) || ArenaVs.isVsWorld(w) || (hub != null && hub.isLobby(w));
                if ((trap == SuperTrap.LAVA || trap == SuperTrap.ANVILS)
                        && (protectedMap || w.getName().equals("foxy_bedrockbox"))) return;
                if (trap == SuperTrap.TNT && protectedMap) return;
                switch (trap) {
                    case TNT -> {
                        for (int i = 0; i < 4; i++) {
                            w.spawn(at.clone().add(rng.nextDouble(-3.0, 3.0), 1.0, rng.nextDouble(-3.0, 3.0)),
                                    TNTPrimed.class).setFuseTicks(40 + rng.nextInt(40));
                        }
                    }
                    case CREEPERS -> {
                        // Two plain creepers, then one more that is charged.
                        spawnTrapMobs(at, p, by, new String[]{"creeper"}, 2, false);
                        for (Entity e : spawnTrapMobs(at, p, by, new String[]{"creeper"}, 1, false)) {
                            if (e instanceof Creeper creeper) creeper.setPowered(true);
                        }
                    }
                    // Ageable zombies have a one-in-four chance of being babies.
                    case ZOMBIES -> spawnTrapMobs(at, p, by, ZOMBIE_TYPES, 4, true);
                    case SPIDERS -> spawnTrapMobs(at, p, by, new String[]{"spider", "cave_spider"}, 4, false);
                    // Errors from lavaPit go to the console, since no command sender is at hand
                    // here.
                    case LAVA -> lavaPit(Bukkit.getConsoleSender(), at, p);
                    case ANVILS -> anvilCage(at, p);
                    case SKELETONS -> spawnTrapMobs(at, p, by, SKELETON_TYPES, 4, false);
                    // The warden lasts 120 s and the wither 90 s, both flagged no-grief; the other
                    // trap mobs get no expiry.
                    case WARDEN -> spawnTrapMobs(at, p, by, new String[]{"warden"}, 1, false)
                            .forEach(e -> temporary(e, 120, true));
                    // The wither spawns 3 blocks above the player.
                    case WITHER -> spawnTrapMobs(at.clone().add(0, 3, 0), p, by, new String[]{"wither"}, 1, false)
                            .forEach(e -> temporary(e, 90, true));
                }
            }, delay);
            delay += 10;
        }
    }

    // ── entidades temporales ──
    /** Marca la entidad para que desaparezca a los seconds segundos (también tras recargar el chunk). */
    void temporary(Entity entity, int seconds, boolean noGrief) {
        // The deadline lives in persistent data, so it survives chunk unloads and restarts and
        // checkLoadedEntities can read it back when the entity loads again. Example: 120 s gives a
        // timer of 2400 ticks.
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        pdc.set(expiresKey, PersistentDataType.LONG, System.currentTimeMillis() + seconds * 1000L);
        if (noGrief) pdc.set(noGriefKey, PersistentDataType.BYTE, (byte) 1);
        scheduleExpiry(entity, seconds * 20L);
    }

    /** Mueve la caducidad de una entidad temporal en ms; si se adelanta, programa su retirada. */
    void shiftExpiry(Entity entity, long ms) {
        // Adds ms to the stored deadline, but never earlier than now; entities without a deadline
        // are ignored. A delay needs no new task, because scheduleExpiry's timer sees the later
        // deadline and waits again. Bringing it forward schedules an extra check that removes the
        // entity if at most 100 ms remain. Example: 60 s left and ms -30000 leave 30 s and a check
        // in 601 ticks.
        if (entity == null || ms == 0L) return;
        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        Long expires = pdc.get(expiresKey, PersistentDataType.LONG);
        if (expires == null) return;
        long now = System.currentTimeMillis();
        long next = Math.max(now, expires + ms);
        pdc.set(expiresKey, PersistentDataType.LONG, next);
        if (ms > 0L) return; // retrasar: el temporizador existente se reprograma solo
        UUID id = entity.getUniqueId();
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Entity e = Bukkit.getEntity(id);
            if (e == null || !e.isValid()) return;
            Long deadline = e.getPersistentDataContainer().get(expiresKey, PersistentDataType.LONG);
            if (deadline != null && deadline - System.currentTimeMillis() <= 100L) {
                e.getWorld().spawnParticle(Particle.POOF, e.getLocation().add(0, 1, 0), 20, 0.5, 0.8, 0.5, 0.02);
                e.remove();
            }
        }, Math.max(1L, (next - now) / 50L + 1L));
    }

    private final Set<UUID> expiryScheduled = new HashSet<>();

    private void scheduleExpiry(Entity entity, long ticks) {
        UUID id = entity.getUniqueId();
        // expiryScheduled allows one pending timer per UUID; a second call while one is pending
        // does nothing. When the timer fires and the deadline moved more than 100 ms later, it
        // waits again for the remainder; otherwise the entity vanishes in a puff. The delay is at
        // least 1 tick.
        if (!expiryScheduled.add(id)) return;
        Bukkit.getScheduler().runTaskLater(this, () -> {
            expiryScheduled.remove(id);
            Entity e = Bukkit.getEntity(id);
            if (e == null || !e.isValid()) return;
            Long expires = e.getPersistentDataContainer().get(expiresKey, PersistentDataType.LONG);
            long left = expires == null ? 0L : expires - System.currentTimeMillis();
            if (left > 100L) { // se retrasó: volver a esperar
                // left / 50 turns ms into ticks, at 20 ticks per second.
                scheduleExpiry(e, left / 50L);
                return;
            }
            e.getWorld().spawnParticle(Particle.POOF, e.getLocation().add(0, 1, 0), 20, 0.5, 0.8, 0.5, 0.02);
            e.remove();
        }, Math.max(1L, ticks));
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Covers entities that come back with a chunk after an unload or a restart.
        checkLoadedEntities(event.getEntities());
    }

    /** Quita dragones acechadores huérfanos y temporales caducados; reprograma los demás. */
    private void checkLoadedEntities(Collection<? extends Entity> entities) {
        // A stalker-marked dragon that no running StalkerDragon controls is removed at once;
        // temporaries past their deadline are removed without the puff; the rest get a timer for
        // their remaining time.
        long now = System.currentTimeMillis();
        for (Entity entity : entities) {
            PersistentDataContainer pdc = entity.getPersistentDataContainer();
            if (entity instanceof EnderDragon dragon && pdc.has(stalkerKey, PersistentDataType.BYTE)) {
                if (stalkers.stream().noneMatch(s -> s.dragon.equals(dragon))) dragon.remove();
                continue;
            }
            Long expires = pdc.get(expiresKey, PersistentDataType.LONG);
            if (expires == null) continue;
            if (expires <= now) {
                entity.remove();
                continue;
            }
            scheduleExpiry(entity, (expires - now) / 50L);
        }
    }

    /** ¿Es (o la disparó) una entidad que no rompe bloques? */
    private boolean noGrief(Entity entity) {
        // A projectile counts when its shooter is flagged, so for example skulls shot by a
        // no-grief wither also break no blocks.
        if (entity == null) return false;
        if (entity.getPersistentDataContainer().has(noGriefKey, PersistentDataType.BYTE)) return true;
        return entity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter
                && shooter.getPersistentDataContainer().has(noGriefKey, PersistentDataType.BYTE);
    }

    /** ¿Es (o la disparó) un mob temporal de trampa, que no sea de Tower Defense ni del coliseo? */
    private boolean trapMob(Entity entity) {
        // Projectiles are judged by their shooter. Mobs with a Tower Defense side or an arena team
        // are never trap mobs, even if they carry an expiry.
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            entity = shooter;
        }
        if (entity != null && TowerDefense.side(entity) != 0) return false;
        if (entity != null && ArenaVs.teamOf(entity) != null) return false;
        return entity != null && entity.getPersistentDataContainer().has(expiresKey, PersistentDataType.LONG);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTrapFriendlyFire(EntityDamageByEntityEvent event) {
        // Cancels damage only when both attacker and victim are trap mobs, such as a trap
        // skeleton's arrow hitting a trap zombie.
        if (trapMob(event.getEntity()) && trapMob(event.getDamager())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTemporaryTransform(EntityTransformEvent event) {
        // Any entity with an expiry is kept from turning into another, such as a zombie converting
        // to a drowned.
        if (event.getEntity().getPersistentDataContainer().has(expiresKey, PersistentDataType.LONG)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTrapRetarget(EntityTargetLivingEntityEvent event) {
        // Stops trap mobs from targeting one another; a warden also has its anger toward that
        // target cleared.
        if (event.getTarget() != null && trapMob(event.getEntity()) && trapMob(event.getTarget())) {
            event.setCancelled(true);
            if (event.getEntity() instanceof Warden warden) warden.clearAnger(event.getTarget());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTrapMountByPlayer(EntityMountEvent event) {
        // Players cannot ride entities that count as trap mobs, such as the trap's skeleton
        // horses.
        if (event.getEntity() instanceof Player && trapMob(event.getMount())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onTemporaryExplode(EntityExplodeEvent event) {
        // Emptying the block list keeps the explosion's damage to entities but breaks no blocks.
        if (noGrief(event.getEntity())) event.blockList().clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onTemporaryBreak(EntityChangeBlockEvent event) {
        // Cancels block changes by flagged entities, and by projectiles they shot.
        if (noGrief(event.getEntity())) event.setCancelled(true);
    }

    /** Aparece count mobs al azar de types alrededor del punto, con nombre y apuntando al jugador. */
    private List<Entity> spawnTrapMobs(Location origin, Player target, String name, String[] types, int count, boolean babies) {
        // Unknown or non-spawnable type names are dropped first; with none left the result is
        // empty. Each mob takes a type uniformly and a spot within 4 blocks. Unlike spawn, these
        // mobs are not added to giftMobs.
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        List<EntityType> valid = new ArrayList<>();
        for (String t : types) {
            EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(t));
            if (type != null && type.isSpawnable()) valid.add(type);
        }
        List<Entity> spawned = new ArrayList<>();
        if (valid.isEmpty()) return spawned;
        for (int i = 0; i < count; i++) {
            EntityType type = valid.get(rng.nextInt(valid.size()));
            Location spot = origin.clone().add(rng.nextDouble(-4.0, 4.0), 0.2, rng.nextDouble(-4.0, 4.0));
            Entity entity = origin.getWorld().spawnEntity(spot, type);
            if (name != null && !name.isBlank()) {
                entity.customName(Component.text(name, NamedTextColor.GOLD));
                entity.setCustomNameVisible(true);
            }
            if (babies && entity instanceof Ageable ageable && rng.nextInt(4) == 0) ageable.setBaby();
            if (entity instanceof Mob mob) mob.setTarget(target);
            spawned.add(entity);
        }
        return spawned;
    }

    // ── trampa de zombies OP ──
    /** {tipo, montura o null, arma, "baby"/"no"}. */
    private static final String[][] OP_ZOMBIES = {
            {"zombie", null, "netherite_sword", "no"},
            {"zombie", null, "netherite_axe", "baby"},
            {"husk", null, "netherite_axe", "no"},
            {"drowned", null, "trident", "no"},
            {"zombie_villager", null, "netherite_spear", "no"},
            {"zombified_piglin", null, "netherite_sword", "no"},
            {"zombie", "chicken", "netherite_sword", "baby"},
            {"zombie", "zombie_horse", "netherite_spear", "no"},
            {"husk", "camel_husk", "netherite_spear", "no"},
            {"drowned", "zombie_nautilus", "trident", "no"}};
    /**
     * Lifetime of the zombie and skeleton trap mobs and their mounts, and also the number of
     * seconds keepRidersMounted keeps putting riders back.
     */
    private static final int ZOMBIE_TRAP_SECONDS = 300;
    /**
     * Marks a trap rider so onTrapRiderDismount keeps it on its mount.
     */
    private NamespacedKey riderKey;

    /** Los jinetes de las trampas no se bajan mientras jinete y montura vivan. */
    @EventHandler(ignoreCancelled = true)
    public void onTrapRiderDismount(EntityDismountEvent event) {
        // Dismounts that cannot be cancelled pass through; otherwise the rider stays on while
        // rider and mount are both alive and valid.
        if (!event.isCancellable()) return;
        Entity rider = event.getEntity();
        if (!rider.getPersistentDataContainer().has(riderKey, PersistentDataType.BYTE)) return;
        Entity mount = event.getDismounted();
        if (rider.isValid() && !rider.isDead() && mount.isValid() && !mount.isDead()) event.setCancelled(true);
    }

    /**
     * Places each OP_ZOMBIES row on a ring around the origin, 36 degrees apart and 4 to 6 blocks
     * out, moving to nearby air when the ring spot is solid. The mount spawns before the rider,
     * and a rider that fails to spawn takes its mount away with it. Every mob gets the full kit,
     * targets the player and expires after 300 s; the method returns false only when nothing
     * spawned.
     */
    private boolean zombieTrap(Location origin, Player target, String name) {
        World world = origin.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        int spawned = 0;
        List<Entity[]> riders = new ArrayList<>();
        for (int i = 0; i < OP_ZOMBIES.length; i++) {
            String[] spec = OP_ZOMBIES[i];
            EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(spec[0]));
            if (type == null || !type.isSpawnable()) continue;
            // en anillo alrededor del objetivo
            double angle = Math.PI * 2 * i / OP_ZOMBIES.length;
            double radius = 4.0 + rng.nextDouble(2.0);
            Location spot = origin.clone().add(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius);
            // If the spot is solid and freeBlockNear finds no air, the original spot is used
            // anyway.
            Block free = spot.getBlock().isPassable() ? null : freeBlockNear(spot);
            if (free != null) spot = free.getLocation().add(0.5, 0, 0.5);
            Entity mount = null;
            if (spec[1] != null) {
                EntityType mountType = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(spec[1]));
                // Passing false to spawnEntity skips the randomised spawn setup, such as default
                // equipment.
                if (mountType != null && mountType.isSpawnable()) mount = world.spawnEntity(spot, mountType, false);
            }
            Entity zombie = world.spawnEntity(spot, type, false);
            if (!zombie.isValid()) {
                if (mount != null) mount.remove();
                continue;
            }
            // Baby or adult is set explicitly from the row.
            if (zombie instanceof Ageable ageable) {
                if (spec[3].equals("baby")) ageable.setBaby();
                else ageable.setAdult();
            }
            if (zombie instanceof Mob mob) equipOp(mob, spec[2]);
            // Zombified piglins are made angry for 1200 ticks so they attack without being
            // provoked.
            if (zombie instanceof PigZombie pigZombie) {
                pigZombie.setAngry(true);
                pigZombie.setAnger(1200);
            }
            if (mount != null) {
                mount.addPassenger(zombie);
                if (mount instanceof Mob mountMob) mountMob.setRemoveWhenFarAway(false);
                zombie.getPersistentDataContainer().set(riderKey, PersistentDataType.BYTE, (byte) 1);
                riders.add(new Entity[]{zombie, mount});
            }
            for (Entity e : mount != null ? List.of(zombie, mount) : List.of(zombie)) {
                if (name != null && !name.isBlank()) {
                    e.customName(Component.text(name, NamedTextColor.GOLD));
                    e.setCustomNameVisible(true);
                }
            }
            if (zombie instanceof Mob mob && target != null) mob.setTarget(target);
            // Chicken mounts are not given the target.
            if (mount instanceof Mob mountMob && target != null && !(mount instanceof Chicken)) mountMob.setTarget(target);
            temporary(zombie, ZOMBIE_TRAP_SECONDS, false);
            if (mount != null) temporary(mount, ZOMBIE_TRAP_SECONDS, false);
            giftMobs.add(zombie.getUniqueId());
            if (mount != null) giftMobs.add(mount.getUniqueId());
            spawned++;
        }
        if (spawned == 0) return false;
        keepRidersMounted(riders);
        world.spawnParticle(Particle.LARGE_SMOKE, origin.clone().add(0, 1, 0), 60, 4.0, 1.0, 4.0, 0.02);
        world.playSound(origin, Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 1.2f, 0.6f);
        if (target != null) target.sendActionBar(Component.text("☠ ¡Trampa OP de zombies!", NamedTextColor.DARK_GREEN));
        return true;
    }

    /** Cada segundo vuelve a subir al jinete que se cayó, mientras ambos vivan y estén cerca. */
    private void keepRidersMounted(List<Entity[]> pairs) {
        // Every 20 ticks: drop pairs where either entity is dead or gone, stop after 300 runs or
        // when none remain, and put a rider without a vehicle back onto its mount if the mount has
        // no passenger and both are in the same world less than 16 blocks apart (256 squared).
        if (pairs.isEmpty()) return;
        new BukkitRunnable() {
            int seconds;
            @Override
            public void run() {
                pairs.removeIf(p -> !p[0].isValid() || p[0].isDead() || !p[1].isValid() || p[1].isDead());
                if (pairs.isEmpty() || ++seconds > ZOMBIE_TRAP_SECONDS) {
                    cancel();
                    return;
                }
                for (Entity[] pair : pairs) {
                    if (pair[0].getVehicle() == null && pair[1].getPassengers().isEmpty()
                            && pair[0].getWorld().equals(pair[1].getWorld())
                            && pair[0].getLocation().distanceSquared(pair[1].getLocation()) < 256.0) {
                        pair[1].addPassenger(pair[0]);
                    }
                }
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    // ── trampa de esqueletos ──
    /** {tipo, montura o null, "bow"/"sword"}. */
    private static final String[][] SKELETON_TRAP = {
            {"skeleton", "skeleton_horse", "bow"},
            {"skeleton", "skeleton_horse", "bow"},
            {"skeleton", "skeleton_horse", "bow"},
            {"skeleton", "skeleton_horse", "sword"},
            {"skeleton", null, "sword"},
            {"stray", null, "bow"},
            {"bogged", null, "bow"},
            {"parched", null, "bow"},
            {"wither_skeleton", null, "sword"},
            {"wither_skeleton", null, "sword"}};
    /**
     * Rows are material tiers and columns the slot index used by equipRandom: 0 helmet, 1
     * chestplate, 2 leggings, 3 boots.
     */
    private static final Material[][] ARMOR_TIERS = {
            {Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS},
            {Material.CHAINMAIL_HELMET, Material.CHAINMAIL_CHESTPLATE, Material.CHAINMAIL_LEGGINGS, Material.CHAINMAIL_BOOTS},
            {Material.IRON_HELMET, Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_BOOTS},
            {Material.GOLDEN_HELMET, Material.GOLDEN_CHESTPLATE, Material.GOLDEN_LEGGINGS, Material.GOLDEN_BOOTS},
            {Material.DIAMOND_HELMET, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_LEGGINGS, Material.DIAMOND_BOOTS},
            {Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE, Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS}};
    /** Peso de cada material de ARMOR_TIERS (suman 100). */
    private static final int[] ARMOR_WEIGHTS = {26, 20, 26, 12, 12, 4};
    /**
     * Marks dragons spawned by the stalker effect, used to remove orphaned ones on load and to
     * clear their explosion block lists.
     */
    private NamespacedKey stalkerKey;

    /**
     * One visual lightning strike near the origin, then another on each mount spot. The four
     * mounted rows take the diagonals at 45, 135, 225 and 315 degrees, 5 to 7 blocks out; the six
     * on foot sit 60 degrees apart, 3 to 5 blocks out. The indices advance only for rows whose
     * type exists, so a missing type moves the rest along.
     */
    private boolean skeletonTrap(Location origin, Player target, String name) {
        World world = origin.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        int spawned = 0;
        List<Entity[]> riders = new ArrayList<>();
        world.strikeLightningEffect(origin.clone().add(rng.nextDouble(-2.0, 2.0), 0.0, rng.nextDouble(-2.0, 2.0)));
        int mountedIndex = 0;
        int footIndex = 0;
        for (String[] spec : SKELETON_TRAP) {
            EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(spec[0]));
            if (type == null || !type.isSpawnable()) continue;
            boolean mounted = spec[1] != null;
            // jinetes en las 4 diagonales, más lejos; los de a pie en anillo de 6
            double angle = mounted ? Math.PI / 2 * mountedIndex++ + Math.PI / 4 : Math.PI * 2 * footIndex++ / 6.0;
            double radius = mounted ? 5.0 + rng.nextDouble(2.0) : 3.0 + rng.nextDouble(2.0);
            Location spot = origin.clone().add(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius);
            Block free = spot.getBlock().isPassable() ? null : freeBlockNear(spot);
            if (free != null) spot = free.getLocation().add(0.5, 0, 0.5);
            Entity mount = null;
            if (mounted) {
                EntityType mountType = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(spec[1]));
                if (mountType != null && mountType.isSpawnable()) {
                    world.strikeLightningEffect(spot);
                    mount = world.spawnEntity(spot, mountType, false);
                    // Skeleton horses are marked as not a trap and set tamed before the rider is
                    // added.
                    if (mount instanceof SkeletonHorse horse) horse.setTrapped(false);
                    if (mount instanceof AbstractHorse horse) horse.setTamed(true);
                }
            }
            Entity skeleton = world.spawnEntity(spot, type, false);
            if (!skeleton.isValid()) {
                if (mount != null) mount.remove();
                continue;
            }
            if (skeleton instanceof Mob mob) equipRandom(mob, spec[2], rng);
            if (mount != null) {
                mount.addPassenger(skeleton);
                if (mount instanceof Mob mountMob) mountMob.setRemoveWhenFarAway(false);
                skeleton.getPersistentDataContainer().set(riderKey, PersistentDataType.BYTE, (byte) 1);
                riders.add(new Entity[]{skeleton, mount});
            }
            for (Entity e : mount != null ? List.of(skeleton, mount) : List.of(skeleton)) {
                if (name != null && !name.isBlank()) {
                    e.customName(Component.text(name, NamedTextColor.GOLD));
                    e.setCustomNameVisible(true);
                }
            }
            if (skeleton instanceof Mob mob && target != null) mob.setTarget(target);
            temporary(skeleton, ZOMBIE_TRAP_SECONDS, false);
            if (mount != null) temporary(mount, ZOMBIE_TRAP_SECONDS, false);
            giftMobs.add(skeleton.getUniqueId());
            if (mount != null) giftMobs.add(mount.getUniqueId());
            spawned++;
        }
        if (spawned == 0) return false;
        keepRidersMounted(riders);
        world.playSound(origin, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.9f);
        world.playSound(origin, Sound.ENTITY_SKELETON_HORSE_AMBIENT, 1.5f, 0.8f);
        world.spawnParticle(Particle.SOUL, origin.clone().add(0, 1, 0), 50, 4.0, 1.0, 4.0, 0.03);
        if (target != null) target.sendActionBar(Component.text("☠ ¡Trampa de esqueletos!", NamedTextColor.GRAY));
        return true;
    }

    /** Armadura al azar (el casco siempre, irrompible) y arco o espada encantados; nada se suelta. */
    private void equipRandom(Mob mob, String weapon, ThreadLocalRandom rng) {
        // The helmet always, each other piece with 65 % chance. Tier by cumulative ARMOR_WEIGHTS:
        // roll 50 passes leather (26) and chainmail (46) and lands on iron (72). Leather gets a
        // random colour, and any piece has a 50 % chance of Protection 1 to 4. Bows get Power 1 to
        // 5, a 45 % chance of Punch and 30 % of Flame; swords are netherite 10 % of the time, else
        // stone, iron or diamond, with Sharpness 1 to 5 and 30 % Fire Aspect. Drop chances are
        // zero.
        EntityEquipment eq = mob.getEquipment();
        if (eq == null) return;
        ItemStack[] armor = new ItemStack[4];
        for (int slot = 0; slot < 4; slot++) {
            if (slot > 0 && rng.nextInt(100) >= 65) continue;
            int roll = rng.nextInt(100);
            int tier = 0;
            int sum = 0;
            for (; tier < ARMOR_WEIGHTS.length; tier++) {
                sum += ARMOR_WEIGHTS[tier];
                if (roll < sum) break;
            }
            // Math.min guards against a roll past the last weight; as the weights add up to 100,
            // the loop always breaks first.
            ItemStack piece = new ItemStack(ARMOR_TIERS[Math.min(tier, ARMOR_TIERS.length - 1)][slot]);
            if (piece.getItemMeta() instanceof LeatherArmorMeta meta) {
                // 16777216 is 2 to the 24th, so any 24-bit RGB colour can come out.
                meta.setColor(Color.fromRGB(rng.nextInt(16777216)));
                piece.setItemMeta(meta);
            }
            if (rng.nextBoolean()) piece.addUnsafeEnchantment(Enchantment.PROTECTION, 1 + rng.nextInt(4));
            if (slot == 0) { // casco irrompible: no se quema al sol
                ItemMeta meta = piece.getItemMeta();
                meta.setUnbreakable(true);
                piece.setItemMeta(meta);
            }
            armor[slot] = piece;
        }
        eq.setHelmet(armor[0]);
        eq.setChestplate(armor[1]);
        eq.setLeggings(armor[2]);
        eq.setBoots(armor[3]);
        ItemStack hand;
        if (weapon.equals("bow")) {
            hand = new ItemStack(Material.BOW);
            hand.addUnsafeEnchantment(Enchantment.POWER, 1 + rng.nextInt(5));
            if (rng.nextInt(100) < 45) hand.addUnsafeEnchantment(Enchantment.PUNCH, 1 + rng.nextInt(2));
            if (rng.nextInt(100) < 30) hand.addUnsafeEnchantment(Enchantment.FLAME, 1);
        } else {
            Material[] swords = {Material.STONE_SWORD, Material.IRON_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_SWORD};
            hand = new ItemStack(swords[rng.nextInt(100) < 10 ? 3 : rng.nextInt(3)]);
            hand.addUnsafeEnchantment(Enchantment.SHARPNESS, 1 + rng.nextInt(5));
            if (rng.nextInt(100) < 30) hand.addUnsafeEnchantment(Enchantment.FIRE_ASPECT, 1 + rng.nextInt(2));
        }
        eq.setItemInMainHand(hand);
        eq.setHelmetDropChance(0.0f);
        eq.setChestplateDropChance(0.0f);
        eq.setLeggingsDropChance(0.0f);
        eq.setBootsDropChance(0.0f);
        eq.setItemInMainHandDropChance(0.0f);
        mob.setCanPickupItems(false);
        mob.setRemoveWhenFarAway(false);
    }

    /** Netherite encantada y el arma indicada (espada de netherite si no existe); nada se suelta. */
    private void equipOp(Mob mob, String weapon) {
        // Every piece gets Protection 4 and Unbreaking 3, the helmet also Thorns 3. The weapon is
        // looked up by material name, and a name the server does not know falls back to a
        // netherite sword. Tridents get Impaling 5, other weapons Sharpness 5 and Fire Aspect 2,
        // and all get Unbreaking 3.
        EntityEquipment eq = mob.getEquipment();
        if (eq == null) return;
        Material[] pieces = {Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE, Material.NETHERITE_LEGGINGS,
                Material.NETHERITE_BOOTS};
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            armor[i] = new ItemStack(pieces[i]);
            armor[i].addUnsafeEnchantment(Enchantment.PROTECTION, 4);
            armor[i].addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        }
        armor[0].addUnsafeEnchantment(Enchantment.THORNS, 3);
        eq.setHelmet(armor[0]);
        eq.setChestplate(armor[1]);
        eq.setLeggings(armor[2]);
        eq.setBoots(armor[3]);
        Material material = Material.matchMaterial(weapon);
        if (material == null) material = Material.NETHERITE_SWORD;
        ItemStack hand = new ItemStack(material);
        if (material == Material.TRIDENT) {
            hand.addUnsafeEnchantment(Enchantment.IMPALING, 5);
        } else {
            hand.addUnsafeEnchantment(Enchantment.SHARPNESS, 5);
            hand.addUnsafeEnchantment(Enchantment.FIRE_ASPECT, 2);
        }
        hand.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        eq.setItemInMainHand(hand);
        eq.setHelmetDropChance(0.0f);
        eq.setChestplateDropChance(0.0f);
        eq.setLeggingsDropChance(0.0f);
        eq.setBootsDropChance(0.0f);
        eq.setItemInMainHandDropChance(0.0f);
        mob.setCanPickupItems(false);
        mob.setRemoveWhenFarAway(false);
    }

    // ── dragón acechador ──
    private final List<StalkerDragon> stalkers = new ArrayList<>();
    /**
     * At most three stalker dragons run at the same time.
     */
    private static final int MAX_DRAGONS = 3;
    /**
     * Anvils start up to 20 blocks above the caged player's feet.
     */
    private static final int ANVIL_DROP_HEIGHT = 20;
    /**
     * 200 ticks (10 s) until cage blocks are given back.
     */
    private static final long CAGE_CLEANUP_TICKS = 200L;

    /**
     * rest[0] counts as seconds only when it is all digits; 0 means endless, other values are
     * clamped to 10..300, and the default is 60. The remaining words are the name. Example: "0
     * Fox" is endless and named Fox, "5" becomes 10 s, and "Fox" is 60 s with that name.
     */
    private boolean stalkerDragon(CommandSender sender, Player target, String[] rest) {
        if (target == null) {
            sender.sendMessage("Error: el dragón necesita un jugador al que acechar (no sirve con at)");
            return false;
        }
        if (target.getWorld().getEnvironment() == World.Environment.THE_END) {
            sender.sendMessage("Error: el dragón acechador no funciona en el End (sí en el overworld y el Nether)");
            return false;
        }
        // Finished stalkers are pruned before counting, so the cap applies only to live ones.
        stalkers.removeIf(s -> !s.running);
        if (stalkers.size() >= MAX_DRAGONS) {
            sender.sendMessage("Error: ya hay 3 dragones acechando; espera a que se vayan o los maten");
            return false;
        }
        boolean hasSeconds = rest.length > 0 && rest[0].matches("\\d+");
        int requested = hasSeconds ? parseInt(rest[0], 60) : 60;
        boolean endless = requested == 0; // 0 = hasta que lo maten
        int seconds = endless ? 0 : clamp(requested, 10, 300);
        int nameAt = hasSeconds ? 1 : 0;
        String name = rest.length > nameAt ? String.join(" ", Arrays.copyOfRange(rest, nameAt, rest.length)) : null;
        // aparece detrás del jugador
        Location loc = target.getLocation();
        // The dragon appears 24 blocks behind the player's horizontal facing, at the player's
        // height plus headroom; a player looking straight up or down has no horizontal facing, so
        // +x is used instead.
        Vector back = loc.getDirection().setY(0);
        if (back.lengthSquared() < 1e-6) back.setX(1);
        back.normalize().multiply(-24);
        Location spawnAt = loc.clone().add(back);
        spawnAt.setY(loc.getY() + StalkerDragon.headroom(loc));
        // The consumer runs before the entity is added to the world, so the mark, the name and the
        // no-despawn setting are in place from its first tick.
        EnderDragon dragon = loc.getWorld().spawn(spawnAt, EnderDragon.class, d -> {
            d.getPersistentDataContainer().set(stalkerKey, PersistentDataType.BYTE, (byte) 1);
            d.setRemoveWhenFarAway(false);
            if (name != null && !name.isBlank()) {
                d.customName(Component.text(name, NamedTextColor.GOLD));
                d.setCustomNameVisible(true);
            }
        });
        dragon.setPhase(EnderDragon.Phase.HOVER);
        // ticksLeft is seconds times 20, or -1 for endless; the runnable starts next tick and then
        // runs every tick.
        StalkerDragon stalker = new StalkerDragon(dragon, target, endless ? -1 : seconds * 20, name);
        stalkers.add(stalker);
        stalker.runTaskTimer(this, 1L, 1L);
        loc.getWorld().playSound(loc, Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 0.9f);
        target.sendActionBar(Component.text(endless ? "🐉 ¡Un Ender Dragon te acecha hasta que lo mates!"
                : "🐉 ¡Un Ender Dragon te está acechando!", NamedTextColor.LIGHT_PURPLE));
        return true;
    }

    @EventHandler(ignoreCancelled = true)
    public void onDragonGrief(EntityExplodeEvent event) {
        // Explosions credited to a marked stalker dragon break no blocks.
        if (event.getEntity() instanceof EnderDragon dragon
                && dragon.getPersistentDataContainer().has(stalkerKey, PersistentDataType.BYTE)) {
            event.blockList().clear();
        }
    }

    /** Ender Dragon que vuela en círculos sobre el jugador, se lanza en picado y dispara bolas de fuego. */
    private final class StalkerDragon extends BukkitRunnable {
        /**
         * Per-tick state machine: CIRCLE orbits the centre, DIVE flies at the player, and LEAVE
         * flies off and then finishes. center follows the player while chased and otherwise stays
         * at the last known spot.
         */
        final EnderDragon dragon;
        final UUID targetId;
        final BossBar bar;
        int ticksLeft;
        final boolean endless;

        private enum Mode { CIRCLE, DIVE, LEAVE }

        boolean running = true;
        Mode mode = Mode.CIRCLE;
        int modeTicks;
        /**
         * Ticks of circling left before the next attack; it counts down only while the player is
         * being chased.
         */
        int nextAttack = 80;
        int tick;
        double angle;
        double height = 10.0;
        boolean hit;
        Location center;
        Location deathSpot;
        int deathTicks;
        int offlineTicks;
        /**
         * The chunk currently holding this dragon's plugin ticket, or null.
         */
        Chunk heldChunk;
        /** Ticks que espera un dragón sin fin a que el jugador vuelva a conectarse. */
        static final int OFFLINE_GRACE_TICKS = 600;

        /** Mantiene cargado el chunk del dragón mientras espera. */
        void holdChunk() {
            // A plugin chunk ticket keeps the dragon's chunk loaded while its endless target is
            // offline; when the dragon moves to another chunk the ticket moves with it, so there
            // is never more than one.
            Chunk chunk = dragon.getLocation().getChunk();
            if (chunk.equals(heldChunk)) return;
            releaseChunk();
            chunk.addPluginChunkTicket(FoxyPlugin.this);
            heldChunk = chunk;
        }

        void releaseChunk() {
            if (heldChunk != null) {
                heldChunk.removePluginChunkTicket(FoxyPlugin.this);
                heldChunk = null;
            }
        }

        StalkerDragon(EnderDragon dragon, Player target, int ticksLeft, String name) {
            this.dragon = dragon;
            targetId = target.getUniqueId();
            this.ticksLeft = ticksLeft;
            endless = ticksLeft < 0;
            center = target.getLocation();
            Location at = dragon.getLocation();
            // The starting orbit angle comes from where the dragon stands relative to the player,
            // so circling begins at its spawn point.
            angle = Math.atan2(at.getZ() - center.getZ(), at.getX() - center.getX());
            String label = name != null && !name.isBlank() ? "Ender Dragon de " + name : "Ender Dragon";
            bar = BossBar.bossBar(Component.text(endless ? label + " · ¡mátalo!" : label, NamedTextColor.LIGHT_PURPLE),
                    1.0f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
            target.showBossBar(bar);
        }

        /** Altura de vuelo: el hueco libre sobre el punto (hasta 16) menos 3, entre 3 y 12. */
        static double headroom(Location loc) {
            // Counts passable blocks from 2 to 16 above the point, stopping at the first solid
            // one, and returns that height minus 3, kept within 3..12. Example: open sky gives 16
            // - 3 = 13, capped at 12; a solid block at +9 gives free 8 and a result of 5.
            World world = loc.getWorld();
            int baseY = loc.getBlockY();
            int free = 0;
            for (int dy = 2; dy <= 16 && baseY + dy < world.getMaxHeight()
                    && world.getBlockAt(loc.getBlockX(), baseY + dy, loc.getBlockZ()).isPassable(); dy++) {
                free = dy;
            }
            return Math.max(3, Math.min(12, free - 3));
        }

        @Override
        public void run() {
            // Order of each tick: a removed dragon finishes; a dead one holds still for its death
            // animation; then the offline and timer checks, the world-change check, the
            // once-a-second bar update, and finally one movement step by teleport.
            if (!dragon.isInWorld()) {
                finish(false);
                return;
            }
            if (dragon.isDead()) {
                // animación de muerte quieta en el sitio
                if (deathSpot == null) {
                    deathSpot = dragon.getLocation();
                    Player p = Bukkit.getPlayer(targetId);
                    if (p != null) p.hideBossBar(bar);
                }
                // Up to 260 ticks (13 s) of teleporting back to where it died, while the server
                // still knows the entity.
                if (++deathTicks <= 260 && Bukkit.getEntity(dragon.getUniqueId()) != null) {
                    dragon.teleport(deathSpot);
                    return;
                }
                finish(false);
                return;
            }
            tick++;
            Player p = Bukkit.getPlayer(targetId);
            if (mode != Mode.LEAVE) {
                if (p == null) {
                    // An endless dragon waits up to 600 ticks (30 s) for its player to return,
                    // keeping its chunk loaded; a timed one, or one past the grace period, starts
                    // to leave.
                    if (endless && ++offlineTicks <= OFFLINE_GRACE_TICKS) {
                        holdChunk();
                        dragon.setPhase(EnderDragon.Phase.CIRCLING);
                        dragon.setPhase(EnderDragon.Phase.HOVER);
                        return;
                    }
                    startLeave();
                } else {
                    offlineTicks = 0;
                    releaseChunk();
                    // A timed dragon's clock runs only while its player is online.
                    if (!endless && --ticksLeft <= 0) startLeave();
                }
            }
            boolean chasing = p != null && !p.isDead() && p.getGameMode() != GameMode.SPECTATOR;
            if (chasing) center = p.getLocation();
            Location here = dragon.getLocation();
            if (mode != Mode.LEAVE && !here.getWorld().equals(center.getWorld())) {
                // el jugador cambió de mundo: lo sigue si el mundo lo permite
                World cw = center.getWorld();
                // It follows only into worlds that are not the End, the Bedrock Box, the lobby or
                // the fixed game worlds, arriving 20 blocks east of the player; otherwise it
                // finishes with the particle effect.
                if (cw.getEnvironment() != World.Environment.THE_END
                        && !cw.getName().equals("foxy_bedrockbox")
                        && (hub == null || !hub.isLobby(cw))
                        && !PvpArena.isArenaWorld(cw) && !Montana.isClimbWorld(cw)
                        && !TowerDefense.isTdWorld(cw) && !ArenaVs.isVsWorld(cw)) {
                    dragon.teleport(center.clone().add(20.0, headroom(center), 0.0));
                    return;
                }
                finish(true);
                return;
            }
            // Once a second: recompute the flying height, show the bar again while the hunt is on,
            // and set its progress to the dragon's health fraction.
            if (tick % 20 == 0) {
                height = headroom(center);
                if (p != null && mode != Mode.LEAVE) p.showBossBar(bar);
                if (p != null) {
                    bar.progress((float) Math.max(0.0,
                            Math.min(1.0, dragon.getHealth() / dragon.getAttribute(Attribute.MAX_HEALTH).getValue())));
                }
            }
            Location goal;
            double speed;
            switch (mode) {
                case DIVE:
                    // Dives at 1.15 blocks per tick toward the player's eyes. Within 3 blocks (9
                    // squared) it hits once for 8 damage, knocks the player horizontally at 1.3
                    // with 0.7 upward, and ends the dive; otherwise the dive ends after its 70
                    // ticks. The next attack follows after 100 to 159 ticks of circling.
                    goal = chasing ? p.getEyeLocation() : center.clone().add(0, 1.5, 0);
                    speed = 1.15;
                    if (chasing && !hit && here.distanceSquared(goal) < 9.0) {
                        hit = true;
                        p.damage(8.0, dragon);
                        Vector push = p.getLocation().toVector().subtract(here.toVector()).setY(0);
                        if (push.lengthSquared() > 1e-6) push.normalize();
                        p.setVelocity(push.multiply(1.3).setY(0.7));
                        modeTicks = 0;
                    }
                    if (--modeTicks <= 0) {
                        mode = Mode.CIRCLE;
                        nextAttack = 100 + ThreadLocalRandom.current().nextInt(60);
                    }
                    break;
                case LEAVE:
                    // Moves backward relative to its facing and 2 blocks up each step for 60
                    // ticks, then finishes with the particle effect.
                    goal = here.clone().add(here.getDirection().setY(0).multiply(-1)).add(0, 2, 0);
                    speed = 0.9;
                    if (--modeTicks <= 0) {
                        finish(true);
                        return;
                    }
                    break;
                default: {
                    // 0.032 rad per tick makes a lap in about 196 ticks (roughly 10 s) at radius
                    // 16, bobbing up and down by 1.5 blocks. Speed is 2.2 when more than 40 blocks
                    // from the goal (1600 squared), else 0.75.
                    angle += 0.032;
                    double radius = 16.0;
                    goal = center.clone().add(Math.cos(angle) * radius, height + Math.sin(tick * 0.05) * 1.5,
                            Math.sin(angle) * radius);
                    speed = here.distanceSquared(goal) > 1600.0 ? 2.2 : 0.75;
                    if (chasing && --nextAttack <= 0) attack(p);
                    break;
                }
            }
            // The goal is kept 3 blocks below the world's height limit.
            if (goal.getY() > here.getWorld().getMaxHeight() - 3) goal.setY(here.getWorld().getMaxHeight() - 3);
            Vector step = goal.toVector().subtract(here.toVector());
            if (step.lengthSquared() > 22500.0) { // muy lejos: salta directamente
                dragon.teleport(goal);
                return;
            }
            // Steps longer than the speed are cut to it; 22500 above is 150 squared. Yaw comes
            // from atan2 of the step plus 180 degrees, and pitch is kept level.
            if (step.length() > speed) step.normalize().multiply(speed);
            Location next = here.clone().add(step);
            if (step.lengthSquared() > 0.0001) {
                next.setYaw((float) Math.toDegrees(Math.atan2(-step.getX(), step.getZ())) + 180.0f);
            }
            next.setPitch(0.0f);
            dragon.teleport(next);
            dragon.setPhase(EnderDragon.Phase.CIRCLING);
            dragon.setPhase(EnderDragon.Phase.HOVER);
        }

        /** 60 %: picado; si no, 1-3 bolas de fuego hacia el jugador. */
        private void attack(Player p) {
            // 60 % of attacks are dives. Otherwise it fires 1 to 3 dragon fireballs from a point 5
            // blocks toward the player, each aimed at the eyes with up to 0.08 of sideways jitter,
            // and the next attack comes in 80 to 139 ticks.
            ThreadLocalRandom rng = ThreadLocalRandom.current();
            World world = dragon.getWorld();
            if (rng.nextInt(100) < 60) {
                mode = Mode.DIVE;
                modeTicks = 70;
                hit = false;
                world.playSound(dragon.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 1.1f);
            } else {
                Location muzzle = dragon.getLocation();
                muzzle.add(p.getEyeLocation().toVector().subtract(muzzle.toVector()).clone().normalize().multiply(5));
                int shots = 1 + rng.nextInt(3);
                for (int i = 0; i < shots; i++) {
                    Vector dir = p.getEyeLocation().toVector().subtract(muzzle.toVector()).normalize()
                            .add(new Vector(rng.nextDouble(-0.08, 0.08), 0.0, rng.nextDouble(-0.08, 0.08)))
                            .normalize();
                    world.spawn(muzzle, DragonFireball.class, fireball -> {
                        fireball.setShooter(dragon);
                        fireball.setDirection(dir);
                    });
                }
                world.playSound(muzzle, Sound.ENTITY_ENDER_DRAGON_SHOOT, 2.0f, 1.0f);
                nextAttack = 80 + rng.nextInt(60);
            }
        }

        /**
         * 60 ticks of leaving; the bar is hidden at once.
         */
        private void startLeave() {
            mode = Mode.LEAVE;
            modeTicks = 60;
            Player p = Bukkit.getPlayer(targetId);
            if (p != null) p.hideBossBar(bar);
            dragon.getWorld().playSound(dragon.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 2.0f, 0.8f);
        }

        void finish(boolean withEffect) {
            // running guards against a second finish. cancel throws if the task was never
            // scheduled, which is ignored. The dragon is removed only while still alive, so a dead
            // dragon is not removed here.
            if (!running) return;
            running = false;
            try {
                cancel();
            } catch (IllegalStateException ignored) {
                // aún no estaba programado
            }
            releaseChunk();
            stalkers.remove(this);
            Player p = Bukkit.getPlayer(targetId);
            if (p != null) p.hideBossBar(bar);
            if (dragon.isValid() && !dragon.isDead()) {
                Location at = dragon.getLocation();
                dragon.remove();
                if (withEffect) {
                    at.getWorld().spawnParticle(Particle.DRAGON_BREATH, at, 80, 3.0, 2.0, 3.0, 0.02, 1.0f);
                }
            }
        }
    }

    // ── bloques prestados por las jaulas ──
    private static final class Borrowed {
        /**
         * The block's original state and how many active cages are using it; it is written back
         * when the count reaches zero.
         */
        final BlockState original;
        int refs;

        Borrowed(BlockState original) {
            this.original = original;
        }
    }

    /**
     * Keyed by Block, whose equality compares world and coordinates, so overlapping cages share
     * one entry.
     */
    private final Map<Block, Borrowed> borrowed = new HashMap<>();

    /** Guarda el estado original del bloque (una vez aunque varias jaulas lo usen). */
    private void borrow(Block block, Set<Block> taken) {
        // taken is the calling cage's own set, so a block counts once per cage even when touched
        // twice, such as a wall cell that is also in an anvil column. The first cage saves the
        // state; later cages only add a reference. Example: two cages over one block give refs 2;
        // the first giveBack drops it to 1 and the second restores it.
        if (taken.add(block)) {
            borrowed.computeIfAbsent(block, b -> new Borrowed(b.getState())).refs++;
        }
    }

    private void giveBack(Set<Block> taken) {
        // Releases this cage's references and restores each block whose count reaches zero; a
        // failure on one block is logged and the loop moves on.
        for (Block block : taken) {
            Borrowed br = borrowed.get(block);
            if (br != null && --br.refs <= 0) {
                borrowed.remove(block);
                try {
                    restoreBorrowed(block, br.original);
                } catch (RuntimeException e) {
                    getLogger().warning("jaula: no se pudo devolver un bloque: " + e);
                }
            }
        }
    }

    /** Devuelve el bloque solo si sigue siendo obsidiana, yunque o aire (no pisa lo que puso un jugador). */
    private static void restoreBorrowed(Block block, BlockState original) {
        // Skips worlds that are no longer loaded. The saved state is written with update(true,
        // false), forced and without physics, only while the block still holds obsidian, an anvil
        // or air, so anything a player placed meanwhile stays.
        if (Bukkit.getWorld(block.getWorld().getUID()) == null) return;
        Material type = block.getType();
        if (type == Material.OBSIDIAN || type == Material.ANVIL || type == Material.CHIPPED_ANVIL
                || type == Material.DAMAGED_ANVIL || type.isAir()) {
            original.update(true, false);
        }
    }

    /** Los bloques prestados no sueltan objetos ni experiencia al romperlos. */
    @EventHandler(ignoreCancelled = true)
    public void onBorrowedBreak(BlockBreakEvent event) {
        // Breaking a borrowed block drops neither items nor experience.
        if (!borrowed.isEmpty() && borrowed.containsKey(event.getBlock())) {
            event.setDropItems(false);
            event.setExpToDrop(0);
        }
    }

    /** Baja al jugador de su montura y devuelve dónde queda. */
    private static Location dismounted(Location origin, Player target) {
        // Returns the player's position after leaving the vehicle, or origin unchanged for a
        // location target or a player on foot.
        if (target != null && target.isInsideVehicle()) {
            target.leaveVehicle();
            return target.getLocation();
        }
        return origin;
    }

    /** Jaula de obsidiana 5x5 sin techo con 9 yunques cayendo; se devuelve a los CAGE_CLEANUP_TICKS. */
    private boolean anvilCage(Location origin, Player target) {
        // Needs three blocks of world height above the base. A player is centred in the block,
        // looking up at -60 pitch, with motion stopped. A 5x5 ring of obsidian walls three high is
        // built, passable floor cells become obsidian, solid blocks inside are cleared, and nine
        // anvils fall in a 3x3 over the player. Every block changed is borrowed and given back
        // after 200 ticks.
        Location at = dismounted(origin, target);
        World world = at.getWorld();
        Block base = at.getBlock();
        if (base.getY() + 3 >= world.getMaxHeight()) return false;
        Set<Block> taken = new HashSet<>();
        if (target != null) {
            Location centre = base.getLocation().add(0.5, 0, 0.5);
            centre.setYaw(at.getYaw());
            centre.setPitch(-60.0f); // mirando arriba
            target.teleport(centre);
            target.setVelocity(new Vector(0, 0, 0));
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                Block floor = base.getRelative(dx, -1, dz);
                // The floor changes only where it is passable, so an existing solid floor is
                // untouched.
                if (floor.getY() >= world.getMinHeight() && floor.isPassable() && canReplace(floor, false)) {
                    borrow(floor, taken);
                    floor.setType(Material.OBSIDIAN, false);
                }
                for (int dy = 0; dy <= 2; dy++) {
                    Block b = base.getRelative(dx, dy, dz);
                    if (!canReplace(b, false)) continue;
                    // Walls skip cells that are already obsidian; inside cells are cleared only
                    // when solid.
                    if (wall && b.getType() != Material.OBSIDIAN) {
                        borrow(b, taken);
                        b.setType(Material.OBSIDIAN, false);
                    } else if (!wall && !b.isPassable()) {
                        borrow(b, taken);
                        b.setType(Material.AIR, false);
                    }
                }
            }
        }
        BlockData anvil = Material.ANVIL.createBlockData();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Block column = base.getRelative(dx, 3, dz);
                // sube hasta ANVIL_DROP_HEIGHT sobre el jugador mientras haya hueco
                int y = column.getY();
                // The column climbs while the next block up is passable, to at most 20 blocks
                // above the base; under open sky that gives base+20. If the block there is solid,
                // the anvil starts at base+2 instead.
                while (y < base.getY() + ANVIL_DROP_HEIGHT && y + 1 < world.getMaxHeight()
                        && world.getBlockAt(column.getX(), y + 1, column.getZ()).isPassable()) {
                    y++;
                }
                if (!world.getBlockAt(column.getX(), y, column.getZ()).isPassable()) y = base.getY() + 2;
                FallingBlock falling = world.spawn(new Location(world, column.getX() + 0.5, y, column.getZ() + 0.5),
                        FallingBlock.class, f -> f.setBlockData(anvil));
                // 40 damage per block fallen, up to 1000, and no item drop if the anvil breaks.
                falling.setHurtEntities(true);
                falling.setDamagePerBlock(40.0f);
                falling.setMaxDamage(1000);
                falling.setDropItem(false);
                fallingAnvils.add(falling);
                // donde aterrice el yunque también se devuelve
                for (int yy = base.getY(); yy <= y; yy++) {
                    borrow(world.getBlockAt(column.getX(), yy, column.getZ()), taken);
                }
            }
        }
        world.playSound(at, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.6f);
        if (target != null) target.sendActionBar(Component.text("¡Mira arriba!", NamedTextColor.GRAY));
        // The blocks are given back and the list of falling anvils pruned after the same
        // CAGE_CLEANUP_TICKS.
        Bukkit.getScheduler().runTaskLater(this, () -> giveBack(taken), CAGE_CLEANUP_TICKS);
        Bukkit.getScheduler().runTaskLater(this, () -> fallingAnvils.removeIf(e -> !e.isValid()), CAGE_CLEANUP_TICKS);
        return true;
    }

    private final Set<Entity> fallingAnvils = new HashSet<>();

    /** Abre un foso 5x5 bajo el objetivo: 2 capas de aire y 2 de lava. */
    private boolean lavaPit(CommandSender sender, Location origin, Player target) {
        // Steps down through up to 8 passable blocks to find ground and fails if there is still
        // air under the feet. Then, across a 5x5 area, the two layers below the feet become air
        // and the next two lava, with stone placed under the lowest lava wherever there is a gap
        // for it to flow into. Protected and item-holding blocks are skipped.
        World world = origin.getWorld();
        int minY = world.getMinHeight();
        // baja hasta 8 bloques buscando el suelo
        Block foot = origin.getBlock();
        int snapped = 0;
        while (snapped < 8 && foot.getY() - 1 >= minY && foot.getRelative(0, -1, 0).isPassable()) {
            foot = foot.getRelative(0, -1, 0);
            snapped++;
        }
        if (foot.getRelative(0, -1, 0).isPassable()) {
            sender.sendMessage("Error: no hay suelo debajo del objetivo (está en el aire o sobre el vacío)");
            return false;
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int depth = 1; depth <= 4; depth++) {
                    int y = foot.getY() - depth;
                    if (y < minY) continue;
                    Block b = world.getBlockAt(foot.getX() + dx, y, foot.getZ() + dz);
                    if (!canReplace(b, false)) continue;
                    if (depth <= 2) {
                        b.setType(Material.AIR, false);
                    } else {
                        // bajo la última capa de lava, piedra si hay hueco para que no se escurra
                        Block below = b.getRelative(0, -1, 0);
                        if (depth == 4 && below.getY() >= minY
                                && below.isPassable() && canReplace(below, false)) {
                            below.setType(Material.STONE, false);
                        }
                        b.setType(Material.LAVA, false);
                    }
                }
            }
        }
        world.playSound(origin, Sound.BLOCK_LAVA_POP, 1.5f, 0.8f);
        world.spawnParticle(Particle.LAVA, origin, 25, 1.5, 0.3, 1.5, 0.0);
        if (target != null) target.sendActionBar(Component.text("🔥 ¡El suelo se abrió!", NamedTextColor.RED));
        return true;
    }

    // ── vaciado de chunk: 16 capas por tick, de arriba abajo ──
    private final Set<String> chunksClearing = new HashSet<>(); // un vaciado por chunk a la vez

    /**
     * Chunk coordinates are block >> 4, so x -1 is chunk -1 and x 17 is chunk 1. The message and
     * sound play even when that chunk is already being cleared, and the effect still counts as
     * applied.
     */
    private boolean chunkClear(Location origin, Player target) {
        World world = origin.getWorld();
        int cx = origin.getBlockX() >> 4;
        int cz = origin.getBlockZ() >> 4;
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight() - 1;
        String key = world.getName() + "|" + cx + "|" + cz;
        boolean busy = !chunksClearing.add(key);
        if (target != null) {
            target.sendActionBar(Component.text("¡ADIÓS CHUNK! ", NamedTextColor.DARK_RED)
                    .append(Component.text("El suelo desaparece...", NamedTextColor.GRAY)));
        }
        world.playSound(origin, Sound.ENTITY_WITHER_SPAWN, 0.8f, 1.4f);
        // la bedrock solo se borra en el overworld
        boolean eraseBedrock = world.getEnvironment() == World.Environment.NORMAL;
        if (busy) return true; // ese chunk ya se está vaciando
        UUID worldId = world.getUID();
        // Clears 16 layers (16x16x16 blocks) per tick from the top down, so a 384-block-tall world
        // takes 24 ticks. It stops early if the world unloads or a block change throws, and it
        // always releases the chunk's key when it ends.
        new BukkitRunnable() {
            int y = maxY;
            @Override public void run() {
                World w = Bukkit.getWorld(worldId);
                if (w == null) {
                    chunksClearing.remove(key);
                    cancel();
                    return;
                }
                try {
                    for (int layers = 0; layers < 16 && y >= minY; layers++, y--) {
                        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
                            Block b = w.getBlockAt((cx << 4) + dx, y, (cz << 4) + dz);
                            Material m = b.getType();
                            if (!m.isAir() && canReplace(b, m, eraseBedrock)) b.setType(Material.AIR, false);
                        }
                    }
                } catch (RuntimeException ex) {
                    getLogger().warning("chunkclear: se paró el vaciado de " + key + ": " + ex);
                    y = minY - 1; // termina el vaciado
                }
                if (y < minY) {
                    chunksClearing.remove(key);
                    cancel();
                }
            }
        }.runTaskTimer(this, 1L, 1L);
        return true;
    }

    /**
     * Caja de TNT de 12x12 alrededor del objetivo, hueca, con el jugador en el centro y creepers
     * dentro. Los creepers cuentan contra el cupo de mobs de regalos.
     */
    private boolean tntBox(Location origin, Player target, String[] rest) {
        // Optional creeper count 0..20 (default 4), trimmed to the gift-mob room, then the name.
        // The box runs 12 blocks from x-6 to x+5 and from z-6 to z+5, and from y-1 to y+6; shell
        // cells become TNT and inner cells air, except protected or item-holding blocks. The
        // player is placed at the box centre, and creepers spawn at random inner spots from x-4 to
        // x+3.
        int creepers = 4;
        int at = 0;
        if (rest.length > 0 && isInteger(rest[0])) {
            creepers = clamp(parseInt(rest[0], 4), 0, 20);
            at = 1;
        }
        creepers = Math.min(creepers, Math.max(0, giftMobRoom()));
        String name = joinFrom(rest, at);

        // bajarlo de la montura antes de encerrarlo
        origin = dismounted(origin, target);
        World world = origin.getWorld();
        Block base = origin.getBlock();
        int minX = base.getX() - 6, minY = base.getY() - 1, maxY = base.getY() + 6, minZ = base.getZ() - 6;

        // paredes, suelo y techo de TNT; el interior se vacía
        for (int x = minX; x <= minX + 11; x++)
            for (int z = minZ; z <= minZ + 11; z++)
                for (int y = minY; y <= maxY; y++) {
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
                    boolean wall = x == minX || x == minX + 11 || z == minZ || z == minZ + 11
                            || y == minY || y == maxY;
                    Block b = world.getBlockAt(x, y, z);
                    if (canReplace(b, false)) b.setType(wall ? Material.TNT : Material.AIR, false);
                }

        // The player keeps the origin's yaw and pitch.
        Location box = new Location(world, minX + 6, base.getY(), minZ + 6, origin.getYaw(), origin.getPitch());
        if (target != null) target.teleport(box);

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (int i = 0; i < creepers; i++) {
            Creeper creeper = (Creeper) world.spawnEntity(
                    new Location(world, minX + 2 + rng.nextInt(8) + 0.5, base.getY(), minZ + 2 + rng.nextInt(8) + 0.5),
                    EntityType.CREEPER);
            giftMobs.add(creeper.getUniqueId());
            if (name != null && !name.isBlank()) {
                creeper.customName(Component.text(name, NamedTextColor.GOLD));
                creeper.setCustomNameVisible(true);
            }
            if (target != null) creeper.setTarget(target);
        }

        world.playSound(box, Sound.ENTITY_CREEPER_PRIMED, 1.5f, 0.6f);
        if (target != null) target.sendActionBar(Component.text("💣 ¡Encerrado con creepers!", NamedTextColor.GREEN));
        return true;
    }

    // ── colocación segura ──
    /** Primer bloque de aire: 2 bloques al frente (subiendo hasta 3) o en anillos alrededor. */
    private Block freeBlockNear(Location origin) {
        // Candidates in order: 2 blocks ahead at heights 0 to 3, then square rings of radius 1, 2
        // and 3 around the origin at heights 0 to 2 (8, 16 and 24 cells per height). The first air
        // block below the world's top row wins; null if none of the 148 qualifies.
        World world = origin.getWorld();
        Vector dir = origin.getDirection().setY(0);
        if (dir.lengthSquared() < 1e-6) dir.setX(1);
        dir.normalize().multiply(2);

        List<Block> candidates = new ArrayList<>();
        Block front = origin.clone().add(dir).getBlock();
        for (int dy = 0; dy <= 3; dy++) candidates.add(front.getRelative(0, dy, 0));
        Block base = origin.getBlock();
        for (int ring = 1; ring <= 3; ring++)
            for (int dy = 0; dy <= 2; dy++)
                for (int dx = -ring; dx <= ring; dx++)
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == ring)
                            candidates.add(base.getRelative(dx, dy, dz));
                    }
        for (Block b : candidates) {
            if (b.getY() >= world.getMinHeight() && b.getY() < world.getMaxHeight() - 1
                    && b.getType().isAir()) return b;
        }
        return null;
    }

    /** Bloques que ningún efecto toca. */
    static final EnumSet<Material> PROTECTED = EnumSet.of(
            Material.END_PORTAL_FRAME, Material.END_PORTAL, Material.END_GATEWAY, Material.NETHER_PORTAL,
            Material.SPAWNER, Material.TRIAL_SPAWNER, Material.VAULT, Material.REINFORCED_DEEPSLATE,
            Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK, Material.JIGSAW, Material.BARRIER, Material.BEACON);

    /** Bloques que guardan objetos. */
    private static final EnumSet<Material> CONTAINERS = EnumSet.of(
            Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.ENDER_CHEST,
            Material.HOPPER, Material.DISPENSER, Material.DROPPER,
            Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER,
            Material.BREWING_STAND, Material.CRAFTER, Material.DECORATED_POT,
            Material.CHISELED_BOOKSHELF, Material.LECTERN, Material.JUKEBOX);

    /**
     * Shortcut that reads the material from the block itself.
     */
    private static boolean canReplace(Block b, boolean eraseBedrock) {
        return canReplace(b, b.getType(), eraseBedrock);
    }

    /** ¿Puede un efecto cambiar este bloque? Nunca protegidos ni con objetos; bedrock solo si se pide. */
    private static boolean canReplace(Block b, Material m, boolean eraseBedrock) {
        // Checked in this order: the protected list, then item holders, then bedrock, which only
        // chunkclear asks to erase, and only in the overworld.
        if (PROTECTED.contains(m)) return false;
        if (holdsItems(b, m)) return false;
        return eraseBedrock || m != Material.BEDROCK;
    }

    /** Por material: 1 = guarda objetos, 0 = no, 2 = depende del estado del bloque. */
    private static final Map<Material, Byte> HOLDS_KIND = new EnumMap<>(Material.class);

    /**
     * Classifies a material once: 1 for the listed containers, shulker boxes and names ending in
     * _SHELF; 2 for any other block whose sample state is a tile entity; 0 otherwise. A 2 makes
     * holdsItems look at the real block; a material whose sample state cannot be built also gets
     * 2.
     */
    private static byte holdsKind(Material m) {
        if (CONTAINERS.contains(m) || Tag.SHULKER_BOXES.isTagged(m)) return 1;
        if (m.name().endsWith("_SHELF")) return 1;
        try {
            return (byte) (m.isBlock() && m.createBlockData().createBlockState() instanceof TileState ? 2 : 0);
        } catch (Exception ignored) {
            return 2; // sin estado de ejemplo: mirar el bloque real
        }
    }

    /** ¿Guarda este bloque objetos que un efecto no debe destruir? */
    static boolean holdsItems(Block b, Material m) {
        // Results are cached per material in HOLDS_KIND. Only kind 2 reads the live state with
        // getState(false), which takes no snapshot, and tests it against the state types that can
        // hold items, such as a campfire's food or a lectern's book.
        byte kind = HOLDS_KIND.computeIfAbsent(m, FoxyPlugin::holdsKind);
        if (kind != 2) return kind == 1;
        BlockState state = b.getState(false);
        return state instanceof Container
                || state instanceof Campfire
                || state instanceof Beehive
                || state instanceof BrushableBlock
                || state instanceof ChiseledBookshelf
                || state instanceof DecoratedPot
                || state instanceof Lectern
                || state instanceof Jukebox;
    }

    // ── argumentos ──
    /** Claves conocidas de las opciones CLAVE=VALOR; un nombre con '=' no se toma por opción. */
    private static final Set<String> KV_KEYS = Set.of("n", "team", "kb", "weapon", "powered");

    static boolean isCommandOption(String s) {
        // Example: "n=5" and "TEAM=rojo" are options, while "a=b" and "=5" are not, so a name that
        // contains '=' stays part of the name.
        int e = s.indexOf('=');
        return e > 0 && KV_KEYS.contains(s.substring(0, e).toLowerCase(Locale.ROOT));
    }

    static int parseInt(String s, int fallback) {
        // Returns fallback for anything that is not an int, values outside the int range included.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isInteger(String s) {
        // hasta 9 dígitos para que quepa en un int
        return s.matches("-?\\d{1,9}");
    }

    private static String joinFrom(String[] a, int index) {
        // Returns null when nothing is left to join or the joined text is blank.
        if (a.length <= index) return null;
        String name = String.join(" ", Arrays.copyOfRange(a, index, a.length)).trim();
        return name.isEmpty() ? null : name;
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // ── autocompletado ──
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] a) {
        // a holds the words typed so far, the last one possibly partial, and the branch is chosen
        // by a.length and the earlier words. Returning null for herobrine's third word lets the
        // server suggest player names.
        if (a.length == 1) {
            List<String> opts = new ArrayList<>(EFFECTS);
            opts.add("herobrine");
            return filter(opts, a[0]);
        }
        if (a[0].equalsIgnoreCase("herobrine")) {
            return a.length == 2 ? filter(List.of("on", "off", "status", "test"), a[1])
                    : a.length == 3 ? null : List.of();
        }
        if (a.length == 2 && a[0].equalsIgnoreCase("spawn")) {
            List<String> names = new ArrayList<>(List.of("bee_angry", "creeper_charged"));
            for (EntityType t : EntityType.values()) {
                // Only living spawnable types are suggested, though spawn also accepts non-living
                // ones.
                if (t.isSpawnable() && t.isAlive()) names.add(t.getKey().getKey());
            }
            return filter(names, a[1]);
        }
        // spawn needs one more word before its target. Example: "lootchest Al" has length 2 and
        // lists matching players, selectors and at.
        int targetIndex = a[0].equalsIgnoreCase("spawn") ? 3 : 2;
        if (a.length == targetIndex) {
            List<String> opts = new ArrayList<>(List.of("@p", "@a", "@r", "at"));
            for (Player p : Bukkit.getOnlinePlayers()) opts.add(p.getName());
            return filter(opts, a[targetIndex - 1]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("lootchest")) {
            return filter(List.of("random", "op", "trap", "supertrap"), a[2]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("bedrockbox")) {
            return filter(List.of("start", "reset", "stop", "status", "fill", "filllayer",
                    "haste", "heal", "tnt", "lightning", "hole", "prison", "mobs", "clear"), a[2]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("hub")) {
            return filter(List.of("go", "status", "npcs", "kit"), a[2]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("hub") && a[2].equalsIgnoreCase("go")) {
            return filter(List.of("lobby", "survival", "survival-op", "bedrock-box", "skyblock",
                    "oneblock", "pvp-arena", "sube-la-montana", "tower-defense", "arena-vs", "explota-mi-pc"), a[3]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("pvparena")) {
            return filter(List.of("start", "stop", "reset", "status", "setspawn", "champion", "wave", "kit", "enchant", "heal", "hearts", "buff", "hazard"), a[2]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("pvparena") && a[2].equalsIgnoreCase("champion")) {
            return filter(List.of("random", "zombie", "husk", "skeleton", "stray", "vindicator",
                    "pillager", "piglin_brute", "wither_skeleton", "ravager", "warden"), a[3]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("pvparena") && a[2].equalsIgnoreCase("kit")) {
            return filter(List.of("helmet", "chest", "legs", "boots", "sword", "bow", "armor", "all"), a[3]);
        }
        if (a.length == 5 && a[0].equalsIgnoreCase("pvparena") && a[2].equalsIgnoreCase("kit")) {
            return filter(List.of("up", "wood", "stone", "iron", "diamond", "netherite"), a[4]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("pvparena") && a[2].equalsIgnoreCase("enchant")) {
            return filter(List.of("sharpness", "protection", "fire", "knockback", "power"), a[3]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("pvparena") && a[2].equalsIgnoreCase("buff")) {
            return filter(List.of("streamer", "chat"), a[3]);
        }
        if (a.length == 5 && a[0].equalsIgnoreCase("pvparena") && a[2].equalsIgnoreCase("buff")) {
            return filter(List.of("speed", "strength", "resistance", "regeneration"), a[4]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("pvparena") && a[2].equalsIgnoreCase("hazard")) {
            return filter(List.of("tnt", "lightning"), a[3]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("towerdef")) {
            return filter(List.of("start", "stop", "pause", "resume", "reset", "status", "reload",
                    "wave", "enemy", "boss", "tower", "heal", "hit", "nuke", "freeze"), a[2]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("vs")) {
            return filter(List.of("start", "stop", "pause", "resume", "reset", "status", "reload",
                    "battle", "join", "spawn", "boss", "heal", "rage", "shield", "lightning", "bomb", "freeze", "traitor"), a[2]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("vs") && a[2].equalsIgnoreCase("spawn")) {
            return filter(List.of("random", "zombie", "husk", "baby", "skeleton", "stray", "creeper",
                    "pillager", "vindicator", "witch", "blaze", "wither_skeleton", "brute", "golem"), a[3]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("vs") && a[2].equalsIgnoreCase("boss")) {
            return filter(List.of("random", "ravager", "giant", "warden"), a[3]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("vs") && a[2].equalsIgnoreCase("join")) {
            return filter(List.of("rojo", "azul", "auto"), a[3]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("towerdef") && a[2].equalsIgnoreCase("enemy")) {
            return filter(List.of("random", "zombie", "husk", "baby", "skeleton", "creeper", "pillager", "vindicator", "brute"), a[3]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("towerdef") && a[2].equalsIgnoreCase("tower")) {
            return filter(List.of("random", "archer", "ice", "fire", "golem", "cannon", "lightning", "warden", "blaze", "witch"), a[3]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("towerdef") && a[2].equalsIgnoreCase("boss")) {
            return filter(List.of("ravager", "giant"), a[3]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("montana")) {
            return filter(List.of("start", "stop", "reset", "status", "setstart", "setgoal", "reload", "tp", "mob", "tnt", "launch", "push", "lightning", "heal"), a[2]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("montana") && a[2].equalsIgnoreCase("tp")) {
            return filter(List.of("start", "finish", "random", "back", "next"), a[3]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("montana") && a[2].equalsIgnoreCase("mob")) {
            return filter(List.of("random", "zombie", "husk", "drowned", "skeleton", "stray",
                    "pillager", "vindicator", "piglin", "creeper"), a[3]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("skyblock")) {
            return filter(List.of("island", "blockrain", "hole", "launch", "rescue"), a[2]);
        }
        if (a.length == 3 && a[0].equalsIgnoreCase("oneblock")) {
            return filter(List.of("rescue", "levelup", "leveldown", "status"), a[2]);
        }
        if (a.length == 4 && a[0].equalsIgnoreCase("skyblock") && a[2].equalsIgnoreCase("island")) {
            return filter(List.of("random", "tree", "ores", "sand", "nether", "farm", "end"), a[3]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match; an empty word matches every option.
     */
    private static List<String> filter(List<String> options, String typed) {
        String needle = typed.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(needle)).toList();
    }
}
