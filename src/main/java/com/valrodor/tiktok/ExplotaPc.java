/*
 * "Explota mi PC": a flat world (foxy_explota) with houses, towers and trees made of TNT in front
 * of the start spot. The player sets everything off with /explota or a right click with the blaze
 * rod of the kit: the TNT blocks go off in a wave that starts next to the player. With no TNT left,
 * the next detonation rebuilds the village. Players in the game are listed in explota.txt of the
 * plugin folder, so the world is loaded again on startup while someone was left inside.
 */
package com.valrodor.tiktok;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

/** Explota mi PC: casas, torres y árboles de TNT en un mundo plano. Que vuele todo. */
final class ExplotaPc implements Listener {

    static final String WORLD = "foxy_explota";
    /**
     * Zone rebuilt by reset: x and z bounds, the floor layers below the ground and the air above
     * it. The start spot sits at z -16 looking south (+z), towards the village.
     */
    private static final int MIN_X = -30, MAX_X = 30, MIN_Z = -22, MAX_Z = 46, FLOOR = 3, HEIGHT = 26;
    /** Columna de muestra del suelo, lejos de las explosiones. */
    private static final int SAMPLE_X = 0, SAMPLE_Z = -40;
    /** TNT que explota cada 2 ticks durante la onda. */
    private static final int BATCH = 40;

    private final FoxyPlugin plugin;
    /** Jugadores con partida; también en explota.txt para loadIfOccupied. */
    private final Set<UUID> players = new HashSet<>();
    private final File occupants;
    /** Onda de explosiones en curso (una a la vez en el mundo compartido). */
    private BukkitTask boom;

    ExplotaPc(FoxyPlugin plugin) {
        this.plugin = plugin;
        this.occupants = new File(plugin.getDataFolder(), "explota.txt");
    }

    static boolean isWorld(World world) {
        return world != null && world.getName().equalsIgnoreCase(WORLD);
    }

    boolean inGame(Player player) {
        return players.contains(player.getUniqueId());
    }

    private static File folder() {
        return new File(Bukkit.getWorldContainer(), WORLD);
    }

    private static boolean exists() {
        return Bukkit.getWorld(WORLD) != null || new File(folder(), "level.dat").isFile();
    }

    /** Carga o crea el mundo plano; uno nuevo se estrena con el pueblo de TNT. null si falla. */
    private World world() {
        World w = Bukkit.getWorld(WORLD);
        if (w != null) return w;
        boolean fresh = !new File(folder(), "level.dat").isFile();
        w = new WorldCreator(WORLD).type(WorldType.FLAT).generateStructures(false).createWorld();
        if (w == null) {
            plugin.getLogger().warning("explota: no se pudo crear el mundo " + WORLD);
            return null;
        }
        // siempre de día, sin lluvia y sin monstruos (ni slimes del superplano)
        w.setDifficulty(Difficulty.PEACEFUL);
        w.setGameRule(GameRules.ADVANCE_TIME, false);
        w.setGameRule(GameRules.ADVANCE_WEATHER, false);
        w.setTime(6000);
        w.setStorm(false);
        if (fresh) {
            build(w);
            w.setSpawnLocation(0, ground(w) + 1, -16);
            plugin.getLogger().info("explota: mundo " + WORLD + " creado");
        }
        return w;
    }

    /** Punto de inicio frente al pueblo; null si el mundo no se puede crear. */
    Location startSpot() {
        World w = world();
        return w == null ? null : new Location(w, 0.5, ground(w) + 1, -15.5, 0f, 0f);
    }

    /** Altura del suelo: la columna de muestra, o -61 (como el superplano) si es vacío. */
    private static int ground(World w) {
        int top = w.getHighestBlockYAt(SAMPLE_X, SAMPLE_Z);
        if (w.getBlockAt(SAMPLE_X, top, SAMPLE_Z).getType().isAir()) return Math.max(w.getMinHeight() + FLOOR, -61);
        return top;
    }

    // ---------- jugadores ----------

    void loadIfOccupied() {
        // Loads the world only while someone was left inside it (online now or listed in
        // explota.txt), so players who log back in land there and the hub can take them out.
        World w = Bukkit.getWorld(WORLD);
        if (w == null) {
            if (!exists() || readOccupants().isEmpty()) return;
            w = world();
            if (w == null) return;
            plugin.getLogger().info("explota: mundo cargado (había jugadores dentro)");
        }
        for (Player p : w.getPlayers()) {
            if (!p.isDead() && !inGame(p) && p.getGameMode() != GameMode.CREATIVE) start(p);
        }
    }

    void start(Player player) {
        World w = world();
        if (w == null) {
            player.sendMessage(Component.text("Explota mi PC: no se pudo crear el mundo.", NamedTextColor.RED));
            return;
        }
        if (boom == null && tntBlocks(w).isEmpty()) build(w);
        players.add(player.getUniqueId());
        saveOccupants();
        for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());
        player.getInventory().clear();
        player.getInventory().setItem(0, detonator());
        AttributeInstance max = player.getAttribute(Attribute.MAX_HEALTH);
        player.setHealth(max != null ? max.getValue() : 20);
        player.setFoodLevel(20);
        player.setSaturation(10f);
        player.setFireTicks(0);
        player.setFallDistance(0f);
        player.setLevel(0);
        player.setExp(0f);
        plugin.hub().teleportQuiet(player, startSpot());
        plugin.hub().restoreGameMode(player, GameMode.ADVENTURE);
        player.showTitle(Title.title(
                Component.text("💥 EXPLOTA MI PC", NamedTextColor.RED, TextDecoration.BOLD),
                Component.text("Clic derecho con la vara de blaze o /explota", NamedTextColor.WHITE),
                Title.Times.times(Duration.ofMillis(150), Duration.ofMillis(2200), Duration.ofMillis(400))));
        player.sendMessage(Component.text("Explota mi PC: casas, torres y árboles de TNT. ¡Que vuele todo!", NamedTextColor.GOLD));
    }

    /** Cierra la partida (el hub se encarga del viaje y del inventario). */
    void stop(Player player) {
        if (players.remove(player.getUniqueId())) saveOccupants();
    }

    void shutdown() {
        // explota.txt is kept: it tells the next startup that someone was left inside.
        if (boom != null) boom.cancel();
        boom = null;
        players.clear();
    }

    private ItemStack detonator() {
        ItemStack it = new ItemStack(Material.BLAZE_ROD);
        ItemMeta m = it.getItemMeta();
        m.displayName(Component.text("Detonador", NamedTextColor.RED, TextDecoration.BOLD)
                .decoration(TextDecoration.ITALIC, false));
        m.lore(List.of(Component.text("Clic derecho: ¡que vuele todo!", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        it.setItemMeta(m);
        return it;
    }

    private Set<UUID> readOccupants() {
        Set<UUID> out = new HashSet<>();
        try {
            if (occupants.isFile()) {
                for (String line : Files.readAllLines(occupants.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isBlank()) out.add(UUID.fromString(line.trim()));
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("explota: no se pudo leer " + occupants.getName() + ": " + e);
        }
        return out;
    }

    private void saveOccupants() {
        try {
            List<String> lines = new ArrayList<>();
            for (UUID id : players) lines.add(id.toString());
            if (lines.isEmpty()) Files.deleteIfExists(occupants.toPath());
            else {
                occupants.getParentFile().mkdirs();
                Files.write(occupants.toPath(), lines, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("explota: no se pudo guardar " + occupants.getName() + ": " + e);
        }
    }

    // ---------- detonar ----------

    /** /explota del jugador. */
    boolean playerCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Solo para jugadores: /foxy explota <jugador> start");
            return false;
        }
        if (!isWorld(p.getWorld())) {
            p.sendMessage(Component.text("No estás en Explota mi PC: entra con la brújula del lobby.", NamedTextColor.RED));
            return false;
        }
        return detonate(p);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDetonator(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack it = e.getItem();
        Player p = e.getPlayer();
        if (it == null || it.getType() != Material.BLAZE_ROD || !isWorld(p.getWorld())) return;
        e.setCancelled(true);
        // con vara en ambas manos solo cuenta la mano principal
        if (e.getHand() == EquipmentSlot.OFF_HAND && p.getInventory().getItemInMainHand().getType() == Material.BLAZE_ROD) return;
        detonate(p);
    }

    /** Las explosiones y las caídas no hacen daño a los jugadores de este mundo. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p) || !isWorld(p.getWorld())) return;
        switch (e.getCause()) {
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION, FALL -> e.setCancelled(true);
            default -> { }
        }
    }

    /**
     * Sets off every TNT block of the zone in a wave from the player outwards: each one becomes
     * air with a TNT-sized explosion in its place (a real server also primes the TNT next to it).
     * With no TNT left, the village is rebuilt instead.
     */
    private boolean detonate(Player p) {
        World w = p.getWorld();
        if (boom != null) {
            p.sendActionBar(Component.text("💥 ¡Ya está explotando!", NamedTextColor.GOLD));
            return false;
        }
        List<Block> tnt = tntBlocks(w);
        if (tnt.isEmpty()) {
            build(w);
            for (Player q : w.getPlayers()) {
                q.sendMessage(Component.text("No quedaba TNT: ¡pueblo nuevo listo para volar!", NamedTextColor.YELLOW));
            }
            return true;
        }
        Location from = p.getLocation();
        tnt.sort(Comparator.comparingDouble(b -> b.getLocation().distanceSquared(from)));
        for (Player q : w.getPlayers()) {
            q.showTitle(Title.title(Component.text("💥 ¡BOOM!", NamedTextColor.RED, TextDecoration.BOLD),
                    Component.text(p.getName() + " lo hizo volar todo (" + tnt.size() + " TNT)", NamedTextColor.GOLD),
                    Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(1800), Duration.ofMillis(400))));
        }
        int[] next = {0};
        Runnable step = () -> {
            for (int n = 0; n < BATCH && next[0] < tnt.size(); n++) {
                Block b = tnt.get(next[0]++);
                if (b.getType() != Material.TNT) continue;   // ya voló con otra
                b.setType(Material.AIR, false);
                w.createExplosion(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5, 4f, false, true);
            }
            if (next[0] >= tnt.size() && boom != null) {
                boom.cancel();
                boom = null;
                for (Player q : w.getPlayers()) {
                    q.sendMessage(Component.text("¡Todo voló por los aires! Detona otra vez para reconstruir.", NamedTextColor.GOLD));
                }
            }
        };
        boom = Bukkit.getScheduler().runTaskTimer(plugin, step, 0L, 2L);
        return true;
    }

    /** Bloques de TNT que quedan en la zona. */
    private static List<Block> tntBlocks(World w) {
        List<Block> out = new ArrayList<>();
        int g = ground(w);
        for (int x = MIN_X; x <= MAX_X; x++)
            for (int z = MIN_Z; z <= MAX_Z; z++)
                for (int y = g + 1; y <= g + HEIGHT; y++) {
                    Block b = w.getBlockAt(x, y, z);
                    if (b.getType() == Material.TNT) out.add(b);
                }
        return out;
    }

    // ---------- construir ----------

    /** Repone el suelo, vacía el aire de la zona y levanta casas, torres y árboles de TNT. */
    private void build(World w) {
        if (boom != null) boom.cancel();
        boom = null;
        int g = ground(w);
        // Floor layers copied from the sample column; a void world gets grass over dirt and bedrock.
        boolean voidWorld = w.getBlockAt(SAMPLE_X, g, SAMPLE_Z).getType().isAir();
        Material[] floor = new Material[FLOOR + 1];
        for (int i = 0; i <= FLOOR; i++) {
            floor[i] = voidWorld ? (i == FLOOR ? Material.GRASS_BLOCK : i == 0 ? Material.BEDROCK : Material.DIRT)
                    : w.getBlockAt(SAMPLE_X, g - FLOOR + i, SAMPLE_Z).getType();
        }
        for (int x = MIN_X; x <= MAX_X; x++)
            for (int z = MIN_Z; z <= MAX_Z; z++)
                for (int y = Math.max(w.getMinHeight(), g - FLOOR); y <= g + HEIGHT; y++)
                    set(w, x, y, z, y <= g ? floor[y - g + FLOOR] : Material.AIR);
        // restos de la última explosión
        for (Entity e : w.getEntities()) if (e instanceof Item || e instanceof TNTPrimed) e.remove();
        set(w, 0, g, -16, Material.RED_CONCRETE);   // salida
        int y0 = g + 1;
        for (int cx : new int[] {-14, 0, 14}) house(w, cx, y0, 2);
        tower(w, -24, y0, 22, 12);
        tower(w, 24, y0, 22, 12);
        tower(w, 0, y0, 40, 18);
        tree(w, -9, y0, 20);
        tree(w, 9, y0, 20);
        tree(w, 0, y0, 28);
        tree(w, -16, y0, 34);
        tree(w, 16, y0, 34);
    }

    private static void set(World w, int x, int y, int z, Material m) {
        Block b = w.getBlockAt(x, y, z);
        if (b.getType() != m) b.setType(m, false);   // sin física: la TNT no cae ni se enciende
    }

    /** Casa 7x7: paredes de TNT, esquinas de tronco, ventanas, puerta y tejado de TNT. */
    private static void house(World w, int cx, int y0, int cz) {
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                int ax = Math.abs(dx), az = Math.abs(dz);
                for (int h = 0; h < 4; h++) {
                    if (ax != 3 && az != 3) continue;
                    if (dz == -3 && dx == 0 && h < 2) continue;   // puerta
                    Material m = ax == 3 && az == 3 ? Material.OAK_LOG
                            : h == 1 && (dx == 0 || dz == 0) ? Material.GLASS : Material.TNT;
                    set(w, cx + dx, y0 + h, cz + dz, m);
                }
                set(w, cx + dx, y0 + 4, cz + dz, Material.OAK_PLANKS);
                if (ax <= 2 && az <= 2) set(w, cx + dx, y0 + 5, cz + dz, Material.TNT);
                if (ax <= 1 && az <= 1) set(w, cx + dx, y0 + 6, cz + dz, Material.TNT);
            }
        set(w, cx, y0 + 7, cz, Material.TNT);
        set(w, cx, y0, cz, Material.TNT);   // la bomba del salón
    }

    /** Torre 3x3 de TNT con anillos de piedra cada 4 bloques y almenas de TNT. */
    private static void tower(World w, int cx, int y0, int cz, int height) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                for (int h = 0; h < height; h++) set(w, cx + dx, y0 + h, cz + dz, h % 4 == 3 ? Material.COBBLESTONE : Material.TNT);
                if (dx != 0 && dz != 0) set(w, cx + dx, y0 + height, cz + dz, Material.TNT);
            }
    }

    /** Árbol: tronco de roble y copa de TNT. */
    private static void tree(World w, int cx, int y0, int cz) {
        for (int h = 0; h < 5; h++) set(w, cx, y0 + h, cz, Material.OAK_LOG);
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) == 2 && Math.abs(dz) == 2 || dx == 0 && dz == 0) continue;
                set(w, cx + dx, y0 + 3, cz + dz, Material.TNT);
                set(w, cx + dx, y0 + 4, cz + dz, Material.TNT);
                if (Math.abs(dx) + Math.abs(dz) <= 1) set(w, cx + dx, y0 + 5, cz + dz, Material.TNT);
            }
        set(w, cx, y0 + 5, cz, Material.TNT);
        set(w, cx, y0 + 6, cz, Material.TNT);
    }

    // ---------- #explota ----------

    /** {@code explota <jugador> start | stop | reset | new | delete | status}. */
    boolean command(CommandSender sender, Player player, String[] rest) {
        if (player == null) {
            sender.sendMessage("Error: explota necesita un jugador");
            return false;
        }
        String action = rest.length > 0 ? rest[0].toLowerCase(Locale.ROOT) : "status";
        switch (action) {
            case "status" -> {
                World w = Bukkit.getWorld(WORLD);
                sender.sendMessage("Explota mi PC: mundo " + WORLD + (w != null ? " cargado, TNT: " + tntBlocks(w).size()
                        + ", jugadores dentro: " + w.getPlayers().size() : exists() ? " sin cargar" : " sin crear")
                        + (boom != null ? ", explotando" : "") + "; " + player.getName()
                        + (inGame(player) ? " está jugando" : isWorld(player.getWorld()) ? " está en el mundo sin partida" : " no está en el juego"));
                return true;
            }
            case "start" -> {
                if (player.isDead()) {
                    sender.sendMessage("Error: " + player.getName() + " está muerto (espera a que reaparezca)");
                    return false;
                }
                // Fuera del mundo: lo lleva el hub (guarda su inventario).
                if (!isWorld(player.getWorld())) return plugin.hub().go(sender, player, "explota-mi-pc");
                start(player);
                sender.sendMessage("FoxyTikTok: Explota mi PC empezado para " + player.getName());
                return true;
            }
            case "stop" -> {
                if (!isWorld(player.getWorld())) {
                    sender.sendMessage("Error: " + player.getName() + " no está en Explota mi PC");
                    return false;
                }
                return plugin.hub().go(sender, player, "lobby");
            }
            case "reset" -> {
                World w = world();
                if (w == null) {
                    sender.sendMessage("Error: no se pudo crear el mundo de Explota mi PC");
                    return false;
                }
                build(w);
                for (Player q : w.getPlayers()) {
                    q.sendMessage(Component.text("Explota mi PC: ¡pueblo de TNT reconstruido!", NamedTextColor.YELLOW));
                }
                sender.sendMessage("FoxyTikTok: Explota mi PC reconstruido");
                return true;
            }
            case "new", "delete" -> {
                boolean wasIn = isWorld(player.getWorld());
                if (!deleteWorld(sender)) return false;
                if (action.equals("delete")) {
                    sender.sendMessage("FoxyTikTok: mundo de Explota mi PC borrado");
                    return true;
                }
                if (world() == null) {
                    sender.sendMessage("Error: no se pudo crear el mundo de Explota mi PC");
                    return false;
                }
                sender.sendMessage("FoxyTikTok: mundo de Explota mi PC nuevo");
                return !wasIn || plugin.hub().go(sender, player, "explota-mi-pc");
            }
            default -> {
                sender.sendMessage("Error: explota: acción desconocida «" + rest[0] + "» (start | stop | reset | new | delete | status)");
                return false;
            }
        }
    }

    /** Saca a todos al lobby, descarga el mundo y borra su carpeta. */
    private boolean deleteWorld(CommandSender sender) {
        if (boom != null) boom.cancel();
        boom = null;
        World w = Bukkit.getWorld(WORLD);
        if (w != null) {
            for (Player q : new ArrayList<>(w.getPlayers())) plugin.hub().toLobby(q, false);
            if (!w.getPlayers().isEmpty() || !Bukkit.unloadWorld(w, false)) {
                sender.sendMessage("Error: no se pudo descargar el mundo de Explota mi PC");
                return false;
            }
        }
        players.clear();
        saveOccupants();
        Path dir = folder().toPath();
        if (!Files.exists(dir)) return true;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            plugin.getLogger().info("explota: mundo " + WORLD + " borrado");
            return true;
        } catch (Exception e) {
            sender.sendMessage("Error: no se pudo borrar la carpeta de " + WORLD + ": " + e.getMessage());
            plugin.getLogger().warning("explota: no se pudo borrar " + dir + ": " + e);
            return false;
        }
    }
}
