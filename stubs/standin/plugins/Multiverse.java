// Stand-in for the Paper server API (not the real server): plain stand-in of the Multiverse-Core plug-in (mv import, mv modify).
package standin.plugins;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Multiverse extends JavaPlugin implements CommandExecutor {
    public static final String PLUGIN_YML = "name: Multiverse-Core\nmain: standin.plugins.Multiverse\nversion: 1.0\n"
            + "commands:\n  mv:\n    description: mv import <world> <env> | mv modify <world> set <key> <value>\n";
    /** worlds.yml: "minecraft:<lower-case name>:" then "  key: value" lines. */
    final Map<String, Map<String, String>> worlds = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        File f = file();
        try {
            Map<String, String> cur = null;
            if (f.isFile()) for (String l : Files.readAllLines(f.toPath())) {
                if (l.startsWith("minecraft:") && l.endsWith(":")) worlds.put(l.substring(10, l.length() - 1), cur = new LinkedHashMap<>());
                else if (cur != null && l.startsWith("  ") && l.contains(": ")) cur.put(l.trim().split(": ", 2)[0], l.trim().split(": ", 2)[1]);
            }
        } catch (Exception e) { getLogger().warning("worlds.yml: " + e); }
        // the managed worlds are loaded at start, as Multiverse-Core does
        for (Map<String, String> e : worlds.values()) if (e.get("name") != null && Bukkit.getWorld(e.get("name")) == null)
            new WorldCreator(e.get("name")).environment(World.Environment.valueOf(e.getOrDefault("environment", "normal").toUpperCase(Locale.ROOT))).createWorld();
        getCommand("mv").setExecutor(this);
    }

    File file() { return new File(getDataFolder(), "worlds.yml"); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (sub.equals("import") && args.length >= 3) {
            String key = args[1].toLowerCase(Locale.ROOT);
            if (worlds.containsKey(key)) { sender.sendMessage("World " + args[1] + " is already imported"); return false; }
            World.Environment env;
            try { env = World.Environment.valueOf(args[2].toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { sender.sendMessage("Unknown environment " + args[2]); return false; }
            World w = Bukkit.getWorld(args[1]);
            // Unlike Multiverse-Core, which refuses to import a folder that holds no world, a
            // missing world is simply created here.
            if (w == null) w = new WorldCreator(args[1]).environment(env).createWorld();
            if (w == null) { sender.sendMessage("Could not load " + args[1]); return false; }
            Map<String, String> e = new LinkedHashMap<>();
            e.put("name", w.getName());
            e.put("environment", env.name().toLowerCase(Locale.ROOT));
            worlds.put(key, e);
            save();
            sender.sendMessage("Imported " + w.getName());
            return true;
        }
        if (sub.equals("modify") && args.length == 5 && args[2].equalsIgnoreCase("set")) {
            Map<String, String> e = worlds.get(args[1].toLowerCase(Locale.ROOT));
            if (e == null) { sender.sendMessage("World " + args[1] + " is not managed"); return false; }
            // Any key is stored without checking, while Multiverse-Core accepts only known world
            // properties and checks their values.
            e.put(args[3].toLowerCase(Locale.ROOT), args[4]);
            save();
            sender.sendMessage(args[1] + ": " + args[3] + " = " + args[4]);
            return true;
        }
        sender.sendMessage("Usage: /mv import <world> <env> | /mv modify <world> set <key> <value>");
        return false;
    }

    void save() {
        StringBuilder s = new StringBuilder();
        worlds.forEach((k, m) -> {
            s.append("minecraft:").append(k).append(":\n");
            m.forEach((a, b) -> s.append("  ").append(a).append(": ").append(b).append('\n'));
        });
        try { getDataFolder().mkdirs(); Files.writeString(file().toPath(), s); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
