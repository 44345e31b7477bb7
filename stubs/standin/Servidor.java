// Stand-in for the Paper server API (not the real server): the one server — worlds, players, events, scheduler, commands, plug-ins.
package standin;

import io.papermc.paper.event.player.AsyncPlayerSpawnLocationEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.*;
import org.yaml.snakeyaml.Yaml;

public final class Servidor {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
    }
    private static final Logger LOG = Logger.getLogger("Minecraft");
    /** Folders of the saved maps the games load (a blank one is laid where none exists). */
    static final List<String> MAPS = List.of("LobbyFoxy", "LlegaALaCima", "TowerDefenseJapon", "ColiseoVS", "foxy_pvparena");
    /** When true what the console is sent is also printed as "[CONSOLE] text". */
    public static boolean echo;
    private static Servidor current;

    private final File container;
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, Player> known = new HashMap<>();
    private final Map<UUID, Entity> index = new HashMap<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private List<Reg> handlers = List.of();
    private final Map<Class<?>, Optional<Class<?>>> owners = new HashMap<>();
    private final List<Tarea> tasks = new ArrayList<>();
    private int tick, nextTask = 1, registered;
    private String[] loading;
    private final Server server = Proxies.make(Server.class, this);
    private final PluginManager pm = Proxies.make(PluginManager.class, this);
    private final BukkitScheduler scheduler = Proxies.make(BukkitScheduler.class, this);
    private final ScoreboardManager boards = Proxies.make(ScoreboardManager.class, this);
    private final ConsoleCommandSender console = Proxies.make(ConsoleCommandSender.class, new Consola());
    private Scoreboard main;
    private final Random random = new Random(1);

    /** A bare server (no worlds, no plug-ins) that becomes the current one. */
    public Servidor(File worldContainer) {
        container = worldContainer;
        container.mkdirs();
        current = this;
    }

    /** The current server. */
    public static Servidor get() {
        if (current == null) throw new IllegalStateException("No server: call standin.Servidor.start(root)");
        return current;
    }

    /**
     * A fresh server (the previous one is stopped) in root: world "world", the stand-in plug-ins
     * uSkyBlock, Oneblock and Multiverse-Core, then FoxyTikTok from plugin.yml, all enabled.
     */
    public static Servidor start(File root) {
        if (current != null) current.stop();
        Servidor s = new Servidor(root);
        new WorldCreator("world").createWorld();
        List<JavaPlugin> load = new ArrayList<>();
        try {
            for (String n : List.of("USkyBlock", "Oneblock", "Multiverse"))
                load.add(s.load((String) Class.forName("standin.plugins." + n).getField("PLUGIN_YML").get(null)));
            InputStream in = Servidor.class.getClassLoader().getResourceAsStream("plugin.yml");
            String yml = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : Files.readString(new File("src/main/resources/plugin.yml").toPath());
            load.add(s.load(yml));
            for (String m : MAPS) {
                File dat = new File(root, m + "/level.dat");
                if (!dat.isFile()) { dat.getParentFile().mkdirs(); dat.createNewFile(); }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the plug-ins", e);
        }
        for (JavaPlugin p : load) s.enable(p);
        return s;
    }

    /** Disables the plug-ins, last loaded first. */
    public void stop() {
        List<JavaPlugin> l = new ArrayList<>(plugins.values());
        Collections.reverse(l);
        for (JavaPlugin p : l) disable(p);
    }

    // --- plug-ins ---

    /** Name, version and data folder of the plug-in being constructed (read by JavaPlugin). */
    public String[] loading() {
        if (loading == null) throw new IllegalStateException("JavaPlugin made outside Servidor.load");
        return loading;
    }

    /** Makes the plug-in of a plugin.yml text (its main class) and registers its commands. */
    public JavaPlugin load(String pluginYml) {
        Map<String, Object> y = new Yaml().load(pluginYml);
        String name = String.valueOf(y.get("name"));
        loading = new String[] {name, String.valueOf(y.get("version")), new File(new File(container, "plugins"), name).getPath()};
        JavaPlugin p;
        try {
            // The main class is loaded through this stub's own class loader, so all plug-ins share
            // one loader, unlike Bukkit, which gives each plug-in a class loader of its own.
            p = (JavaPlugin) Class.forName(String.valueOf(y.get("main"))).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + name, e);
        } finally {
            loading = null;
        }
        plugins.put(name, p);
        if (y.get("commands") instanceof Map<?, ?> cs) cs.forEach((k, v) -> {
            PluginCommand c = new PluginCommand(String.valueOf(k), p);
            List<Object> names = new ArrayList<>(List.of(k));
            if (v instanceof Map<?, ?> o) {
                c.setDescription((String) o.get("description"));
                c.setUsage((String) o.get("usage"));
                if (o.get("aliases") instanceof List<?> a) names.addAll(a); else if (o.get("aliases") != null) names.add(o.get("aliases"));
            }
            for (Object n : names) {
                String key = String.valueOf(n).toLowerCase(Locale.ROOT);
                commands.putIfAbsent(key, c);
                commands.put(name.toLowerCase(Locale.ROOT) + ":" + key, c);
            }
        });
        return p;
    }

    /** Enables the plug-in (onEnable); one that throws is logged and disabled. */
    public void enable(JavaPlugin p) {
        try {
            p.setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + p, t);
            disable(p);
        }
    }

    /** Disables the plug-in (onDisable) and cancels its tasks. */
    public void disable(JavaPlugin p) {
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + p, t);
        }
        for (Tarea t : new ArrayList<>(tasks)) if (t.owner == p) t.cancel();
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public PluginManager getPluginManager() { return pm; }
    public Server server() { return server; }

    // --- events ---

    private record Reg(Listener listener, Method method, Class<?> type, EventHandler how, Plugin plugin, int order) { }

    /** Registers the listener's @EventHandler methods (public or not, one Event parameter). */
    public void registerEvents(Listener l, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException with this message; this stub throws
        // IllegalStateException instead.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + l + " while not enabled");
        Set<Method> ms = new TreeSet<>(Comparator.comparing(Method::toGenericString));
        ms.addAll(Arrays.asList(l.getClass().getMethods()));
        ms.addAll(Arrays.asList(l.getClass().getDeclaredMethods()));
        List<Reg> all = new ArrayList<>(handlers);
        for (Method m : ms) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            all.add(new Reg(l, m, m.getParameterTypes()[0], h, plugin, registered++));
        }
        all.sort(Comparator.comparing((Reg r) -> r.how.priority()).thenComparingInt(Reg::order));
        handlers = all;
    }

    /** The class owning the handler list of events of class c (nearest one declaring getHandlerList). */
    private Class<?> owner(Class<?> c) {
        return owners.computeIfAbsent(c, k -> {
            for (Class<?> x = k; x != null; x = x.getSuperclass())
                try { x.getDeclaredMethod("getHandlerList"); return Optional.of(x); } catch (NoSuchMethodException e) { }
            return Optional.empty();
        }).orElse(null);
    }

    /**
     * Calls every listener method whose parameter type takes the event and shares its handler
     * list, by priority (LOWEST first); ignoreCancelled ones skip cancelled events.
     */
    public void callEvent(Event e) {
        Class<?> own = owner(e.getClass());
        for (Reg r : handlers) {
            if (!r.type.isInstance(e) || owner(r.type) != own || !r.plugin.isEnabled()) continue;
            if (r.how.ignoreCancelled() && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, e);
            } catch (InvocationTargetException x) {
                LOG.log(Level.SEVERE, "Could not pass event " + e.getEventName() + " to " + r.plugin, x.getCause());
            } catch (IllegalAccessException x) {
                throw new IllegalStateException(x);
            }
        }
    }

    // --- worlds, players, entities ---

    public File worldContainer() { return container; }
    /** Loaded worlds, the main one first. */
    public List<World> worlds() { return worlds; }
    public void addWorld(World w) { if (!worlds.contains(w)) worlds.add(w); }
    public void removeWorld(World w) { worlds.remove(w); }
    public List<Player> players() { return players; }
    public Entity entity(UUID id) { return index.get(id); }
    public void track(Entity e) { index.put(e.getUniqueId(), e); }
    public void untrack(Entity e) { index.remove(e.getUniqueId()); }
    public ConsoleCommandSender console() { return console; }

    /**
     * The player of that name comes online (the same Player object on every join): placed where it
     * was (first time: the main world's spawn) after AsyncPlayerSpawnLocationEvent, then PlayerJoinEvent.
     */
    public Player join(String name) {
        for (Player p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        boolean fresh = !known.containsKey(name.toLowerCase(Locale.ROOT));
        Player p = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> Entidades.player(name));
        Location at = p.getWorld() != null && worlds.contains(p.getWorld()) ? p.getLocation() : worlds.get(0).getSpawnLocation();
        AsyncPlayerSpawnLocationEvent ev = new AsyncPlayerSpawnLocationEvent(at, fresh);
        // The event is fired on the calling thread, inside join, unlike Paper, which fires it off
        // the main server thread.
        callEvent(ev);
        players.add(p);
        track(p);
        Entidades.of(p).move(ev.getSpawnLocation());
        callEvent(new PlayerJoinEvent(p, Component.text(name + " joined the game")));
        return p;
    }

    /** The player leaves (PlayerQuitEvent first); it keeps its place and things for the next join. */
    public void quit(Player p) {
        if (!players.contains(p)) return;
        callEvent(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game")));
        players.remove(p);
        untrack(p);
    }

    private static final Pattern SELECTOR = Pattern.compile("@([aeprs])(?:\\[(.*)])?");

    /** Entities a vanilla selector names (@a @e @p @r @s, options name= and limit=); IllegalArgumentException if malformed. */
    public List<Entity> select(CommandSender s, String selector) {
        Matcher m = SELECTOR.matcher(selector.trim());
        if (!m.matches()) throw new IllegalArgumentException("Invalid selector " + selector);
        String name = null;
        int limit = Integer.MAX_VALUE;
        if (m.group(2) != null && !m.group(2).isBlank()) for (String kv : m.group(2).split(",")) {
            String[] o = kv.split("=", 2);
            if (o.length < 2) throw new IllegalArgumentException("Invalid selector option " + kv);
            switch (o[0].trim()) {
                case "name" -> name = o[1].trim();
                case "limit" -> limit = Integer.parseInt(o[1].trim());
                default -> throw new IllegalArgumentException("Unknown selector option " + o[0]);
            }
        }
        char k = m.group(1).charAt(0);
        List<Entity> out = new ArrayList<>();
        if (k == 's') { if (s instanceof Entity e) out.add(e); }
        else if (k == 'e') for (World w : worlds) out.addAll(w.getEntities());
        else out.addAll(players);
        String n = name;
        if (n != null) out.removeIf(e -> !n.equals(e.getName()));
        if (k == 'p') {
            Location at = s instanceof Entity e ? e.getLocation() : worlds.get(0).getSpawnLocation();
            out.removeIf(e -> e.getWorld() != at.getWorld());
            out.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(at)));
            limit = Math.min(limit, 1);
        } else if (k == 'r') {
            Collections.shuffle(out, random);
            // For @r the limit option can only keep the count at one or less, unlike vanilla,
            // where @r[limit=3] picks three players.
            limit = Math.min(limit, 1);
        }
        return new ArrayList<>(out.subList(0, Math.min(limit, out.size())));
    }

    // --- commands ---

    /** The plugin.yml command of that name or alias ("plugin:name" too), or null. */
    public PluginCommand command(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /**
     * A command line typed by a player (PlayerCommandPreprocessEvent first) or the console
     * (ServerCommandEvent first); a cancelled event stops it. Then as run.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String l = line.startsWith("/") ? line.substring(1) : line;
        if (sender instanceof Player p) {
            PlayerCommandPreprocessEvent ev = new PlayerCommandPreprocessEvent(p, "/" + l);
            callEvent(ev);
            if (ev.isCancelled()) return false;
            l = ev.getMessage().substring(1);
        } else if (sender instanceof ConsoleCommandSender) {
            ServerCommandEvent ev = new ServerCommandEvent(sender, l);
            callEvent(ev);
            if (ev.isCancelled()) return false;
            l = ev.getCommand();
        }
        return run(sender, l);
    }

    /**
     * Runs a command line (as Bukkit.dispatchCommand / Player.performCommand, no events): the
     * executor's result; false (with its usage line) for false, unknown commands and errors.
     */
    public boolean run(CommandSender sender, String line) {
        String[] w = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = w[0].toLowerCase(Locale.ROOT);
        // Only commands declared in the loaded plugin.yml texts are looked up, so vanilla and
        // Bukkit built-in commands such as /help count as unknown here, unlike on a real server.
        PluginCommand c = command(label);
        if (c == null) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return false; }
        try {
            if (!c.getPlugin().isEnabled()) throw new IllegalStateException("plug-in " + c.getPlugin().getName() + " is disabled");
            // No permission is tested before the executor runs, unlike Bukkit's PluginCommand,
            // which checks the command's permission first and stops with a message when the sender
            // lacks it.
            boolean ok = c.getExecutor().onCommand(sender, c, label, Arrays.copyOfRange(w, 1, w.length));
            if (!ok && !c.getUsage().isEmpty()) for (String u : c.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(u);
            return ok;
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + c.getPlugin(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Tab completions for a partial command line (the last word is being typed). */
    public List<String> complete(CommandSender sender, String line) {
        String[] w = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand c = command(w[0]);
        // With only the command word typed, the list is empty, unlike a real server, which
        // completes command names.
        if (c == null || w.length < 2) return List.of();
        TabCompleter t = c.getTabCompleter() != null ? c.getTabCompleter() : c.getExecutor() instanceof TabCompleter x ? x : null;
        List<String> r = t == null ? null : t.onTabComplete(sender, c, w[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(w, 1, w.length));
        if (r != null) return r;
        String last = w[w.length - 1].toLowerCase(Locale.ROOT);
        return players.stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    /** Base of the console: records (and with echo prints) what it is sent. */
    public static final class Consola {
        private final List<String> messages = new ArrayList<>();
        public List<String> messages() { return messages; }
        public String getName() { return "CONSOLE"; }
        public void sendMessage(String m) {
            messages.add(m);
            if (echo) System.out.println("[CONSOLE] " + m);
        }
        @Override public String toString() { return "CONSOLE"; }
    }

    // --- scheduler ---

    public BukkitScheduler scheduler() { return scheduler; }
    public int currentTick() { return tick; }

    /** Runs n server ticks: due tasks (by due tick, then id), then Mundo.tickAll(). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick++;
            List<Tarea> due = new ArrayList<>();
            for (Tarea t : tasks) if (!t.cancelled && t.next <= tick) due.add(t);
            due.sort(Comparator.comparingLong((Tarea t) -> t.next).thenComparingInt(t -> t.id));
            for (Tarea t : due) {
                if (t.cancelled) continue;
                if (t.period > 0) t.next = tick + t.period; else tasks.remove(t);
                try {
                    t.job.accept(t.task);
                } catch (Throwable x) {
                    LOG.log(Level.WARNING, "Task #" + t.id + " for " + t.owner + " generated an exception", x);
                }
            }
            tasks.removeIf(t -> t.cancelled);
            Mundo.tickAll();
        }
    }

    /** period 0: runs once. */
    private BukkitTask schedule(Plugin p, Consumer<BukkitTask> job, long delay, long period) {
        // Bukkit's scheduler throws IllegalPluginAccessException for a disabled plug-in and
        // IllegalArgumentException for a null one; this stub throws IllegalStateException for
        // both.
        if (p == null || !p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Tarea t = new Tarea(nextTask++, p, job, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t.task;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, t -> r.run(), 0, 0); }
    /**
     * The job runs on the thread that calls tick, in order with the other due tasks, unlike
     * Bukkit, which runs an asynchronous task on a separate thread.
     */
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, t -> r.run(), 0, 0); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return schedule(p, t -> r.run(), delay, 0); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return schedule(p, t -> r.run(), delay, Math.max(1, period)); }
    public void runTaskTimer(Plugin p, Consumer<? super BukkitTask> c, long delay, long period) { schedule(p, c::accept, delay, Math.max(1, period)); }
    public void cancelTask(int id) { for (Tarea t : tasks) if (t.id == id) t.cancel(); }

    /** Base of a BukkitTask. */
    public static final class Tarea {
        final int id;
        final Plugin owner;
        final Consumer<BukkitTask> job;
        final BukkitTask task = Proxies.make(BukkitTask.class, this);
        long next, period;
        boolean cancelled;

        Tarea(int id, Plugin owner, Consumer<BukkitTask> job, long next, long period) {
            this.id = id; this.owner = owner; this.job = job; this.next = next; this.period = period;
        }
        public int getTaskId() { return id; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelled = true; }
        public Plugin getOwner() { return owner; }
    }

    // --- boss bars and scoreboards ---

    public BossBar bossBar(String title, BarColor color, BarStyle style) {
        BossBar b = Proxies.make(BossBar.class, new Barra());
        Map<String, Object> p = Proxies.props(b);
        p.put("Title", title); p.put("Color", color); p.put("Style", style); p.put("Progress", 1.0); p.put("Visible", true);
        return b;
    }

    /** Base of a Bukkit BossBar: the players it is shown to (title, colour, progress are properties). */
    public static final class Barra {
        private final List<Player> players = new ArrayList<>();
        public void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
        public void removeAll() { players.clear(); }
        public List<Player> getPlayers() { return new ArrayList<>(players); }
    }

    public ScoreboardManager scoreboards() { return boards; }
    public Scoreboard getMainScoreboard() { return main != null ? main : (main = getNewScoreboard()); }
    public Scoreboard getNewScoreboard() { return Proxies.make(Scoreboard.class, new Tablero()); }

    /** Base of a Scoreboard. */
    public static final class Tablero {
        final Map<String, Objective> objectives = new LinkedHashMap<>();
        final Map<String, Team> teams = new LinkedHashMap<>();

        public Objective registerNewObjective(String name, Criteria c, Component displayName) {
            if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            Objective o = Proxies.make(Objective.class, new Objetivo(name, displayName));
            objectives.put(name, o);
            return o;
        }
        public Objective getObjective(String name) { return objectives.get(name); }
        public void resetScores(String entry) { for (Objective o : objectives.values()) ((Objetivo) Proxies.baseOf(o)).scores.remove(entry); }
        public Team registerNewTeam(String name) {
            if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            Team t = Proxies.make(Team.class, new Equipo(name, this));
            teams.put(name, t);
            return t;
        }
        public Team getTeam(String name) { return teams.get(name); }
    }

    /** Base of an Objective: its scores by entry. */
    public static final class Objetivo {
        final String name;
        final Component display;
        final Map<String, Score> scores = new LinkedHashMap<>();
        Objetivo(String name, Component display) { this.name = name; this.display = display; }
        public String getName() { return name; }
        public Component displayName() { return display; }
        public Score getScore(String entry) { return scores.computeIfAbsent(entry, e -> Proxies.make(Score.class, new Puntos(e))); }
    }

    /** Base of a Score. */
    public static final class Puntos {
        final String entry;
        int score;
        Component name;
        Puntos(String entry) { this.entry = entry; }
        public String getEntry() { return entry; }
        public int getScore() { return score; }
        public void setScore(int s) { score = s; }
        public Component customName() { return name; }
        public void customName(Component c) { name = c; }
    }

    /** Base of a Team: its entries (an entry is in one team of a scoreboard at most). */
    public static final class Equipo {
        final String name;
        final Tablero board;
        final Set<String> entries = new LinkedHashSet<>();
        Equipo(String name, Tablero board) { this.name = name; this.board = board; }
        public String getName() { return name; }
        public void addEntry(String e) {
            for (Team t : board.teams.values()) ((Equipo) Proxies.baseOf(t)).entries.remove(e);
            entries.add(e);
        }
        public boolean removeEntry(String e) { return entries.remove(e); }
        public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    }
}
