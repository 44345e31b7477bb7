// Stand-in for the Paper server API (not the real server): the server (base: standin.Servidor).
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
}
