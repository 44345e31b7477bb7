// Stand-in for the Paper server API (not the real server): plain stand-in of the uSkyBlock plug-in (island create/home).
package standin.plugins;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class USkyBlock extends JavaPlugin implements CommandExecutor {
    public static final String PLUGIN_YML = "name: uSkyBlock\nmain: standin.plugins.USkyBlock\nversion: 1.0\n"
            + "commands:\n  island:\n    description: island create | island home\n";
    static final int Y = 150, GAP = 128;
    String worldName = "skyworld";

    @Override
    public void onEnable() {
        File cfg = new File(getDataFolder(), "config.yml");
        if (!cfg.exists()) save(cfg, Map.of("options", Map.of("general", Map.of("worldName", worldName))));
        Object w = get(load(cfg), "options", "general", "worldName");
        if (w != null) worldName = w.toString();
        world(); // the sky world is there from start-up, as uSkyBlock makes it when enabled
        getCommand("island").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage("Only players have islands"); return true; }
        String sub = args.length > 0 ? args[0].toLowerCase() : "home";
        File pf = new File(getDataFolder(), "players/" + p.getUniqueId() + ".yml");
        Map<String, Object> data = pf.exists() ? load(pf) : null;
        Object ix = data == null ? null : get(data, "player", "islandX"), iz = data == null ? null : get(data, "player", "islandZ");
        boolean has = ix != null && iz != null && new File(getDataFolder(), "islands/" + ix + "," + iz + ".yml").exists();
        if (sub.equals("create")) {
            if (has) { p.sendMessage("You already have an island"); return true; }
            int x = 0;
            while (new File(getDataFolder(), "islands/" + x + ",0.yml").exists()) x += GAP;
            World w = world();
            // The island here is always the same fixed layout placed block by block, while
            // uSkyBlock builds islands from schematic files.
            build(w, x, 0);
            save(new File(getDataFolder(), "islands/" + x + ",0.yml"), Map.of("general", Map.of("level", 0),
                    "party", Map.of("leader", p.getName(), "leader-uuid", p.getUniqueId().toString())));
            save(pf, Map.of("player", Map.of("name", p.getName(), "hasIsland", true, "islandX", x, "islandY", Y, "islandZ", 0)));
            p.teleport(new Location(w, x + 0.5, Y + 1, 0.5));
            p.sendMessage("Island created");
            return true;
        }
        if (sub.equals("home")) {
            if (!has) { p.sendMessage("You have no island: use /island create"); return true; }
            p.teleport(new Location(world(), ((Number) ix).intValue() + 0.5, Y + 1, ((Number) iz).intValue() + 0.5));
            return true;
        }
        p.sendMessage("Usage: /island create | home");
        return false;
    }

    World world() {
        World w = Bukkit.getWorld(worldName);
        return w != null ? w : new WorldCreator(worldName).generator(new ChunkGenerator() { }).generateStructures(false).createWorld();
    }

    /** Grass on dirt (5x5 top, 3x3 below), an oak tree in one corner and a chest in the other. */
    static void build(World w, int x, int z) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            w.getBlockAt(x + dx, Y, z + dz).setType(Material.GRASS_BLOCK);
            w.getBlockAt(x + dx, Y - 1, z + dz).setType(Material.DIRT);
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) w.getBlockAt(x + dx, Y - 2, z + dz).setType(Material.DIRT);
        }
        int tx = x - 2, tz = z - 2;
        for (int dy = 4; dy <= 5; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            w.getBlockAt(tx + dx, Y + dy, tz + dz).setType(Material.OAK_LEAVES);
        for (int dy = 1; dy <= 4; dy++) w.getBlockAt(tx, Y + dy, tz).setType(Material.OAK_LOG);
        w.getBlockAt(x + 2, Y + 1, z + 2).setType(Material.CHEST);
    }

    static Object get(Map<String, Object> m, String... path) {
        Object o = m;
        for (String k : path) o = o instanceof Map<?, ?> mm ? mm.get(k) : null;
        return o;
    }

    static Map<String, Object> load(File f) {
        try (FileReader r = new FileReader(f)) {
            Map<String, Object> m = new Yaml().load(r);
            return m == null ? new java.util.HashMap<>() : m;
        } catch (Exception e) { return new java.util.HashMap<>(); }
    }

    static void save(File f, Object data) {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { new Yaml().dump(data, w); } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
