/*
 * Sends players to their skyblock island by running the other plugin's own island commands, and
 * runs a set of world effects chosen through command(): a random floating resource island, a
 * falling-block rain, a temporary hole under a player that restores itself, a random launch and a
 * rescue. The death and respawn listeners share the diedInSky set, so a player who died in the sky
 * world is respawned there and sent home a few ticks later. Hole effects live in the holes list,
 * which the restore task, the falling-block listener and shutdown() all read. The sky world name
 * is read once from the other plugin's config and then cached in a static field.
 */
package com.valrodor.tiktok;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.Ageable;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Integración con uSkyBlock: lleva al jugador a su isla con los comandos del propio plugin
 * (`island create`/`island home`).
 *
 * También monta las emboscadas: lluvia de bloques, islas de recursos al azar y agujeros
 * recuperables bajo los pies.
 */
final class SkyBlock implements Listener {

    /**
     * Owner plugin for every scheduled task here: the respawn redirect, the block rain and the
     * hole restoration.
     */
    private final FoxyPlugin plugin;

    SkyBlock(FoxyPlugin plugin) {
        this.plugin = plugin;
    }

    // muertes en el mundo sky → al respawnear se le devuelve al mundo sky
    private final Set<UUID> diedInSky = new HashSet<>();
    /**
     * Filled on the first call to worldName() and never refreshed, so a later change to the other
     * plugin's config is not seen; it is static, so all instances share it.
     */
    private static String worldName; // cacheado desde la config de uSkyBlock

    /**
     * MONITOR runs last, so the mark reflects the world the player really died in. A death outside
     * the sky world removes any older mark, so only the latest death counts.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        var p = e.getEntity();
        if (isSkyWorld(p.getWorld())) diedInSky.add(p.getUniqueId());
        else diedInSky.remove(p.getUniqueId());
    }

    /**
     * HIGHEST lets this replace respawn locations set by lower-priority listeners. remove() both
     * tests and clears the mark, so each death causes at most one redirect.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        var p = e.getPlayer();
        if (!diedInSky.remove(p.getUniqueId())) return;
        // si su spawn ya cae dentro del mundo sky, no intervenir
        if (isSkyWorld(e.getRespawnLocation().getWorld())) return;
        // If the sky world is not loaded, the respawn location is left unchanged.
        var w = world();
        if (w == null) return;
        // respawn en el spawn seguro del mundo sky y, si tiene isla, se le manda a ella
        e.setRespawnLocation(Hub.safeSpot(w.getSpawnLocation()));
        // The island command is delayed 5 ticks so that it runs after the respawn. The lambda
        // checks again that the player is online, alive and in a sky world, because any of these
        // may change in that time.
        if (available() && hasIsland(p)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline() && !p.isDead() && isSkyWorld(p.getWorld())) toIsland(p);
            }, 5L);
        }
    }

    /**
     * Falls back to "skyworld" when the plugin is absent, its config.yml is missing or the key is
     * unset. For example, options.general.worldName set to islands makes islands the base name,
     * and isSkyWorld() then also accepts islands_nether and islands_the_end.
     */
    static String worldName() {
        if (worldName == null) {
            String w = "skyworld";
            Plugin sb = Bukkit.getPluginManager().getPlugin("uSkyBlock");
            if (sb != null) {
                File cfg = new File(sb.getDataFolder(), "config.yml");
                if (cfg.exists()) w = YamlConfiguration.loadConfiguration(cfg)
                        .getString("options.general.worldName", w);
            }
            worldName = w;
        }
        return worldName;
    }

    /**
     * Needs the plugin to be both loaded and enabled. hasIsland() only checks that it is loaded,
     * because it only reads files.
     */
    static boolean available() {
        Plugin p = Bukkit.getPluginManager().getPlugin("uSkyBlock");
        return p != null && p.isEnabled();
    }

    static World world() {
        return Bukkit.getWorld(worldName());
    }

    /** ¿Es el mundo sky (overworld o sus hermanos Nether/End)? */
    static boolean isSkyWorld(World w) {
        // The comparison ignores case, so with base skyworld a world named SkyWorld_Nether also
        // counts.
        if (w == null) return false;
        String n = w.getName();
        String base = worldName();
        return n.equalsIgnoreCase(base)
                || n.equalsIgnoreCase(base + "_nether")
                || n.equalsIgnoreCase(base + "_the_end");
    }

    /** Lleva al jugador a SU isla (crea una si no tiene). */
    static void toIsland(Player p) {
        // Runs the command as the player, so the player's own permissions apply. Whether it goes
        // home or creates an island depends on hasIsland().
        p.performCommand(hasIsland(p) ? "island home" : "island create");
    }

    /** ¿El jugador ya tiene isla en uSkyBlock? Lo lee de su archivo de datos de jugador. */
    static boolean hasIsland(Player p) {
        Plugin sb = Bukkit.getPluginManager().getPlugin("uSkyBlock");
        if (sb == null) return false;
        // The player file is read from disk on every call, with no cache. Both coordinates must be
        // set and the matching island file must exist; for example, islandX 128 and islandZ -256
        // require islands/128,-256.yml.
        File pf = new File(sb.getDataFolder(), "players/" + p.getUniqueId() + ".yml");
        if (!pf.exists()) return false;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(pf);
        if (!cfg.isSet("player.islandX") || !cfg.isSet("player.islandZ")) return false;
        // además el archivo de la isla debe existir
        return new File(sb.getDataFolder(), "islands/" + cfg.getInt("player.islandX")
                + "," + cfg.getInt("player.islandZ") + ".yml").exists();
    }

    /**
     * Dispatches on args[0]. player may be null; location effects then use at, and player-only
     * actions send an error and return false. Numbers are parsed with the given default and then
     * clamped: blockrain count 1..64 (default 16), hole seconds 2..60 (default 8), launch force
     * 1..5 (default 2).
     */
    boolean command(CommandSender sender, Location at, Player player, String[] args) {
        // With no arguments the action is empty and falls through to the usage message.
        String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        return switch (action) {
            case "island" -> island(sender, player != null ? player.getLocation() : at,
                    args.length > 1 ? args[1] : "random");
            case "blockrain" -> {
                // For example, blockrain 200 is clamped to 64 and blockrain 0 to 1.
                int n = args.length > 1 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[1], 16), 1, 64) : 16;
                yield blockRain(sender, player != null ? player.getLocation() : at, n,
                        args.length > 2 ? args[2] : "random");
            }
            case "hole" -> {
                if (player == null) { sender.sendMessage("Error: hole necesita un jugador"); yield false; }
                yield hole(sender, player, args.length > 1 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[1], 8), 2, 60) : 8);
            }
            case "launch" -> {
                if (player == null) { sender.sendMessage("Error: launch necesita un jugador"); yield false; }
                yield launch(player, args.length > 1 ? FoxyPlugin.clamp(FoxyPlugin.parseInt(args[1], 2), 1, 5) : 2);
            }
            case "rescue" -> {
                if (player == null) { sender.sendMessage("Error: rescue necesita un jugador"); yield false; }
                yield rescue(player);
            }
            default -> { sender.sendMessage("Error: uso: /foxy skyblock <objetivo> island [tipo] | blockrain [n] [tipo] | hole [s] | launch [fuerza] | rescue"); yield false; }
        };
    }

    // ===================== ISLA DE RECURSOS AL AZAR =====================

    private static final String[] ISLAND_TYPES = {"tree", "ores", "sand", "nether", "farm", "end"};

    /**
     * Shared by the ores island and the ores rain set. It is indexed uniformly, so each of the
     * eight ores is equally likely.
     */
    private static final Material[] ORES = { Material.COAL_ORE, Material.IRON_ORE, Material.COPPER_ORE, Material.GOLD_ORE,
            Material.REDSTONE_ORE, Material.LAPIS_ORE, Material.DIAMOND_ORE, Material.EMERALD_ORE };

    /**
     * Genera una isla flotante pequeña del tipo pedido en un claro alrededor del punto,
     * con un detalle propio de cada tipo.
     */
    private boolean island(CommandSender sender, Location at, String type) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // "random" o un tipo desconocido → elige uno al azar
        String t = type.toLowerCase(Locale.ROOT);
        // Any name not in ISLAND_TYPES gets a random type, not only "random", so a misspelt type
        // still produces an island.
        if (t.equals("random") || !List.of(ISLAND_TYPES).contains(t))
            t = ISLAND_TYPES[rnd.nextInt(ISLAND_TYPES.length)];

        World w = at.getWorld();
        // The surface layer sits one block below the feet block.
        int y = at.getBlockY() - 1; // justo a ras de los pies, visible al llegar
        // The island spans y-2 to y+3 and clear() scans y-2 to y+7, so heights where those rows
        // would leave the world are rejected.
        if (y - 3 < w.getMinHeight() || y + 8 > w.getMaxHeight()) {
            sender.sendMessage("Error: no hay espacio para la isla a esta altura");
            return false;
        }

        // la isla nunca sale SOBRE el jugador: cae en un claro en un anillo alrededor.
        // Si no hay sitio libre, NO se genera nada.
        Location spot = null;
        // Up to 80 tries. The radius grows every 4 tries: 6 or 7 blocks at first, up to 25 or 26
        // on the last try (79/4 = 19 by integer division). The angle is uniform, so the island is
        // never placed on the player.
        for (int i = 0; i < 80 && spot == null; i++) {
            double ang = rnd.nextDouble(2 * Math.PI);
            double dist = 6 + i / 4 + rnd.nextInt(2);
            int x = (int) Math.floor(at.getX() + Math.cos(ang) * dist);
            int z = (int) Math.floor(at.getZ() + Math.sin(ang) * dist);
            if (clear(w, x, y, z)) spot = new Location(w, x, y, z);
        }
        if (spot == null) {
            sender.sendMessage("Error: no hay sitio libre para la isla alrededor del jugador");
            return false;
        }
        int bx = spot.getBlockX(), bz = spot.getBlockZ();

        // tree and farm both use the default grass over dirt.
        Material top = switch (t) {
            case "ores" -> Material.STONE;
            case "sand" -> Material.SAND;
            case "nether" -> Material.NETHERRACK;
            case "end" -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
        Material body = switch (t) {
            case "ores" -> Material.STONE;
            case "sand" -> Material.SANDSTONE;
            case "nether" -> Material.NETHERRACK;
            case "end" -> Material.END_STONE;
            default -> Material.DIRT;
        };

        // isla redondeada: disco de 5x5 en la superficie, 3x3 debajo, punta abajo
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) == 2 && Math.abs(dz) == 2) continue; // esquinas fuera
                set(w, bx + dx, y, bz + dz, top);
                if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) set(w, bx + dx, y - 1, bz + dz, body);
            }
        }
        set(w, bx, y - 2, bz, body);

        // detalle por tipo
        switch (t) {
            case "tree" -> {
                set(w, bx, y, bz, Material.DIRT);
                // The centre is reset to dirt so the sapling has soil. Bone meal is applied up to
                // 12 times and stops once the block is no longer a sapling, so the sapling can
                // remain if it never grows.
                Block sapling = w.getBlockAt(bx, y + 1, bz);
                sapling.setType(Material.OAK_SAPLING, false);
                // polvo de hueso hasta que crezca (máx. 12 intentos)
                for (int i = 0; i < 12 && sapling.getType() == Material.OAK_SAPLING; i++)
                    sapling.applyBoneMeal(BlockFace.UP);
            }
            case "ores" -> {
                // minerales en el centro 3x3 de la superficie y de la capa de debajo
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    // Each of the nine surface centre blocks becomes ore with chance 2/3. The
                    // layer below is always ore, and the tip is forced to diamond ore.
                    if (rnd.nextInt(3) > 0) set(w, bx + dx, y, bz + dz, ORES[rnd.nextInt(ORES.length)]);
                    set(w, bx + dx, y - 1, bz + dz, ORES[rnd.nextInt(ORES.length)]);
                }
                set(w, bx, y - 2, bz, Material.DIAMOND_ORE);
            }
            // Both sugar cane blocks stand on sand that is a direct side neighbour of the water at
            // bx-1, bz-1.
            case "sand" -> {
                set(w, bx + 1, y + 1, bz + 1, Material.CACTUS);
                set(w, bx - 1, y, bz - 1, Material.WATER);          // mini oasis
                set(w, bx - 1, y - 1, bz - 1, Material.SANDSTONE);
                set(w, bx - 2, y + 1, bz - 1, Material.AIR);
                set(w, bx - 1, y, bz - 2, Material.SAND);
                set(w, bx - 1, y + 1, bz - 2, Material.SUGAR_CANE);
                set(w, bx, y, bz - 1, Material.SAND);
                set(w, bx, y + 1, bz - 1, Material.SUGAR_CANE);
            }
            // The nether wart is planted on the soul sand placed one layer below it at the same x
            // and z.
            case "nether" -> {
                set(w, bx + 1, y, bz, Material.NETHER_QUARTZ_ORE);
                set(w, bx - 1, y, bz + 1, Material.NETHER_GOLD_ORE);
                set(w, bx, y - 1, bz, Material.GLOWSTONE);
                set(w, bx - 1, y, bz - 1, Material.SOUL_SAND);
                set(w, bx - 1, y + 1, bz - 1, Material.NETHER_WART);
                set(w, bx + 1, y, bz - 1, Material.MAGMA_BLOCK);
                set(w, bx, y, bz + 1, Material.OBSIDIAN);
            }
            // The water replaces the centre surface block. The eight blocks around it become
            // farmland, each with a crop on top.
            case "farm" -> {
                set(w, bx, y, bz, Material.WATER); // pozo central que hidrata
                set(w, bx, y - 1, bz, Material.DIRT);
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    set(w, bx + dx, y, bz + dz, Material.FARMLAND);
                    Block crop = w.getBlockAt(bx + dx, y + 1, bz + dz);
                    // Wheat has chance 1/2, carrots 1/4 and potatoes 1/4.
                    crop.setType(rnd.nextBoolean() ? Material.WHEAT : rnd.nextBoolean() ? Material.CARROTS : Material.POTATOES, false);
                    if (crop.getBlockData() instanceof Ageable ag) {
                        // The age is uniform from 0 up to the crop's maximum, both included, and
                        // it is written back without physics.
                        ag.setAge(rnd.nextInt(ag.getMaximumAge() + 1));
                        crop.setBlockData(ag, false);
                    }
                }
                set(w, bx + 2, y + 1, bz, Material.PUMPKIN);
                set(w, bx - 2, y + 1, bz, Material.MELON);
            }
            case "end" -> {
                set(w, bx, y - 1, bz, Material.OBSIDIAN);
                Block chorusBase = w.getBlockAt(bx + 1, y + 1, bz + 1);
                Block chorusMid = w.getBlockAt(bx + 1, y + 2, bz + 1);
                Block chorusTop = w.getBlockAt(bx + 1, y + 3, bz + 1);
                // The chorus parts are built from block-data strings so that their connections are
                // set explicitly: two plant blocks and a flower stacked in one column from y+1 to
                // y+3.
                chorusBase.setBlockData(Bukkit.createBlockData("minecraft:chorus_plant[up=true,down=true]"), false);
                chorusMid.setBlockData(Bukkit.createBlockData("minecraft:chorus_plant[up=true,down=true]"), false);
                chorusTop.setBlockData(Bukkit.createBlockData("minecraft:chorus_flower[age=0]"), false);
                set(w, bx - 1, y + 1, bz - 1, Material.PURPUR_PILLAR);
                set(w, bx - 1, y + 2, bz - 1, Material.PURPUR_PILLAR);
                set(w, bx - 1, y + 3, bz - 1, Material.END_ROD);
                set(w, bx + 1, y, bz - 1, Material.END_STONE_BRICKS);
                set(w, bx - 1, y, bz + 1, Material.END_STONE_BRICKS);
                set(w, bx, y, bz, Material.OBSIDIAN);
            }
        }

        // The effects are centred one and a half blocks above the middle of the surface.
        Location center = new Location(w, bx + 0.5, y + 1.5, bz + 0.5);
        w.spawnParticle(Particle.HAPPY_VILLAGER, center, 40, 2.0, 1.0, 2.0, 0.0);
        w.playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
        return true;
    }

    /** ¿Hueco de 5x5 vacío (solo aire) desde y-2 hasta y+7? */
    private static boolean clear(World w, int x, int y, int z) {
        // Returns false at the first non-air block. The 5x5 footprint covers the whole island
        // disc, and the rows run from the tip up to room above it for a tree.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int dy = y - 2; dy <= y + 7; dy++)
                    if (!w.getBlockAt(x + dx, dy, z + dz).getType().isAir()) return false;
        return true;
    }

    private static void set(World w, int x, int y, int z, Material m) {
        // Placed without physics, so neighbouring blocks do not react while the island is being
        // built.
        w.getBlockAt(x, y, z).setType(m, false);
    }

    // ===================== LLUVIA DE BLOQUES =====================

    private static Material[] rainSet(String tipo) {
        // Unknown names get the mixed default set. Repeated entries weight the draw; for example,
        // the sand set gives sand 2/4, gravel 1/4 and red sand 1/4.
        return switch (tipo.toLowerCase(Locale.ROOT)) {
            case "ores" -> ORES;
            case "cobble" -> new Material[]{ Material.COBBLESTONE };
            case "sand" -> new Material[]{ Material.SAND, Material.SAND, Material.GRAVEL, Material.RED_SAND };
            case "wood" -> new Material[]{ Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG,
                    Material.JUNGLE_LOG, Material.CHERRY_LOG };
            case "dirt" -> new Material[]{ Material.DIRT, Material.DIRT, Material.GRASS_BLOCK };
            default -> new Material[]{ Material.COBBLESTONE, Material.DIRT, Material.GRASS_BLOCK, Material.SAND,
                    Material.GRAVEL, Material.OAK_LOG, Material.COAL_ORE, Material.IRON_ORE, Material.COPPER_ORE,
                    Material.GOLD_ORE, Material.REDSTONE_ORE, Material.LAPIS_ORE, Material.DIAMOND_ORE,
                    Material.EMERALD_ORE, Material.OBSIDIAN, Material.CLAY, Material.MELON, Material.PUMPKIN };
        };
    }

    /** Lluvia de FallingBlocks sobre el jugador — al caer sueltan su objeto si no pueden asentarse. */
    private boolean blockRain(CommandSender sender, Location at, int n, String tipo) {
        Material[] set = rainSet(tipo);
        World w = at.getWorld();
        // Blocks start 16 above the target, but never higher than 2 below the world's maximum
        // height.
        double startY = Math.min(at.getY() + 16, w.getMaxHeight() - 2);
        // tanda en goteo: hasta 4 bloques por tick
        final int[] remaining = { n };
        new org.bukkit.scheduler.BukkitRunnable() {
            @Override public void run() {
                ThreadLocalRandom rnd = ThreadLocalRandom.current();
                int burst = 0;
                // At most 4 blocks are spawned per tick, so n = 16 takes 4 ticks. The task cancels
                // itself once the count reaches zero.
                while (burst++ < 4 && remaining[0] > 0) {
                    double ang = rnd.nextDouble(2 * Math.PI);
                    // Each block drops at a random point in a ring 1 to 3.5 blocks from the
                    // target.
                    double dist = 1 + rnd.nextDouble(2.5);
                    int x = (int) Math.floor(at.getX() + Math.cos(ang) * dist);
                    int z = (int) Math.floor(at.getZ() + Math.sin(ang) * dist);
                    // An extra random height of 0 to 4 spreads the blocks out vertically.
                    Location from = new Location(w, x + 0.5, startY + rnd.nextDouble(4), z + 0.5);
                    w.spawn(from, FallingBlock.class, fb -> {
                        fb.setBlockData(set[rnd.nextInt(set.length)].createBlockData());
                        fb.setDropItem(true);
                        fb.setHurtEntities(false);
                    }).setVelocity(new Vector(0, -0.2, 0));
                    remaining[0]--;
                }
                if (remaining[0] <= 0) cancel();
            }
        }.runTaskTimer(plugin, 0L, 1L);
        // The sound plays once when the rain is scheduled, and true is returned before any block
        // lands.
        w.playSound(at, Sound.BLOCK_GRAVEL_FALL, 1f, 0.8f);
        return true;
    }

    // ===================== AGUJERO BAJO PIES (recuperable) =====================

    /** Un agujero activo: estados guardados, tarea de restauración y zona protegida
     *  (±2 en x/z alrededor del centro, de yBottom a yTop + 4). */
    private record Hole(List<BlockState> states, int taskId, World w, int x, int z, int yTop, int yBottom) {}
    /**
     * Active holes. hole() adds them, each one's restore task removes it, and shutdown() clears
     * the list.
     */
    private final List<Hole> holes = new ArrayList<>();

    /** Dentro de un agujero activo, ningún bloque empieza a caer. */
    @EventHandler(ignoreCancelled = true)
    public void onHoleFall(EntityChangeBlockEvent e) {
        // Only acts when a falling block is being created, that is when the block turns into air.
        // Cancelling the event keeps gravity blocks around the hole from falling in.
        if (holes.isEmpty() || !(e.getEntity() instanceof FallingBlock) || e.getTo() != Material.AIR) return;
        Block b = e.getBlock();
        for (Hole h : holes) {
            // The guarded zone is within 2 of the centre on x and z, one block wider than the 3x3
            // cut, and runs from yBottom up to yTop+4.
            if (h.w().equals(b.getWorld())
                    && Math.abs(b.getX() - h.x()) <= 2 && Math.abs(b.getZ() - h.z()) <= 2
                    && b.getY() >= h.yBottom() && b.getY() <= h.yTop() + 4) {
                e.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Quita hasta 3x3x5 bloques justo bajo los pies y, a los {@code segundos}, los
     * deja en su sitio. Nunca toca aire, lecho de roca, contenedores ni bloques protegidos.
     */
    private boolean hole(CommandSender sender, Player p, int segundos) {
        Location at = p.getLocation();
        World w = at.getWorld();
        int x = at.getBlockX(), z = at.getBlockZ();
        // casilla de los pies: la posición menos un pelo, para no bajar un bloque de más
        // cuando el jugador está justo a nivel de bloque
        int feet = (int) Math.floor(at.getY() - 0.01) + 1;
        int yTop = feet - 1; // el bloque de apoyo

        // hasta 5 capas hacia abajo desde el bloque de apoyo, 3x3
        List<BlockState> states = new ArrayList<>();
        // Up to five layers from yTop downward, stopped at the world's minimum height; yTop 63
        // scans 63 down to 59.
        for (int yy = yTop; yy >= Math.max(w.getMinHeight(), yTop - 4); yy--) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                Block b = w.getBlockAt(x + dx, yy, z + dz);
                Material m = b.getType();
                if (m.isAir() || m == Material.BEDROCK) continue;
                // A non-snapshot state is used here only to test the block's type.
                if (b.getState(false) instanceof Container) continue; // nunca cofres/barriles
                if (FoxyPlugin.PROTECTED.contains(m) || FoxyPlugin.holdsItems(b, m)) continue;
                // A snapshot is stored so restore() can write the block back later.
                states.add(b.getState());
            }
        }
        if (states.isEmpty()) { sender.sendMessage("Error: no hay bloques bajo " + p.getName()); return false; }
        // Blocks are cleared only after every state has been captured, so removing one block
        // cannot change what another saves.
        for (var s : states) s.getBlock().setType(Material.AIR, false);
        w.playSound(at, Sound.BLOCK_GRASS_BREAK, 1f, 0.6f);
        w.spawnParticle(Particle.CLOUD, at, 20, 1.0, 0.2, 1.0, 0.02);

        // la tarea de restauración necesita el propio Hole, que se crea después con su id
        Hole[] self = new Hole[1];
        int task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            restore(self[0].states());
            holes.remove(self[0]);
        }, segundos * 20L).getTaskId();
        // yBottom uses the same bound as the scan loop, so the guarded zone matches the removed
        // layers.
        self[0] = new Hole(states, task, w, x, z, yTop, Math.max(w.getMinHeight(), yTop - 4));
        holes.add(self[0]);
        return true;
    }

    // restaura los bloques guardados de un agujero
    private static void restore(List<BlockState> states) {
        for (var s : states) {
            Block b = s.getBlock();
            // update(true, false) forces the saved block back without physics. Only positions that
            // are still air or liquid are restored, so anything placed in the hole meanwhile
            // stays.
            if (b.getType().isAir() || b.isLiquid()) s.update(true, false); // respeta lo que se puso encima
        }
        // el agujero se cierra: si alguna entidad quedó dentro de un bloque, súbela a un sitio seguro
        if (states.isEmpty()) return;
        Block ref = states.get(0).getBlock();
        // Searches a box centred 2 below the first saved block, which lies in the highest layer
        // that had any blocks, with half-sizes of 3, 4 and 3, so it covers the hole's depth.
        for (LivingEntity le : ref.getWorld().getNearbyLivingEntities(ref.getLocation().add(0.5, -2, 0.5), 3, 4, 3)) {
            Location l = le.getLocation();
            // A living entity whose feet or head block is now solid is moved to Hub.safeSpot
            // starting one block up.
            if (l.getBlock().getType().isSolid() || l.clone().add(0, 1, 0).getBlock().getType().isSolid())
                le.teleport(Hub.safeSpot(l.clone().add(0, 1, 0)));
        }
    }

    /** Al apagar el plugin: cancela y restaura todos los agujeros activos. */
    void shutdown() {
        // Each task is cancelled before its blocks are restored, so it cannot run again later. The
        // list is cleared after the loop, not during it.
        for (Hole h : holes) { Bukkit.getScheduler().cancelTask(h.taskId()); restore(h.states()); }
        holes.clear();
    }

    // ===================== LANZAMIENTO Y RESCATE =====================

    /** Lanza al jugador en dirección aleatoria. */
    private boolean launch(Player p, int fuerza) {
        // Horizontal speed is 0.45 × force and vertical speed is 0.55 + 0.25 × force; force 2
        // gives 0.9 sideways and 1.05 upward.
        double ang = ThreadLocalRandom.current().nextDouble(2 * Math.PI);
        // soltar montura/asiento para que la velocidad se aplique al jugador
        if (p.isInsideVehicle()) p.leaveVehicle();
        p.setVelocity(new Vector(Math.cos(ang) * 0.45 * fuerza, 0.55 + 0.25 * fuerza,
                Math.sin(ang) * 0.45 * fuerza));
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1f, 0.9f);
        p.getWorld().spawnParticle(Particle.CLOUD, p.getLocation(), 25, 0.4, 0.1, 0.4, 0.05);
        return true;
    }

    /** Caída lenta y, si está en un mundo de islas, le devuelve a la suya. */
    private boolean rescue(Player p) {
        // 20 × 15 = 300 ticks, so 15 seconds of Slow Falling at level I, not ambient, with
        // particles and icon shown.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 20 * 15, 0, false, true, true));
        // Resets the fall distance so height already fallen does not cause damage on landing.
        p.setFallDistance(0);
        // The sky world is checked first. The other island game is only tried when the player is
        // not in a sky world, and needs its own world and availability checks to pass.
        if (isSkyWorld(p.getWorld()) && available()) toIsland(p);
        else if (OneBlockGame.isObWorld(p.getWorld()) && OneBlockGame.available()) OneBlockGame.toIsland(p);
        p.sendActionBar(Component.text("☁ ¡Rescatado!", NamedTextColor.AQUA));
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.4f);
        return true;
    }
}
