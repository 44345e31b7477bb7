// Stand-in for the Paper server API (not the real server): base class of a plug-in's main class (made by standin.Servidor.load).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginMeta;
import standin.Servidor;

public abstract class JavaPlugin implements Plugin {
    private final String name, version;
    private final File dataFolder;
    private final Logger logger;
    private boolean enabled;

    /** Takes name, version and data folder from the plug-in standin.Servidor is loading. */
    protected JavaPlugin() {
        String[] c = Servidor.get().loading();
        name = c[0]; version = c[1]; dataFolder = new File(c[2]);
        logger = Logger.getLogger(name);
    }

    public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }
    public final Server getServer() { return Servidor.get().server(); }
    public PluginMeta getPluginMeta() {
        return new PluginMeta() {
            public String getName() { return name; }
            public String getVersion() { return version; }
        };
    }
    /** Null unless the command is declared in this plug-in's plugin.yml. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = Servidor.get().command(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    /** Sets the flag, then runs onEnable or onDisable (as the server does). */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    public void onEnable() { }
    public void onDisable() { }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }
    @Override public String toString() { return name + " v" + version; }
}
