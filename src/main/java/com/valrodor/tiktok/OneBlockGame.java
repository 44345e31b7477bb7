/*
 * Bridges this plugin to an external plugin registered as "Oneblock". It checks whether that
 * plugin is installed and configured for the foxy_oneblock world, and creates that world as a void
 * with a barrier platform at the hall. It also handles commands that rescue a player or move their
 * OneBlock level. onDeath and onRespawn share the diedHere set: a death inside the world records
 * the player, and the next respawn sends them to the hall and, five ticks later, runs "ob j" to
 * put them on their island. Levels are read through reflection on the other plugin's classes and
 * written through its console command.
 */
package com.valrodor.tiktok;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Integracion con el plugin Oneblock.
 *
 * Configuracion del plugin Oneblock:
 *   config.yml:
 *     world: foxy_oneblock
 *     set: 1
 *
 * Si no esta configurado, {@link #available()} devuelve false.
 */
final class OneBlockGame implements Listener {

    /**
     * configured() compares this name, ignoring case, with the "world" value in Oneblock's
     * config.yml.
     */
    static final String WORLD = "foxy_oneblock";

    /**
     * The hall coordinates feed the generator's fixed spawn, hall() and the barrier floor in
     * loadWorld, so changing them moves all three together.
     */
    private static final int HALL_X = 0;
    private static final int HALL_Y = 100;
    private static final int HALL_Z = -3000;

    private final FoxyPlugin plugin;
    /**
     * Boxed so null means not yet checked; only a true result is cached, while false is re-read
     * from disk on every call.
     */
    private static Boolean configured;

    OneBlockGame(FoxyPlugin plugin) {
        this.plugin = plugin;
    }

    private static final class VoidGenerator extends ChunkGenerator {
        @Override
        public Location getFixedSpawnLocation(World world, Random random) {
            // Centres arrivals on the hall block: 0.5, 100, -2999.5.
            return new Location(world, HALL_X + 0.5D, HALL_Y, HALL_Z + 0.5D);
        }
    }

    private static Plugin ob() {
        return Bukkit.getPluginManager().getPlugin("Oneblock");
    }

    static boolean installed() {
        return ob() != null;
    }

    static boolean configured() {
        // Because only true is cached, a config written after a failed check is picked up on the
        // next call.
        if (!Boolean.TRUE.equals(configured)) {
            Plugin ob = ob();
            boolean ok = false;
            if (ob != null) {
                File file = new File(ob.getDataFolder(), "config.yml");
                if (file.exists()) {
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
                    // Both conditions must hold; a missing key falls back to "" or 0 and fails the
                    // check.
                    ok = WORLD.equalsIgnoreCase(cfg.getString("world", ""))
                            && cfg.getInt("set", 0) > 0;
                }
            }
            configured = ok;
        }
        return configured;
    }

    static boolean available() {
        Plugin ob = ob();
        // Unlike the cached config check, presence and enabled state are read fresh on every call.
        return ob != null && ob.isEnabled() && configured();
    }

    static World world() {
        return Bukkit.getWorld(WORLD);
    }

    static boolean isObWorld(World world) {
        return world != null && world.getName().equalsIgnoreCase(WORLD);
    }

    World loadWorld() {
        // Returns null when Oneblock is absent or when the world can't be created.
        if (!installed()) return null;
        World world = world();
        if (world == null) {
            world = new WorldCreator(WORLD)
                    .generator(new VoidGenerator())
                    .generateStructures(false)
                    .createWorld();
            if (world == null) {
                plugin.getLogger().warning("oneblock: no se pudo crear el mundo " + WORLD);
                return null;
            }
            plugin.getLogger().info("oneblock: mundo " + WORLD + " listo");
        }

        // Lays a 5x5 barrier floor at y 99, x -2 to 2, z -3002 to -2998, so a player placed at y
        // 100 stands on it; blocks that are already barriers are skipped, and false suppresses
        // physics updates.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                Block b = world.getBlockAt(HALL_X + x, HALL_Y - 1, HALL_Z + z);
                if (b.getType() != Material.BARRIER) b.setType(Material.BARRIER, false);
            }
        }
        world.setSpawnLocation(HALL_X, HALL_Y, HALL_Z);
        return world;
    }

    static Location hall() {
        World w = world();
        return w == null ? null
                : new Location(w, HALL_X + 0.5D, HALL_Y, HALL_Z + 0.5D);
    }

    static void toIsland(Player player) {
        // Resetting fall distance first keeps a player caught mid-fall from taking damage after
        // the move; the command runs as the player, so Oneblock acts on their own island.
        player.setFallDistance(0F);
        player.performCommand("ob j");
    }

    // ---------------------------------------------------------------- RESPAWN

    private final Set<UUID> diedHere = new HashSet<>();

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Dropping the mark on quit keeps a disconnect between death and respawn from leaving a
        // stale entry.
        diedHere.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();
        // A death elsewhere clears any earlier mark, so only the latest death decides the respawn.
        if (isObWorld(player.getWorld())) diedHere.add(player.getUniqueId());
        else diedHere.remove(player.getUniqueId());
    }

    /**
     * Si el jugador murio en el mundo OneBlock y su respawn cae fuera de ese
     * mundo, reaparece en el hall y, si Oneblock esta disponible, se le manda
     * a su isla.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        Player player = e.getPlayer();
        // remove both consumes the mark and reports whether there was one, so each death redirects
        // at most one respawn.
        if (!diedHere.remove(player.getUniqueId())) return;
        // A respawn point already inside the OneBlock world is left as it is.
        if (isObWorld(e.getRespawnLocation().getWorld())) return;

        Location hall = hall();
        if (hall == null) return;
        e.setRespawnLocation(hall);

        if (!available()) return;
        // By five ticks later the player stands in the hall; the checks skip players who left,
        // died again or were moved out of the world in between.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || player.isDead()) return;
            if (!isObWorld(player.getWorld())) return;
            toIsland(player);
        }, 5L);
    }

    // ---------------------------------------------------------------- LOGICA

    /** Nivel real del jugador en el plugin. -1 si no se pudo leer. */
    static int level(Player player) {
        Plugin ob = ob();
        if (ob == null) return -1;
        try {
            // Classes are resolved through Oneblock's own class loader, since they belong to that
            // plugin.
            Class<?> oneBlock = Class.forName("oneblock.OneBlock", true, ob.getClass().getClassLoader());
            try {
                // The getId probe is optional: a negative id returns -1 straight away, and if the
                // class or method is missing the error is swallowed and getLevel is tried anyway.
                Class<?> info = Class.forName("oneblock.PlayerInfo", true, ob.getClass().getClassLoader());
                Object id = info.getMethod("getId", UUID.class).invoke(null, player.getUniqueId());
                if (id instanceof Integer && (Integer) id < 0) return -1;
            } catch (Throwable ignored) {
            }
            Object level = oneBlock.getMethod("getLevel", UUID.class)
                    .invoke(null, player.getUniqueId());
            // A non-Integer result or any throwable gives -1, which callers treat as unreadable.
            return level instanceof Integer ? (Integer) level : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    private boolean changeLevel(CommandSender sender, Player player, int delta) {
        if (!available()) {
            sender.sendMessage("Error: el plugin Oneblock no está instalado o configurado");
            return false;
        }
        if (!isObWorld(player.getWorld())) {
            sender.sendMessage("Error: " + player.getName() + " no está en el OneBlock");
            return false;
        }
        int level = level(player);
        if (level < 0) {
            sender.sendMessage("Error: no se pudo leer el nivel del OneBlock de " + player.getName());
            return false;
        }
        // Levels stop at zero: at level 2, leveldown 5 gives max(0, -3) = 0; at level 0, any
        // leveldown gives target 0, equal to level, and is rejected.
        int target = Math.max(0, level + delta);
        if (target == level) {
            sender.sendMessage("Error: " + player.getName() + " ya está en el nivel " + level);
            return false;
        }
        // Runs as the console, and success is assumed once dispatched; the title and sound that
        // follow report the target level.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                "ob setlevel " + player.getName() + " " + target);

        boolean up = target > level;
        player.showTitle(Title.title(
                Component.text(up ? "⬆ ¡SUBES DE NIVEL!" : "⬇ BAJAS DE NIVEL",
                        up ? NamedTextColor.GREEN : NamedTextColor.RED,
                        TextDecoration.BOLD),
                Component.text("OneBlock nivel " + target, NamedTextColor.WHITE),
                Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(1800),
                        Duration.ofMillis(300))));
        player.playSound(player.getLocation(),
                up ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_WITHER_SPAWN,
                0.8F, up ? 1.2F : 1.4F);
        return true;
    }

    private boolean rescue(Player player) {
        // Slow falling for 300 ticks (15 seconds) at amplifier 0, not ambient, with particles and
        // icon shown; outside the OneBlock world the player gets only this and the message,
        // without the move to the island.
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.SLOW_FALLING, 300, 0, false, true, true));
        player.setFallDistance(0F);
        if (isObWorld(player.getWorld()) && available()) toIsland(player);
        player.sendActionBar(Component.text("☁ ¡Rescatado!", NamedTextColor.AQUA));
        player.getWorld().playSound(player.getLocation(),
                Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.4F);
        return true;
    }

    boolean command(CommandSender sender, Player player, String[] args) {
        if (player == null) {
            sender.sendMessage("Error: oneblock necesita un jugador");
            return false;
        }
        // With no arguments the subcommand is status; amount comes from the second argument
        // through FoxyPlugin.parseInt and clamp with bounds 1 and 10, and is 1 when that argument
        // is absent.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        int amount = args.length > 1 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[1], 1), 1, 10) : 1;
        switch (sub) {
            case "status":
                // Hand-built JSON; level is -1 outside the world, without any reflective read.
                sender.sendMessage("{\"available\":" + available()
                        + ",\"installed\":" + installed()
                        + ",\"player\":\"" + player.getName()
                        + "\",\"inMap\":" + isObWorld(player.getWorld())
                        + ",\"level\":" + (isObWorld(player.getWorld()) ? level(player) : -1) + "}");
                return true;
            case "rescue":
            case "rescate":
                return rescue(player);
            case "levelup":
            case "subir":
                return changeLevel(sender, player, amount);
            case "leveldown":
            case "bajar":
                return changeLevel(sender, player, -amount);
            default:
                sender.sendMessage("Error: uso: /foxy oneblock <jugador> rescue | levelup [n] | leveldown [n] | status");
                return false;
        }
    }
}
