// Stand-in for the Paper server API (not the real server): a plug-in (loaded and enabled by standin.Servidor).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {
    String getName();
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
    Server getServer();
    PluginMeta getPluginMeta();
    void onEnable();
    void onDisable();
}
