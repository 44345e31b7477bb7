// Stand-in for the Paper server API (not the real server): plain stand-in of the Oneblock plug-in (ob j, ob setlevel).
package standin.plugins;

import java.io.File;
import java.util.Map;
import oneblock.OneBlock;
import oneblock.PlayerInfo;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Oneblock extends JavaPlugin implements CommandExecutor {
    public static final String PLUGIN_YML = "name: Oneblock\nmain: standin.plugins.Oneblock\nversion: 1.0\n"
            + "commands:\n  ob:\n    description: ob j | ob setlevel <player> <level>\n";
    String world = "foxy_oneblock";
    int set = 100, y = 100;

    @Override
    public void onEnable() {
        File cfg = new File(getDataFolder(), "config.yml");
        if (!cfg.exists()) USkyBlock.save(cfg, Map.of("world", world, "set", set, "y", y));
        Map<String, Object> c = USkyBlock.load(cfg);
        world = String.valueOf(c.getOrDefault("world", world));
        if (c.get("set") instanceof Number n) set = n.intValue();
        if (c.get("y") instanceof Number n) y = n.intValue();
        PlayerInfo.IDS.clear();
        OneBlock.LEVELS.clear();
        getCommand("ob").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (sub.equals("j") || sub.equals("join")) {
            if (!(sender instanceof Player p)) { sender.sendMessage("Only players can join"); return true; }
            World w = Bukkit.getWorld(world);
            if (w == null) { p.sendMessage("World " + world + " is not loaded"); return true; }
            int x = PlayerInfo.IDS.computeIfAbsent(p.getUniqueId(), u -> PlayerInfo.IDS.size()) * set;
            Block b = w.getBlockAt(x, y, 0);
            // Only a grass block is placed here, and nothing refills the block when it is broken,
            // as the Oneblock plug-in does.
            if (b.getType() == null || b.getType() == Material.AIR) b.setType(Material.GRASS_BLOCK);
            p.teleport(new Location(w, x + 0.5, y + 1, 0.5));
            return true;
        }
        if (sub.equals("setlevel") && args.length == 3) {
            Player t = Bukkit.getPlayerExact(args[1]);
            if (t == null || PlayerInfo.getId(t.getUniqueId()) < 0) { sender.sendMessage("Player " + args[1] + " has no island"); return true; }
            try { OneBlock.LEVELS.put(t.getUniqueId(), Math.max(0, Integer.parseInt(args[2]))); }
            catch (NumberFormatException e) { sender.sendMessage("Not a number: " + args[2]); return false; }
            sender.sendMessage(t.getName() + " is now level " + OneBlock.getLevel(t.getUniqueId()));
            return true;
        }
        sender.sendMessage("Usage: /ob j | /ob setlevel <player> <level>");
        return false;
    }
}
