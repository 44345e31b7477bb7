/*
 * Loads or creates Nether and End worlds paired by name with a few parent worlds and reroutes
 * portal travel between a parent and its pair. familyOf maps a parent or its suffixed dimension
 * back to its family. dimension builds a missing world from the parent's seed and difficulty. Both
 * portal listeners share target, which returns a destination, null to leave the event alone, or
 * the CANCEL sentinel. Each dimension is registered once per start-up in Multiverse-Core through
 * console commands, and leaving an End returns the traveller to the parent world.
 */
package com.valrodor.tiktok;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

/**
 * Dimensiones gemelas de los mundos-familia: el Nether y el End de cada familia son
 * mundos con el nombre de la familia más el sufijo del entorno (p. ej. SurvivalOP_nether,
 * SurvivalOP_the_end, y el End del SkyBlock). Se cargan o crean al arrancar y bajo demanda
 * al usar un portal, heredan la semilla y la dificultad del mundo padre y se registran en
 * Multiverse para reaparecer en el padre.
 */
final class Dimensiones implements Listener {

    /** Mundos-familia con Nether y End gemelos. */
    static final List<String> FAMILIES = List.of("SurvivalOP");

    /** El SkyBlock solo tiene End: sus portales de Nether no se tocan. */
    static boolean endOnly(String family) {
        // The comparison ignores case, and a null family is never end-only.
        return family != null && family.equalsIgnoreCase(SkyBlock.worldName());
    }

    private static List<String> all() {
        // FAMILIES is an immutable List.of, so it is copied before the SkyBlock world name is
        // appended; the list is rebuilt on every call.
        List<String> all = new ArrayList<>(FAMILIES);
        all.add(SkyBlock.worldName());
        return all;
    }

    private final FoxyPlugin plugin;

    Dimensiones(FoxyPlugin plugin) {
        this.plugin = plugin;
        // Running loadAll twice is harmless, because dimension returns an already-loaded world and
        // toMultiverse skips names it has already checked.
        loadAll();
        // Segundo intento un tick después, con los mundos del arranque ya cargados.
        Bukkit.getScheduler().runTask(plugin, this::loadAll);
    }

    /** Nombre de la dimensión del entorno para un mundo-familia. */
    static String netherName(String family) { return family + "_nether"; }

    /**
     * For "SurvivalOP" this gives "SurvivalOP_the_end", and netherName gives "SurvivalOP_nether".
     * dimension builds both from the loaded parent's name.
     */
    static String endName(String family) { return family + "_the_end"; }

    /** Familia a la que pertenece un mundo (sea el principal o una de sus dimensiones), o null. */
    static String familyOf(World world) {
        if (world == null) {
            return null;
        }
        // Matching ignores case, so "survivalop_NETHER" maps to "SurvivalOP". The family is
        // returned spelled as in FAMILIES or SkyBlock.worldName, and target passes it to
        // Bukkit.getWorld.
        String name = world.getName();
        for (String family : all()) {
            if (name.equalsIgnoreCase(family) || name.equalsIgnoreCase(netherName(family))
                    || name.equalsIgnoreCase(endName(family))) {
                return family;
            }
        }
        return null;
    }

    /** Carga (o crea) las dimensiones de las familias que ya existen. */
    private void loadAll() {
        // Only the families in FAMILIES get a Nether; the SkyBlock world gets only an End, below.
        for (String family : FAMILIES) {
            World world = Bukkit.getWorld(family);
            if (world == null) {
                continue; // la familia no ha cargado todavía; se generará al primer portal
            }
            dimension(world, World.Environment.NETHER);
            dimension(world, World.Environment.THE_END);
        }
        World sky = SkyBlock.world();
        if (sky != null) {
            dimension(sky, World.Environment.THE_END);
        }
    }

    /** Obtiene (y, si hace falta, crea) la dimensión del entorno dado para la familia del padre. */
    private World dimension(World parent, World.Environment environment) {
        String name = environment == World.Environment.NETHER ? netherName(parent.getName())
                : endName(parent.getName());
        // An already-loaded world is returned without applying the parent's seed or difficulty,
        // but it is still offered to toMultiverse.
        World existing = Bukkit.getWorld(name);
        if (existing != null) {
            toMultiverse(existing, parent);
            return existing;
        }
        // Solo para el registro: distinguir un mundo nuevo de uno cargado desde disco.
        boolean fresh = !new java.io.File(Bukkit.getWorldContainer(), name + File.separator + "level.dat").isFile();
        World created;
        try {
            // La semilla del padre.
            created = new WorldCreator(name).environment(environment).seed(parent.getSeed()).createWorld();
        } catch (Exception e) {
            plugin.getLogger().warning("dimensiones: no se pudo " + (fresh ? "crear" : "cargar") + " " + name + ": " + e);
            // A null return makes target cancel the portal rather than send the traveller
            // anywhere.
            return null;
        }
        // Difficulty and registration apply only to a non-null world; a null result from
        // createWorld is returned and leads target to cancel the portal.
        if (created != null) {
            // La dificultad del padre.
            created.setDifficulty(parent.getDifficulty());
            plugin.getLogger().info("dimensiones: " + name + (fresh ? " creado" : " cargado")
                    + " (" + environment + " de " + parent.getName() + ")");
            toMultiverse(created, parent);
        }
        return created;
    }

    /** Dimensiones ya comprobadas en Multiverse (una vez por arranque). */
    private final Set<String> mvChecked = new HashSet<>();

    /**
     * Registra la dimensión en Multiverse (si existe el plugin y no está ya), con el mundo
     * padre como mundo de reaparición. La comprobación lee Multiverse/worlds.yml; los
     * comandos se lanzan desde la consola en el siguiente tick.
     */
    private void toMultiverse(World dimension, World parent) {
        // Set.add returns false for a lower-cased name already present. Because the name is marked
        // before any check below, a failed read, a missing plugin or a rejected import is never
        // retried until the next start-up.
        if (!mvChecked.add(dimension.getName().toLowerCase(Locale.ROOT))) {
            return;
        }
        Plugin mv = Bukkit.getPluginManager().getPlugin("Multiverse-Core");
        if (mv == null || !mv.isEnabled()) {
            return;
        }
        File worldsYml = new File(mv.getDataFolder(), "worlds.yml");
        // Ante cualquier error al leer no se toca nada. Se compara la línea entera, no por
        // substring, para no confundir SkyBlock con SkyBlock_the_end.
        try {
            // For SkyBlock_the_end the prefix is "minecraft:skyblock_the_end:", and a line must
            // equal it exactly.
            String prefix = "minecraft:" + dimension.getName().toLowerCase(Locale.ROOT) + ":";
            if (worldsYml.isFile()
                    && Files.readString(worldsYml.toPath()).lines().anyMatch(line -> line.equals(prefix))) {
                return; // ya registrado
            }
        } catch (Exception e) {
            // Any read failure returns without registering anything, and the name stays marked as
            // checked.
            return;
        }
        // Any environment other than Nether or End is passed to the import command as "normal".
        String env = dimension.getEnvironment() == World.Environment.NETHER ? "nether"
                : dimension.getEnvironment() == World.Environment.THE_END ? "the_end" : "normal";
        // The commands run on the next scheduler tick as the console sender.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                ConsoleCommandSender console = Bukkit.getConsoleSender();
                // The respawn world is set to the parent only when dispatchCommand reports that
                // the import command was handled.
                boolean created = Bukkit.dispatchCommand(console, "mv import " + dimension.getName() + " " + env + " --no-adjust-spawn");
                if (created) {
                    Bukkit.dispatchCommand(console, "mv modify " + dimension.getName() + " set respawn-world " + parent.getName());
                }
                plugin.getLogger().info("dimensiones: " + dimension.getName()
                        + (created ? " añadido a Multiverse (reaparecer en " + parent.getName() + ")"
                                   : ": Multiverse no aceptó el import"));
            } catch (Exception e) {
                plugin.getLogger().warning("dimensiones: no se pudo añadir " + dimension.getName() + " a Multiverse: " + e);
            }
        });
    }

    // ---------------------------------------------------------------- PORTALES

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        // Only nether and end portal causes are handled; any other cause returns without touching
        // the event.
        boolean isNether = event.getCause() == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL;
        if (!isNether && event.getCause() != PlayerTeleportEvent.TeleportCause.END_PORTAL) {
            return;
        }
        Location to = target(event.getFrom(), isNether, event.getPlayer());
        // CANCEL is compared by reference, so only the sentinel returned by target cancels the
        // event.
        if (to == CANCEL) {
            event.setCancelled(true);
        } else if (to != null) {
            event.setTo(to);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        // Entities go through the same target with no player, so one leaving an End lands at the
        // parent's safe spawn.
        boolean isNether = event.getPortalType() == PortalType.NETHER;
        if (!isNether && event.getPortalType() != PortalType.ENDER) {
            return;
        }
        Location to = target(event.getFrom(), isNether, null);
        if (to == CANCEL) {
            event.setCancelled(true);
        } else if (to != null) {
            event.setTo(to);
        }
    }

    /**
     * Al salir del End de una familia se reaparece en el mundo padre. En el SkyBlock, si
     * el punto de reaparición no está en ese mundo y el jugador tiene isla, se le lleva a
     * su isla unos ticks después.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLeaveEnd(PlayerRespawnEvent event) {
        // Only respawns caused by the End exit portal are handled; a death respawn never reaches
        // the code below.
        if (event.getRespawnReason() != PlayerRespawnEvent.RespawnReason.END_PORTAL) {
            return;
        }
        Player player = event.getPlayer();
        // The player is still in the End being left, so its family identifies the parent world to
        // return to.
        String family = familyOf(player.getWorld());
        World home = family != null ? Bukkit.getWorld(family) : null;
        // Nothing changes if the parent is not loaded or the player is already in it.
        if (home != null && !home.equals(player.getWorld())) {
            event.setRespawnLocation(homeSpot(home, player));
            org.bukkit.Location rl = player.getRespawnLocation();
            boolean alreadyThere = rl != null && home.equals(rl.getWorld());
            // This applies only to the end-only family, and only when the player's respawn point
            // is elsewhere, meaning homeSpot chose the world's safe spawn.
            if (endOnly(family) && !alreadyThere && SkyBlock.available() && SkyBlock.hasIsland(player)) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The check runs 5 ticks later, and the player must still be online, alive and
                    // in a sky world before being moved to the island.
                    if (player.isOnline() && !player.isDead()
                            && SkyBlock.isSkyWorld(player.getWorld())) {
                        SkyBlock.toIsland(player);
                    }
                }, 5L);
            }
        }
    }

    /**
     * A sentinel with no world, used only for identity comparison and never as a real destination.
     */
    private static final Location CANCEL = new Location(null, 0, 0, 0);

    /** Destino para el portal, null si no hay que tocarlo, CANCEL para cancelarlo. */
    private Location target(Location from, boolean isNether, Player player) {
        // The checks run in order: no world, no family, parent not loaded, then a nether portal in
        // an end-only family. Each returns null, leaving the server's own routing in place.
        if (from == null || from.getWorld() == null) {
            return null;
        }
        String family = familyOf(from.getWorld());
        if (family == null) {
            return null;
        }
        World parent = Bukkit.getWorld(family);
        if (parent == null) {
            return null; // la familia no está cargada
        }
        if (isNether && endOnly(family)) {
            return null;
        }
        // The source environment picks one of four routes: parent to Nether, Nether back to the
        // parent (times 8), parent to End, or End to the parent. Any other combination leaves to
        // as null.
        World.Environment env = from.getWorld().getEnvironment();
        Location to = null;
        if (isNether && env == World.Environment.NORMAL) {
            // Del mundo padre a su Nether, dividiendo por 8.
            World nether = dimension(parent, World.Environment.NETHER);
            if (nether == null) {
                return CANCEL;
            }
            // Entering at x=800, z=-1600 in the parent gives x=100, z=-200 in the Nether, before
            // border clamping.
            to = scaled(from, nether, 0.125);
        } else if (isNether && env == World.Environment.NETHER) {
            // Del Nether vuelve al padre multiplicando por 8.
            to = scaled(from, parent, 8.0);
        } else if (!isNether && env == World.Environment.NORMAL) {
            // Al End: sobre la plataforma de obsidiana.
            World end = dimension(parent, World.Environment.THE_END);
            if (end == null) {
                return CANCEL;
            }
            // The platform is rebuilt or repaired on every trip, before the destination is handed
            // back.
            endPlatform(end);
            // This is the centre of block (100, 49, 0), facing yaw 90, directly above the middle
            // obsidian block at y 48.
            to = new Location(end, 100.5, 49, 0.5, 90f, 0f);
        } else if (!isNether && env == World.Environment.THE_END) {
            // Del End, al punto de reaparición en el padre o a su spawn.
            return homeSpot(parent, player);
        }
        // to stays null for combinations not listed above, which leaves the portal event
        // untouched.
        return to;
    }

    /**
     * Escala X/Z por el factor y lo limita al borde del mundo destino (con 16 bloques de
     * margen); Y se limita a la altura útil del destino.
     */
    private static Location scaled(Location from, World to, double factor) {
        WorldBorder fb = to.getWorldBorder();
        // With a border of size 1000 centred at (0, 0), half is 484, so a scaled x of 600 is
        // clamped to 484.
        double half = fb.getSize() / 2.0 - 16.0;
        double bx = fb.getCenter().getX(), bz = fb.getCenter().getZ();
        double x = Math.max(bx - half, Math.min(bx + half, from.getX() * factor));
        double z = Math.max(bz - half, Math.min(bz + half, from.getZ() * factor));
        // En el Nether, por debajo del techo de bedrock.
        final int sky = to.getEnvironment() == World.Environment.NETHER
                ? 120 : to.getMaxHeight() - 3;
        // For example, y 200 going into the Nether becomes 120, and the floor is two above the
        // minimum height, for instance -62 when the minimum is -64.
        double y = Math.max(to.getMinHeight() + 2, Math.min(sky, from.getY()));
        return new Location(to, x, y, z, from.getYaw(), from.getPitch());
    }

    /** El punto de reaparición del jugador si está en ese mundo, o el spawn seguro del mundo. */
    private static Location homeSpot(World home, Player player) {
        // A null player (entity portals) always gets the world's safe spawn.
        Location respawn = player != null ? player.getRespawnLocation() : null;
        return respawn != null && home.equals(respawn.getWorld())
                ? respawn : Hub.safeSpot(home.getSpawnLocation());
    }

    /** Plataforma de obsidiana de 5x5 con aire encima, como la del End de vanilla. */
    private static void endPlatform(World end) {
        // The platform covers x 98 to 102 and z -2 to 2. It has one obsidian layer at y 48 and
        // three air layers from y 49 to 51.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = -1; y <= 2; y++) {
                    Block b = end.getBlockAt(100 + x, 49 + y, z);
                    Material want = y == -1 ? Material.OBSIDIAN : Material.AIR;
                    // Only blocks of the wrong type are changed, and setType is called with
                    // physics disabled.
                    if (b.getType() != want) {
                        b.setType(want, false);
                    }
                }
            }
        }
    }
}
