/*
 * Runs the Survival OP world: a once-a-second timer forces HARD difficulty and a clear sky and
 * refreshes a per-player sidebar, while event handlers count deaths, send players who died here
 * back to this world on respawn, and hand out a gear kit. Death counts and the set of players owed
 * a kit live in memory. They are written together to survivalop-stats.yml after each change and
 * read back in the constructor. A death without keep-inventory marks the player in pendingKit;
 * respawning or entering the world schedules kitSoon, and giveKit clears the mark. Each player's
 * HUD is a separate Scoreboard cached in boards, built by showHud and repainted by updateHud.
 */
package com.valrodor.tiktok;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.object.ObjectContents;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRules;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/**
 * SurvivalOp — el mundo "Survival OP".
 *
 * <p><b>Mundo/dimensión:</b> se reconoce por su familia
 * ({@link Dimensiones#familyOf}). {@link #world()} intenta primero
 * {@code Bukkit.getWorld} con el nombre exacto y, si no lo encuentra,
 * recorre {@link Bukkit#getWorlds()} comparando el nombre sin distinguir
 * mayúsculas/minúsculas.
 *
 * <p>Kit (ver {@link #kitCommand} y {@link #onRespawn}): armadura de
 * Netherite (Unbreaking III, Protection III, Mending I), espada (Sharpness
 * III, Unbreaking III, Mending I), elytra, pico de diamante y hacha de
 * hierro (Unbreaking III, Mending I), 64 manzanas doradas, 64 pollos
 * cocinados, 2x16 perlas, arco (Infinity, Unbreaking III, Mending, Power
 * III) + 1 flecha, 2x64 de piedra, 32 cohetes y 20 tótems en la off-hand.
 * Lo que no cabe en el inventario cae al suelo.
 *
 * <p>Otros ajustes de este mundo: dificultad HARD, ciclo día/noche normal
 * y cielo siempre despejado ({@link #keepClearWithNight}).
 *
 * <p>HUD (sidebar): tótems en todo el inventario y muertes, con íconos de
 * contenido objeto de Adventure y números ocultos con
 * {@link NumberFormat#blank()}.
 *
 * <p>Muertes: el contador persiste en {@code survivalop-stats.yml} dentro
 * de la carpeta del plugin (formato uuid: valor).
 */
final class SurvivalOp implements Listener {

    /** nombre del mundo / familia de la dimensión. */
    static final String WORLD = "SurvivalOP";

    private final FoxyPlugin plugin;
    /**
     * Read by the constructor and rewritten whole by saveStats, which also writes a sibling .tmp
     * file next to it.
     */
    private final File statsFile;
    /** muertes por jugador. */
    private final Map<UUID, Integer> deaths = new HashMap<>();
    /** HUD por jugador: sidebar con filas repintadas al cambiar algo. */
    private static final class Hud {
        /**
         * Each player gets a separate scoreboard, so the sidebar rows show only that player's own
         * numbers.
         */
        final Scoreboard sb;
        /**
         * -1 is never a real count, so the first updateHud after creation always paints both rows.
         */
        int totems = -1, deaths = -1;
        Hud(Scoreboard sb) { this.sb = sb; }
    }
    /**
     * Entries are removed by hideHud and onQuit; showHud rebuilds an entry the next time it is
     * needed.
     */
    private final Map<UUID, Hud> boards = new HashMap<>();
    /** murieron en Survival OP: al respawnear vuelven a este mundo. */
    private final Set<UUID> diedHere = new HashSet<>();
    /**
     * murieron en Survival OP sin KeepInventory: les toca el kit completo
     * cuando estén vivos dentro del mundo. Se persiste en
     * {@code survivalop-stats.yml} para sobrevivir un restart.
     */
    private final Set<UUID> pendingKit = new HashSet<>();
    /**
     * key reservada en {@code survivalop-stats.yml} que NO es un uuid del
     * contador de muertes sino la lista de {@link #pendingKit}.
     */
    private static final String PENDING_KEY = "pending-kit";

    SurvivalOp(FoxyPlugin plugin) {
        this.plugin = plugin;
        statsFile = new File(plugin.getDataFolder(), "survivalop-stats.yml");
        // loadConfiguration on a missing file gives an empty configuration, so a first start
        // begins with no deaths and no pending kits.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(statsFile);
        for (String key : y.getKeys(false)) {
            // la lista de pendingKit va en el mismo archivo
            if (key.equals(PENDING_KEY)) continue;

            try {
                // Every other top-level key is a player uuid mapped to a death count, which is the
                // shape saveStats writes.
                deaths.put(UUID.fromString(key), y.getInt(key));
            } catch (IllegalArgumentException ignored) {
                // key que no es un uuid: se ignora
            }
        }

        // getStringList gives an empty list when the key is absent, and saveStats leaves the key
        // out whenever pendingKit is empty.
        for (String s : y.getStringList(PENDING_KEY)) {
            try {
                pendingKit.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
            }
        }

        // The first tick runs after 40 ticks and then every 20 ticks, which is once a second at
        // the standard 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 40L, 20L);
    }


    /** La dimensión por su FAMILIA. */
    static boolean isOpWorld(World w) {
        // WORLD is the receiver, so a world with no family simply gives false.
        return WORLD.equals(Dimensiones.familyOf(w));
    }

    /**
     * El mundo Survival OP: `getWorld(exacto)` primero y, si no, el primero
     * cuyo nombre coincida sin distinguir mayúsculas/minúsculas.
     */
    static World world() {
        World w = Bukkit.getWorld(WORLD);
        if (w != null) return w;

        for (World world : Bukkit.getWorlds()) {
            if (world.getName().equalsIgnoreCase(WORLD)) return world;
        }
        // null when no loaded world matches; tick and onRespawn check for it before using the
        // result.
        return null;
    }


    /**
     * Cada segundo: dificultad HARD, cielo despejado y HUD de los jugadores
     * en cualquier mundo de la familia.
     */
    private void tick() {
        World w = world();
        if (w == null) return;

        if (w.getDifficulty() != Difficulty.HARD) w.setDifficulty(Difficulty.HARD);
        // The time and weather rules are applied only to w; the other family worlds below get only
        // the difficulty.
        keepClearWithNight(w);

        // La dificultad es por MUNDO: se fuerza en todos los de la familia.
        for (World ow : Bukkit.getWorlds()) {
            if (!isOpWorld(ow)) continue;

            // w was already handled above, so only the other family members are checked here.
            if (ow != w) {
                if (ow.getDifficulty() != Difficulty.HARD) ow.setDifficulty(Difficulty.HARD);
            }
            // updateHud builds the board on first use, so this loop also shows the HUD to anyone
            // who arrived in the family without a matching event.
            for (Player p : ow.getPlayers()) updateHud(p);
        }
    }


    // ==================================================================
    // Clima: ciclo día/noche normal, pero sin lluvia ni tormenta.
    // ==================================================================

    private static void keepClearWithNight(World w) {
        // Each setter runs only when the value differs, because this is called every second.
        if (!Boolean.TRUE.equals(w.getGameRuleValue(GameRules.ADVANCE_TIME))) w.setGameRule(GameRules.ADVANCE_TIME, true);
        if (Boolean.TRUE.equals(w.getGameRuleValue(GameRules.ADVANCE_WEATHER))) w.setGameRule(GameRules.ADVANCE_WEATHER, false);
        if (w.hasStorm()) w.setStorm(false);
        if (w.isThundering()) w.setThundering(false);
        // Integer.MAX_VALUE >> 1 is 1073741823 ticks. It is refilled only once fewer than 72000
        // remain, so this call happens rarely.
        if (w.getClearWeatherDuration() < 72000) w.setClearWeatherDuration(Integer.MAX_VALUE >> 1);
    }

    @EventHandler(ignoreCancelled = true)
    public void onRain(WeatherChangeEvent e) {
        // Only the switch to rain is cancelled; a switch back to clear weather goes through.
        if (isOpWorld(e.getWorld()) && e.toWeatherState()) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onThunder(ThunderChangeEvent e) {
        // As with rain, only the start of thunder is blocked.
        if (isOpWorld(e.getWorld()) && e.toThunderState()) e.setCancelled(true);
    }


    // ==================================================================
    // Kit
    // ==================================================================

    /** item con encantamientos dados en pares (encantamiento, nivel). */
    private static ItemStack ench(Material m, Object... pairs) {
        ItemStack it = new ItemStack(m);
        ItemMeta meta = it.getItemMeta();

        // The i + 1 < pairs.length bound skips an unpaired trailing element. For example, 5
        // elements give two enchantments, and the fifth is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // The third argument true lets a level above the enchantment's normal maximum be
            // applied.
            meta.addEnchant((Enchantment) pairs[i], (int) pairs[i + 1], true);
        }

        it.setItemMeta(meta);
        return it;
    }

    private static ItemStack copy(ItemStack it) {
        // The clone keeps the old item intact after its slot is overwritten with the new piece.
        return it == null ? null : it.clone();
    }

    /** al inventario; si no cabe, cae a los pies del jugador. */
    private static void addOrDrop(Player p, ItemStack it) {
        // Empty slots can be reported as null or as an air stack, and both are skipped.
        if (it == null || it.getType().isAir()) return;

        // addItem returns the leftovers that did not fit, and each one is dropped at the player's
        // feet.
        for (ItemStack left : p.getInventory().addItem(it).values()) {
            p.getWorld().dropItemNaturally(p.getLocation(), left);
        }
    }

    /**
     * Da el kit completo. La armadura y la off-hand anteriores pasan al
     * inventario (o al suelo si no caben); los tótems van a la off-hand.
     */
    void giveKit(Player p) {
        // Clearing the mark here means a kit given by command also settles a kit owed from a
        // death. The file is rewritten only when a mark was actually removed.
        if (this.pendingKit.remove(p.getUniqueId())) this.saveStats();

        PlayerInventory inv = p.getInventory();
        Enchantment U = Enchantment.UNBREAKING;
        Enchantment P = Enchantment.PROTECTION;
        Enchantment M = Enchantment.MENDING;
        Enchantment SH = Enchantment.SHARPNESS;
        Enchantment I = Enchantment.INFINITY;
        Enchantment PW = Enchantment.POWER;

        // The copies are taken before the slots are overwritten, so the old armour can be handed
        // back afterwards.
        ItemStack[] viejos = new ItemStack[] {
                copy(inv.getHelmet()), copy(inv.getChestplate()), copy(inv.getLeggings()), copy(inv.getBoots()) };

        inv.setHelmet(ench(Material.NETHERITE_HELMET, U,3, P,3, M,1));
        inv.setChestplate(ench(Material.NETHERITE_CHESTPLATE, U,3, P,3, M,1));
        inv.setLeggings(ench(Material.NETHERITE_LEGGINGS, U,3, P,3, M,1));
        inv.setBoots(ench(Material.NETHERITE_BOOTS, U,3, P,3, M,1));

        // la armadura vieja va al inventario una vez puesta la nueva
        for (ItemStack viejo : viejos) addOrDrop(p, viejo);

        // Items are added in this order, so when the inventory fills up, the later entries are the
        // likeliest to end up on the ground.
        for (ItemStack it : List.of(
                ench(Material.NETHERITE_SWORD, SH,3, U,3, M,1),
                ench(Material.ELYTRA, U,3, M,1),
                ench(Material.DIAMOND_PICKAXE, U,3, M,1),
                ench(Material.IRON_AXE, U,3, M,1),
                new ItemStack(Material.GOLDEN_APPLE, 64),
                new ItemStack(Material.COOKED_CHICKEN, 64),
                new ItemStack(Material.ENDER_PEARL, 16),
                new ItemStack(Material.ENDER_PEARL, 16),
                ench(Material.BOW, I,1, U,3, M,1, PW,3),
                new ItemStack(Material.ARROW, 1),
                new ItemStack(Material.STONE, 64),
                new ItemStack(Material.STONE, 64),
                new ItemStack(Material.FIREWORK_ROCKET, 32)))
            addOrDrop(p, it);

        ItemStack totems = new ItemStack(Material.TOTEM_OF_UNDYING);
        ItemMeta tm = totems.getItemMeta();
        // The amount is set after the meta raises the max stack size to 64, so all 20 totems fit
        // in a single off-hand stack.
        tm.setMaxStackSize(64);
        totems.setItemMeta(tm);
        totems.setAmount(20);

        // The old off-hand item is copied before it is replaced and is then handed back the same
        // way as the old armour.
        ItemStack viejaOff = copy(inv.getItemInOffHand());
        inv.setItemInOffHand(totems);
        addOrDrop(p, viejaOff);

        // Repaints the sidebar so the new totem count shows at once.
        updateHud(p);
    }

    /** Tótems en todo el inventario. */
    private int totems(Player p) {
        int n = 0;
        // getContents includes the armour and off-hand slots, so the 20 off-hand totems are
        // counted.
        for (ItemStack it : p.getInventory().getContents()) {
            if (it != null && it.getType() == Material.TOTEM_OF_UNDYING) n += it.getAmount();
        }
        return n;
    }


    // ==================================================================
    // HUD
    // ==================================================================

    /** sprite del tótem desde el atlas de items. */
	private static Component totemIcon() {
        return Component.object(ObjectContents.sprite(Key.key("minecraft", "items"), Key.key("minecraft", "item/totem_of_undying")));
    }

    /** cráneo de esqueleto (cabeza de MHF_Skeleton). */
    private static Component skullIcon() {
        return Component.object(ObjectContents.playerHead("MHF_Skeleton"));
    }

    /**
     * Prende el HUD del Survival OP en un jugador que esté allí: un
     * scoreboard propio con un objetivo sidebar y filas de tótems y muertes.
     */
    void showHud(Player p) {
        // Players outside the family never get a board.
        if (!isOpWorld(p.getWorld())) return;

        // The board is built once per player and reused; later calls only reattach and repaint it.
        Hud hud = boards.computeIfAbsent(p.getUniqueId(), u -> {
            Scoreboard sb = Bukkit.getScoreboardManager().getNewScoreboard();

            // The name "foxy_op" must match the getObjective lookup in updateHud.
            Objective obj = sb.registerNewObjective("foxy_op",
                    Criteria.DUMMY, Component.text("SURVIVAL OP", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));

            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            // los números del score no se muestran
            obj.numberFormat(NumberFormat.blank());
            return new Hud(sb);
        });

        // Reattaches only when the player is showing a different scoreboard.
        if (p.getScoreboard() != hud.sb) p.setScoreboard(hud.sb);
        // hud.sb is attached by this point, so updateHud paints the rows instead of calling back
        // into showHud.
        updateHud(p);
    }

    /**
     * Repinta solo las filas cuyo valor cambió. Si el jugador no tiene
     * nuestro scoreboard puesto, lo prende primero.
     */
    private void updateHud(Player p) {
        if (!isOpWorld(p.getWorld())) return;

        Hud hud = boards.get(p.getUniqueId());
        // A missing or detached board goes through showHud, which calls back here. On that second
        // call this check passes and the rows get painted.
        if (hud == null || p.getScoreboard() != hud.sb) {
            showHud(p);
            return;
        }

        Objective obj = hud.sb.getObjective("foxy_op");
        if (obj == null) return;

        int t = totems(p);
        int m = deaths.getOrDefault(p.getUniqueId(), 0);

        // The cached value avoids rewriting an unchanged row. For example, 20 then 20 again does
        // nothing, while 20 then 19 rewrites the row.
        if (t != hud.totems) {
            Score s = obj.getScore("totems");
            // The sidebar sorts by score with the highest first, so score 2 keeps totems above
            // deaths at 1.
            s.setScore(2);
            s.customName(Component.empty().append(totemIcon())
                    .append(Component.text("  " + t, NamedTextColor.GOLD, TextDecoration.BOLD)));
            hud.totems = t;
        }

        if (m != hud.deaths) {
            Score s = obj.getScore("deaths");
            s.setScore(1);
            s.customName(Component.empty().append(skullIcon())
                     .append(Component.text("  " + m, NamedTextColor.RED, TextDecoration.BOLD)));
            hud.deaths = m;
        }
    }

    private void hideHud(Player p) {
        // The main scoreboard is restored only while the player still shows this board, so a board
        // set by something else is left alone.
        Hud hud = boards.remove(p.getUniqueId());
        if (hud != null && p.getScoreboard() == hud.sb)
            p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }

    /** quita los HUD de todos los jugadores conectados. */
    void shutdown() {
        for (Player p : Bukkit.getOnlinePlayers()) hideHud(p);

        // Also drops entries for players who are no longer online.
        boards.clear();
    }


    // ==================================================================
    // Muertes
    // ==================================================================

    int deaths(Player p) {
        return deaths.getOrDefault(p.getUniqueId(), 0);
    }

    /** Vacía el contador y el estado pendiente del jugador y le quita el HUD. */
    void reset(Player p) {
        UUID u = p.getUniqueId();

        // `|` sin cortocircuito: se limpian los tres conjuntos siempre
        if (deaths.remove(u) != null | this.pendingKit.remove(u) | diedHere.remove(u)) saveStats();
        hideHud(p);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTotem(EntityResurrectEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;

        if (!isOpWorld(p.getWorld())) return;

        // el tótem se consume después del evento: repintar en el siguiente tick
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have left during the one-tick wait.
            if (p.isOnline()) updateHud(p);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        if (!isOpWorld(p.getWorld())) return;

        // merge starts an absent player at 1 and otherwise adds 1.
        deaths.merge(p.getUniqueId(), 1, Integer::sum);
        // Read and cleared by onRespawn to send the player back to this world.
        diedHere.add(p.getUniqueId());

        // With keep-inventory the gear survives, so no kit is owed.
        if (!e.getKeepInventory()) this.pendingKit.add(p.getUniqueId());

        // Saved on every death, so a restart keeps both the counts and the pending kits.
        saveStats();
    }

    /**
     * Quien murió en Survival OP respawnea en Survival OP; si le toca kit,
     * se le da poco después.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();

        // The mark is consumed here, so only the respawn right after a death in this world is
        // redirected.
        if (diedHere.remove(p.getUniqueId())) {
            World gen = world();

            // The target changes only when the respawn point lies outside the family; a point
            // already inside the family is kept.
            if (gen != null && !isOpWorld(e.getRespawnLocation().getWorld())) e.setRespawnLocation(Hub.safeSpot(gen.getSpawnLocation()));
        }

        // Checked on every respawn, not only the redirected ones; kitSoon checks the world again
        // before giving anything.
        if (this.pendingKit.contains(p.getUniqueId())) this.kitSoon(p);
    }

    private void kitSoon(Player p) {
        // The conditions are read again when the task runs, 2 ticks later. The pendingKit check
        // stops a second kit when two scheduled tasks overlap, because giveKit removes the mark.
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            if (p.isOnline() && !p.isDead() && isOpWorld(p.getWorld()) && this.pendingKit.contains(p.getUniqueId())) {
                this.giveKit(p);
                this.showHud(p);
            }
        }, 2L);
    }

    /**
     * Al entrar a Survival OP: HUD y, si quedó pendiente, el kit. Al salir:
     * se quita el HUD.
     */
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();

        if (isOpWorld(p.getWorld())) {
            this.showHud(p);

            // A dead player is left to onRespawn, which schedules the kit itself.
            if (this.pendingKit.contains(p.getUniqueId()) && !p.isDead()) this.kitSoon(p);
        } else if (isOpWorld(e.getFrom())) this.hideHud(p);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // Attached 40 ticks after joining; the world is checked when the task runs, not at join
        // time.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline() && isOpWorld(p.getWorld())) {
                showHud(p);
            }
        }, 40L);

    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Only the cached board is dropped; a returning player gets a fresh one from showHud.
        boards.remove(e.getPlayer().getUniqueId());
    }


    private void saveStats() {
        // The file is rebuilt from memory each time, so keys that are no longer held in memory
        // disappear from it.
        YamlConfiguration y = new YamlConfiguration();

        for (Map.Entry<UUID, Integer> en : deaths.entrySet()) {
            y.set(en.getKey().toString(), en.getValue());
        }

        // Sorted so the list order is the same on every save. When pendingKit is empty the key is
        // left out, and the constructor reads that back as no pending kits.
        if (!this.pendingKit.isEmpty()) y.set(PENDING_KEY, this.pendingKit.stream().map(UUID::toString).sorted().toList());

        // se escribe a un .tmp y se mueve de forma atómica para no dejar el
        // archivo a medias
        try {
            // The result of mkdirs is ignored; a folder that already exists is fine.
            plugin.getDataFolder().mkdirs();

            File tmp = new File(statsFile.getPath() + ".tmp");
            y.save(tmp);
            // ATOMIC_MOVE throws if the file system cannot move atomically. That case lands in the
            // catch below and leaves the previous file in place.
            Files.move(tmp.toPath(), statsFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            // Failures are only logged; the state in memory stays and is written again on the next
            // change.
            plugin.getLogger().warning("survivalop: no se pudieron guardar las muertes: " + ex);
        }
    }

    /**
     * Da el kit a un jugador que esté en Survival OP.
     */
    boolean kitCommand(CommandSender sender, Player p) {
        if (!isOpWorld(p.getWorld())) {
            sender.sendMessage("Error: " + p.getName() + " no está en Survival OP");
            // false tells the caller that no kit was given.
            return false;
        }
        giveKit(p);
        sender.sendMessage("FoxyTikTok: kit de Survival OP para " + p.getName());
        return true;
    }

}
