/*
 * Runs a random Herobrine event. A repeating timer rolls a chance per dimension, picks a player
 * whose current game allows an appearance, and starts a single Run task that ticks every server
 * tick through its stages until it ends. The Run spawns a tagged Mannequin and forces night in its
 * world. Depending on the mode, it then hits the player and flees, stands staring, or walks the
 * tower-defense route. During stare, duel and route runs, /foxy commands are queued by hold() and
 * replayed from the console by release() once end() runs. State is shared through the single run
 * slot, the frozen player set, the static NIGHT set and the static holding flag; shutdown() clears
 * all of them.
 */
package com.valrodor.tiktok;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/** Suceso aleatorio: Herobrine aparece junto a un jugador que está en una partida,
 *  hace de noche en ese mundo y, según la modalidad, le pega y huye, se queda
 *  mirándolo o recorre la ruta de las Defensas. Mientras tanto puede retener
 *  los comandos /foxy y lanzarlos cuando se vaya.*/

final class Herobrine implements Listener {

    /** Cada cuánto se tira el dado, en ticks.*/
    private static final long ROLL_TICKS = 1200L * 5;
    /**
     * Chance per roll that an eligible world starts an event, by dimension. Each is compared
     * against a uniform draw, so 0.05 means about one roll in twenty in the Nether.
     */
    private static final double CHANCE_NORMAL = 0.0075;
    private static final double CHANCE_NETHER = 0.05;
    private static final double CHANCE_END = 0.1;
    /** Ticks que se queda mirando antes de irse.*/
    private static final int STARE_TICKS = 100;
    /** Cuántas acciones en espera guarda como máximo.*/
    private static final int MAX_HELD = 500;
    /**
     * Blocks per tick that move() covers horizontally while approaching the player and while
     * fleeing.
     */
    private static final double RUN_SPEED = 0.38;
    private static final double FLEE_SPEED = 0.42;
    /** Velocidad por la ruta de las Defensas.*/
    private static final double ROUTE_SPEED = 0.25;
    /**
     * Distance of the flee target from the hero. FLEE also ends after 40 ticks, so at 0.42 blocks
     * per tick the hero covers at most 16.8 blocks, unless no standing spot stops it first.
     */
    private static final double FLEE_BLOCKS = 10.0;

    /** Textura firmada del maniquí.*/
    private static final String SKIN_VALUE = "ewogICJ0aW1lc3RhbXAiIDogMTc4NzQyMDk5NjYzNCwKICAicHJvZmlsZUlkIiA6ICIxMGUzZmY0NDQ4NDA0MjM4OWY3ZmNjZGY5MzYwYzA0ZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJBSV9BZ2VudCIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS9jZDIxNTFlYjIzZGY3OTFmNmYyYjMwOTc2MTQ3MWI5MmU4ZmZiNzBmMzY0MWU5ZDFkZjU1ZjMzNTIzNDJmMGYiCiAgICB9CiAgfQp9";
    /**
     * Passed together with SKIN_VALUE into the textures property of the profile built in
     * spawnHero.
     */
    private static final String SKIN_SIGNATURE = "MU4rXTOgv+lgM1Y8RFHPHoc9ah035ANbUmJAmra+xT4J/SHsQjuE4QjwiumBwraeWf5un3o1v62zPY2BBDe9Zxj2qbjUR398GIT8hHfOuVLhg6OyOk5kpbvVzLkIUMgIH+1SFxlRUX72+CfLQxzB7Dxn+gcA7WeDonobayBH+a5VCaMaNmkxq923C1aTX7wHQri/61k9LwfqPVYASu4daHWQUBli2nz741iNHh6Yo23rz2u/fSWbp8UroxT/lY3Gkf6hfPW2Ky3UY6HRXBfnJND8REChn7CSP/PWYGIhD3Rcn4bkgLvj0swpM51kGZpC/jWZ408F8IqByHSdXchTtDDt3PzoKnvrlVX3kML1WHlokGatYYz8I1ZY6UeDBvaEBVUZYwuldzRuW0Ew2L3Y02dNSifntjppaJbKx4ZJq6rOs9Xs5iYQw1CJgNqGbpjqA4+gvDf03vBlHFSUEehDmpSvmt+hJ7Ns+3pZHR6HgRnIPm6zWopL5rtW5jdFJBjkRlbb3p5mDViOoxWsv8GHzl1+NMoXY/kK2wPJYzOaUf40OuFecQPp3nWnQKIaWR7v2dKuE9X6b76f7c8B8jlLSlJs62X0/rLKNqC1s8WdEjzo9FWMICJhmVvKussY7uGa1MJivfpOY26KPoHJQy2BAROyVW9CWoqTxnVGC2vnwXM=";

    /** Subcomandos que nunca se retienen mientras está Herobrine.*/
    private static final java.util.Set<String> NOT_HELD = java.util.Set.of(
            "hub", "version", "herobrine", "help");
    /** Palabras de admin: un comando que lleve alguna no se retiene.*/
    private static final java.util.Set<String> ADMIN_WORDS = java.util.Set.of(
            "status", "stop", "reset", "reload", "start", "pause", "pausa",
            "resume", "seguir", "setspawn", "setstart", "setgoal", "npcs");

    /** La modalidad, según la partida en la que está el jugador.*/
    private enum Mode { STANDARD, PVP, STARE, VS, TD }

    /**
     * Stage of a Run. step() dispatches on it each tick, and next() switches it while resetting
     * the stage tick counter.
     */
    private enum Stage { INTRO, APPROACH, AFTER_HIT, FLEE, STAND, ROUTE }

    /** Marca el maniquí de Herobrine en su contenedor de datos.*/
    private static final NamespacedKey KEY = new NamespacedKey("foxytiktok", "herobrine");

    /**
     * True only for entities carrying the KEY byte set in spawnHero; a null entity gives false.
     * The spawn and damage handlers use it to pick out the mannequin.
     */
    static boolean isHero(Entity e) {
        return e != null && e.getPersistentDataContainer().has(KEY, PersistentDataType.BYTE);
    }

    /** Mundos que están de noche por Herobrine.*/
    private static final Set<String> NIGHT = new HashSet<>();
    /**
     * NIGHT holds world names, so worlds are matched by name. Run.night fills the set, and Run.end
     * and shutdown empty it.
     */
    static boolean nightIn(World w) { return w != null && NIGHT.contains(w.getName()); }

    /**
     * Static so other code can check it without an instance. It is set during the intro of STARE,
     * VS and TD runs and cleared by release and shutdown.
     */
    static boolean isHolding() { return holding; }

    private final FoxyPlugin plugin;
    /**
     * Maps a world to a game name, which decides both the mode and which worlds keepDay handles.
     */
    private final Hub hub;
    /**
     * Stores only the enabled flag; it is read once in the constructor and rewritten by save().
     */
    private final File file;
    /**
     * Stays true when herobrine.yml is missing or lacks the key.
     */
    private boolean enabled = true;

    /** Solo hay una aparición a la vez.*/
    private Run run;
    /** Jugadores que no pueden moverse mientras dura.*/
    private final Set<UUID> frozen = new HashSet<>();
    /** Si ahora se retienen los comandos /foxy.*/
    private static boolean holding;
    /** Comandos retenidos, para lanzarlos cuando se vaya.*/
    private final Deque<String> held = new ArrayDeque<>();

    /**
     * Loads the enabled flag and starts two repeating tasks: roll every ROLL_TICKS (6000 ticks)
     * after an initial delay of the same length, and keepDay every 20 ticks. Neither task is
     * cancelled in this class.
     */
    Herobrine(FoxyPlugin p, Hub hub) {
        this.plugin = p;
        this.hub = hub;
        this.file = new File(p.getDataFolder(), "herobrine.yml");
        if (file.isFile()) enabled = YamlConfiguration.loadConfiguration(file).getBoolean("enabled", true);
        Bukkit.getScheduler().runTaskTimer(p, this::roll, ROLL_TICKS, ROLL_TICKS);
        Bukkit.getScheduler().runTaskTimer(p, this::keepDay, 20L, 20L);
    }

    /**
     * Writes a fresh configuration holding only the enabled key, so any other key in herobrine.yml
     * is dropped. A failed write is only logged, and the in-memory flag stays changed.
     */
    private void save() {
        YamlConfiguration c = new YamlConfiguration();
        c.set("enabled", enabled);
        try { c.save(file); } catch (IOException e) {
            plugin.getLogger().warning("No se pudo guardar herobrine.yml: " + e.getMessage());
        }
    }

    /**
     * Runs once a second and calls Hub.keepDayClear only for worlds of the four listed games;
     * other worlds keep their own time.
     */
    private void keepDay() {
        for (World w : Bukkit.getWorlds()) {
            // The result must not be null, since equals is called on it.
            String g = hub.gameOfWorld(w);
            /* En estos juegos siempre es de día y despejado.*/
            if (g.equals("lobby") || g.equals("arena-vs") || g.equals("pvp-arena") || g.equals("tower-defense"))
                Hub.keepDayClear(w);
        }
    }

    /** Recorre los mundos al azar y, con la probabilidad de cada dimensión, lo hace aparecer a un jugador.*/
    private void roll() {
        // Nothing happens while disabled or while a run exists. The shuffle gives every world the
        // same chance of being tried first, and the loop returns at the first successful start, so
        // at most one event starts per roll.
        if (!enabled || run != null) return;
        List<World> worlds = new ArrayList<>(Bukkit.getWorlds());
        Collections.shuffle(worlds);
        for (World w : worlds) {
            List<Player> here = new ArrayList<>();
            // Only players who currently have a mode count; a world with none is skipped without
            // using up its chance.
            for (Player pl : w.getPlayers()) if (modeOf(pl) != null) here.add(pl);
            if (here.isEmpty()) continue;
            double ch = switch (w.getEnvironment()) {
                case NETHER -> CHANCE_NETHER;
                case THE_END -> CHANCE_END;
                default -> CHANCE_NORMAL;
            };
            // nextDouble lies in [0, 1), so the world goes on only when the draw is below its
            // chance. For example, 0.04 passes in the Nether (0.05) but not in the overworld
            // (0.0075).
            if (ThreadLocalRandom.current().nextDouble() >= ch) continue;
            // A random eligible player is chosen. If start fails, for example because there is no
            // standing spot, the loop moves on to the next world.
            if (start(here.get(ThreadLocalRandom.current().nextInt(here.size())))) return;
        }
    }

    /** En qué modalidad puede aparecerle a este jugador ahora, o null si no puede.*/
    private Mode modeOf(Player pl) {
        // Dead and spectator players never get an event. Otherwise the world's game name selects
        // the mode, and the game-specific modes also need that game's own heroCanStart or active
        // check.
        if (pl == null || pl.isDead() || pl.getGameMode() == GameMode.SPECTATOR) return null;
        return switch (hub.gameOfWorld(pl.getWorld())) {
            case "lobby", "survival", "survival-op", "skyblock", "oneblock", "sube-la-montana" -> Mode.STANDARD;
            case "pvp-arena" -> plugin.pvpArena().heroCanStart(pl) ? Mode.PVP : null;
            case "tower-defense" -> plugin.towerDefense().heroCanStart(pl) ? Mode.TD : null;
            case "arena-vs" -> plugin.arenaVs().heroCanStart() ? Mode.VS : null;
            // Needs both an active bedrock box and the player being one of its players.
            case "bedrock-box" -> plugin.bedrockBox().active() && plugin.bedrockBox().isPlayer(pl)
                    ? Mode.STARE : null;
            default -> null;
        };
    }

    /**
     * Re-checks the mode, so a caller may pass any player. Returns false with no side effects when
     * there is no mode, a run exists or no spot is found; returns true once the Run is scheduled
     * every tick from the next one.
     */
    private boolean start(Player pl) {
        Mode mode = modeOf(pl);
        if (mode == null || run != null) return false;
        /* En las Defensas sale al principio de la ruta, en el duelo en el centro y si no, cerca del jugador.*/
        Location spot = switch (mode) {
            // TD uses the first waypoint of the route; an empty route yields null and start fails.
            case TD -> { List<Location> r = plugin.towerDefense().heroRoute();
                yield r.isEmpty() ? null : r.get(0); }
            // A null centre from the duel also makes start fail.
            case VS -> plugin.arenaVs().heroCenter();
            default -> spotNear(pl);
        };
        if (spot == null) return false;
        // The run slot is set before scheduling, so roll and the test command see the event as
        // active from this point.
        run = new Run(pl, mode, spot);
        run.runTaskTimer(plugin, 1L, 1L);
        return true;
    }

    /** Altura a la que se puede estar de pie cerca de nearY, o NaN si no la hay.*/
    private static double groundY(World w, double x, double z, double nearY) {
        // Scans ten heights, from three above nearY down to six below, and returns the first y
        // where the feet and head blocks are passable, the block below is not, and the feet block
        // is not liquid. Example: nearY 64.7 gives top 67 and checks 67 down to 58.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int top = (int) Math.floor(nearY) + 3;
        /* Sin el chunk cargado no se mira.*/
        if (!w.isChunkLoaded(bx >> 4, bz >> 4)) return Double.NaN;
        for (int y = top; y >= top - 9; y--) {
            // Heights at or below the world minimum, or whose head block would reach the maximum,
            // are skipped so that y-1 and y+1 stay inside the world.
            if (y <= w.getMinHeight() || y + 1 >= w.getMaxHeight()) continue;
            if (w.getBlockAt(bx, y, bz).isPassable() && w.getBlockAt(bx, y + 1, bz).isPassable()
                    && !w.getBlockAt(bx, y - 1, bz).isPassable() && !w.getBlockAt(bx, y, bz).isLiquid())
                return y;
        }
        // NaN marks "no spot"; callers must test it with Double.isNaN, since NaN never compares
        // equal.
        return Double.NaN;
    }

    /** Un sitio con suelo a entre 4 y 10 bloques del jugador, mejor uno que vea; si ninguno se ve, el primero hallado.*/
    private static Location spotNear(Player pl) {
        // Tries distances 10, 8, 6 and 4, each at ten angles that start straight ahead and widen
        // to behind, so far spots in front of the player are preferred. The offset of -sin and
        // +cos of the yaw follows Bukkit's facing: yaw 0 with side 0 gives a point 10 blocks
        // toward +Z.
        Location eye = pl.getEyeLocation();
        World w = pl.getWorld();
        Location first = null;
        for (int dist = 10; dist >= 4; dist -= 2) {
            for (int side : new int[]{0, 30, -30, 60, -60, 90, -90, 135, -135, 180}) {
                double yaw = Math.toRadians(pl.getLocation().getYaw() + side);
                double x = pl.getLocation().getX() - Math.sin(yaw) * dist;
                double z = pl.getLocation().getZ() + Math.cos(yaw) * dist;
                double y = groundY(w, x, z, pl.getLocation().getY());
                if (Double.isNaN(y)) continue;
                // Centred on the block so the mannequin stands in its middle.
                Location c = new Location(w, Math.floor(x) + 0.5, y, Math.floor(z) + 0.5);
                if (first == null) first = c;
                // Aims at head height, 1.6 above the feet. The spot counts as visible when a block
                // ray trace from the eye, ignoring fluids and passable blocks, hits nothing.
                Vector delta = c.clone().add(0, 1.6, 0).toVector().subtract(eye.toVector());
                if (w.rayTraceBlocks(eye, delta.clone().normalize(), delta.length(),
                        FluidCollisionMode.NEVER, true) == null) return c;
            }
        }
        // Null only when no candidate had ground, which makes start fail.
        return first;
    }

    /**
     * One appearance, driven by run() each tick until end(). It keeps its own player, mode, world
     * and stage, and on ending gives back every change it made to the world, players, mobs and
     * chunks.
     */
    private final class Run extends BukkitRunnable {
        final UUID playerId;
        final Mode mode;
        final World world;
        Location spot;
        Mannequin hero;
        Stage stage = Stage.INTRO;
        /**
         * ticks counts from the start and drives the intro timing, while stageTicks resets on each
         * next(). routeIdx starts at 1 because the hero spawns on waypoint 0.
         */
        int ticks, stageTicks, routeIdx = 1;
        Location fleeTarget;
        /**
         * Mobs whose AI this run turned off, so that end turns back on only those.
         */
        final Set<UUID> frozenMobs = new HashSet<>();
        /** Tickets de chunk de la ruta, para soltarlos al acabar.*/
        final List<int[]> tickets = new ArrayList<>();
        /**
         * Guards end against running twice, since end can be reached from step, from the exception
         * handler, from the off command and from shutdown.
         */
        boolean ended;

        Run(Player pl, Mode mode, Location spot) {
            this.playerId = pl.getUniqueId();
            this.mode = mode;
            this.world = pl.getWorld();
            this.spot = spot;
        }

        /**
         * Catching RuntimeException keeps a failing tick from leaving the mannequin, the night,
         * frozen players or queued commands in place.
         */
        @Override public void run() {
            /* Un fallo acaba la aparición y deja todo como estaba.*/
            try {
                step();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Herobrine: " + e);
                end();
            }
        }

        private void step() {
            // The run ends as soon as the player is offline or in another world, or is dead. In TD
            // a dead player does not end it, so the route can go on.
            Player pl = Bukkit.getPlayer(playerId);
            if (pl == null || !pl.getWorld().equals(world)
                    || (mode != Mode.TD && pl.isDead())) { end(); return; }
            // Counters advance before anything else, so ticks is 1 on the first tick; the intro
            // checks and the PvP freeze on ticks 1, 6, 11 and so on rely on that.
            ticks++;
            stageTicks++;

            /* En PvP, los campeones del jugador se quedan quietos.*/
            if (mode == Mode.PVP && ticks % 5 == 1) freezeChampions(pl);

            // Each stage moves the hero by one tick; a finished stage calls next or vanish, and
            // vanish ends the run so no later tick arrives.
            switch (stage) {
                case INTRO -> intro(pl);
                case APPROACH -> {
                    // Re-read every tick, so the hero follows a moving player and keeps looking at
                    // them.
                    Location to = pl.getLocation();
                    move(to, RUN_SPEED, pl);
                    /* Si tarda demasiado en llegar, aparece justo detrás del jugador.*/
                    boolean timedOut = stageTicks > 160;
                    // After 160 ticks of approach, the hero is teleported 1.5 blocks behind the
                    // player along their horizontal facing, with smoke at both ends, and hits at
                    // once.
                    if (timedOut) {
                        smoke(hero.getLocation());
                        // setY(0) keeps the point level with the player. A player looking straight
                        // up or down gives a zero vector, so the hero lands on the player's own
                        // spot.
                        Location back = to.clone().subtract(to.getDirection().setY(0).multiply(1.5));
                        hero.teleport(back);
                        smoke(back);
                    }
                    // Coming within 2.2 blocks counts as contact.
                    if (timedOut || hero.getLocation().distance(to) < 2.2) {
                        hit(pl);
                        next(Stage.AFTER_HIT);
                    }
                }
                case AFTER_HIT -> {
                    /* Tras el golpe lo mira un momento y luego huye en sentido contrario.*/
                    face(pl);
                    // After 10 ticks of facing the player, the flee target is set FLEE_BLOCKS away
                    // along the horizontal line from the player through the hero.
                    if (stageTicks >= 10) {
                        Vector away = hero.getLocation().toVector().subtract(pl.getLocation().toVector()).setY(0);
                        // When the hero stands on the player the direction would be zero and could
                        // not be normalized, so +X is used instead.
                        if (away.lengthSquared() < 0.01) away = new Vector(1, 0, 0);
                        fleeTarget = hero.getLocation().add(away.normalize().multiply(FLEE_BLOCKS));
                        next(Stage.FLEE);
                    }
                }
                case FLEE -> {
                    move(fleeTarget, FLEE_SPEED, null);
                    // Flee ends on arriving within 0.6 blocks or after 40 ticks, whichever comes
                    // first.
                    if (hero.getLocation().distance(fleeTarget) < 0.6 || stageTicks >= 40) vanish();
                }
                case STAND -> {
                    face(pl);
                    // Keeps facing the player for STARE_TICKS (100) ticks, then vanishes.
                    if (stageTicks >= STARE_TICKS) vanish();
                }
                case ROUTE -> route(pl);
            }
        }

        /**
         * Every stage change goes through here, so stageTicks always counts from the new stage's
         * first tick.
         */
        private void next(Stage s) { stage = s; stageTicks = 0; }

        /**
         * STANDARD takes 20 ticks: night on tick 1, smoke on odd ticks, the mannequin on tick 8
         * and the approach from tick 20. PVP and the stare modes strike a lightning effect at the
         * spot on tick 1 and show the hero on tick 3.
         */
        private void intro(Player pl) {
            switch (mode) {
                case STANDARD -> {
                    if (ticks == 1) night();
                    if (ticks % 2 == 1) smoke(spot);
                    if (ticks == 8) spawnHero(pl);
                    if (ticks >= 20) next(Stage.APPROACH);
                }
                case PVP -> {
                    if (ticks == 1) { world.strikeLightningEffect(spot); night(); }
                    if (ticks == 3) { spawnHero(pl); next(Stage.APPROACH); }
                }
                case STARE, VS -> {
                    if (ticks == 1) {
                        world.strikeLightningEffect(spot); night();
                        // From here /foxy commands are queued and onMove keeps this player in
                        // place; VS also asks the duel to freeze.
                        holding = true;
                        frozen.add(playerId);
                        if (mode == Mode.VS) plugin.arenaVs().heroFreeze(true);
                    }
                    if (ticks == 3) { spawnHero(pl); next(Stage.STAND); }
                }
                case TD -> {
                    // TD has no tick checks, so night, holding and heroHold all happen on the
                    // first tick, before the switch to ROUTE.
                    night(); holding = true;
                    plugin.towerDefense().heroHold(pl, true);
                    pl.showTitle(Title.title(
                            Component.text("Herobrine???", NamedTextColor.RED, TextDecoration.BOLD),
                            Component.empty(),
                            Title.Times.times(Duration.ZERO,
                                    Duration.ofSeconds(2), Duration.ZERO)));
                    pl.playSound(pl.getLocation(), Sound.AMBIENT_CAVE, 1f, 0.6f);
                    /* Mantiene cargados los chunks de toda la ruta.*/
                    for (Location c : plugin.towerDefense().heroRoute()) {
                        // Each waypoint's chunk gets a plugin ticket so the route stays loaded
                        // while the hero walks it. The same coordinates are kept so that end
                        // removes exactly these tickets.
                        world.addPluginChunkTicket(c.getBlockX() >> 4, c.getBlockZ() >> 4, plugin);
                        tickets.add(new int[]{c.getBlockX() >> 4, c.getBlockZ() >> 4});
                    }
                    spawnHero(pl);
                    next(Stage.ROUTE);
                }
            }
        }

        /**
         * Spawns the mannequin at the spot, facing the player's eyes from head height. KEY is set
         * inside the spawn callback, so isHero is already true when the spawn event fires and
         * onSpawn can uncancel it.
         */
        @SuppressWarnings("removal")
        private void spawnHero(Player pl) {
            Location at = spot.clone();
            at.setDirection(pl.getEyeLocation().toVector().subtract(at.toVector().add(new Vector(0, 1.6, 0))));
            hero = world.spawn(at, Mannequin.class, m -> {
                m.getPersistentDataContainer().set(KEY, PersistentDataType.BYTE, (byte) 1);
                PlayerProfile profile = Bukkit.createProfile(
                        UUID.nameUUIDFromBytes("Herobrine".getBytes(StandardCharsets.UTF_8)), "Herobrine");
                profile.setProperty(new ProfileProperty("textures", SKIN_VALUE, SKIN_SIGNATURE));
                m.setProfile(ResolvableProfile.resolvableProfile(profile));
                m.setDescription(null);
                m.setCustomNameVisible(false);
                m.setImmovable(true);
                m.setInvulnerable(true);
                m.setGravity(false);
                m.setCollidable(false);
                // Not persistent, so the mannequin is not saved with its chunk.
                m.setPersistent(false);
                m.setRemoveWhenFarAway(false);
                m.setSilent(true);
            });
            // An invalid entity throws here, which run() catches and turns into end().
            if (!hero.isValid()) throw new IllegalStateException("no se pudo crear el maniquí");
        }

        /** Avanza hacia el punto a la velocidad dada, pegado al suelo; en la ruta avanza aunque no haya suelo.
         *  Mira al jugador si se da, y si no, hacia donde camina.*/
        private void move(Location to, double speed, Player look) {
            // Moves at most speed blocks horizontally per call and never past the target: 3 blocks
            // away at 0.38 it moves 0.38, and 0.2 away it moves 0.2. The new height comes from
            // groundY near the current height, so the hero follows slopes within that scan range.
            Location loc = hero.getLocation();
            Vector d = to.toVector().subtract(loc.toVector()).setY(0);
            double len = d.length();
            if (len > 0.001) {
                d.multiply(Math.min(speed, len) / len);
                double tx = loc.getX() + d.getX();
                double tz = loc.getZ() + d.getZ();
                double ty = groundY(world, tx, tz, loc.getY());
                // Without ground the hero stays put, except on the route, where it moves and keeps
                // its old height.
                if (!Double.isNaN(ty)) {
                    loc.setX(tx);
                    loc.setZ(tz);
                    loc.setY(ty);
                } else if (stage == Stage.ROUTE) {
                    loc.setX(tx);
                    loc.setZ(tz);
                }
            }
            // With a player given, it faces their eyes; otherwise it faces the step just taken,
            // and a zero step leaves the facing unchanged.
            Vector aim = look != null ? look.getEyeLocation().toVector()
                    .subtract(loc.toVector().add(new Vector(0, 1.6, 0))) : d;
            if (aim.lengthSquared() > 0.0001) loc.setDirection(aim);
            hero.teleport(loc);
        }

        /**
         * Only turns the hero in place toward the player's eyes, measured from its own head
         * height.
         */
        private void face(Player pl) {
            Location loc = hero.getLocation();
            loc.setDirection(pl.getEyeLocation().toVector()
                    .subtract(loc.toVector().add(new Vector(0, 1.6, 0))));
            hero.teleport(loc);
        }

        /** Le quita un 10 % de la vida máxima (15 % en PvP), sin dejarlo por debajo de 1.*/
        private void hit(Player pl) {
            // Damage is a fraction of max health, taken from the current health capped at max and
            // floored at 1. With 20 max and 20 health, a normal hit leaves 18 and a PvP hit leaves
            // 17; at 2 health, either hit leaves 1.
            double frac = mode == Mode.PVP ? 0.15 : 0.1;
            AttributeInstance maxHp = pl.getAttribute(Attribute.MAX_HEALTH);
            // Falls back to 20 when the player has no max health attribute.
            double max = maxHp != null ? maxHp.getValue() : 20;
            pl.setHealth(Math.max(1, Math.min(pl.getHealth(), max) - frac * max));
            hero.swingMainHand();
            pl.playHurtAnimation(0);
            pl.playSound(pl.getLocation(), Sound.ENTITY_PLAYER_HURT, 1f, 0.8f);
            if (mode == Mode.PVP) {
                // In PvP the player stays frozen until end; other modes get 600 ticks of slowness
                // and nausea at amplifier 2.
                frozen.add(playerId);
            } else {
                pl.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 600, 2));
                pl.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 600, 2));
            }
        }

        /** Recorre la ruta de las Defensas; al llegar a la meta, al final de la ruta o pasados tres minutos, golpea y se va.*/
        private void route(Player pl) {
            // The route and eligibility are read every tick, so a game that ends or resets makes
            // the run vanish.
            var td = plugin.towerDefense();
            List<Location> route = td.heroRoute();
            if (route.isEmpty() || !td.heroCanStart(pl)) { vanish(); return; }
            // idx is clamped to the last waypoint, and routeIdx advances only once the hero is
            // within 0.7 blocks of the current waypoint horizontally.
            int idx = Math.min(routeIdx, route.size() - 1);
            Location wp = route.get(idx);
            move(wp, ROUTE_SPEED, null);
            Location at = hero.getLocation();
            if (Math.hypot(at.getX() - wp.getX(), at.getZ() - wp.getZ()) < 0.7 && idx < route.size() - 1)
                routeIdx = idx + 1;
            // 3600 ticks, three minutes at 20 ticks per second; after that heroHit is called
            // anyway.
            if (stageTicks > 60 * 20 * 3) {
                td.heroHit(pl);
                vanish();
                return;
            }
            // The route ends on coming within 2.8 blocks of the goal or within 0.7 of the last
            // waypoint; both call heroHit before vanishing.
            Location goal = td.heroGoal(world);
            if (Math.hypot(at.getX() - goal.getX(), at.getZ() - goal.getZ()) < 2.8
                    || (idx == route.size() - 1 && Math.hypot(at.getX() - wp.getX(), at.getZ() - wp.getZ()) < 0.7)) {
                td.heroHit(pl);
                vanish();
            }
        }

        /** Deja sin IA a los campeones del jugador en la arena PvP.*/
        private void freezeChampions(Player pl) {
            // Called every 5 ticks, so champions added mid-run are caught too. frozenMobs.add
            // returns false for mobs already handled, so each Mob is changed only once.
            for (LivingEntity le : plugin.pvpArena().heroChampions(pl)) {
                if (le instanceof Mob m && frozenMobs.add(le.getUniqueId())) {
                    m.setTarget(null);
                    m.setAI(false);
                }
            }
        }

        private void night() {
            // The world is recorded before the time changes, so end knows it must restore it.
            NIGHT.add(world.getName());
            world.setTime(18000L);
        }

        /** Se va con un relámpago.*/
        private void vanish() {
            // The lightning is only an effect; a run that never spawned the hero simply ends.
            if (hero != null) world.strikeLightningEffect(hero.getLocation());
            end();
        }

        /** Quita el maniquí, suelta los chunks, devuelve el día y libera a jugadores, mobs y comandos retenidos.*/
        void end() {
            // ended makes repeat calls do nothing. cancel throws IllegalStateException for a task
            // never scheduled, and that exception is ignored.
            if (ended) return;
            ended = true;
            try { cancel(); } catch (IllegalStateException ignored) { }
            if (hero != null) hero.remove();
            for (int[] c : tickets) world.removePluginChunkTicket(c[0], c[1], plugin);
            // Time is restored only if this world was still in NIGHT: 6000 when ADVANCE_TIME is
            // explicitly false, otherwise 1000.
            if (NIGHT.remove(world.getName()))
                world.setTime(Boolean.FALSE.equals(world.getGameRuleValue(GameRules.ADVANCE_TIME)) ? 6000L : 1000L);
            frozen.remove(playerId);
            for (UUID u : frozenMobs)
                if (Bukkit.getEntity(u) instanceof Mob m) m.setAI(true);
            if (mode == Mode.VS) plugin.arenaVs().heroFreeze(false);
            if (mode == Mode.TD) {
                Player pl = Bukkit.getPlayer(playerId);
                if (pl != null) plugin.towerDefense().heroHold(pl, false);
            }
            // The slot is cleared before release, so a new run can start; release then drops
            // holding and replays the queue.
            run = null;
            release();
        }
    }

    private void smoke(Location at) {
        World w = at.getWorld();
        // Two smoke bursts one block above the point, spread about a block around it.
        w.spawnParticle(Particle.CAMPFIRE_SIGNAL_SMOKE, at.clone().add(0, 1, 0), 30, 1.0, 1.1, 1.0, 0.01);
        w.spawnParticle(Particle.LARGE_SMOKE, at.clone().add(0, 1, 0), 40, 1.0, 1.1, 1.0, 0.02);
    }

    /** Retiene un /foxy mientras está Herobrine; false si lo deja correr.*/
    boolean hold(CommandSender s, String[] a) {
        // Lets through everything when not holding, any command whose first argument is in
        // NOT_HELD, and any command with an admin word in any position, all checked
        // case-insensitively. Returning true means the caller must not run the command now.
        if (!holding || NOT_HELD.contains(a[0].toLowerCase(Locale.ROOT))) return false;
        for (String word : a) if (ADMIN_WORDS.contains(word.toLowerCase(Locale.ROOT))) return false;
        // The queue is capped at MAX_HELD; beyond that the command is refused with an error but
        // still reported as handled, so it is dropped.
        if (held.size() >= MAX_HELD) {
            s.sendMessage("Error: demasiadas acciones en espera");
            return true;
        }
        // Stored as command text, "foxy" plus the arguments, and later replayed by the console
        // sender rather than by the original sender.
        held.add("foxy " + String.join(" ", a));
        s.sendMessage("En espera: se reanuda cuando se vaya Herobrine");
        return true;
    }

    /** Lanza los comandos retenidos de uno en uno, cada dos ticks.*/
    private void release() {
        // Clears holding first, so replayed commands are not queued again by hold. Commands run in
        // order, one every two ticks. If a new run sets holding again, the replay stops and the
        // rest stay queued for the next release. Nothing is scheduled while the plugin is
        // disabled.
        holding = false;
        if (held.isEmpty() || !plugin.isEnabled()) return;
        new BukkitRunnable() {
            @Override public void run() {
                if (holding) { cancel(); return; }
                String cmd = held.poll();
                if (cmd == null) { cancel(); return; }
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                } catch (RuntimeException e) {
                    // A failing command is logged, and the next one still runs.
                    plugin.getLogger().warning("Herobrine, acción en espera: " + e);
                }
            }
        }.runTaskTimer(plugin, 1L, 2L);
    }

    /** Que nadie cancele su aparición.*/
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSpawn(CreatureSpawnEvent e) {
        // At HIGHEST priority, so it overrides lower-priority handlers that cancelled the
        // mannequin's spawn.
        if (isHero(e.getEntity())) e.setCancelled(false);
    }

    /** No recibe daño.*/
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageEvent e) {
        // At HIGHEST priority, on top of the invulnerable flag set in spawnHero.
        if (isHero(e.getEntity())) e.setCancelled(true);
    }

    /** Los congelados pueden girar la cabeza, pero no moverse.*/
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        // Only position changes are undone: the player is sent back to the from position but keeps
        // the new yaw and pitch.
        if (frozen.contains(e.getPlayer().getUniqueId()) && e.hasChangedPosition()) {
            Location f = e.getFrom().clone();
            f.setYaw(e.getTo().getYaw());
            f.setPitch(e.getTo().getPitch());
            e.setTo(f);
        }
    }

    // ── /foxy herobrine (admin)

    void command(CommandSender s, String[] a) {
        // Without a subcommand this defaults to status.
        switch (a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "status") {
            case "on" -> {
                enabled = true;
                save();
                s.sendMessage("Herobrine activado");
            }
            case "off" -> {
                enabled = false;
                save();
                // Turning the event off also ends any running appearance at once.
                if (run != null) run.end();
                s.sendMessage("Herobrine desactivado");
            }
            // Status is a one-line JSON object, where mode and stage are quoted enum names or
            // null.
            case "status" -> s.sendMessage("{\"enabled\":" + enabled
                    + ",\"active\":" + (run != null ? "\"" + run.mode + "\"" : "null")
                    + ",\"stage\":" + (run != null ? "\"" + run.stage + "\"" : "null")
                    + ",\"holding\":" + holding
                    + ",\"held\":" + held.size() + "}");
            case "test" -> {
                // test runs the same checks and start as a random roll but skips the chance, with
                // its own message for each failure.
                Player pl = a.length > 2 ? Bukkit.getPlayerExact(a[2]) : null;
                if (pl == null) { s.sendMessage("Error: jugador no encontrado. Usa /foxy herobrine test <jugador>"); return; }
                if (!enabled) { s.sendMessage("Error: Herobrine está desactivado"); return; }
                if (run != null) { s.sendMessage("Error: Herobrine ya está en marcha"); return; }
                if (modeOf(pl) == null) { s.sendMessage("Error: aquí no puede aparecer ahora (¿sin partida en marcha?)"); return; }
                s.sendMessage(start(pl) ? "Herobrine en camino" : "Error: no hay sitio para que aparezca");
            }
            default -> s.sendMessage("Error: usa /foxy herobrine on|off|status|test <jugador>");
        }
    }

    // ── Cierre

    void shutdown() {
        // Ends the run first so its cleanup runs, then clears the static NIGHT set and holding
        // flag, which would otherwise outlive this instance. The queue is dropped without
        // replaying it.
        if (run != null) run.end();
        NIGHT.clear();
        holding = false;
        held.clear();
    }
}
