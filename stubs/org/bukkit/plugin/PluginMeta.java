// Stand-in for the Paper server API (not the real server): a plug-in's plugin.yml data.
package org.bukkit.plugin;

public interface PluginMeta {
    String getName();
    String getVersion();
}
