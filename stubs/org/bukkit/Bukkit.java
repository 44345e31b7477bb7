// Stand-in for the Paper server API (not the real server): static access to the one server (standin.Servidor).
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.File;
import java.util.*;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.Servidor;

/**
 * Routes each static Bukkit call to the server object that Servidor.get() returns, so these calls
 * act on whichever server the test started.
 */
public final class Bukkit {
    private Bukkit() { }
    private static Servidor s() { return Servidor.get(); }

    public static Server getServer() { return s().server(); }
    public static PluginManager getPluginManager() { return s().getPluginManager(); }
    public static BukkitScheduler getScheduler() { return s().scheduler(); }
    public static ScoreboardManager getScoreboardManager() { return s().scoreboards(); }
    public static ConsoleCommandSender getConsoleSender() { return s().console(); }
    public static Logger getLogger() { return Logger.getLogger("Minecraft"); }
    public static int getCurrentTick() { return s().currentTick(); }
    public static File getWorldContainer() { return s().worldContainer(); }
    /** Runs a command line (no leading slash needed) as the sender; the executor's result. */
    public static boolean dispatchCommand(CommandSender sender, String line) { return s().run(sender, line); }

    public static List<World> getWorlds() { return new ArrayList<>(s().worlds()); }
    public static World getWorld(String name) {
        for (World w : s().worlds()) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }
    public static World getWorld(UUID id) {
        for (World w : s().worlds()) if (w.getUID().equals(id)) return w;
        return null;
    }
    public static boolean unloadWorld(World world, boolean save) { return standin.Mundo.unload(world, save); }

    public static Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(s().players())); }
    public static Player getPlayer(UUID id) { return s().entity(id) instanceof Player p && s().players().contains(p) ? p : null; }
    public static Player getPlayerExact(String name) {
        for (Player p : s().players()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public static Entity getEntity(UUID id) { return s().entity(id); }
    /** Vanilla selectors: @a @p @r @s @e, with [name=..,limit=..]. */
    public static List<Entity> selectEntities(CommandSender sender, String selector) { return s().select(sender, selector); }

    public static BlockData createBlockData(String data) { return standin.Mundo.blockData(data); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return standin.Inventarios.create(holder, size, InventoryType.CHEST, title);
    }
    public static ItemFactory getItemFactory() { return standin.Inventarios.itemFactory(); }
    public static BossBar createBossBar(String title, BarColor color, BarStyle style) { return s().bossBar(title, color, style); }
    public static PlayerProfile createProfile(UUID id, String name) {
        PlayerProfile p = standin.Proxies.make(PlayerProfile.class, new Object());
        standin.Proxies.props(p).put("Id", id);
        standin.Proxies.props(p).put("Name", name);
        return p;
    }
}
