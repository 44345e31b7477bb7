/*
 * Runs a lobby world and moves players between minigame worlds, keeping a separate saved
 * inventory, or vault, for each game that has one. Every trip goes through go(), which sends the
 * player to toLobby, toGame or one of the kit-game entry methods. Each of these backs up what the
 * player leaves behind (a vault, a stash snapshot, or nothing for kit games), moves them with
 * teleportQuiet, and then applies the destination's vault or starts its state. onWorldChange
 * applies the same save-and-restore rules to world changes that the hub did not make itself.
 * Shared state includes the moving and joinPending sets, the viaBox map, the pad cache and the
 * cached spawn point for new players. A one-second timer keeps the lobby peaceful, sunny and free
 * of stray mobs. NPC mannequins sit on diamond pads and are recognised by npcKey.
 */
package com.valrodor.tiktok;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;

/**
 * LobbyFoxy: mundo de lobby con un NPC por cada minijuego y la brújula
 * que abre el menú de minijuegos. Los juegos con inventario propio guardan
 * el inventario del jugador en una bóveda al salir (hub/<uuid>-<juego>.yml;
 * el Survival usa hub/<uuid>.yml) y la restauran al volver.
 * El comando, la brújula y los NPCs llegan todos por go().
 */
final class Hub implements Listener {

    /** Catálogo de minijuegos. ready=false: no sale en el menú ni tiene NPC. */
    record Game(String id, String name, Material icon, boolean ready, String desc) {}

    /**
     * The primary lobby world name: Bukkit.getWorld looks it up by this name, and the constructor
     * and lobby() look for its level.dat file; isLobby compares it ignoring case.
     */
    static final String LOBBY = "LobbyFoxy";
    /** Nombre antiguo del lobby: se sigue tratando como lobby. */
    static final String OLD_LOBBY = "lobby";

    /**
     * The order of this list matters: openMenu fills its slots in this order, and placeNpcs gives
     * the i-th ready game the i-th diamond pad counted from the left. Entries with ready=false get
     * no menu item and no NPC; for those ids, go() replies that the game is not available yet.
     */
    static final List<Game> GAMES = List.of(
        new Game("survival",       "Survival",               Material.GRASS_BLOCK,  true,  "Tu mundo de supervivencia"),
        new Game("survival-op",    "Survival OP",            Material.NETHERITE_SWORD,true, "Netherita, 20 t\u00f3tems y dificultad dif\u00edcil"),
        new Game("bedrock-box",    "Bedrock Box",            Material.BEDROCK,      true,  "Llena la caja y aguanta"),
        new Game("arena-vs",       "Espectadores VS Espectadores", Material.IRON_SWORD,   true,  "Rojo contra azul: los regalos forman los ej\u00e9rcitos"),
        new Game("pvp-arena",      "PVP Arena",              Material.DIAMOND_SWORD, true, "Rondas contra los campeones de los espectadores"),
        new Game("sube-la-montana","Sube la monta\u00f1a",       Material.BEACON,       true,  "Llega al faro de la cima y aguanta 10 s"),
        new Game("skyblock",       "SkyBlock",               Material.OAK_SAPLING,  true,  "Tu isla en el cielo (plugin uSkyBlock)"),
        new Game("parkour",        "Parkour",                Material.FEATHER,      false, "Pr\u00f3ximamente"),
        new Game("arena-box",      "Arena Box",              Material.IRON_BARS,    false, "Pr\u00f3ximamente"),
        new Game("tower-defense",  "Tower Defense",          Material.BOW,          true,  "Defiende el castillo de las oleadas"),
        new Game("oneblock",       "OneBlock",               Material.MOSS_BLOCK,   true,  "Un solo bloque que nunca se acaba (plugin Oneblock)"),
        new Game("explota-mi-pc",  "Explota mi PC",          Material.TNT,          true,  "Casas, torres y \u00e1rboles de TNT: que vuele todo")
    );

    private final FoxyPlugin plugin;
    private final BedrockBox box;
    /**
     * Holds every vault file, the stash snapshots taken before an inventory is replaced, and the
     * flag file that records where NPCs were placed.
     */
    private final File dataDir;            // carpeta hub del plugin
    /**
     * The same key is written with the game id onto the lobby mannequins and onto the menu items
     * (plus "lobby" for the back door). onNpcClick and onMenuClick read the destination from it.
     */
    private final NamespacedKey npcKey;    // marca de los NPCs del lobby y de los ítems del menú
    /**
     * Stored as a BYTE entry; isCompass checks for this key together with the COMPASS material, so
     * the display name plays no part in recognising the item.
     */
    private final NamespacedKey compassKey;// marca de la brújula

    /**
     * A UUID is present only while teleportQuiet is inside p.teleport, because the finally block
     * removes it as soon as the call returns. onWorldChange can therefore skip only world-change
     * events that fire during that call.
     */
    private final Set<UUID> moving = new HashSet<>();   // teleports del propio hub (onWorldChange los ignora)
    /** Juego de origen de quien entró al mundo de Bedrock Box sin ser jugador
     *  de la partida. */
    private final Map<UUID, String> viaBox = new HashMap<>();
    /** Lo marca vaultSpot cuando el punto guardado ya no tiene terreno debajo. */
    private boolean vaultFallback;

    /** Juego en el que está el jugador a efectos de bóvedas: en el mundo de
     *  Bedrock Box sin partida propia cuenta el juego desde el que entró. */
    String gameHere(Player player) {
        // A player who walked into the box world from SkyBlock without their own match gets
        // "skyblock" here. Their vault is then saved under a game that hasVault accepts, instead
        // of under "bedrock-box", which has no vault. With no recorded origin, the method falls
        // through and returns "bedrock-box".
        if (box.isBoxWorld(player.getWorld()) && (!box.active() || !box.isPlayer(player))) {
            String via = viaBox.get(player.getUniqueId());
            if (via != null) return via;
        }
        return gameOfWorld(player.getWorld());
    }

    /** Si está en el mundo de Bedrock Box sin partida propia y entró desde otro
     *  juego, lo lleva al lobby guardando su inventario. */
    boolean leaveBoxWorld(Player player) {
        // The && chain short-circuits: toLobby runs only when the player is in the box world, has
        // no match there, and has a recorded origin; otherwise the method returns false without
        // moving anyone. Inside toLobby, gameHere then picks the recorded game as the vault to
        // save.
        return box.isBoxWorld(player.getWorld()) && (!box.active() || !box.isPlayer(player))
            && viaBox.containsKey(player.getUniqueId()) && toLobby(player, false);
    }

    /**
     * The field order matters: the task at the end reads firstSpawn and the scheduler needs
     * plugin, so both must already be set.
     */
    Hub(FoxyPlugin plugin, BedrockBox box) {
        this.plugin = plugin;
        this.box = box;
        this.dataDir = new File(plugin.getDataFolder(), "hub");
        this.npcKey = new NamespacedKey(plugin, "hub_npc");
        this.compassKey = new NamespacedKey(plugin, "hub_compass");
        // Si el mundo del lobby ya existe en disco, se carga al iniciar.
        try {
            // The world is loaded at startup only if it is not loaded yet but already exists on
            // disk. A server with no lobby folder therefore gets no new flat world until lobby()
            // is called later.
            if (Bukkit.getWorld(LOBBY) == null
                    && new java.io.File(Bukkit.getWorldContainer(), LOBBY + java.io.File.separator + "level.dat").isFile()) {
                // Any failure is caught and logged, so a broken lobby world does not stop the
                // constructor from registering its timers.
                lobby();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("hub: no se pudo cargar el lobby al iniciar: " + e);
        }
        // Mantenimiento del lobby cada segundo.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        // Corrige el spawn del Survival si cae sobre agua, ya con los mundos cargados.
        Bukkit.getScheduler().runTask(plugin, this::fixSurvivalSpawn);
        // Caché del punto de aparición de los jugadores nuevos: el evento de
        // aparición es asíncrono, así que el punto se calcula aquí cada 5 s.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Refreshes firstSpawn every 100 ticks (about 5 s), starting one tick in.
            // AsyncPlayerSpawnLocationEvent does not run on the main thread, so the block lookups
            // in lobbySpawn are done here and the result is shared through the volatile field.
            try {
                // Once the lobby chunk is loaded, the value is recomputed every cycle, so block
                // changes around the spawn are picked up within one period.
                World w = Bukkit.getWorld(LOBBY);
                Location sp = w != null ? w.getSpawnLocation() : null;
                // Mismo spawn y chunk descargado: se conserva la caché sin cargar el chunk.
                if (firstSpawn != null && sp != null && sp.equals(firstSpawnRaw)
                        && !w.isChunkLoaded(sp.getBlockX() >> 4, sp.getBlockZ() >> 4)) return;
                // firstSpawnRaw keeps the raw world spawn that firstSpawn came from, so the next
                // run can tell whether the spawn has moved.
                firstSpawnRaw = sp;
                firstSpawn = lobbySpawn();
            } catch (Exception e) {
                // On any error, the cache is cleared, so onFirstSpawn leaves the server's default
                // spawn in place until a later run succeeds.
                firstSpawn = null;
            }
        }, 1L, 100L);
    }

    /** Si el spawn del mundo principal cae sobre agua, lo mueve a la primera
     *  columna de tierra firme encontrada alrededor. */
    private void fixSurvivalSpawn() {
        // Runs one tick after construction, once the default world is loaded, and changes the
        // world spawn only when the top block of the spawn column is a liquid.
        World w = survivalWorld();
        Location sp = w.getSpawnLocation();
        // getHighestBlockAt returns the top non-air block, so a spawn column with an ocean surface
        // counts as water even when there is ground under the water.
        if (!w.getHighestBlockAt(sp.getBlockX(), sp.getBlockZ()).isLiquid()) return; // ya es tierra: no mover nada
        // Anillos de radio creciente en 8 direcciones.
        for (int radio = 64; radio <= 3200; radio += 64) {
            for (int[] dir : new int[][] {{1,0},{1,1},{0,1},{-1,1},{-1,0},{-1,-1},{0,-1},{1,-1}}) {
                int x = sp.getBlockX() + dir[0] * radio;
                int z = sp.getBlockZ() + dir[1] * radio;
                Block top = w.getHighestBlockAt(x, z);
                // A column is accepted only if its top block is not a liquid, is solid, and is at
                // or above the world's sea level. Sand at the surface passes, while leaves, snow
                // layers or a sunken shore do not.
                if (top.isLiquid()) continue;
                if (!top.getType().isSolid()) continue;
                if (top.getY() < w.getSeaLevel()) continue; // por debajo del nivel del mar no vale
                // The new spawn is one block above the accepted top block, so players stand on it
                // rather than inside it.
                w.setSpawnLocation(x, top.getY() + 1, z);
                plugin.getLogger().info("hub: el Survival aparec\u00eda sobre agua; su punto de aparici\u00f3n pasa a "
                        + x + ", " + (top.getY() + 1) + ", " + z);
                return;
            }
        }
        // Reached only after all 400 probes fail; the spawn is then left unchanged.
        plugin.getLogger().warning("hub: el Survival aparece sobre agua y no se encontr\u00f3 tierra cerca");
    }

    /** Mundo del lobby: se carga si existe; si no, se crea plano y sin estructuras. */
    World lobby() {
        // An already loaded world is returned as it is. A folder with level.dat is loaded with the
        // settings stored in it, and only a missing world is created as flat terrain without
        // structures.
        World w = Bukkit.getWorld(LOBBY);
        if (w != null) return w;
        boolean exists = new File(Bukkit.getWorldContainer(), LOBBY + File.separator + "level.dat").isFile();
        return exists
            ? new WorldCreator(LOBBY).createWorld()
            : new WorldCreator(LOBBY).type(WorldType.FLAT).generateStructures(false).createWorld();
    }

    /** El Survival es el mundo principal del servidor. */
    static World survivalWorld() {
        // Index 0 of Bukkit.getWorlds() is the server's default world, which this class treats as
        // the Survival world.
        return Bukkit.getWorlds().get(0);
    }

    /** ID del juego al que pertenece un mundo. */
    String gameOfWorld(World world) {
        // The checks run in a fixed order: null, lobby, then the Bedrock Box world before every
        // other game. Any world that no check claims, including the default world and any unknown
        // world, falls through to "survival" and shares the Survival vault.
        if (world == null) return "survival";
        if (isLobby(world)) return "lobby";
        if (box.isBoxWorld(world)) return "bedrock-box";
        if (SurvivalOp.isOpWorld(world)) return "survival-op";
        if (SkyBlock.isSkyWorld(world)) return "skyblock";
        if (OneBlockGame.isObWorld(world)) return "oneblock";
        if (PvpArena.isArenaWorld(world)) return "pvp-arena";
        if (Montana.isClimbWorld(world)) return "sube-la-montana";
        if (TowerDefense.isTdWorld(world)) return "tower-defense";
        if (ArenaVs.isVsWorld(world)) return "arena-vs";
        if (ExplotaPc.isWorld(world)) return "explota-mi-pc";
        return "survival";
    }

    /** Juegos de ocasión con kit y estado fijos: no guardan bóveda y su partida
     *  se cierra al salir de su mundo. */
    private static boolean disposable(String gameId) {
        // These ids have no vault: their kit is cleared when the player leaves, and the game's
        // stop method runs instead of a save.
        return gameId.equals("pvp-arena") || gameId.equals("sube-la-montana")
            || gameId.equals("tower-defense") || gameId.equals("arena-vs")
            || gameId.equals("explota-mi-pc");
    }

    /** ¿Está el jugador en un minijuego con kit fijo (PVP Arena, montaña,
     *  Tower Defense, coliseo, Explota mi PC)? */
    boolean inKitGame(Player player) {
        // Looks only at the current world, so unlike gameHere it ignores the viaBox origin.
        return disposable(gameOfWorld(player.getWorld()));
    }

    /** Cierra la partida de un juego de ocasión al salir del mundo. */
    private void stopDisposable(Player p, String gameId) {
        // The final else covers "pvp-arena" and any other id, so callers must pass only ids for
        // which disposable() is true.
        if (gameId.equals("sube-la-montana")) plugin.montana().stop(p);
        else if (gameId.equals("explota-mi-pc")) plugin.explota().stop(p);
        else if (gameId.equals("tower-defense")) plugin.towerDefense().stop(p);
        else if (gameId.equals("arena-vs")) plugin.arenaVs().stop(p);
        else plugin.pvpArena().stop(p);
    }

    /** Arranca el estado del juego de ocasión al sumarse. */
    private void startDisposable(Player p, String gameId) {
        // Arena VS is joined rather than started; the other games get their start call. The final
        // else starts the PVP Arena with the argument 5.
        if (gameId.equals("sube-la-montana")) plugin.montana().start(p);
        else if (gameId.equals("explota-mi-pc")) plugin.explota().start(p);
        else if (gameId.equals("tower-defense")) plugin.towerDefense().start(p);
        else if (gameId.equals("arena-vs")) plugin.arenaVs().join(p);
        else plugin.pvpArena().start(p, 5);
    }

    /** Juegos con inventario propio (bóveda). */
    private static boolean hasVault(String gameId) {
        // Only these four ids have a vault file; the lobby and Bedrock Box instead use
        // stashForeign when their inventory has to be replaced.
        return gameId.equals("survival") || gameId.equals("survival-op") || gameId.equals("skyblock")
            || gameId.equals("oneblock");
    }

    private World worldOf(String gameId) {
        // "survival" and any id not listed here map to the default world. The static world() calls
        // may return null when the game's world is not loaded, and toGame checks for that.
        return switch (gameId) {
            case "survival-op" -> SurvivalOp.world();
            case "skyblock" -> SkyBlock.world();
            case "oneblock" -> OneBlockGame.world();
            default -> survivalWorld();
        };
    }

    // ------------------------------------------------------------
    //  Puntos de aparición seguros
    // ------------------------------------------------------------

    private Location lobbySpawn() {
        // Falls back to the default world's spawn when lobby() returns null; either way, safeSpot
        // then corrects the height of the point.
        World w = lobby();
        Location sp = w == null ? survivalWorld().getSpawnLocation() : w.getSpawnLocation();
        return safeSpot(sp);
    }

    // Busca el suelo real en la columna del punto pedido: si el punto está libre
    // baja hasta el primer hueco donde se pueda estar de pie; si está enterrado,
    // sube. Si no hay ninguno, usa la superficie más alta. Conserva X/Z, yaw y pitch.
    static Location safeSpot(Location at) {
        // Keeps the X/Z block column, yaw and pitch of the point, and changes only the height.
        World w = at.getWorld();
        int x = at.getBlockX(), z = at.getBlockZ();
        // minY leaves one block below for the floor check in standable, and maxY leaves room for
        // the second free block at y+1. Both stay inside the world's build limits.
        int minY = w.getMinHeight() + 1, maxY = w.getMaxHeight() - 2;
        // The requested Y is clamped into range first; for example, y=400 in a world with a height
        // limit of 320 starts the search at 318.
        int y = Math.max(minY, Math.min(maxY, at.getBlockY()));
        Integer foot = null;
        // Example: with air at y=64 and y=65 over grass at 63, the downward loop stops at once
        // with foot=64. With stone at 64, the upward loop starts at 65 and takes the first gap
        // that has solid ground and two free blocks.
        if (free(w, x, y, z) && free(w, x, y + 1, z)) {
            // Punto libre: bajar al primer suelo apto.
            for (int yy = y; yy >= minY; yy--) {
                // The descent stops at the first block that is not free, such as water or a
                // cobweb, without finding a footing. The search then falls through to the fallback
                // below.
                if (!free(w, x, yy, z)) break;
                if (standable(w, x, yy, z)) { foot = yy; break; }
            }
        } else {
            // Punto enterrado: subir al primer hueco apto.
            for (int yy = y + 1; yy <= maxY; yy++) {
                if (standable(w, x, yy, z)) { foot = yy; break; }
            }
        }
        if (foot == null) {
            // Fallback: one block above the highest block of the column, clamped to the same
            // range. An empty column therefore gives minY.
            foot = Math.max(minY, Math.min(maxY, w.getHighestBlockYAt(x, z) + 1));
        }
        // Adding 0.5 to X and Z centres the player in the block, so they do not straddle its edge.
        return new Location(w, x + 0.5, foot, z + 0.5,
            at.getYaw(), at.getPitch());
    }

    /** Bloque por el que se puede pasar sin chocar ni recibir daño. */
    private static boolean free(World w, int x, int y, int z) {
        // isPassable alone would let through liquids, fire, powder snow, berry bushes and cobwebs.
        // These blocks can be walked into but hurt, trap or sink a player, so they are excluded.
        Block b = w.getBlockAt(x, y, z);
        return b.isPassable() && !b.isLiquid()
            && b.getType() != Material.FIRE && b.getType() != Material.SOUL_FIRE
            && b.getType() != Material.POWDER_SNOW
            && b.getType() != Material.SWEET_BERRY_BUSH
            && b.getType() != Material.COBWEB;
    }

    /** Hueco de pie válido: suelo sólido (no magma) y dos bloques libres encima. */
    private static boolean standable(World w, int x, int y, int z) {
        // Needs a solid floor block below y (but not magma, which burns) and two free blocks at y
        // and y+1 for the player's body.
        Material ground = w.getBlockAt(x, y - 1, z).getType();
        return ground.isSolid() && ground != Material.MAGMA_BLOCK
            && free(w, x, y, z) && free(w, x, y + 1, z);
    }

    // ------------------------------------------------------------
    //  Cielo y mantenimiento del lobby
    // ------------------------------------------------------------

    /**
     * Mantiene el mundo de día y despejado: detiene el ciclo de tiempo y de
     * clima, vuelve al mediodía (salvo noche de Herobrine) y quita lluvia y tormenta.
     */
    static void keepDayClear(World w) {
        // Each game rule is written only while it is still true, so the one-second tick does not
        // rewrite it on every run.
        if (Boolean.TRUE.equals(w.getGameRuleValue(GameRules.ADVANCE_TIME))) {
            w.setGameRule(GameRules.ADVANCE_TIME, false);
        }
        if (Boolean.TRUE.equals(w.getGameRuleValue(GameRules.ADVANCE_WEATHER))) {
            w.setGameRule(GameRules.ADVANCE_WEATHER, false);
        }
        long t = w.getTime();
        // Anything outside 5000–7000 ticks jumps back to 6000. For example, time 8000 becomes
        // 6000, while 5500 is left alone. Herobrine.nightIn skips the reset for that world.
        if ((t < 5000 || t > 7000) && !Herobrine.nightIn(w)) w.setTime(6000);
        if (w.hasStorm()) w.setStorm(false);
        if (w.isThundering()) w.setThundering(false);
        // Whenever fewer than 72000 ticks of clear weather remain, the clear spell is extended to
        // Integer.MAX_VALUE/2 ticks.
        if (w.getClearWeatherDuration() < 72000) w.setClearWeatherDuration(Integer.MAX_VALUE / 2);
    }

    private void tick() {
        // Both names are handled because either world may be loaded; each call returns at once for
        // a world that is not.
        tickLobby(Bukkit.getWorld(LOBBY));
        tickLobby(Bukkit.getWorld(OLD_LOBBY));
    }

    private void tickLobby(World w) {
        // Runs every second for each lobby world: sets the difficulty to peaceful, keeps the sky
        // clear, and switches Survival players to Adventure. Creative and Spectator players keep
        // their mode.
        if (w == null) return;
        if (w.getDifficulty() != Difficulty.PEACEFUL) w.setDifficulty(Difficulty.PEACEFUL);
        keepDayClear(w);
        for (Player p : w.getPlayers()) {
            if (p.getGameMode() == GameMode.SURVIVAL) p.setGameMode(GameMode.ADVENTURE);
        }
        // Quita cualquier criatura que no pertenezca al lobby.
        for (LivingEntity e : w.getLivingEntities()) {
            // Every living entity that allowedInLobby rejects is removed on each tick, which also
            // catches mobs that got past onLobbySpawn.
            if (allowedInLobby(e)) continue;
            e.remove();
        }
    }

    /** Entidades permitidas en el lobby: jugadores, armor stands, NPCs de otros
     *  plugins, Herobrine y los NPCs propios del hub. */
    private boolean allowedInLobby(Entity entity) {
        // A Mannequin passes only if it carries npcKey; other mannequins are removed like any mob.
        // The "NPC" metadata check lets in entities that other plugins have marked that way.
        return entity instanceof Player || entity instanceof ArmorStand || entity.hasMetadata("NPC")
            || Herobrine.isHero(entity)
            || entity instanceof Mannequin && entity.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING);
    }

    /** Cancela el nacimiento en el lobby de cualquier criatura no permitida. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLobbySpawn(CreatureSpawnEvent e) {
        // Runs at HIGH priority and skips events that are already cancelled. A hub mannequin
        // passes only if it already carries npcKey when this event fires.
        if (isLobby(e.getLocation().getWorld()) && !allowedInLobby(e.getEntity())) e.setCancelled(true);
    }

    // En el lobby no empieza a llover ni hay tormenta.
    @EventHandler(ignoreCancelled = true)
    public void onRain(WeatherChangeEvent e) {
        // Only changes toward rain are cancelled, so the weather can always switch back to clear.
        if (isLobby(e.getWorld()) && e.toWeatherState()) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onThunder(ThunderChangeEvent e) {
        if (isLobby(e.getWorld()) && e.toThunderState()) e.setCancelled(true);
    }

    // Las explosiones en el lobby no rompen bloques.
    @EventHandler(ignoreCancelled = true)
    public void onLobbyExplode(EntityExplodeEvent e) {
        // The explosion itself still happens; emptying the block list means no lobby block is
        // destroyed or dropped.
        if (isLobby(e.getLocation().getWorld())) e.blockList().clear();
    }

    @EventHandler(ignoreCancelled = true)
    public void onLobbyBlockExplode(BlockExplodeEvent e) {
        if (isLobby(e.getBlock().getWorld())) e.blockList().clear();
    }

    /**
     * Compares ignoring case against both LOBBY and OLD_LOBBY; a null world is never the lobby.
     */
    boolean isLobby(World w) {
        if (w == null) return false;
        String n = w.getName();
        return n.equalsIgnoreCase(LOBBY) || n.equalsIgnoreCase(OLD_LOBBY);
    }

    /** En qué juego está el jugador (cuenta la partida viva de Bedrock Box). */
    String where(Player p) {
        // Unlike gameHere, this reports "bedrock-box" for a player in a live match wherever they
        // stand, and for anyone in the box world even if they came from another game. The status
        // command and the menu use it to decide "already here"; vault code uses gameHere.
        if (box.active() && box.isPlayer(p)) return "bedrock-box";
        if (box.isBoxWorld(p.getWorld())) return "bedrock-box";
        return gameOfWorld(p.getWorld());
    }

    // ------------------------------------------------------------
    //  Brújula del lobby
    // ------------------------------------------------------------

    ItemStack compass() {
        // Every call builds a new item. Only the compassKey entry makes isCompass recognise it;
        // the name and lore are for display only.
        ItemStack it = new ItemStack(Material.COMPASS);
        ItemMeta m = it.getItemMeta();
        m.displayName(Component.text("Minijuegos", NamedTextColor.GOLD, TextDecoration.BOLD)
            .decoration(TextDecoration.ITALIC, false));
        m.lore(List.of(Component.text("Clic derecho: elegir minijuego", NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false)));
        m.getPersistentDataContainer().set(compassKey, PersistentDataType.BYTE, (byte) 1);
        it.setItemMeta(m);
        return it;
    }

    /**
     * A compass needs both the COMPASS material and the compassKey entry, so ordinary compasses
     * are ignored. A null stack is never a compass.
     */
    boolean isCompass(ItemStack it) {
        return it != null && it.getType() == Material.COMPASS
            && it.getPersistentDataContainer().has(compassKey, PersistentDataType.BYTE);
    }

    /** Kit del lobby. Con safe=true el inventario solo se vacía si antes se pudo
     *  apartar lo que llevaba; si no, solo se quitan las brújulas. Deja la
     *  brújula en la hotbar. */
    private void lobbyKit(Player p, boolean safe) {
        // With safe=true, the inventory is cleared only after clearSafely has saved the player's
        // other items; if that save fails, only compasses are removed and everything else stays.
        // With safe=false, the inventory is wiped, so callers use it only once a vault has already
        // been written.
        if (safe) {
            if (!clearSafely(p)) removeCompass(p);
        }
        else p.getInventory().clear();
        // Slot 4 is the middle hotbar slot. If it is taken, addItem puts the compass in the first
        // slot with room.
        ItemStack slot4 = p.getInventory().getItem(4);
        if (slot4 == null || slot4.getType().isAir()) p.getInventory().setItem(4, compass());
        else p.getInventory().addItem(compass());
        p.getInventory().setHeldItemSlot(4);
    }

    // ------------------------------------------------------------
    //  Bóvedas de inventario por juego
    // ------------------------------------------------------------
    // El Survival usa <uuid>.yml; los demás juegos, <uuid>-<juego>.yml.

    private File vault(UUID uuid, String gameId) {
        // For UUID U, Survival uses "U.yml" and SkyBlock uses "U-skyblock.yml". Other game ids
        // follow the "U-<id>.yml" pattern.
        return new File(dataDir, gameId.equals("survival") ? uuid + ".yml" : uuid + "-" + gameId + ".yml");
    }

    /** {@code true} si el jugador tiene inventario guardado para ese juego. */
    boolean hasSaved(Player p, String gameId) {
        // Checks only that the file exists, not that it can be read; readVault does the
        // validation.
        return vault(p.getUniqueId(), gameId).exists();
    }

    /**
     * inv is the "inventory" list from the YAML, already checked to be non-null by readVault; file
     * is the path that applyVault moves aside.
     */
    private record Vault(File file, YamlConfiguration y, List<?> inv) {}

    /** Guarda la foto del jugador en el archivo dado: se escribe a un .tmp, se
     *  verifica releyéndolo y se mueve al destino. null = no se pudo. */
    private File writeSnapshot(Player p, File target) {
        // The .tmp file sits next to the target, so the final move stays within the same folder.
        File tmp = new File(target.getPath() + ".tmp");
        // Closing the open view first puts any item held on the cursor back into the inventory, so
        // it is included in the snapshot.
        if (p.isOnline()) p.closeInventory();   // devuelve al inventario lo que lleve en el cursor
        try {
            dataDir.mkdirs();
            YamlConfiguration y = new YamlConfiguration();
            Location at = p.getLocation();
            y.set("name", p.getName());
            // With no world, the name is written empty; vaultSpot then finds no world and falls
            // back to the game's spawn.
            y.set("where.world", at.getWorld() != null ? at.getWorld().getName() : "");
            y.set("where.x", at.getX());
            y.set("where.y", at.getY());
            y.set("where.z", at.getZ());
            y.set("where.yaw", (double) at.getYaw());
            y.set("where.pitch", (double) at.getPitch());
            y.set("gamemode", p.getGameMode().name());
            // The full contents array, empty slots included, is written through Arrays.asList so
            // that slot positions survive; the check below depends on the list length.
            ItemStack[] contents = p.getInventory().getContents();
            y.set("inventory", Arrays.asList(contents));
            y.set("health", p.getHealth());
            y.set("food", p.getFoodLevel());
            y.set("level", p.getLevel());
            y.set("exp", (double) p.getExp());
            y.save(tmp);
            // Verificar parseando el archivo tal como quedó escrito.
            YamlConfiguration check = new YamlConfiguration();
            // The check reads the file back from disk and parses it again. A write that cannot be
            // parsed back, or that lost slots, throws before the target is touched.
            check.loadFromString(java.nio.file.Files.readString(tmp.toPath(), StandardCharsets.UTF_8));
            List<?> back = check.getList("inventory");
            // For example, 41 slots written but a different count read back makes this throw; the
            // catch block then deletes the .tmp and returns null.
            if (back == null || back.size() != contents.length)
                throw new IOException("el archivo guardado no se pudo verificar");
            try {
                // Tries an atomic move first; if the file system refuses it, the plain move is
                // used.
                java.nio.file.Files.move(tmp.toPath(), target.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException moveFail) {
                java.nio.file.Files.move(tmp.toPath(), target.toPath()); // sistema de archivos sin movimiento atómico
            }
            return target;
        } catch (Exception e) {
            // Any failure removes the temporary file, logs the problem and returns null. Every
            // caller treats null as "cannot save, do not move".
            tmp.delete();
            plugin.getLogger().warning("hub: no se pudo guardar el inventario de " + p.getName()
                + " en " + target.getName() + ": " + e);
            return null;
        }
    }

    /** Guarda la bóveda del juego. Si ya había una, la nueva se guarda aparte
     *  con sello de tiempo y se avisa, sin pisar la existente. */
    private File saveVault(Player p, String gameId) {
        // Never overwrites an existing vault. If "U-skyblock.yml" exists, the new snapshot goes to
        // "U-skyblock.extra-<millis>.yml" and a warning is logged. readVault looks only at the
        // main name, so the extra copy stays on disk untouched.
        File target = vault(p.getUniqueId(), gameId);
        if (target.exists()) {
            target = new File(dataDir, p.getUniqueId() + "-" + gameId
                + ".extra-" + System.currentTimeMillis() + ".yml");
            plugin.getLogger().warning("hub: " + p.getName() + " ya ten\u00eda una b\u00f3veda de " + gameId
                + "; la nueva se guarda aparte en " + target.getName());
        }
        return writeSnapshot(p, target);
    }

    /** Lee y valida la bóveda. null = no existe, o estaba dañada (se aparta
     *  como .broken- con sello de tiempo). Si no se puede apartar, lanza IOException. */
    private Vault readVault(UUID uuid, String gameId) throws IOException {
        // A missing file gives null (first entry). An IOException while reading the text is passed
        // up unchanged, so callers stop before anything is changed.
        File next = vault(uuid, gameId);
        if (!next.exists()) return null;
        String text = java.nio.file.Files.readString(next.toPath(), StandardCharsets.UTF_8);
        try {
            YamlConfiguration y = new YamlConfiguration();
            y.loadFromString(text);
            List<?> contents = y.getList("inventory");
            // A file that parses but has no inventory list counts as damaged, just like one that
            // does not parse.
            if (contents == null) throw new IllegalStateException("sin inventario");
            return new Vault(next, y, contents);
        } catch (Exception e) {
            // "U-skyblock.yml" becomes "U-skyblock.broken-<millis>.yml". Moving the file aside
            // means the next read sees no vault instead of failing again.
            File broken = new File(dataDir, next.getName().replace(".yml", "")
                + ".broken-" + System.currentTimeMillis() + ".yml");
            // If the rename fails, this throws instead of returning null, so the caller refuses to
            // move the player. Returning null would treat them as entering for the first time
            // while a damaged vault is still in place.
            if (!next.renameTo(broken)) throw new IOException("la b\u00f3veda " + next.getName()
                + " est\u00e1 da\u00f1ada y no se pudo apartar");
            plugin.getLogger().warning("hub: b\u00f3veda da\u00f1ada " + next.getName()
                + " apartada como " + broken.getName() + " (" + e + ")");
            return null;
        }
    }

    /** Punto al que vuelve el jugador con su bóveda: el guardado, corregido si
     *  ya no tiene suelo debajo; si el mundo guardado no es del juego, el spawn
     *  seguro del juego. */
    private Location vaultSpot(Vault vault, String gameId) {
        // The saved point is used only if its world is loaded and gameOfWorld still maps it to
        // this game; any other case ends at the game's safe spawn at the bottom.
        YamlConfiguration y = vault.y();
        World saved = Bukkit.getWorld(y.getString("where.world", ""));
        World fallback = worldOf(gameId);
        if (saved != null && gameOfWorld(saved).equals(gameId)) {
            Location at = new Location(saved,
                y.getDouble("where.x"), y.getDouble("where.y"), y.getDouble("where.z"),
                (float) y.getDouble("where.yaw"), (float) y.getDouble("where.pitch"));
            // Guardado junto al origen del Survival sobre agua: al spawn seguro.
            if (gameId.equals("survival")
                    && Math.abs(at.getX()) < 2 && Math.abs(at.getZ()) < 2
                    && saved.getHighestBlockAt(at).isLiquid()) {
                return safeSpot(saved.getSpawnLocation());
            }
            // The three samples, 0.05, 1.05 and 2.05 below the feet, check the block under the
            // player and the two blocks beneath it.
            Block below = at.clone().subtract(0.0, 0.05, 0.0).getBlock();
            Block below1 = at.clone().subtract(0.0, 1.05, 0.0).getBlock();
            Block below2 = at.clone().subtract(0.0, 2.05, 0.0).getBlock();
            // Sin suelo en los tres bloques de debajo: hay que corregir el punto.
            if (below.isPassable() && !below.isLiquid() && below1.isPassable() && !below1.isLiquid()
                    && below2.isPassable() && !below2.isLiquid()) {
                // Apoyado en el borde de un bloque vecino: el punto vale tal cual.
                if (onEdge(at)) return at;
                // Columna sin ningún bloque: al hall de OneBlock o al spawn del mundo.
                if (saved.getHighestBlockYAt(at.getBlockX(), at.getBlockZ()) < saved.getMinHeight()) {
                    vaultFallback = true;
                    Location hall = gameId.equals("oneblock") ? OneBlockGame.hall() : null;
                    return hall != null ? hall : safeSpot(saved.getSpawnLocation());
                }
                // Suelo seguro en la misma columna, conservando la X/Z exactas.
                Location fix = safeSpot(at);
                fix.setX(at.getX());
                fix.setZ(at.getZ());
                return fix;
            }
            return at;
        }
        return safeSpot(fallback != null ? fallback.getSpawnLocation() : survivalWorld().getSpawnLocation());
    }

    /** ¿Se apoya el punto en algún bloque bajo las esquinas de los pies? */
    private static boolean onEdge(Location at) {
        // The ±0.3 offsets mark the corners of a player's 0.6-wide footprint. For example, at
        // x=10.2 the corners fall in blocks 9 and 10, and ground is floor(y - 0.05).
        World w = at.getWorld();
        int ground = (int) Math.floor(at.getY() - 0.05);
        for (double dx : new double[] {-0.3, 0.3})
            for (double dz : new double[] {-0.3, 0.3})
                if (!w.getBlockAt((int) Math.floor(at.getX() + dx), ground,
                        (int) Math.floor(at.getZ() + dz)).isPassable()) return true;
        return false;
    }

    /** Aplica la bóveda guardada. El archivo se aparta primero (.aplicada- o se
     *  borra) para no aplicarlo dos veces; si no se puede apartar, no se aplica:
     *  se vacía el inventario y se avisa. */
    private void applyVault(Player p, Vault vault) {
        // Builds the item array at the player's current inventory size. Saved entries beyond that
        // size are dropped, and entries that are not ItemStack leave their slot empty.
        YamlConfiguration y = vault.y();
        List<?> contents = vault.inv();
        ItemStack[] items = new ItemStack[p.getInventory().getSize()];
        for (int i = 0; i < contents.size() && i < items.length; i++) {
            if (contents.get(i) instanceof ItemStack it) items[i] = it;
        }
        // The file is renamed, or failing that deleted, before the items are given. If the server
        // stops later, the same vault cannot be applied a second time.
        File applied = new File(vault.file().getPath() + ".aplicada-" + System.currentTimeMillis());
        if (!vault.file().renameTo(applied) && !vault.file().delete()) {
            plugin.getLogger().warning("hub: no se pudo apartar " + vault.file().getName()
                + "; se aplica la pr\u00f3xima vez");
            // When neither the rename nor the delete works, the vault stays on disk for the next
            // entry, and the player continues with an empty inventory.
            p.getInventory().clear();
            persist(p);
            p.sendMessage(Component.text("No se pudo abrir tu inventario guardado de este juego: "
                + "sal y vuelve a entrar para recibirlo.", NamedTextColor.RED));
            return;
        }
        p.getInventory().setContents(items);
        // Deletes the renamed copy only after the items have been set; if the delete fails, a
        // warning is logged and the copy is left on disk.
        if (applied.exists() && !applied.delete()) {
            plugin.getLogger().warning("hub: no se pudo borrar " + applied.getName());
        }
        GameMode mode;
        try {
            // An unknown or damaged gamemode string falls back to SURVIVAL instead of throwing.
            mode = GameMode.valueOf(y.getString("gamemode", "SURVIVAL"));
        } catch (IllegalArgumentException e) {
            mode = GameMode.SURVIVAL;
        }
        // Each value is clamped to its valid range: food 0–20, level at least 0, and the XP bar
        // 0–1.
        p.setFoodLevel(Math.max(0, Math.min(20, y.getInt("food", 20))));
        p.setLevel(Math.max(0, y.getInt("level", 0)));
        p.setExp((float) Math.max(0, Math.min(1, y.getDouble("exp", 0))));
        // La vida guardada, acotada por la vida máxima actual.
        AttributeInstance mh = p.getAttribute(Attribute.MAX_HEALTH);
        double maxHealth = mh != null ? mh.getValue() : 20.0;
        // setHealth rejects values above the maximum, so the saved value is clamped to the current
        // max health, and to at least 1 so the player never arrives dead. Saved 30 with a max of
        // 20 gives 20; saved 0 gives 1.
        p.setHealth(Math.max(1.0, Math.min(maxHealth, y.getDouble("health", maxHealth))));
        // restoreGameMode also sets the mode a second time 3 ticks later, in case something
        // changed it right after the arrival.
        restoreGameMode(p, mode);
        persist(p);
    }

    /** Fija el modo de juego y lo vuelve a fijar 3 ticks después si algo lo cambió
     *  mientras siga en el mismo mundo. */
    void restoreGameMode(Player p, GameMode mode) {
        // The delayed check acts only if the player is still online, alive and in the world they
        // were in when the call was made.
        p.setGameMode(mode);
        // Bukkit does not allow scheduling tasks from a disabled plugin, so only the immediate
        // setGameMode runs then.
        if (!plugin.isEnabled()) return;   // plugin deshabilitado: no se programan tareas
        World landed = p.getWorld();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && !p.isDead() && p.getWorld().equals(landed)
                    && p.getGameMode() != mode) p.setGameMode(mode);
        }, 3L);
    }

    /** Escribe ya el archivo del jugador del servidor, sin esperar al autoguardado. */
    void persist(Player p) {
        // Writes the player's own data file right away, so the new inventory survives a crash
        // before the next autosave. Failures are only logged.
        try {
            p.saveData();
        } catch (Exception e) {
            plugin.getLogger().warning("hub: no se pudo guardar el archivo de " + p.getName() + ": " + e);
        }
    }

    /** Teletransporte del propio hub: onWorldChange no lo procesa. */
    boolean teleportQuiet(Player p, Location dest) {
        // The finally block removes the UUID even if teleport throws. The return value is false
        // when the teleport is refused or cancelled.
        moving.add(p.getUniqueId());
        try {
            return p.teleport(dest);
        } finally {
            moving.remove(p.getUniqueId());
        }
    }

    /** Quita las brújulas del inventario sin tocar el resto. */
    private void removeCompass(Player p) {
        // Clears every slot holding a marked compass, armour and offhand slots included, and
        // leaves every other slot as it is.
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (isCompass(contents[i])) p.getInventory().setItem(i, null);
        }
    }

    /** ¿No lleva nada que importe conservar? Las brújulas no cuentan. */
    boolean nothingToLose(Player p) {
        return !hasForeignItems(p);
    }

    private boolean hasForeignItems(Player p) {
        // Air, empty slots and marked compasses do not count; any other stack makes the inventory
        // worth saving.
        for (ItemStack it : p.getInventory().getContents())
            if (it != null && !it.getType().isAir() && !isCompass(it)) return true;
        return false;
    }

    private boolean clearSafely(Player p) {
        // stashForeign returns a shared sentinel file when there was nothing to save; it counts as
        // success here and is checked only by reference, never by its path.
        if (stashForeign(p) == null) return false;
        p.getInventory().clear();
        return true;
    }

    /** Resultado de "no había nada que guardar": distinto de null (fallo). */
    private static final File NOTHING = new File("");

    /**
     * A radius of 3 covers chunks -3 to +3 on each axis: 7×7 = 49 chunks, or 112×112 blocks around
     * the lobby spawn.
     */
    private static final int PAD_CHUNKS = 3;    // radio en chunks de la búsqueda de pads (7x7)
    private static final int PAD_HEIGHT = 16;
    /**
     * Pad results are reused for up to one minute, and only for the same spawn signature.
     */
    private static final long PADS_CACHE_MS = 60_000;

    /**
     * The signature (world UID, spawn block and rounded yaw) that the cached pads were computed
     * for.
     */
    private String padsCacheFor;
    private long padsCacheAt;
    /**
     * Pad coordinates stored as {x, y, z}; null means no valid cache. The block and command
     * handlers below set it to null to force a rescan.
     */
    private List<int[]> padsCache;

    /** Guarda aparte los objetos que lleve (salvo en creativo) antes de cambiar
     *  su inventario. null = no se pudo guardar; NOTHING = no había nada. */
    private File stashForeign(Player p) {
        // Creative players are never stashed; they get the nothing-to-save result even if they
        // hold items. Others with items get a "U-stash-<millis>.yml" snapshot, which is never
        // loaded back by this code.
        if (p.getGameMode() != GameMode.CREATIVE && hasForeignItems(p)) {
            File sealed = writeSnapshot(p, new File(dataDir, p.getUniqueId() + "-stash-"
                + System.currentTimeMillis() + ".yml"));
            if (sealed != null) {
                plugin.getLogger().warning("hub: " + p.getName()
                    + " llevaba objetos sin b\u00f3veda; se guardaron en " + sealed.getName()
                    + " antes de cambiar su inventario");
            }
            // Null is passed straight through, so callers stop the move just as they do after a
            // failed vault save.
            return sealed;
        }
        return NOTHING;
    }

    // ------------------------------------------------------------
    //  Viajar entre mundos
    // ------------------------------------------------------------

    /**
     * Al lobby: guarda la bóveda del juego actual y lleva al spawn del lobby con
     * la brújula. Si el guardado falla, no se mueve.
     */
    boolean toLobby(Player p, boolean announce) {
        // Never resets Survival OP; only lobbyCommand passes resetOp=true.
        return toLobby(p, announce, false);
    }

    /**
     * Al lobby. Con resetOp, saliendo del Survival OP no se guarda el inventario
     * actual, se borra su bóveda y se reinicia su progreso, así que la próxima
     * entrada empieza de cero.
     */
    boolean toLobby(Player p, boolean announce, boolean resetOp) {
        // A dead player is not moved and nothing is changed.
        if (p.isDead()) return false;
        p.closeInventory();
        // A player in a live Bedrock Box match has that match stopped first, with the console as
        // sender. The player then no longer counts as in the match, so gameHere falls back to
        // their world or recorded origin.
        boolean sucia = box.active() && box.isPlayer(p);
        if (sucia) box.stop(Bukkit.getConsoleSender(), p, false);
        String cur = gameHere(p);
        // A reset applies only when leaving Survival OP outside a box match.
        boolean resetThis = resetOp && !sucia && cur.equals("survival-op");
        // El juego de ocasión que deja se cierra y no guarda bóveda.
        if (disposable(cur)) stopDisposable(p, cur);
        // Picks the backup: nothing for a reset or a kit game, a vault for games that have one,
        // otherwise a stash of foreign items (lobby, Bedrock Box). Null means the save failed and
        // the player stays put.
        File v = (resetThis || disposable(cur)) ? NOTHING : hasVault(cur) ? saveVault(p, cur) : stashForeign(p);
        if (v == null) {
            p.sendMessage(Component.text("No se pudo guardar tu inventario: te quedas aqu\u00ed.", NamedTextColor.RED));
            return false;
        }
        // On a refused teleport, only the file just written is deleted; the player's inventory was
        // not touched, so that backup is not needed.
        if (!teleportQuiet(p, lobbySpawn())) {
            if (v != NOTHING) v.delete();   // retira solo el respaldo recién creado
            p.sendMessage(Component.text("No se pudo ir al lobby (teletransporte cancelado).", NamedTextColor.RED));
            return false;
        }
        // The reset happens only after a successful teleport, so a cancelled move leaves the
        // Survival OP vault and progress intact.
        if (resetThis) {
            File opVault = vault(p.getUniqueId(), "survival-op");
            if (opVault.exists() && !opVault.delete()) {
                plugin.getLogger().warning("hub: no se pudo borrar " + opVault.getName());
            }
            plugin.survivalOp().reset(p);
            p.setLevel(0);
            p.setExp(0f);
            for (PotionEffect effect : p.getActivePotionEffects()) p.removePotionEffect(effect.getType());
        }
        // safe=false wipes the inventory completely, because whatever mattered has already been
        // saved, or was deliberately dropped on a reset.
        enterLobbyState(p, false);
        if (resetThis) {
            p.sendMessage(Component.text("Survival OP reiniciado: al volver empiezas de cero con el kit.",
                NamedTextColor.YELLOW));
        }
        // The title fades in for 150 ms, stays for 1800 ms and fades out for 300 ms.
        if (announce) {
            p.showTitle(Title.title(Component.text("LOBBY", NamedTextColor.GOLD),
                Component.text("Usa la br\u00fajula o habla con los NPCs", NamedTextColor.WHITE),
                Title.Times.times(java.time.Duration.ofMillis(150), java.time.Duration.ofMillis(1800), java.time.Duration.ofMillis(300))));
        }
        return true;
    }

    private static void zeroXp(Player p) {
        p.setLevel(0);
        p.setExp(0f);
    }

    private static void clearEffects(Player p) {
        for (PotionEffect effect : p.getActivePotionEffects()) p.removePotionEffect(effect.getType());
    }

    private void enterLobbyState(Player p, boolean safe) {
        // The safe flag decides whether lobbyKit must stash foreign items before clearing; see
        // lobbyKit.
        lobbyKit(p, safe);
        // Lobby: aventura, vida y comida llenas, sin XP ni efectos.
        p.setGameMode(GameMode.ADVENTURE);
        zeroXp(p);
        AttributeInstance hp = p.getAttribute(Attribute.MAX_HEALTH);
        p.setHealth(hp != null ? hp.getValue() : 20.0);
        p.setFoodLevel(20);
        p.setFireTicks(0);
        p.setFallDistance(0f);
        clearEffects(p);
        // Every NPC in the lobby takes the skin of whoever entered last.
        refreshSkins(p);
        // Checks that the NPCs still match the catalogue and the current pads, and places them
        // again if they do not.
        ensureNpcs(p);
        persist(p);
        // Unos ticks después se vuelve a corregir el modo y los efectos si algo los cambió.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && isLobby(p.getWorld()) && p.getGameMode() == GameMode.SURVIVAL) {
                p.setGameMode(GameMode.ADVENTURE);
            }
            if (p.isOnline() && isLobby(p.getWorld())) clearEffects(p);
        }, 2L);
    }

    /**
     * A un juego con bóveda (Survival, Survival OP, SkyBlock, OneBlock): guarda lo
     * que deja y restaura la bóveda del destino, o lo deja listo para su primera
     * entrada.
     */
    boolean toGame(Player p, String gameId) {
        // Validates the trip, saves what the player leaves, teleports, then either applies the
        // destination vault or sets up a first entry. Each failure returns false before the
        // inventory is changed.
        if (p.isDead()) return false;
        p.closeInventory();
        if (box.active() && box.isPlayer(p)) box.stop(Bukkit.getConsoleSender(), p, false);
        // A player already in a world of the target game is only helped: someone within 10 blocks
        // of the OneBlock hall (a squared distance under 100) is sent to their island.
        if (gameOfWorld(p.getWorld()).equals(gameId)) {
            // Ya está en el juego; en el hall de OneBlock se le lleva a su isla.
            Location h = gameId.equals("oneblock") ? OneBlockGame.hall() : null;
            if (h != null && OneBlockGame.available()
                    && p.getWorld() == h.getWorld() && p.getLocation().distanceSquared(h) < 100) {
                OneBlockGame.toIsland(p);
            }
            return true;
        }
        // Computed before the box match could end, from the world or the viaBox origin, so the
        // save below goes to the right vault.
        String from = gameHere(p);
        if (gameId.equals("skyblock") && !SkyBlock.available()) {
            p.sendMessage(Component.text("SkyBlock necesita los plugins uSkyBlock y WorldGuard en el servidor.", NamedTextColor.RED));
            return false;
        }
        if (gameId.equals("oneblock") && !OneBlockGame.available()) {
            p.sendMessage(Component.text(OneBlockGame.installed()
                ? "El plugin Oneblock no est\u00e1 configurado para el mundo foxy_oneblock."
                : "OneBlock necesita el plugin Oneblock en el servidor.", NamedTextColor.RED));
            return false;
        }
        // A missing world stops the trip before any save, so nothing needs undoing.
        World w = worldOf(gameId);
        if (w == null) {
            p.sendMessage(Component.text("El mundo de " + gameId + " no existe en el servidor.", NamedTextColor.RED));
            return false;
        }
        // Mismo juego por inventario (p. ej. desde el mundo de Bedrock Box): solo se mueve.
        if (from.equals(gameId)) {
            boolean done = teleportQuiet(p, gameId.equals("oneblock") && OneBlockGame.hall() != null
                ? OneBlockGame.hall()
                : safeSpot(w.getSpawnLocation()));
            if (done && gameId.equals("oneblock")) {
                // The island move waits 5 ticks so the player is in the game world first. It is
                // skipped if they have left that world by then.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline() && !p.isDead() && OneBlockGame.isObWorld(p.getWorld()))
                        OneBlockGame.toIsland(p);
                }, 5L);
            }
            if (done && gameId.equals("skyblock")) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline() && !p.isDead() && SkyBlock.isSkyWorld(p.getWorld()))
                        SkyBlock.toIsland(p);
                }, 5L);
            }
            return done;
        }
        // The destination vault is read before anything is saved. A damaged file that cannot be
        // moved aside therefore stops the trip with the current inventory untouched.
        Vault vault;
        try {
            vault = readVault(p.getUniqueId(), gameId);
        } catch (IOException e) {
            plugin.getLogger().warning("hub: no se pudo leer la b\u00f3veda de " + p.getName() + ": " + e);
            p.sendMessage(Component.text("No se pudo leer tu inventario guardado: te quedas aqu\u00ed.", NamedTextColor.RED));
            return false;
        }
        // Respaldo de lo que deja: bóveda si su juego la tiene; nada si es de ocasión.
        File v = disposable(from) ? NOTHING : hasVault(from) ? saveVault(p, from) : stashForeign(p);
        if (v == null) {
            p.sendMessage(Component.text("No se pudo guardar tu inventario: te quedas aqu\u00ed.", NamedTextColor.RED));
            return false;
        }
        // The kit game is closed only after the backup step has succeeded.
        if (disposable(from)) stopDisposable(p, from);
        vaultFallback = false;
        // Destination order: the vault's saved point, else the OneBlock hall when there is one,
        // else the game's safe spawn.
        if (!teleportQuiet(p, vault != null
                ? vaultSpot(vault, gameId)
                : gameId.equals("oneblock") && OneBlockGame.hall() != null
                    ? OneBlockGame.hall()
                    : safeSpot(w.getSpawnLocation()))) {
            // A refused teleport deletes only the backup that was just written; the inventory it
            // copied is still on the player.
            if (v != NOTHING) v.delete();   // retira solo el respaldo recién creado
            p.sendMessage(Component.text("No se pudo ir a " + gameId + " (teletransporte cancelado).", NamedTextColor.RED));
            return false;
        }
        // Reached only after a successful teleport, so the vault's stats and items are applied in
        // the destination world.
        if (vault != null) {
            applyVault(p, vault);
            // Si ha quedado en el hall de OneBlock, se le lleva a su isla.
            Location hall = gameId.equals("oneblock") ? OneBlockGame.hall() : null;
            // If the saved point corrected to the OneBlock hall, the player is within 10 blocks of
            // it and is sent to their island 5 ticks later.
            if (hall != null && p.getWorld() == hall.getWorld() && p.getLocation().distanceSquared(hall) < 100) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline() && !p.isDead() && OneBlockGame.isObWorld(p.getWorld()))
                        OneBlockGame.toIsland(p);
                }, 5L);
            }
            // El punto guardado ya no tenía terreno: en SkyBlock, a su isla.
            if (vaultFallback && gameId.equals("skyblock")) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline() && !p.isDead() && SkyBlock.isSkyWorld(p.getWorld()))
                        SkyBlock.toIsland(p);
                }, 5L);
            }
        } else {
            // Primera entrada al juego: inventario vacío (o el kit del Survival OP).
            p.getInventory().clear();
            zeroXp(p);
            restoreGameMode(p, GameMode.SURVIVAL);
            AttributeInstance hp = p.getAttribute(Attribute.MAX_HEALTH);
            p.setHealth(hp != null ? hp.getValue() : 20.0);
            p.setFoodLevel(20);
            // Survival OP gives its starting kit only on this first entry; later entries restore
            // the vault instead.
            if (gameId.equals("survival-op")) plugin.survivalOp().giveKit(p);
            persist(p);
            if (gameId.equals("skyblock")) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline() && !p.isDead() && SkyBlock.isSkyWorld(p.getWorld()))
                        SkyBlock.toIsland(p);
                }, 5L);
            }
            if (gameId.equals("oneblock")) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (p.isOnline() && !p.isDead() && OneBlockGame.isObWorld(p.getWorld()))
                        OneBlockGame.toIsland(p);
                }, 5L);
            }
        }
        boolean op = gameId.equals("survival-op");
        boolean sky = gameId.equals("skyblock");
        boolean ob = gameId.equals("oneblock");
        // Title colour and text follow the destination; the "preparing" subtitle appears only on a
        // first entry to SkyBlock or OneBlock.
        p.showTitle(Title.title(
            Component.text(op ? "SURVIVAL OP" : sky ? "SKYBLOCK" : ob ? "ONEBLOCK" : "SURVIVAL", op ? NamedTextColor.LIGHT_PURPLE : sky ? NamedTextColor.AQUA : ob ? NamedTextColor.YELLOW : NamedTextColor.GREEN),
            Component.text(sky && vault == null ? "Preparando tu isla\u2026" : ob && vault == null ? "Preparando tu bloque\u2026" : "\u00a1A jugar!", NamedTextColor.WHITE),
            Title.Times.times(java.time.Duration.ofMillis(150), java.time.Duration.ofMillis(1500), java.time.Duration.ofMillis(300))));
        if (op) plugin.survivalOp().showHud(p);
        return true;
    }

    /** A la PVP Arena: si su mapa aún no está, lo importa y entra al terminar. */
    boolean toArena(CommandSender sender, Player p) {
        // Unlike the vault games, kit games get no vault: the player's inventory is backed up as
        // usual, and the game itself handles the kit.
        if (p.isDead()) return false;
        p.closeInventory();
        PvpArena arena = plugin.pvpArena();
        if (PvpArena.isArenaWorld(p.getWorld())) {
            // Already in the arena world: a new round is started only if the player is not already
            // in one.
            if (!arena.inMatch(p)) arena.start(p, 5);   // ya está ahí: reintentar
            return true;
        }
        // A null world with the map available starts an import. The callback calls toArena again
        // once the world exists, and the method returns true meanwhile.
        World w = arena.world();
        if (w == null) {
            if (!arena.available()) {
                sender.sendMessage("Error: no est\u00e1 el mapa de la PVP Arena (carpeta ArenaPVP del servidor)");
                p.sendMessage(Component.text("PVP Arena: falta el mapa en el servidor.", NamedTextColor.RED));
                return false;
            }
            p.sendMessage(Component.text("Preparando el mapa de la PVP Arena\u2026 entras en unos segundos.", NamedTextColor.YELLOW));
            arena.startImport(() -> {
                // The callback does nothing if the player has left or died during the import.
                if (!p.isOnline() || p.isDead()) return;
                if (arena.world() != null && arena.importError() == null) toArena(sender, p);
                else p.sendMessage(Component.text("PVP Arena: no se pudo preparar el mapa"
                    + (arena.importError() != null ? " (" + arena.importError() + ")" : "") + ".", NamedTextColor.RED));
            });
            return true;
        }
        if (box.active() && box.isPlayer(p)) box.stop(Bukkit.getConsoleSender(), p, false);
        String from = gameHere(p);
        // Same backup choice as toGame; it runs only after the arena world is known to exist.
        File v = disposable(from) ? NOTHING : hasVault(from) ? saveVault(p, from) : stashForeign(p);
        if (v == null) { p.sendMessage(Component.text("No se pudo guardar tu inventario: te quedas aqu\u00ed.", NamedTextColor.RED)); return false; }
        if (disposable(from)) stopDisposable(p, from);
        // The arena spawn goes through safeSpot before the teleport.
        if (!teleportQuiet(p, safeSpot(w.getSpawnLocation()))) {
            if (v != NOTHING) v.delete();
            p.sendMessage(Component.text("No se pudo ir a la PVP Arena (teletransporte cancelado).", NamedTextColor.RED));
            return false;
        }
        // The round starts only after a successful teleport.
        arena.start(p, 5);
        persist(p);
        return true;
    }

    /** Al Tower Defense: carga su mapa, lleva al punto del jugador y arranca la partida. */
    boolean toTowerDefense(CommandSender sender, Player p) {
        // Same flow as toArena, except that the map is loaded directly and the player goes to the
        // game's own spawn point.
        if (p.isDead()) return false;
        p.closeInventory();
        TowerDefense td = plugin.towerDefense();
        if (TowerDefense.isTdWorld(p.getWorld())) {
            // Already in the Tower Defense world: a match is started only if the player is not in
            // one.
            if (!td.inMatch(p)) td.start(p);   // ya está ahí: reintentar
            return true;
        }
        // A null result from loadWorld is reported as a missing map to both the sender and the
        // player.
        if (td.loadWorld() == null) {
            sender.sendMessage("Error: no est\u00e1 el mapa del Tower Defense (carpeta TowerDefenseJapon del servidor)");
            p.sendMessage(Component.text("Tower Defense: falta el mapa en el servidor.", NamedTextColor.RED));
            return false;
        }
        if (box.active() && box.isPlayer(p)) box.stop(Bukkit.getConsoleSender(), p, false);
        String from = gameHere(p);
        File v = disposable(from) ? NOTHING : hasVault(from) ? saveVault(p, from) : stashForeign(p);
        if (v == null) { p.sendMessage(Component.text("No se pudo guardar tu inventario: te quedas aqu\u00ed.", NamedTextColor.RED)); return false; }
        if (disposable(from)) stopDisposable(p, from);
        Location spot = td.playerSpawn();
        // A null spawn point is handled like a refused teleport: the fresh backup is deleted and
        // the trip fails.
        if (spot == null || !teleportQuiet(p, spot)) {
            if (v != NOTHING) v.delete();
            p.sendMessage(Component.text("No se pudo ir al Tower Defense (teletransporte cancelado).", NamedTextColor.RED));
            return false;
        }
        td.start(p);
        persist(p);
        return true;
    }

    /** Al coliseo VS: carga su mapa, lleva al palco y se une a la partida. */
    boolean toArenaVs(CommandSender sender, Player p) {
        if (p.isDead()) return false;
        p.closeInventory();
        ArenaVs vs = plugin.arenaVs();
        // Already in the coliseum world: the game is started only if it is not running, since
        // joining is shared.
        if (ArenaVs.isVsWorld(p.getWorld())) {
            if (!vs.running()) vs.start(p);
            return true;
        }
        if (vs.loadWorld() == null) {
            sender.sendMessage("Error: no est\u00e1 el mapa del coliseo (carpeta ColiseoVS del servidor)");
            p.sendMessage(Component.text("Espectadores VS Espectadores: falta el mapa en el servidor.", NamedTextColor.RED));
            return false;
        }
        if (box.active() && box.isPlayer(p)) box.stop(Bukkit.getConsoleSender(), p, false);
        String from = gameHere(p);
        File v = disposable(from) ? NOTHING : hasVault(from) ? saveVault(p, from) : stashForeign(p);
        if (v == null) { p.sendMessage(Component.text("No se pudo guardar tu inventario: te quedas aqu\u00ed.", NamedTextColor.RED)); return false; }
        if (disposable(from)) stopDisposable(p, from);
        Location palco = vs.palco();
        // A null palco is handled like a refused teleport.
        if (palco == null || !teleportQuiet(p, palco)) {
            if (v != NOTHING) v.delete();
            p.sendMessage(Component.text("No se pudo ir al coliseo (teletransporte cancelado).", NamedTextColor.RED));
            return false;
        }
        vs.join(p);
        persist(p);
        return true;
    }

    /** A Explota mi PC: lleva a su punto de inicio y arranca el juego. */
    boolean toExplota(CommandSender sender, Player p) {
        if (p.isDead()) return false;
        p.closeInventory();
        ExplotaPc xp = plugin.explota();
        // Already in the Explota mi PC world: the game is started only if the player is not in it.
        if (ExplotaPc.isWorld(p.getWorld())) {
            if (!xp.inGame(p)) xp.start(p);   // ya está ahí: reintentar
            return true;
        }
        Location spot = xp.startSpot();
        // startSpot returns null when the world could not be created; this is checked before any
        // save, so nothing needs undoing.
        if (spot == null) {   // no se pudo crear el mundo
            sender.sendMessage("Error: no se pudo crear el mundo de Explota mi PC");
            p.sendMessage(Component.text("Explota mi PC: no se pudo crear el mundo.", NamedTextColor.RED));
            return false;
        }
        if (box.active() && box.isPlayer(p)) box.stop(Bukkit.getConsoleSender(), p, false);
        String from = gameHere(p);
        File v = disposable(from) ? NOTHING : hasVault(from) ? saveVault(p, from) : stashForeign(p);
        if (v == null) { p.sendMessage(Component.text("No se pudo guardar tu inventario: te quedas aqu\u00ed.", NamedTextColor.RED)); return false; }
        if (disposable(from)) stopDisposable(p, from);
        if (!teleportQuiet(p, spot)) {
            if (v != NOTHING) v.delete();
            p.sendMessage(Component.text("No se pudo ir a Explota mi PC (teletransporte cancelado).", NamedTextColor.RED));
            return false;
        }
        xp.start(p);
        persist(p);
        return true;
    }

    /** A Sube la montaña: carga su mapa, lleva a la salida y arranca la subida. */
    boolean toMontana(CommandSender sender, Player p) {
        if (p.isDead()) return false;
        p.closeInventory();
        Montana climb = plugin.montana();
        // Already in the climb world: a run is started only if the player is not on one.
        if (Montana.isClimbWorld(p.getWorld())) {
            if (!climb.inRun(p)) climb.start(p);   // ya está ahí: reintentar
            return true;
        }
        if (climb.loadWorld() == null) {
            sender.sendMessage("Error: no est\u00e1 el mapa de Sube la monta\u00f1a (carpeta LlegaALaCima del servidor)");
            p.sendMessage(Component.text("Sube la monta\u00f1a: falta el mapa en el servidor.", NamedTextColor.RED));
            return false;
        }
        if (box.active() && box.isPlayer(p)) box.stop(Bukkit.getConsoleSender(), p, false);
        String from = gameHere(p);
        File v = disposable(from) ? NOTHING : hasVault(from) ? saveVault(p, from) : stashForeign(p);
        if (v == null) { p.sendMessage(Component.text("No se pudo guardar tu inventario: te quedas aqu\u00ed.", NamedTextColor.RED)); return false; }
        if (disposable(from)) stopDisposable(p, from);
        // The start spot is read after the backup, and a null value is handled like a refused
        // teleport.
        Location spot = climb.startSpot();
        if (spot == null || !teleportQuiet(p, spot)) {
            if (v != NOTHING) v.delete();
            p.sendMessage(Component.text("No se pudo ir a Sube la monta\u00f1a (teletransporte cancelado).", NamedTextColor.RED));
            return false;
        }
        climb.start(p);
        persist(p);
        return true;
    }

    /** Viaje por ID desde el comando, el menú o un NPC. */
    boolean go(CommandSender sender, Player p, String gameId) {
        // Single entry point for the command, the menu and NPC clicks.
        boolean ok = goTo(sender, p, gameId);
        // Con el viaje hecho, el chequeo pendiente de la entrada ya no hace falta.
        if (ok) joinPending.remove(p.getUniqueId());
        return ok;
    }

    private boolean goTo(CommandSender sender, Player p, String gameId) {
        // Dead players are refused, with a message to the sender, before any game-specific code
        // runs.
        if (p.isDead()) {
            sender.sendMessage("Error: " + p.getName() + " est\u00e1 muerto (espera a que reaparezca)");
            return false;
        }
        // Matching ignores case and accepts several aliases per game.
        switch (gameId.toLowerCase(Locale.ROOT)) {
            case "lobby", "hub" -> {
                if (toLobby(p, true)) return true;
                sender.sendMessage("Error: no se pudo llevar a " + p.getName() + " al lobby");
                return false;
            }
            case "survival", "survival-op", "survivalop", "skyblock", "oneblock" -> {
                // "survivalop" maps to the "survival-op" id; the other aliases in this case are
                // already game ids.
                String target = gameId.toLowerCase(Locale.ROOT).startsWith("survivalop") ? "survival-op" : gameId.toLowerCase(Locale.ROOT);
                if (toGame(p, target)) return true;
                sender.sendMessage("Error: no se pudo llevar a " + p.getName() + " a " + target);
                return false;
            }
            case "pvp-arena", "pvparena" -> {
                if (toArena(sender, p)) return true;
                sender.sendMessage("Error: no se pudo llevar a " + p.getName() + " a la PVP Arena");
                return false;
            }
            case "tower-defense", "towerdefense", "towerdef", "td" -> {
                if (toTowerDefense(sender, p)) return true;
                sender.sendMessage("Error: no se pudo llevar a " + p.getName() + " al Tower Defense");
                return false;
            }
            case "arena-vs", "arenavs", "vs", "espectadores-vs", "coliseo" -> {
                if (toArenaVs(sender, p)) return true;
                sender.sendMessage("Error: no se pudo llevar a " + p.getName() + " al coliseo");
                return false;
            }
            case "explota-mi-pc", "explota", "explotamipc", "tnt" -> {
                if (toExplota(sender, p)) return true;
                sender.sendMessage("Error: no se pudo llevar a " + p.getName() + " a Explota mi PC");
                return false;
            }
            case "sube-la-montana", "montana", "subelamontana" -> {
                if (toMontana(sender, p)) return true;
                sender.sendMessage("Error: no se pudo llevar a " + p.getName() + " a Sube la monta\u00f1a");
                return false;
            }
            // Bedrock Box has no vault here: after any detour through the lobby, box.command with
            // "start" takes over.
            case "bedrock-box", "bedrockbox" -> {
                // Ya está en su partida: nada que hacer.
                if (box.active() && box.isPlayer(p)) return true;
                // Desde un juego de ocasión, o desde el mundo de la caja sin partida,
                // pasa antes por el lobby para guardar y cerrar lo anterior.
                if (disposable(gameOfWorld(p.getWorld())) && !toLobby(p, false)) return false;
                if (box.isBoxWorld(p.getWorld()) && viaBox.containsKey(p.getUniqueId())
                        && !toLobby(p, false)) return false;
                return box.command(sender, p, new String[] {"start"});
            }
            default -> {
                // Looks the id up in GAMES ignoring case. A known game that is not ready gets a
                // "coming soon" note to the player; an unknown id only gets an error to the
                // sender.
                Game g = GAMES.stream().filter(x -> x.id().equalsIgnoreCase(gameId)).findFirst().orElse(null);
                sender.sendMessage("Error: " + (g == null
                    ? "minijuego desconocido \"" + gameId + "\""
                    : g.name() + " todav\u00eda no est\u00e1 disponible"));
                if (g != null) {
                    p.sendMessage(Component.text(g.name() + ": pr\u00f3ximamente", NamedTextColor.YELLOW));
                }
                return false;
            }
        }
    }

    boolean command(CommandSender sender, Player p, String[] args) {
        // Every action needs a target player.
        if (p == null) {
            sender.sendMessage("Error: hub necesita un jugador");
            return false;
        }
        // With no arguments, the action defaults to "status", which prints the player's name and
        // the result of where().
        String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        switch (action) {
            case "status" -> {
                sender.sendMessage("{\"player\":\"" + p.getName() + "\",\"minigame\":\"" + where(p) + "\"}");
                return true;
            }
            case "go" -> {
                if (args.length < 2) {
                    sender.sendMessage("Error: uso: /foxy hub <jugador> go <lobby|survival|bedrock-box>");
                    return false;
                }
                // args[1] goes to go(), where it is lowercased and resolved through the aliases.
                return go(sender, p, args[1]);
            }
            case "kit" -> {
                return plugin.survivalOp().kitCommand(sender, p);
            }
            case "npcs" -> {
                // Forces a pad rescan and places the NPCs again, using the target player's skin.
                sender.sendMessage("FoxyTikTok: " + placeNpcs(p) + " NPCs de minijuegos en el lobby");
                return true;
            }
            default -> {
                sender.sendMessage("Error: hub: acci\u00f3n desconocida \"" + args[0] + "\"");
                return false;
            }
        }
    }

    // ------------------------------------------------------------
    //  Menú de minijuegos
    // ------------------------------------------------------------

    static final class Menu implements InventoryHolder {
        /**
         * Used only as an InventoryHolder marker: click, drag and compass handlers check
         * getHolder(false) for this type to recognise the menu.
         */
        Inventory inv;
        @Override public Inventory getInventory() { return inv; }
    }

    void openMenu(Player p) {
        Menu holder = new Menu();
        // 27 slots, or 3 rows of 9.
        Inventory inv = Bukkit.createInventory(holder, 27, Component.text("Minijuegos", NamedTextColor.DARK_GRAY));
        holder.inv = inv;
        // The inner columns of rows 2 and 3 (slots 10–16 and 19–25), so at most 14 games fit; any
        // further ready games are left out by the break below.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        // where() decides which entry is marked "already here" and whether the back-to-lobby door
        // is shown.
        String here = where(p);
        int i = 0;
        for (Game g : GAMES) {
            if (!g.ready()) continue;   // el menú muestra solo lo que ya se puede jugar
            if (i >= slots.length) break;
            ItemStack it = new ItemStack(g.ready() ? g.icon() : Material.GRAY_DYE);
            ItemMeta m = it.getItemMeta();
            // The current game gets the enchantment glint and an "already here" line.
            boolean current = g.id().equals(here);
            m.displayName(Component.text(g.name(), g.ready() ? NamedTextColor.GOLD : NamedTextColor.GRAY, TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text(g.desc(), NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text(
                !g.ready() ? "Pr\u00f3ximamente" : current ? "Ya est\u00e1s aqu\u00ed" : "Clic para jugar",
                !g.ready() ? NamedTextColor.DARK_GRAY : current ? NamedTextColor.AQUA : NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false));
            m.lore(lore);
            if (current) m.setEnchantmentGlintOverride(true);
            // The game id stored under npcKey is what onMenuClick reads to choose the destination.
            m.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, g.id());
            it.setItemMeta(m);
            inv.setItem(slots[i++], it);
        }
        // The door sits in slot 18 (row 3, first column) and is shown only outside the lobby; its
        // id "lobby" goes to toLobby.
        if (!"lobby".equals(here)) {
            ItemStack back = new ItemStack(Material.OAK_DOOR);
            ItemMeta m = back.getItemMeta();
            m.displayName(Component.text("Volver al lobby", NamedTextColor.YELLOW, TextDecoration.BOLD).decoration(TextDecoration.ITALIC, false));
            m.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, "lobby");
            back.setItemMeta(m);
            inv.setItem(18, back);
        }
        // Botón de seguidores en la última casilla.
        if (plugin.seguidores() != null)
            inv.setItem(26, plugin.seguidores().menuItem(npcKey));
        p.openInventory(inv);
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.7f, 1.2f);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onMenuClick(InventoryClickEvent e) {
        // Every click while the menu is open is cancelled, including clicks in the player's own
        // inventory, so no item can be moved.
        if (!(e.getInventory().getHolder(false) instanceof Menu)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Only items in the top (menu) inventory act.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        ItemStack it = e.getCurrentItem();
        if (it == null || !it.hasItemMeta()) return;
        String id = it.getItemMeta().getPersistentDataContainer().get(npcKey, PersistentDataType.STRING);
        if (id == null) return;
        // The "seguidores" id toggles that feature and redraws slot 26 instead of travelling, so
        // the menu stays open.
        if (id.equals("seguidores")) {   // el menú queda abierto y se actualiza el botón
            if (plugin.seguidores() != null) {
                plugin.seguidores().toggle(p);
                e.getView().getTopInventory().setItem(26, plugin.seguidores().menuItem(npcKey));
            }
            return;
        }
        // Cerrar y viajar en el siguiente tick, fuera del evento de inventario.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Running a tick later keeps the inventory close and the teleport out of the click
            // event. Choosing the current game does nothing.
            p.closeInventory();
            if (p.isOnline() && !id.equals(where(p))) choose(p, id);
        });
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onMenuDrag(InventoryDragEvent e) {
        // Drags are cancelled as well, since a drag event does not go through onMenuClick.
        if (e.getInventory().getHolder(false) instanceof Menu) e.setCancelled(true);
    }

    /** Elección de juego: un jugador congelado no puede irse. */
    private void choose(Player p, String gameId) {
        // Frozen players only get an action-bar message. Otherwise the console acts as sender, so
        // travel errors go to the server log and not to the player.
        if (plugin.isFrozenPlayer(p)) {
            p.sendActionBar(Component.text("\u2744 Est\u00e1s congelado, no puedes escapar", NamedTextColor.AQUA));
            return;
        }
        go(Bukkit.getConsoleSender(), p, gameId);
    }

    /**
     * The same frozen check as choose, then toLobby with resetOp=true, so leaving Survival OP this
     * way wipes its progress.
     */
    void lobbyCommand(Player p) {
        if (plugin.isFrozenPlayer(p)) {
            p.sendActionBar(Component.text("\u2744 Est\u00e1s congelado, no puedes escapar", NamedTextColor.AQUA));
            return;
        }
        if (p.isDead()) return;
        toLobby(p, true, true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onUseCompass(PlayerInteractEvent e) {
        // Any non-physical use of the marked compass is denied, left clicks included, so it never
        // acts on a block or as an item. Only right clicks open the menu.
        if (e.getAction() == Action.PHYSICAL || !isCompass(e.getItem())) return;
        e.setUseItemInHand(Event.Result.DENY);
        e.setUseInteractedBlock(Event.Result.DENY);
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // Con brújula en ambas manos, solo abre el evento de la mano principal.
        if (e.getHand() == EquipmentSlot.OFF_HAND
                && isCompass(e.getPlayer().getInventory().getItemInMainHand())) return;
        // An off-hand event is ignored when the main hand also holds a compass, so the menu opens
        // once.
        openMenu(e.getPlayer());
    }

    // ------------------------------------------------------------
    //  NPCs
    // ------------------------------------------------------------

    private List<Mannequin> npcs(World w) {
        // Only entities the world has loaded are found; NPCs in unloaded chunks are missed.
        List<Mannequin> out = new ArrayList<>();
        for (Mannequin m : w.getEntitiesByClass(Mannequin.class))
            if (m.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING)) out.add(m);
        return out;
    }

    /** Coloca de nuevo los NPCs de todos los juegos listos, sobre los pads de diamante. */
    int placeNpcs(Player p) {
        // Forces a fresh pad scan around the lobby spawn, then places the NPCs using the caller's
        // skin.
        World w = lobby();
        if (w == null) return 0;
        Location center = lobbySpawn();
        List<Block> pads = diamondPads(w, center, true);
        return placeNpcs(p, w, center, pads);
    }

    private int placeNpcs(Player p, World w, Location center, List<Block> pads) {
        // Block coordinates shifted right by 4 give chunk coordinates; for example, block x=-5 is
        // in chunk -1.
        int cx = center.getBlockX() >> 4, cz = center.getBlockZ() >> 4;
        for (int dx = -PAD_CHUNKS; dx <= PAD_CHUNKS; dx++) {
            for (int dz = -PAD_CHUNKS; dz <= PAD_CHUNKS; dz++) {
                // Only chunks that already exist are visited, so no terrain is generated.
                // getChunkAt loads them, so NPCs in unloaded chunks near the spawn are removed
                // too.
                if (!w.isChunkGenerated(cx + dx, cz + dz)) continue;   // no forzar la generación del mundo
                for (Entity e : w.getChunkAt(cx + dx, cz + dz).getEntities())
                    if (e instanceof Mannequin && e.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING))
                        e.remove();   // NPCs cercanos, cargando su chunk si hace falta
            }
        }
        // Removes the remaining tagged NPCs that are loaded further away, so no old copy stays
        // behind.
        for (Mannequin mo : npcs(w)) mo.remove();   // y los cargados fuera de ese radio
        List<Game> ready = GAMES.stream().filter(Game::ready).toList();   // NPC solo de lo listo para jugar
        double baseYaw = Math.toRadians(center.getYaw());
        for (int i = 0; i < ready.size(); i++) {
            Location loc;
            // The i-th ready game in GAMES order takes the i-th pad after sorting, so adding a
            // game in the middle of GAMES shifts the games after it by one pad.
            if (i < pads.size()) {
                Block b = pads.get(i);
                loc = new Location(w, b.getX() + 0.5, b.getY() + 1, b.getZ() + 0.5);
            } else {   // juego sin pad: en un arco a 5 bloques delante del spawn
                // Games without a pad are spread evenly, 35° apart, around the spawn's facing
                // direction. With 3 pads and 5 ready games, games 3 and 4 get offsets -0.5 and
                // 0.5, that is -17.5° and +17.5°.
                double offset = (i - pads.size()) - (ready.size() - pads.size() - 1) / 2.0;
                double angle = baseYaw + Math.toRadians(offset * 35.0);
                // Uses the forward direction for a yaw: (-sin, cos) points the way the spawn
                // faces, and the NPC is placed 5 blocks along it.
                double npcX = center.getX() - Math.sin(angle) * 5.0;
                double npcZ = center.getZ() + Math.cos(angle) * 5.0;
                // The NPC stands on top of the highest block of its column.
                int top = w.getHighestBlockYAt((int) Math.floor(npcX), (int) Math.floor(npcZ));
                loc = new Location(w, npcX, top + 1, npcZ);
            }
            // Mirando hacia el spawn.
            loc.setDirection(center.toVector().subtract(loc.toVector()));
            // The facing is set from the vector to the spawn centre, then the pitch is reset to 0
            // so the NPC looks straight ahead and not up or down.
            loc.setPitch(0f);
            final Game g = ready.get(i);
            // The callback sets everything before the entity joins the world, npcKey included, so
            // the lobby spawn filter and tick cleanup recognise it.
            w.spawn(loc, Mannequin.class, m -> {
                m.customName(Component.text(g.name(), NamedTextColor.GOLD, TextDecoration.BOLD));
                m.setCustomNameVisible(true);
                m.setDescription(Component.text("Clic derecho para jugar", NamedTextColor.GRAY));
                // Adorno fijo: no se mueve, no recibe daño y no desaparece.
                m.setImmovable(true);
                m.setInvulnerable(true);
                m.setPersistent(true);
                m.setRemoveWhenFarAway(false);
                m.setAI(false);
                m.setSilent(true);
                m.getPersistentDataContainer().set(npcKey, PersistentDataType.STRING, g.id());
                // Without a player, the mannequin keeps its default skin; refreshSkins changes it
                // later.
                if (p != null) m.setProfile(ResolvableProfile.resolvableProfile(p.getPlayerProfile()));
            });
        }
        // Marca de colocación: ids de los juegos colocados | pads usados.
        File flag = npcFlag();
        try {
            dataDir.mkdirs();
            // The flag holds the placed ids and the pads used, for example
            // "survival,survival-op|10,64,5;12,64,5". Write errors are ignored, and ensureNpcs
            // then sees an old or missing flag and places the NPCs again.
            java.nio.file.Files.writeString(flag.toPath(),
                String.join(",", ready.stream().map(Game::id).toList())
                    + "|" + padsKey(pads),
                StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        // Returns the number of ready games, which is also the number of mannequins spawned.
        return ready.size();
    }

    /** Cambios de bloques en el lobby invalidan la caché de pads. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLobbyBuild(BlockPlaceEvent e) {
        // MONITOR priority with ignoreCancelled, so only block changes that actually happen in a
        // lobby clear the cache.
        if (isLobby(e.getBlock().getWorld())) padsCache = null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLobbyDig(BlockBreakEvent e) {
        if (isLobby(e.getBlock().getWorld())) padsCache = null;
    }

    /** Los comandos de WorldEdit (// y /we) usados en el lobby cambian bloques
     *  sin eventos de bloque: invalidan la caché de pads. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLobbyCommand(PlayerCommandPreprocessEvent e) {
        // Only commands typed inside a lobby world are looked at here.
        if (!isLobby(e.getPlayer().getWorld())) return;
        String cmd = e.getMessage();
        // Matches "//…", or "/we" either alone or followed by a space; "/wedge" does not match,
        // because its fourth character is not a space.
        if (cmd.startsWith("//") || cmd.regionMatches(true, 0, "/we", 0, 3)
                && (cmd.length() == 3 || cmd.charAt(3) == ' ')) {
            padsCache = null;
        } else blockCommand(cmd);
    }

    /** Comandos de consola y RCON que pueden cambiar bloques invalidan la caché de pads. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent e) {
        // Console and RCON commands have no world, so they invalidate the cache wherever they act.
        blockCommand(e.getCommand());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRconCommand(RemoteServerCommandEvent e) {
        blockCommand(e.getCommand());
    }

    // Comandos vanilla y de WorldEdit que colocan o cambian bloques.
    private static final Pattern BLOCK_COMMAND = Pattern.compile(
        "(^|[\\s:/])(setblock|fill|clone|place)(\\s|$)"
            + "|^/{0,2}(paste|undo|redo|set|replace)(\\s|$)");

    /**
     * Strips leading slashes only for the check for the plugin's own commands. The pattern then
     * runs on the lowercased raw text. Its first part matches setblock, fill, clone or place as a
     * whole word after the start, a space, a colon or a slash, so "minecraft:fill" and "execute …
     * run fill" match. Its second part matches paste, undo, redo, set or replace only at the
     * start, with up to two slashes.
     */
    private void blockCommand(String raw) {
        // Without a cache there is nothing to invalidate, so the string work is skipped.
        if (padsCache == null) return;   // no hay caché que invalidar
        String cmd = raw.toLowerCase(Locale.ROOT).replaceFirst("^/+", "");
        // The plugin's own commands never clear the cache, with or without the plugin prefix.
        if (cmd.startsWith("foxy ") || cmd.startsWith("foxytiktok:foxy ")) return;   // los comandos propios no cuentan
        if (BLOCK_COMMAND.matcher(raw.toLowerCase(Locale.ROOT)).find()) padsCache = null;
    }

    /** Los bloques de diamante del lobby, de izquierda a derecha mirando desde el
     *  spawn: uno por juego. Se cachean un minuto mientras el spawn no cambie. */
    private List<Block> diamondPads(World w, Location center, boolean force) {
        // Example signature: "<uid>@0,64,0/90" for a spawn at block (0,64,0) facing yaw 90. Moving
        // the spawn or turning it by more than half a degree starts a new scan.
        String sig = w.getUID() + "@" + center.getBlockX() + ',' + center.getBlockY() + ','
            + center.getBlockZ() + '/' + Math.round(center.getYaw());
        long now = System.currentTimeMillis();
        // force=true always rescans; otherwise the cache is used if it exists, matches the
        // signature and is less than 60 s old.
        if (!force && padsCache != null && sig.equals(padsCacheFor) && now - padsCacheAt < PADS_CACHE_MS) {
            List<Block> keep = new ArrayList<>();
            // New Block handles are built from the stored coordinates, so callers read the blocks'
            // current state.
            for (int[] xyz : padsCache) keep.add(w.getBlockAt(xyz[0], xyz[1], xyz[2]));
            return keep;
        }
        List<Block> out = scanPads(w, center);
        // Only coordinates are cached, never Block objects.
        padsCache = out.stream().map(b -> new int[]{b.getX(), b.getY(), b.getZ()}).toList();
        padsCacheFor = sig;
        padsCacheAt = now;
        return out;
    }

    /** Busca en 7x7 chunks alrededor del spawn, hasta 16 bloques arriba y abajo,
     *  bloques de diamante con dos bloques no sólidos encima. */
    private List<Block> scanPads(World w, Location center) {
        // Scans diamond blocks from 16 blocks below to 16 above the spawn Y. The top is capped at
        // maxHeight-3, so the y+1 and y+2 checks stay inside the world.
        int cx = center.getBlockX() >> 4, cz = center.getBlockZ() >> 4;
        int from = Math.max(w.getMinHeight(), center.getBlockY() - PAD_HEIGHT);
        int to = Math.min(w.getMaxHeight() - 3, center.getBlockY() + PAD_HEIGHT);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -PAD_CHUNKS; dx <= PAD_CHUNKS; dx++) {
            for (int dz = -PAD_CHUNKS; dz <= PAD_CHUNKS; dz++) {
                if (!w.isChunkGenerated(cx + dx, cz + dz)) continue;   // no forzar la generación del mundo
                // A chunk snapshot allows per-block type reads without going through the world for
                // every one of the 49 chunks. getChunkAt loads chunks that exist but are not
                // loaded.
                ChunkSnapshot snap = w.getChunkAt(cx + dx, cz + dz).getChunkSnapshot(false, false, false);
                for (int x = 0; x < 16; x++)
                    for (int z = 0; z < 16; z++)
                        for (int y = from; y <= to; y++) {
                            if (snap.getBlockType(x, y, z) != Material.DIAMOND_BLOCK) continue;
                            // A pad counts only if the two blocks above it are not solid, so an
                            // NPC can stand on it.
                            if (snap.getBlockType(x, y + 1, z).isSolid()) continue;
                            if (snap.getBlockType(x, y + 2, z).isSolid()) continue;
                            // Shift binds more weakly than addition, so this is (cx+dx)*16 plus
                            // the local x, giving world coordinates.
                            blocks.add(w.getBlockAt((cx + dx << 4) + x, y, (cz + dz << 4) + z));
                        }
            }
        }
        // Orden por ángulo respecto a la dirección del spawn.
        double baseYaw = Math.toRadians(center.getYaw());
        // The unit vector the spawn faces: at yaw 0 it is (0, 1), pointing toward +Z.
        double fx = -Math.sin(baseYaw), fz = Math.cos(baseYaw);
        blocks.sort(Comparator.comparingDouble(b -> {
            double ox = b.getX() + 0.5 - center.getX(), oz = b.getZ() + 0.5 - center.getZ();
            // atan2(cross, dot) gives the signed angle from straight ahead, from -π to π, and the
            // sort is ascending. At yaw 0, a pad 1 block east scores -π/2 and one to the west
            // scores +π/2. East is on the left when facing +Z, so pads run from left to right.
            return Math.atan2(fx * oz - fz * ox, fx * ox + fz * oz);
        }));
        return blocks;
    }

    private static String padsKey(List<Block> pads) {
        // Pads are joined as "x,y,z;x,y,z"; an empty list gives an empty string, matching a flag
        // with nothing after the bar.
        return String.join(";", pads.stream().map(b -> b.getX() + "," + b.getY() + "," + b.getZ()).toList());
    }

    /** Al entrar al lobby: si los NPCs colocados no coinciden con el catálogo o
     *  con los pads actuales, se vuelven a colocar. */
    private void ensureNpcs(Player p) {
        // Runs each time someone enters the lobby state.
        World w = lobby();
        if (w == null) return;
        File flag = npcFlag();
        // With no flag file, NPCs are placed only if none are loaded yet, so existing ones are not
        // replaced.
        if (!flag.exists()) {
            if (npcs(w).isEmpty()) placeNpcs(p);
            return;
        }
        Set<String> have = new HashSet<>();
        String stored = "";
        try {
            // A read error leaves stored empty, which is then handled like a flag with no ids.
            stored = java.nio.file.Files.readString(flag.toPath(), StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {}
        // The text before '|' is the id list; the text after it is the pad key. A flag with no bar
        // has an empty pad part.
        int bar = stored.indexOf('|');
        String idsPart = bar >= 0 ? stored.substring(0, bar) : stored;
        String padsPart = bar >= 0 ? stored.substring(bar + 1) : "";
        for (String id : idsPart.split(",")) if (!id.isBlank()) have.add(id.trim());
        // An empty id list is treated as if it held only "survival" and "bedrock-box", so any
        // other ready game forces a new placement.
        if (have.isEmpty()) have.addAll(List.of("survival", "bedrock-box"));   // marca sin lista de juegos
        // A ready game missing from the flag triggers a full placement with a forced rescan.
        if (GAMES.stream().filter(Game::ready).anyMatch(g -> !have.contains(g.id()))) {
            placeNpcs(p);
            return;
        }
        Location center = lobbySpawn();
        // Unchanged ids still compare the pads. The cached scan is compared with the stored pad
        // key, and any difference re-places the NPCs on the new pads.
        List<Block> pads = diamondPads(w, center, false);
        if (!padsKey(pads).equals(padsPart)) placeNpcs(p, w, center, pads);
    }

    private File npcFlag() {
        // LOBBY is "LobbyFoxy", so the comparison with "lobby" is false and the flag file is named
        // "npcs-placed-lobbyfoxy".
        return new File(dataDir, LOBBY.equalsIgnoreCase("lobby") ? "npcs-placed" : "npcs-placed-" + LOBBY.toLowerCase(Locale.ROOT));
    }

    /** Los NPCs adoptan la skin del jugador que entra al lobby. */
    private void refreshSkins(Player p) {
        World w = lobby();
        if (w == null) return;
        // One profile is built from the player and given to every loaded NPC.
        ResolvableProfile profile = ResolvableProfile.resolvableProfile(p.getPlayerProfile());
        for (Mannequin mo : npcs(w)) mo.setProfile(profile);
    }

    /** Clic derecho sobre un NPC: mismo viaje que desde el menú. */
    @EventHandler(ignoreCancelled = true)
    public void onNpcClick(PlayerInteractEntityEvent e) {
        // Only mannequins carrying npcKey are handled; any other entity is left to other handlers.
        if (!(e.getRightClicked() instanceof Mannequin m)) return;
        String id = m.getPersistentDataContainer().get(npcKey, PersistentDataType.STRING);
        if (id == null) return;
        // The event is cancelled for both hands, but only the main-hand event travels, so one
        // right click leads to one trip.
        e.setCancelled(true);
        if (e.getHand() != EquipmentSlot.HAND) return;
        Player p = e.getPlayer();
        // Travel runs a tick later, outside the interact event. Clicking the NPC of the game the
        // player is already in does nothing.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (p.isOnline() && !id.equals(where(p))) choose(p, id);
        });
    }

    // ------------------------------------------------------------
    //  Ciclo de vida: entrar / salir / reaparecer / cambiar de mundo
    // ------------------------------------------------------------

    private final Set<UUID> lobbyAfterRespawn = new HashSet<>();   // al lobby cuando reaparezcan
    /** Entradas a la espera de su chequeo de 30 ticks; go() las retira al viajar. */
    private final Set<UUID> joinPending = new HashSet<>();
    /** Punto de aparición cacheado para los jugadores nuevos (lobby seguro). */
    private volatile Location firstSpawn;
    /** Spawn del lobby con el que se calculó firstSpawn. */
    private Location firstSpawnRaw;

    /** Los jugadores nuevos aparecen en el lobby, con el punto ya cacheado. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onFirstSpawn(AsyncPlayerSpawnLocationEvent e) {
        // Reads the volatile cache once. Only new players are redirected, and the clone keeps
        // later changes to the event's location from touching the cache.
        Location sp = firstSpawn;
        if (e.isNewPlayer() && sp != null) e.setSpawnLocation(sp.clone());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // Two checks follow: an immediate move out of vault-game worlds, and a delayed general
        // check 30 ticks later that go() or a quit can cancel.
        Player p = e.getPlayer();
        // Entra en un juego con bóveda (sin partida ni estado pendiente de Bedrock
        // Box): al siguiente tick se le lleva al lobby guardando su inventario.
        if (hasVault(gameOfWorld(p.getWorld())) && !(box.active() && box.isPlayer(p))
                && !box.hasPendingState(p)) {
            // Runs the next tick and checks again, because a box match or pending state may have
            // started in between.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (p.isOnline() && !p.isDead() && hasVault(gameOfWorld(p.getWorld()))
                        && !(box.active() && box.isPlayer(p)) && !box.hasPendingState(p)) {
                    toLobby(p, true);
                }
            });
        }
        // Chequeo de entrada a los 30 ticks, salvo que antes haya viajado o salido.
        joinPending.add(p.getUniqueId());
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // remove() returns false when go() or onQuit already took the entry, so the check is
            // skipped.
            if (!joinPending.remove(p.getUniqueId())) return;
            if (!p.isOnline()) return;
            // Un juego de kit que lo retiene a la entrada decide él.
            if (kitGameWaits(p)) return;
            // A player who joined dead is marked, and onRespawn sends them to the lobby after
            // respawning.
            if (p.isDead()) {
                lobbyAfterRespawn.add(p.getUniqueId());   // al lobby tras reaparecer
                return;
            }
            // Players in a live box match, or with pending box state, are left to that game.
            if (box.active() && box.isPlayer(p)) return;
            if (box.hasPendingState(p)) return;
            // Already in a lobby: the player moves to the safe spawn and gets the lobby state with
            // safe=true, so unexpected items are stashed before clearing.
            if (isLobby(p.getWorld())) {
                // Ya está en el lobby: al spawn y con el estado del lobby.
                teleportQuiet(p, lobbySpawn());
                enterLobbyState(p, true);
            } else {
                // Anywhere else, toLobby saves the current game and moves them; this also covers
                // vault-game players whom the earlier task already moved.
                toLobby(p, true);
            }
        }, 30L);
    }

    /** ¿Lo retiene a la entrada alguno de los juegos de kit? */
    private boolean kitGameWaits(Player p) {
        return plugin.towerDefense().keepsOnJoin(p)
            || plugin.montana().keepsOnJoin(p)
            || plugin.pvpArena().keepsOnJoin(p);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Clears the per-player sets, so a later join starts clean and no delayed task acts on an
        // old entry.
        lobbyAfterRespawn.remove(e.getPlayer().getUniqueId());
        joinPending.remove(e.getPlayer().getUniqueId());
        moving.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        // Respawn rules: lobby deaths without a bed or anchor respawn at the lobby, and Survival
        // deaths whose respawn point is in another game's world go back to the Survival spawn.
        Player p = e.getPlayer();
        // Muerto en el lobby sin cama ni ancla: reaparece en el spawn del lobby.
        // Muerto en el Survival con reaparición en otro juego: al spawn del Survival.
        if (isLobby(p.getWorld()) && !e.isBedSpawn() && !e.isAnchorSpawn()) {
            // Bed and anchor respawns are kept; every other lobby respawn goes to the safe lobby
            // spawn.
            e.setRespawnLocation(lobbySpawn());
        } else if (gameOfWorld(p.getWorld()).equals("survival")
                && !gameOfWorld(e.getRespawnLocation().getWorld()).equals("survival")) {
            // Keeps a Survival death from respawning inside another game's world, where its vault
            // would not match.
            e.setRespawnLocation(safeSpot(Bukkit.getWorlds().get(0).getSpawnLocation()));
        }
        // Entró muerto al servidor: al lobby poco después de reaparecer.
        if (lobbyAfterRespawn.remove(p.getUniqueId())) {
            // The lobby trip waits 6 ticks after the respawn, and is skipped if the player is
            // already in a lobby or in a box match.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline() && !p.isDead() && !(box.active() && box.isPlayer(p))
                        && !isLobby(p.getWorld())) {
                    toLobby(p, true);
                }
            }, 6L);
        }
    }

    /**
     * Cambio de mundo que no hizo el propio hub (portales, comandos de otros
     * plugins): guarda la bóveda del juego de origen y aplica la del destino.
     * Si el guardado del origen falla, no se toca el inventario.
     */
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        // Runs for every world change, but the vault logic below is skipped for hub teleports,
        // same-game moves and box-world entries.
        Player p = e.getPlayer();
        World from = e.getFrom();
        World to = p.getWorld();
        // The origin is removed whenever the player leaves the box world. This happens before the
        // moving check, so hub teleports out of the box world also drop the stale record.
        String via = box.isBoxWorld(from) ? viaBox.remove(p.getUniqueId()) : null;
        // Teleports made by the hub itself return here; the caller has already handled the
        // inventory.
        if (moving.contains(p.getUniqueId())) return;   // teleport del propio hub
        boolean sucia = box.active() && box.isPlayer(p);
        // Al mundo de Bedrock Box sin partida propia: se recuerda de qué juego vino.
        if (box.isBoxWorld(to)) {
            // The origin is recorded only for players without a match who do not come from the box
            // world itself, so an existing record is never replaced by "bedrock-box".
            if (!sucia && !box.isBoxWorld(from)) {
                viaBox.put(p.getUniqueId(), gameOfWorld(from));
            }
            // Entering the box world never changes the inventory; the vault is saved when the
            // player leaves, under the recorded origin.
            return;
        }
        // Desde el mundo de la caja solo se procesa quien entró sin partida propia.
        if (box.isBoxWorld(from) && (sucia || via == null)) return;
        // Leaving the box world, the recorded origin counts as the source game; otherwise the
        // source world's game does.
        String fromGame = via != null ? via : gameOfWorld(from);
        String toGame = gameOfWorld(to);
        // Moves within one game change nothing, for example between two worlds that gameOfWorld
        // both maps to "survival".
        if (fromGame.equals(toGame)) return;
        Vault vault;
        try {
            // The destination vault is read first, so an unreadable file leaves the inventory
            // untouched.
            vault = readVault(p.getUniqueId(), toGame);
        } catch (IOException ex) {
            plugin.getLogger().warning("hub: no se pudo leer la b\u00f3veda de " + p.getName() + " (" + toGame + "): " + ex);
            return;
        }
        // Saliendo de un juego de ocasión: se cierra y se quita su kit.
        if (disposable(fromGame)) {
            // The kit is thrown away, not saved; kit games have no vault.
            stopDisposable(p, fromGame);
            p.getInventory().clear();
            // Going into the lobby, the lobby state wipes and re-kits the player and the handler
            // stops.
            if (isLobby(to)) {
                enterLobbyState(p, false);
                return;
            }
            // Going to a vault game, its vault is applied; without one, the player gets a first
            // entry with an empty inventory (or the Survival OP kit), with Adventure switched to
            // Survival.
            if (vault != null) {
                applyVault(p, vault);
            } else {
                zeroXp(p);
                if (toGame.equals("survival-op")) plugin.survivalOp().giveKit(p);
                if (p.getGameMode() == GameMode.ADVENTURE) p.setGameMode(GameMode.SURVIVAL);
                persist(p);
            }
            // Continues only when the destination is another kit game, which still has to be
            // started below.
            if (!disposable(toGame)) return;
        }
        // Entrando a un juego de ocasión: se guarda lo que lleva y arranca su estado.
        if (disposable(toGame)) {
            // Creative players never start a kit game; only the origin vault is saved.
            if (p.getGameMode() == GameMode.CREATIVE) {
                // En creativo no arranca el juego; solo se guarda la bóveda del origen.
                if (!disposable(fromGame) && hasVault(fromGame)) saveVault(p, fromGame);
                return;
            }
            // Same backup choice as the travel methods; if it fails, the kit game does not start
            // and the inventory stays as it is.
            File v = disposable(fromGame) ? NOTHING : hasVault(fromGame) ? saveVault(p, fromGame) : stashForeign(p);
            if (v == null) return;
            startDisposable(p, toGame);
            persist(p);
            return;
        }
        // Entre dos juegos con inventario propio: guarda uno y restaura el otro.
        if (hasVault(fromGame) && hasVault(toGame)) {
            // The origin vault must be written before anything is cleared or applied; if the save
            // fails, the player keeps what they carry.
            if (saveVault(p, fromGame) == null) return;   // sin guardado no se toca nada
            if (vault != null) {
                applyVault(p, vault);
            } else {
                // First entry into the destination: the inventory is cleared, since it is already
                // saved in the origin vault, and Survival OP hands out its kit.
                p.getInventory().clear();
                zeroXp(p);
                if (toGame.equals("survival-op")) plugin.survivalOp().giveKit(p);
                persist(p);
            }
            return;
        }
        // The remaining cases are moves between a lobby and a vault game; the earlier branches
        // have handled every other pair.
        boolean intoLobby = isLobby(to);
        boolean fromLobby = fromGame.equals("lobby");
        if (intoLobby && !fromLobby) {
            // Entering a lobby: the lobby state wipes the inventory only after the origin vault
            // was written.
            if (saveVault(p, fromGame) != null) enterLobbyState(p, false);
        } else if (fromLobby && !intoLobby) {
            if (vault != null) {
                // The current inventory is stashed before the vault overwrites it; if the stash
                // fails, the vault is not applied.
                if (stashForeign(p) != null) applyVault(p, vault);   // sin respaldo no se pisa su inventario
            } else if (toGame.equals("survival-op")) {
                // Primera vez en el Survival OP: inventario apartado y kit.
                clearSafely(p);
                // First Survival OP entry: clearSafely may fail to stash and leave items in place,
                // so compasses are also removed on their own before the kit is given.
                removeCompass(p);
                zeroXp(p);
                plugin.survivalOp().giveKit(p);
                persist(p);
            } else {
                // First entry into any other vault game: the player keeps their items except the
                // compass, and Adventure is switched to Survival.
                removeCompass(p);
                zeroXp(p);
                if (p.getGameMode() == GameMode.ADVENTURE) p.setGameMode(GameMode.SURVIVAL);
            }
        }
    }

    // -------------------- Protección del lobby --------------------

    private boolean protectedHere(Player p) {
        // Creative players may build and drop items in the lobby; everyone else is blocked.
        return isLobby(p.getWorld()) && p.getGameMode() != GameMode.CREATIVE;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Block breaking is cancelled for protected players.
        if (protectedHere(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        // Block placing is cancelled for protected players.
        if (protectedHere(e.getPlayer())) e.setCancelled(true);
    }

    /** En el lobby no se usan los bloques que cambian el mapa al hacer clic derecho. */
    @EventHandler(ignoreCancelled = true)
    public void onLobbyBlockUse(PlayerInteractEvent e) {
        // Only right clicks on a block by a protected player are checked.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null
                || !protectedHere(e.getPlayer())) return;
        // Only using the clicked block is denied, for the block types FoxyPlugin.changesMapBlock
        // flags; the held item can still be used.
        if (FoxyPlugin.changesMapBlock(e.getClickedBlock().getType())) e.setUseInteractedBlock(Event.Result.DENY);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        // All damage to players in the lobby is cancelled. Falling into the void also sends them
        // back to the safe spawn a tick later, so they do not keep falling.
        if (e.getEntity() instanceof Player p && isLobby(p.getWorld())) {
            e.setCancelled(true);
            if (e.getCause() == EntityDamageEvent.DamageCause.VOID)
                Bukkit.getScheduler().runTask(plugin, () -> teleportQuiet(p, lobbySpawn()));
        }
        // Los NPCs del lobby no reciben daño.
        if (e.getEntity() instanceof Mannequin m && m.getPersistentDataContainer().has(npcKey, PersistentDataType.STRING))
            e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent e) {
        // Food never drops in the lobby.
        if (e.getEntity() instanceof Player p && isLobby(p.getWorld())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        // The marked compass can never be dropped in any world, and non-creative players cannot
        // drop anything in the lobby.
        if (isCompass(e.getItemDrop().getItemStack()) || protectedHere(e.getPlayer()))
            e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCompassMove(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!isLobby(p.getWorld()) || p.getGameMode() == GameMode.CREATIVE) return;
        // While the menu is open, onMenuClick already cancels every click.
        if (e.getInventory().getHolder(false) instanceof Menu) return;   // el propio menú
        // A number-key swap moves the hotbar item given by getHotbarButton (-1 when no key was
        // used), so that slot is checked too.
        ItemStack hotbar = e.getHotbarButton() >= 0 ? p.getInventory().getItem(e.getHotbarButton()) : null;
        // The click is cancelled if the compass is the clicked item, on the cursor, or in the
        // swapped hotbar slot.
        if (isCompass(e.getCurrentItem()) || isCompass(e.getCursor()) || isCompass(hotbar))
            e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer();
        if (!isLobby(p.getWorld()) || p.getGameMode() == GameMode.CREATIVE) return;
        // Blocks moving the compass between the main hand and the off hand outside creative.
        if (isCompass(e.getMainHandItem()) || isCompass(e.getOffHandItem())) e.setCancelled(true);
    }
}
